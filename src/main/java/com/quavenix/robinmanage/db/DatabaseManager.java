/*
 * Gives the app one shared SQLite connection and read/write helpers for its local tables: LAN
 * state, users, devices, timers, tokens, photos, names, operation values, charge entries, delay
 * times and firmware paths. initializeInstance must run before getInstance, and it stores the
 * helper that openDatabase later uses. Each helper pairs openDatabase with closeDatabase, and a
 * counter keeps the connection open while any caller still holds it. Most writes replace data by
 * deleting the matching rows and then inserting. Each statement opens and closes the database on
 * its own. Reads take the value from the last matching row, or keep their default when no row
 * matches.
 */
package com.quavenix.robinmanage.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavenix.robinmanage.model.Device;
import com.quavenix.robinmanage.model.DeviceClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseManager {

	/**
	 * Number of openDatabase calls not yet matched by closeDatabase. The connection is opened on
	 * the move from 0 to 1 and closed on the move from 1 to 0.
	 */
	private AtomicInteger mOpenCounter = new AtomicInteger();

	/**
	 * The process-wide singleton. It is created at most once, by the first initializeInstance
	 * call.
	 */
	private static DatabaseManager instance;
	/**
	 * Static, so it is set together with instance. A later initializeInstance call with a
	 * different helper is ignored.
	 */
	private static SQLiteOpenHelper mDatabaseHelper;
	/**
	 * The connection shared by every caller while mOpenCounter is above zero. After the last close
	 * it still refers to a closed database until the next first open replaces it.
	 */
	private SQLiteDatabase mDatabase;

	/**
	 * Only the first call has any effect. Later calls keep the existing instance and helper.
	 */
	public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
		if (instance == null) {
			instance = new DatabaseManager();
			mDatabaseHelper = helper;
		}
	}

	/**
	 * Throws instead of creating lazily, because no helper would be available to open the
	 * database.
	 */
	public static synchronized DatabaseManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException(DatabaseManager.class.getSimpleName()
					+ " is not initialized, call initializeInstance(..) method first.");
		}
		return instance;
	}

	/**
	 * Opens the database only on the first nested call and returns the shared handle to every
	 * caller. For example, the counter going 0→1 opens a connection, 1→2 reuses it, and 2→1 leaves
	 * it open. Every call must be balanced by exactly one closeDatabase.
	 */
	public synchronized SQLiteDatabase openDatabase() {
		if (mOpenCounter.incrementAndGet() == 1) {
			try {
				// Opening new database
				mDatabase = mDatabaseHelper.getWritableDatabase();
			} catch (SQLException e) {
				// If a writable handle cannot be obtained, a read-only one is used instead, so
				// later writes through this handle may fail.
				mDatabase = mDatabaseHelper.getReadableDatabase();
				e.printStackTrace();
			}
		}

		return mDatabase;
	}

	/**
	 * Closes only when the last holder releases it. For example, with two holders the first close
	 * brings the counter 2→1 and keeps the connection, and the second brings it 1→0 and closes it.
	 */
	public synchronized void closeDatabase() {
		if (mOpenCounter.decrementAndGet() == 0) {
			// Closing database
			mDatabase.close();

		}
	}

	/**
	 * The finally block releases the reference even when execSQL throws, so the counter stays
	 * balanced after a failed statement.
	 */
	private void operateSQL(String sql) {
		try {
			openDatabase().execSQL(sql);
		} finally {
			closeDatabase();
		}
	}

	// 执行带绑定参数的sql语句
	private void operateSQL(String sql, Object[] bindArgs) {
		try {
			openDatabase().execSQL(sql, bindArgs);
		} finally {
			closeDatabase();
		}
	}

	//1判断是否在局域网中
	public boolean judgeDeviceIsLan(int user_id, String dev_id) {
		boolean result = false;
		Cursor cursor = openDatabase().rawQuery("select * from lan_info where user_id = ? and dev_id = ?",
				new String[] { String.valueOf(user_id), dev_id });
		while (cursor.moveToNext()) {
			String is_lan = cursor.getString(cursor.getColumnIndex("is_lan"));
			if (is_lan != null && !is_lan.isEmpty() && is_lan.equals("1")) {
				result = true;
			}
		}
		cursor.close();
		closeDatabase();
		return result;
	}

	//2获取局域网的lan_ip
	public String getDeviceLanIp(String dev_id) {
		String result = "";
		Cursor cursor = openDatabase().rawQuery("select * from lan_info where dev_id = ?",
				new String[] { dev_id });
		while (cursor.moveToNext()) {
			result = cursor.getString(cursor.getColumnIndex("local_ip"));
		}
		cursor.close();
		closeDatabase();
		return result;
	}

	/**
	 * 获取全部设备的局域网信息
	 */
	public JSONArray getAllDeviceLanInfo(int user_id){
		JSONArray jarrArray = new JSONArray();
		Cursor cursor = openDatabase().rawQuery("select * from lan_info where user_id = ?",
				new String[] { String.valueOf(user_id) });

		while (cursor.moveToNext()) {
			JSONObject jsonObject = new JSONObject();
			String ipString = cursor.getString(cursor.getColumnIndex("local_ip"));
			String idString = cursor.getString(cursor.getColumnIndex("dev_id"));
			String is_lan = cursor.getString(cursor.getColumnIndex("is_lan"));
			try {
				jsonObject.put("local_ip", ipString);
				jsonObject.put("dev_id", idString);
				jsonObject.put("is_lan", is_lan);
				jarrArray.put(jsonObject);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		cursor.close();
		closeDatabase();
		return jarrArray;
	}
	//3获取局域网的ip列表
	public List<String> getAllDeviceLanIp(int user_id) {
		List<String> result = new ArrayList<>();
		Cursor cursor = openDatabase().rawQuery("select * from lan_info where user_id = ?",
				new String[] { String.valueOf(user_id) });

		while (cursor.moveToNext()) {
			String ip = cursor.getString(cursor.getColumnIndex("local_ip"));
			result.add(ip);
		}
		cursor.close();
		closeDatabase();
		return result;
	}
	//4第一次初始化原有设备的lan_info
	public void checkLanInfoAndInit(int user_id, String dev_id) {
		Boolean is_exit = false;
		Cursor cursor = openDatabase().rawQuery("select * from lan_info where user_id = ? and dev_id = ?",
				new String[]{String.valueOf(user_id), dev_id });

		while (cursor.moveToNext()) {
			is_exit = true;
		}
		cursor.close();

		// The read reference is released before operateSQL takes its own, so the insert runs on a
		// fresh open/close pair.
		closeDatabase();
		if (!is_exit) {
			String ipString = "";
			String is_lanString = "0";

			String sql = "insert into lan_info(user_id, dev_id, local_ip, is_lan) values (" + user_id + ", ?, ?, ? )";
			operateSQL(sql, new Object[] { dev_id, ipString, is_lanString });
		}
	}
	//5保存局域网信息,删除旧数据，添加新数据
	public void saveLanInfo(int user_id, String dev_id, String dev_ip, String is_lan) {
		String sql = "delete from lan_info where user_id = " + user_id + " and dev_id = ?";
		operateSQL(sql, new Object[] { dev_id });
		sql = "insert into lan_info(user_id, dev_id, local_ip, is_lan) values (" + user_id + ", ?, ?, ? )";
		operateSQL(sql, new Object[] { dev_id, dev_ip, is_lan });

	}
	//6.更新lan_info的is_lan
	public void updateLanInfo(String dev_id, String is_lan) {
		String sql = "update lan_info set is_lan = ? where dev_id = ?";
		operateSQL(sql, new Object[] { is_lan, dev_id });
	}
	//7.重置某一手持端的局域网状态
	public void resetLanInfo(int user_id) {
		String is_lanString = "0";
		String sql = "update lan_info set is_lan = ";
		sql = sql + "'" + is_lanString + "'" + " where user_id = " + user_id;
		operateSQL(sql);
	}

	/**
	 * user相关的sql语句
	 */
	//1保存用户信息数据，先删除旧数据，再保存新数据
	public void saveUserinfomation(Integer user_id, String user_name, String pwd, String email) {
		String sql = "delete from user where user_id = " + user_id;
		operateSQL(sql);
		sql = "insert into user(user_id, user_name, pwd, nickname, email, tel) values (" + user_id
				+ ", ?, ?,'' , ?,'')";
		operateSQL(sql, new Object[] { user_name, pwd, email });
	}
	//2获取所有的用户名
	public List<String> getUsername() {

		List<String> usernameList = new ArrayList<String>();

		Cursor cursor = openDatabase().rawQuery("select * from user", new String[] {});
		while (cursor.moveToNext()) {
			String data = cursor.getString(cursor.getColumnIndex("user_name"));
			usernameList.add(data);
		}
		cursor.close();

		closeDatabase();
		return usernameList;
	}


	/**
	 * device的相关sql语句
	 */
	//1删除某一手持端的某一台设备
	public void deleteDevice(int user_id, String dev_id) {
		String sql = "delete from device where user_id = " + user_id + " and dev_id = ?";
		operateSQL(sql, new Object[] { dev_id });
	}

	//2保存设备基础信息数据，先判断是否存在，再添加或更新
	public void saveDevice(int user_id, String dev_id, String dev_name, String fw_ver, String hw_ver, String dev_state,
						   String dev_mac, String dev_ip, String online_state, String dev_mode, String guard_state) {

		boolean isExit = false;

		Cursor cursor = openDatabase().rawQuery("select * from device where dev_id = ? and user_id = ?",
				new String[] { dev_id, String.valueOf(user_id) });
		while (cursor.moveToNext()) {
			isExit = true;
		}
		cursor.close();

		closeDatabase();
		if (isExit) {
			String sql = "update device set manu_id = 0, hw_ver = ?, fw_ver = ?, dev_state = ?, dev_mac = ?, dev_ip = ?, "
					+ "online_state = ?, dev_mode = ?, guard_state = ? where dev_id = ? and user_id = " + user_id;
			operateSQL(sql, new Object[] { hw_ver, fw_ver, dev_state, dev_mac, dev_ip, online_state, dev_mode,
					guard_state, dev_id });
		} else {
			String sql = "insert into device(dev_id, manu_id, hw_ver, fw_ver, user_id, dev_state, dev_mac, dev_ip, "
					+ "online_state, dev_mode, guard_state) values (?, 0, ?, ?, " + user_id + ", ?, ?, ?, ?, ?, ?)";
			operateSQL(sql, new Object[] { dev_id, hw_ver, fw_ver, dev_state, dev_mac, dev_ip, online_state,
					dev_mode, guard_state });
		}
	}
	//3按设备ID删除设备
	public void deleteDeviceById(String dev_id) {
		String sql = "delete from device where dev_id = ?";
		operateSQL(sql, new Object[] { dev_id });
	}
	//4获取设备的在线状态
	public String getDeviceOnlineState(String dev_id) {
		String result = "0";
		Cursor cursor = openDatabase().rawQuery("select * from device where dev_id = ?",
				new String[] { dev_id });
		while (cursor.moveToNext()) {
			result = cursor.getString(cursor.getColumnIndex("online_state"));
			if(result == null || result.isEmpty())
				result = "0";
		}
		cursor.close();
		closeDatabase();

		return result;
	}

	//5删除某一手持端所有的设备
	public void deleteUserDevice(int user_id) {
		String sql = "delete from device where user_id = " + user_id;
		operateSQL(sql);
	}
	//6更新某一台设备的在线状态
	public void updateDeviceOnlineState(String dev_id, String value) {
		// Applies to every row with this dev_id, regardless of user.
		String sql = "update device set online_state = ? where dev_id = ?";
		operateSQL(sql, new Object[] { value, dev_id });
	}
	//7.获取某一台手持端全部设备信息
	public List<Device> getDevice(int user_id) {

		List<Device> deviceList = new ArrayList<Device>();

		Cursor cursor = openDatabase().rawQuery("select * from device where user_id = ?", new String[] { String.valueOf(user_id) });
		while (cursor.moveToNext()) {

			String dev_id = cursor.getString(cursor.getColumnIndex("dev_id"));
			int fw_ver = cursor.getInt(cursor.getColumnIndex("fw_ver"));
			String dev_state = cursor.getString(cursor.getColumnIndex("dev_state"));
			String dev_ip = cursor.getString(cursor.getColumnIndex("dev_ip"));
			String online_state = cursor.getString(cursor.getColumnIndex("online_state"));
			String dev_mode = cursor.getString(cursor.getColumnIndex("dev_mode"));
			String guard_state = cursor.getString(cursor.getColumnIndex("guard_state"));
			// A nested openDatabase raises the counter to 2, so the closeDatabase after
			// rawQuery.close only drops it back to 1 and leaves the outer cursor's connection
			// open.
			Cursor rawQuery = openDatabase().rawQuery("select * from dev_group where dev_id = ?",
					new String[] { dev_id });

			// Stays "" when the device has no dev_group row. With several rows, the last one's
			// name wins.
			String name = "";
			while (rawQuery.moveToNext()) {
				name = rawQuery.getString(rawQuery.getColumnIndex("name"));
			}
			Device device = new Device();
			// dev_id must be non-null. Ids that are not 16 characters long get type 0 without
			// looking at the type substring. A 16-character id that matches none of the five
			// constants leaves type_id unchanged.
			if (dev_id.length() != 16) {

				device.type_id = 0;
			} else if (dev_id.substring(Device.DEV_TYPE_START, Device.DEV_TYPE_END + 1).equals(Device.FL_AB)) {
				device.type_id = Device.TYPE_id_FluorescentLamp;
			} else if (dev_id.substring(Device.DEV_TYPE_START, Device.DEV_TYPE_END + 1).equals(Device.YX)) {
				// This code maps to 0, the same value as an id of the wrong length.
				device.type_id = 0;

			} else if (dev_id.substring(Device.DEV_TYPE_START, Device.DEV_TYPE_END + 1).equals(Device.FL_A)) {
				device.type_id = Device.TYPE_id_FluorescentLampA;
			} else if (dev_id.substring(Device.DEV_TYPE_START, Device.DEV_TYPE_END + 1).equals(Device.LED_A)) {
				device.type_id = Device.TYPE_id_LedA;
			} else if (dev_id.substring(Device.DEV_TYPE_START, Device.DEV_TYPE_END + 1).equals(Device.LED_AB)) {
				device.type_id = Device.TYPE_id_LedAB;
			}

			device.dev_id = dev_id;
			device.io_state = dev_state;
			// fw_ver was read with getInt, so the column's stored value is converted by SQLite to
			// an integer here.
			device.fw_ver = fw_ver;
			device.name = name;
			device.dev_ip = dev_ip;
			device.online_state = online_state;
			device.dev_mode = dev_mode;
			try {
				// Null or empty becomes 0. A numeric string such as "2" becomes 2. A non-numeric
				// value such as "abc" throws NumberFormatException, which the catch turns into 0.
				if (guard_state == null || guard_state.isEmpty()) {
					device.guard_state = 0;
				} else {
					device.guard_state = Integer.valueOf(guard_state);
				}

			} catch (Exception e) {
				device.guard_state = 0;
				e.printStackTrace();
			}
			deviceList.add(device);
			rawQuery.close();
			closeDatabase();
		}
		cursor.close();

		closeDatabase();
		return deviceList;
	}
	//8.获取某一台手持端所有的设备ID
	public List<String> getAllDeviceid(int user_id) {

		List<String> deviceList = new ArrayList<String>();

		Cursor cursor = openDatabase().rawQuery("select * from device where user_id = ?", new String[] { String.valueOf(user_id) });
		while (cursor.moveToNext()) {
			String dev_id = cursor.getString(cursor.getColumnIndex("dev_id"));
			deviceList.add(dev_id);
		}
		cursor.close();

		closeDatabase();
		return deviceList;
	}

	/**
	 * 定时器相关
	 */
	// 1获取设备的定时信息
	public DeviceClock getDeviceClock(int user_id, String dev_id) {

		DeviceClock deviceClock = new DeviceClock();

		Cursor cursor = openDatabase().rawQuery("select * from device_clock_info where dev_id = ? and user_id = ?",
				new String[] { dev_id, String.valueOf(user_id) });

		while (cursor.moveToNext()) {
			int mode = cursor.getInt(cursor.getColumnIndex("mode"));
			int state = cursor.getInt(cursor.getColumnIndex("state"));
			String week = cursor.getString(cursor.getColumnIndex("week"));
			int time_hour = cursor.getInt(cursor.getColumnIndex("time_hour"));
			int time_minute = cursor.getInt(cursor.getColumnIndex("time_minute"));

			// mode 0 为关机定时，1 为开机定时
			if (mode == 0) {
				deviceClock.turnOffClock.dev_id = dev_id;
				deviceClock.turnOffClock.user_id = user_id;
				deviceClock.turnOffClock.state = state;
				deviceClock.turnOffClock.week = week;
				deviceClock.turnOffClock.time_hour = time_hour;
				deviceClock.turnOffClock.time_minute = time_minute;
			} else if (mode == 1) {
				deviceClock.turnOnClock.dev_id = dev_id;
				deviceClock.turnOnClock.user_id = user_id;
				deviceClock.turnOnClock.state = state;
				deviceClock.turnOnClock.week = week;
				deviceClock.turnOnClock.time_hour = time_hour;
				deviceClock.turnOnClock.time_minute = time_minute;
			}
		}
		cursor.close();
		closeDatabase();

		return deviceClock;

	}
	//2保存设备的定时信息，先删除再保存
	public void saveDeviceClock(int user_id, String dev_id, DeviceClock deviceClock) {
		String sql = "delete from device_clock_info where dev_id = ? and user_id = " + user_id;
		operateSQL(sql, new Object[] { dev_id });
		sql = "insert into device_clock_info(dev_id, user_id, mode, state, week, time_hour, time_minute) values (?, "
				+ user_id + ", 0, " + deviceClock.turnOffClock.state + ", ?, " + deviceClock.turnOffClock.time_hour
				+ ", " + deviceClock.turnOffClock.time_minute + ")";
		operateSQL(sql, new Object[] { dev_id, deviceClock.turnOffClock.week });
		sql = "insert into device_clock_info(dev_id, user_id, mode, state, week, time_hour, time_minute) values (?, "
				+ user_id + ", 1, " + deviceClock.turnOnClock.state + ", ?, " + deviceClock.turnOnClock.time_hour
				+ ", " + deviceClock.turnOnClock.time_minute + ")";
		operateSQL(sql, new Object[] { dev_id, deviceClock.turnOnClock.week });
	}

	/**
	 * 其它的
	 */
	//1获取token的时间
	public long getTokenTime(int user_id) {
		long value = 0;
		Cursor cursor = openDatabase().rawQuery("select * from token_time where user_id = ?",
				new String[] { String.valueOf(user_id) });
		while (cursor.moveToNext()) {
			value = Long.parseLong(cursor.getString(cursor.getColumnIndex("timevalue")));
		}
		cursor.close();

		closeDatabase();
		return value;
	}
	//2保存token的时间
	public void saveTokenTime(int user_id, long value) {
		// Keeps one token_time row per user by deleting before inserting.
		String sql = "delete from token_time where user_id = " + user_id;
		operateSQL(sql);
		// The long is written inside quotes, so it is stored as a string. For example, 1500
		// becomes '1500'.
		sql = "insert into token_time(user_id, timevalue) values (" + user_id + ", " + "'"
				+ value + "')";
		operateSQL(sql);
	}
	//3获取设备的图片信息
	public int getDevicePhoto(int user_id, String dev_id) {
		// -1 means no photo has been saved for this user and device.
		int photo_id = -1;

		Cursor cursor = openDatabase().rawQuery("select * from device_local_info where dev_id = ? and user_id = ?",
				new String[] { dev_id, String.valueOf(user_id) });

		while (cursor.moveToNext()) {
			photo_id = cursor.getInt(cursor.getColumnIndex("photo_id"));
		}
		cursor.close();
		closeDatabase();

		return photo_id;

	}
	//4保存设备的图片信息
	public void saveDevicePhoto(int user_id, String dev_id, int photo_id) {
		// Replaces the photo row. photo_id is an int concatenated into the SQL, and only dev_id is
		// bound.
		String sql = "delete from device_local_info where dev_id = ? and user_id = " + user_id;
		operateSQL(sql, new Object[] { dev_id });
		sql = "insert into device_local_info(dev_id, user_id, photo_id) values (?, " + user_id + ", " + photo_id + ")";
		operateSQL(sql, new Object[] { dev_id });
	}

	/**
	 * 定时开关机指令
	 */
	//1初始化设备的定时星期信息，不存在时才插入
	public void deviceLastOnAlarminfoInit(int user_id, String dev_id, String initString) {
		boolean is_have = false;
		Cursor cursor = openDatabase().rawQuery("select * from device_clock_last_info where dev_id = ? and user_id = ?",
				new String[] { dev_id, String.valueOf(user_id) });
		while (cursor.moveToNext()) {
			is_have = true;
		}

		if (!is_have) {
			String sql = "insert into device_clock_last_info(dev_id, user_id, on_weekString, off_weekString) values (?, " + user_id
					+ ", ?, ?)";
			operateSQL(sql, new Object[] { dev_id, initString, initString });
		}
		cursor.close();
		closeDatabase();
	}
	//2返回开机的星期
	public String getDeviceLastOnAlarminfo(int user_id, String dev_id) {
		// Returns "" when no row exists, otherwise on_weekString from the last matching row.
		String onAlarmweekString = "";
		Cursor cursor = openDatabase().rawQuery("select * from device_clock_last_info where dev_id = ? and user_id = ?",
				new String[] { dev_id, String.valueOf(user_id) });
		while (cursor.moveToNext()) {
			onAlarmweekString = cursor.getString(cursor.getColumnIndex("on_weekString"));
		}
		cursor.close();
		closeDatabase();

		return onAlarmweekString;
	}
	//3保存开机的星期
	public void saveDeviceLastOnAlarminfo(int user_id, String dev_id, String onAlarmweekString) {
		// Only updates an existing row. If deviceLastOnAlarminfoInit has not created one, nothing
		// is stored.
		String sql = "update device_clock_last_info set on_weekString = ? where dev_id = ? and user_id = "
				+ user_id;
		operateSQL(sql, new Object[] { onAlarmweekString, dev_id });
	}
	//4返回关机的星期
	public String getDeviceLastOffAlarminfo(int user_id, String dev_id) {
		// Returns "" when no row exists, otherwise off_weekString from the last matching row.
		String offAlarmweekString = "";
		Cursor cursor = openDatabase().rawQuery("select * from device_clock_last_info where dev_id = ? and user_id = ?",
				new String[] { dev_id, String.valueOf(user_id) });

		while (cursor.moveToNext()) {
			offAlarmweekString = cursor.getString(cursor.getColumnIndex("off_weekString"));
		}
		cursor.close();
		closeDatabase();

		return offAlarmweekString;
	}
	//5保存关机的星期
	public void saveDeviceLastOffAlarminfo(int user_id, String dev_id, String offAlarmweekString) {
		// Like saveDeviceLastOnAlarminfo, this only changes an existing row and inserts nothing.
		String sql = "update device_clock_last_info set off_weekString = ? where dev_id = ? and user_id = "
				+ user_id;
		operateSQL(sql, new Object[] { offAlarmweekString, dev_id });
	}
	//6改变设备名称
	public void changeDevicename(String dev_id, String name) {
		String sql = "delete from dev_group where dev_id = ?";
		operateSQL(sql, new Object[] { dev_id });
		sql = "insert into dev_group(dev_id, group_id, name) values (?, 0, ?)";
		operateSQL(sql, new Object[] { dev_id, name });
	}
	//7获取设备名称
	public String getDevicename(String dev_id) {
		// Returns "" if no name was saved, otherwise the last matching row's name.
		String nameString = "";
		Cursor cursor = openDatabase().rawQuery("select * from dev_group where dev_id = ?", new String[] { dev_id });

		while (cursor.moveToNext()) {
			nameString = cursor.getString(cursor.getColumnIndex("name"));
		}
		cursor.close();
		closeDatabase();

		return nameString;
	}
	//1保存操作信息，先删除再保存
	public void saveOperateinfo(String type, String key, String value) {
		String sql = "delete from oprate_info where type = ? and key = ?";
		operateSQL(sql, new Object[] { type, key });
		sql = "insert into oprate_info(type, key, value) values (?, ?, ?)";
		operateSQL(sql, new Object[] { type, key, value });
	}
	//2返回操作信息
	public String getOperateinfo(String type, String key) {
		// Returns "" when the (type, key) pair has never been saved.
		String value = "";
		Cursor cursor = openDatabase().rawQuery("select * from oprate_info where type = ? and key = ?", new String[] { type, key });
		while (cursor.moveToNext()) {
			value = cursor.getString(cursor.getColumnIndex("value"));
		}
		cursor.close();
		closeDatabase();

		return value;
	}


	/**
	 * 充电的相关参数
	 */
	//1保存充电的信息
	public void saveChargeinfo(String dev_id, List<String> nameList, List<String> typeList) {
		String sql = "delete from charge_info where dev_id = ?";
		operateSQL(sql, new Object[] { dev_id });
		for (int i = 0; i < nameList.size(); i++) {
			String name = nameList.get(i);
			String type = typeList.get(i);
			sql = "insert into charge_info(dev_id, ordernum, name, type) values (?, ?, ?, ?)";
			operateSQL(sql, new Object[] { dev_id, String.valueOf(i), name, type });

		}
	}
	//2获取充电的信息
	public List<String> getChargeinfo(String dev_id) {
		List<String> nameList = new ArrayList<String>();

		Cursor cursor = openDatabase().rawQuery("select * from charge_info where dev_id = ?", new String[] { dev_id });
		while (cursor.moveToNext()) {
			String name = cursor.getString(cursor.getColumnIndex("name"));
			nameList.add(name);
		}
		cursor.close();
		closeDatabase();

		return nameList;
	}
	//3获取充电的类型信息
	public List<String> getChargetype(String dev_id) {
		List<String> typeList = new ArrayList<String>();

		Cursor cursor = openDatabase().rawQuery("select * from charge_info where dev_id = ?", new String[] { dev_id });
		while (cursor.moveToNext()) {
			String type = cursor.getString(cursor.getColumnIndex("type"));
			typeList.add(type);
		}
		cursor.close();
		closeDatabase();

		return typeList;
	}
	//4更新设备的状态
	public void updateDevicestate(String dev_id, String state) {
		// Sets dev_state on every row with this dev_id, regardless of user.
		String sql = "update device set dev_state = ? where dev_id = ?";
		operateSQL(sql, new Object[] { state, dev_id });
	}
	//5获取设备的状态
	public String getDevicestate(String dev_id) {
		// Returns "" when there is no row, otherwise the raw dev_state of the last matching row,
		// possibly null.
		String state = "";
		Cursor cursor = openDatabase().rawQuery("select * from device where dev_id = ?", new String[] { dev_id });
		while (cursor.moveToNext()) {
			state = cursor.getString(cursor.getColumnIndex("dev_state"));
		}
		cursor.close();
		closeDatabase();

		return state;
	}
	//6获取设备的guard_state
	public String getGuard_state(String dev_id) {
		// Returns the raw string. getDevice parses the same column into an int with a fallback to
		// 0.
		String guard_state = "";
		Cursor cursor = openDatabase().rawQuery("select * from device where dev_id = ?", new String[] { dev_id });
		while (cursor.moveToNext()) {
			guard_state = cursor.getString(cursor.getColumnIndex("guard_state"));
		}
		cursor.close();
		closeDatabase();

		return guard_state;
	}

	//7更新设备的guard_state
	public void updateGuard_state(String dev_id, String guard_state) {
		String sql = "update device set guard_state = ? where dev_id = ?";
		operateSQL(sql, new Object[] { guard_state, dev_id });
	}
	//8更新设备的在线状态
	public void updateDeviceOnlinestate(String dev_id, String online_state) {
		String sql = "update device set online_state = ? where dev_id = ?";
		operateSQL(sql, new Object[] { online_state, dev_id });
	}
	//9更新设备的内网信息
	public void updateDeviceLanInfo(String dev_id, String fw_ver, String lan_ip) {
		String sql = "update device set fw_ver = ? where dev_id = ?";
		operateSQL(sql, new Object[] { fw_ver, dev_id });
		sql = "update device set lan_ip = ? where dev_id = ?";
		operateSQL(sql, new Object[] { lan_ip, dev_id });
	}
	//10获取设备的Ip地址
	public String getDeviceip(String dev_id) {
		// Reads lan_ip from the device table. getDeviceLanIp reads local_ip from lan_info instead.
		String ipString = "";
		Cursor cursor = openDatabase().rawQuery("select * from device where dev_id = ?", new String[] { dev_id });
		while (cursor.moveToNext()) {
			ipString = cursor.getString(cursor.getColumnIndex("lan_ip"));
		}
		cursor.close();
		closeDatabase();

		return ipString;
	}
	//11获取设备的版本号
	public int getDeviceVer(String dev_id) {
		// The finally block closes the cursor and releases the reference even when Integer.valueOf
		// throws on a null or non-numeric fw_ver. In that case the exception still reaches the
		// caller.
		int ver = 0;
		Cursor cursor = openDatabase().rawQuery("select * from device where dev_id = ?", new String[] { dev_id });
		try {
			while (cursor.moveToNext()) {
				ver = Integer.valueOf(cursor.getString(cursor.getColumnIndex("fw_ver")));
			}
		} finally {
			cursor.close();
			closeDatabase();
		}

		return ver;
	}
	//12更新设备的版本号
	public void updateDeviceVer(String dev_id, int fw_ver) {
		// fw_ver is an int, so concatenating it inserts a plain number into the SQL.
		String sql = "update device set fw_ver = " + fw_ver + " where dev_id = ?";
		operateSQL(sql, new Object[] { dev_id });
	}
	//13获取设备的在线/离线状态
	public String getDeviceOnlinestate(String dev_id) {
		// Returns "" when there is no row and does not normalize null. getDeviceOnlineState
		// defaults to "0" instead.
		String online_state = "";
		Cursor cursor = openDatabase().rawQuery("select * from device where dev_id = ?", new String[] { dev_id });
		while (cursor.moveToNext()) {
			online_state = cursor.getString(cursor.getColumnIndex("online_state"));
		}
		cursor.close();
		closeDatabase();

		return online_state;
	}
	//14获取设备的模式
	public String getDeviceMode(String dev_id) {
		String modeString = "";
		Cursor cursor = openDatabase().rawQuery("select * from device where dev_id = ?", new String[] { dev_id });
		while (cursor.moveToNext()) {
			modeString = cursor.getString(cursor.getColumnIndex("dev_mode"));
		}
		cursor.close();
		closeDatabase();

		return modeString;
	}
	//15更新设备的模式
	public void updateDevicemode(String dev_id, String modeString) {
		String sql = "update device set dev_mode = ? where dev_id = ?";
		operateSQL(sql, new Object[] { modeString, dev_id });
	}
	//保存设备的延时关机时间
	public void saveDevice_delayinfo(String dev_id, String time) {
		// Keeps a single delay entry per device by deleting before inserting.
		String sql = "delete from device_delayinfo where dev_id = ?";
		operateSQL(sql, new Object[] { dev_id });
		sql = "insert into device_delayinfo(dev_id, trunoff_time) values (?, ?)";
		operateSQL(sql, new Object[] { dev_id, time });
	}
	//获取设备的延时关机时间
	public String getDevice_delayinfo(String dev_id) {
		// Returns "" when no delay time is stored for the device.
		String time = "";
		Cursor cursor = openDatabase().rawQuery("select * from device_delayinfo where dev_id = ?", new String[] { dev_id });
		while (cursor.moveToNext()) {
			time = cursor.getString(cursor.getColumnIndex("trunoff_time"));
		}
		cursor.close();
		closeDatabase();

		return time;
	}
	//1保存升级固件的信息
	public void saveFwinfo(String dev_type, String ver, String path, String localpath) {
		// Keyed by (dev_type, ver). Saving the same pair again replaces its path and localpath.
		String sql = "delete from fw_info where dev_type = ? and ver = ?";
		operateSQL(sql, new Object[] { dev_type, ver });
		sql = "insert into fw_info(dev_type, ver, path, localpath) values (?, ?, ?, ?)";
		operateSQL(sql, new Object[] { dev_type, ver, path, localpath });
	}
	//2获取固件更新的路径
	public String getFwinfoPath(String dev_type, String ver) {
		// Returns only the path column. The localpath stored by saveFwinfo is not read here.
		String path = "";

		Cursor cursor = openDatabase().rawQuery("select * from fw_info where dev_type = ? and ver = ?", new String[]{dev_type, ver});
		while (cursor.moveToNext()) {
			path = cursor.getString(cursor.getColumnIndex("path"));
		}
		cursor.close();
		closeDatabase();

		return path;
	}

}

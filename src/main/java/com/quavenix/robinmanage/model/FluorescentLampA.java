/*
 * Models a single on/off lamp whose state is stored as "1" for on and "0" or "00" for off. It
 * loads the same guard, photo and clock fields as FluorescentLamp from DatabaseManager.
 * switch_on_off flips mode_type, saves it, and then sends TURN_ON or TURN_OFF through
 * DeviceEngine.fireUp.
 */
package com.quavenix.robinmanage.model;

import com.quavenix.robinmanage.R;
import com.quavenix.robinmanage.db.DatabaseManager;
import com.quavenix.robinmanage.utils.AppUtils;

import www.robinwatch.squid.Squid;
import www.robinwatch.squid.network.HttpCallback;

public class FluorescentLampA extends Device {
	public static final int MODE_OFF = 0;// 熄灭
	public static final String MODE_OFF_STRING = "0";// 熄灭
	public static final String MODE_OFF_STRING_1 = "00";// 熄灭
	public static final String MODE_OFF_NAME = "熄灭";// 熄灭

	public static final int MODE_ON = 1;// 开启
	public static final String MODE_ON_STRING = "1";// 开启
	public static final String MODE_ON_NAME = "开启";// 开启
	public boolean is_on = false; // 当前状态 （开、关闭）
	/**
	 * Only MODE_OFF and MODE_ON occur; switch_on_off steps from this field, so load it first with
	 * initData or getDeviceOnOff.
	 */
	public int mode_type = 0;// 状态 (开启 、关闭)

	public FluorescentLampA() {
		super();
	}

	public FluorescentLampA(Squid squid) {
		super();
		this.squid = squid;
	}

	public void initData(DatabaseManager databaseManager) {
		mode_type = getMode_type(databaseManager);
		if (mode_type == MODE_OFF) {
			is_on = false;
		} else {
			is_on = true;
		}

		photo_id = databaseManager.getDevicePhoto(AppUtils.user_id, dev_id);
		// A photo id of -1 falls back to 0.
		if (photo_id == -1) {
			photo_id = 0;
		}

		String guard_stateString = databaseManager.getGuard_state(dev_id);
		if (guard_stateString == null || guard_stateString.isEmpty()) {
			guard_state = 0;
		} else {
			if (guard_stateString.equals("1")) {
				guard_state = 1;
			} else {
				guard_state = 0;
			}
		}

		DeviceClock deviceClock = databaseManager.getDeviceClock(
				AppUtils.user_id, dev_id);
		String offWeekString = deviceClock.turnOffClock.week;
		String onWeekString = deviceClock.turnOnClock.week;

		int offState = 0;
		int onState = 0;
		// Same clock rule as FluorescentLamp: clock_state is 1 when either week string is
		// non-empty and not "00000000".
		if (offWeekString != null && !offWeekString.isEmpty()
				&& !offWeekString.equals("00000000")) {
			offState = 1;
		}
		if (onWeekString != null && !onWeekString.isEmpty()
				&& !onWeekString.equals("00000000")) {
			onState = 1;
		}

		if (offState == 0 && onState == 0) {
			clock_state = 0;
		} else {
			clock_state = 1;
		}
	}

	public boolean getDeviceOnOff(DatabaseManager databaseManager) {
		mode_type = getMode_type(databaseManager);
		if (mode_type == MODE_OFF) {
			is_on = false;
		} else {
			is_on = true;
		}
		return is_on;
	}

	public void wifiReset(final int user_id, final HttpCallback cb) {
		DeviceEngine.fireUp(squid, type_id, topic, AppUtils.token,
				DeviceEngine.WIFI_RESET, 0, 0, 0, 0, 0, 0, "", 0, 0, "",
				user_id, cb);
	}

	public void setDelayOff(int value, final int user_id, final HttpCallback cb) {
		DeviceEngine.fireUp(squid, type_id, topic, AppUtils.token,
				DeviceEngine.DELAY_OFF, 0, 0, 0, value, 0, 0, "", 0, 0, "",
				user_id, cb);
	}

	// 切换灯的开关
	public void switch_on_off(DatabaseManager databaseManager, final int user_id,
			final HttpCallback cb) {
		int fuction_ID;
		if (mode_type == MODE_OFF) {
			// Unlike FluorescentLamp, on is simply MODE_ON; the TURN_ON sent still becomes FL_HIGH
			// in DeviceEngine, and the state is saved before sending.
			mode_type = MODE_ON;
			fuction_ID = DeviceEngine.TURN_ON;
		} else {
			mode_type = MODE_OFF;
			fuction_ID = DeviceEngine.TURN_OFF;
		}
		saveDevicestate(databaseManager);
		DeviceEngine.fireUp(squid, type_id, topic, AppUtils.token, fuction_ID,
				0, 0, 0, 0, 0, 0, "", 0, 0, "", user_id, cb);
	}

	// 保存Device状态
	public void saveDevicestate(DatabaseManager databaseManager) {
		// Off is written as "0" here, whereas FluorescentLamp writes "00"; both parse as off.
		String state = "0";
		if (mode_type == MODE_OFF) {
			state = MODE_OFF_STRING;
		} else if (mode_type == MODE_ON) {
			state = MODE_ON_STRING;
		}
		databaseManager.updateDevicestate(dev_id, state);
	}

	// 灯的模式名
	public String getModename(DatabaseManager databaseManager) {
		String name = "";
		// Reloads mode_type from the database before choosing the resource string.
		mode_type = getMode_type(databaseManager);
		if (mode_type == MODE_OFF) {
			name = AppUtils.appUtils.getResources().getString(
					R.string.MODE_OFF_NAME);
		} else if (mode_type == MODE_ON) {
			name = AppUtils.appUtils.getResources().getString(
					R.string.MODE_ON_NAME);
		} else {
			name = AppUtils.appUtils.getResources().getString(
					R.string.MODE_OFF_NAME);
		}
		return name;
	}

	public int getMode_type(DatabaseManager databaseManager) {
		// Null or empty state reads as off, but any non-empty unrecognised string, such as "10",
		// reads as on, the opposite default from FluorescentLamp.
		int mode = MODE_ON;
		String state = databaseManager.getDevicestate(dev_id);
		if (state != null && !state.isEmpty()) {

			if (state.equals(MODE_OFF_STRING)
					|| state.equals(MODE_OFF_STRING_1)) {
				mode = MODE_OFF;
			} else if (state.equals(MODE_ON_STRING)) {
				mode = MODE_ON;
			}

		} else {
			mode = MODE_OFF;

		}
		return mode;
	}
}

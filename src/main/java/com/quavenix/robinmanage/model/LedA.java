/*
 * Models a single-channel dimmable light whose level, 0 to 10, is kept as a device-state string in
 * the local database and sent to the device through DeviceEngine.fireUp. Every read goes through
 * getLightbrightness, which parses that string and also overwrites brightnessA. The switch methods
 * change brightnessA, persist it with saveDevicestate and only then send the command, so the
 * database holds the new level before the request is made. initData fills the cached fields from
 * the database, including the photo, guard and clock values inherited from Device.
 */
package com.quavenix.robinmanage.model;

import com.quavenix.robinmanage.R;
import com.quavenix.robinmanage.db.DatabaseManager;
import com.quavenix.robinmanage.utils.AppUtils;

import www.robinwatch.squid.Squid;
import www.robinwatch.squid.network.HttpCallback;

// 一开关调光设备
public class LedA extends Device {
	
	/**
	 * 模式定义
	 */
	public static final int MODE_OFF = 0;// 关闭
	public static final int MODE_ON = 1;// 开启
	
	/**
	 * 灯光状态
	 */
	//是否开启
	public Boolean is_on = false;//默认关闭
	//亮度
	public int brightnessA = 3;
	
	//一开灯的模式类型
	public int mode_type = MODE_OFF;

	public LedA() {
	}
	
	public LedA(Squid squid) {
		this.squid = squid;
	}
	
	/**
	 * 初始化数据
	 */
	public void initData(DatabaseManager dbm) {
		
		//获取灯光亮度值
		brightnessA = getLightbrightness(dbm);
		//获取模式值
		mode_type = getMode_type(dbm);
		if(mode_type == MODE_OFF){
			is_on = false;
		}else if(mode_type == MODE_ON){
			is_on = true;
		}
		
		//获取设备拍摄图片ID和警戒状态
		photo_id = dbm.getDevicePhoto(AppUtils.user_id, dev_id);
		if (photo_id == -1) {
			photo_id = 1;
		}
		String guard_state_str = dbm.getGuard_state(dev_id);
		// Only the exact string "1" sets guard_state to 1; null, empty or any other text gives 0.
		if (null != guard_state_str && !guard_state_str.isEmpty()) {
			if (guard_state_str.equals("1")) {
				guard_state = 1;
			} else {
				guard_state = 0;
			}
		} else {
			guard_state = 0;
		}
		
		/**
		 * 获取闹钟是否开启
		 */
   		DeviceClock deviceclock = dbm.getDeviceClock(AppUtils.user_id, dev_id);
   		String offWeekString = deviceclock.turnOffClock.week;
   		String onWeekString = deviceclock.turnOnClock.week;
   		int offState, onState;
   		// A week string counts as set unless it is null, empty or the literal "00000000";
   		// clock_state is 1 when either the on or the off clock is set.
   		if (offWeekString != null && !offWeekString.isEmpty() && !offWeekString.equals("00000000")) {
   			offState = 1;
   		} else {
   			offState = 0;
   		}
   		if (onWeekString != null && !onWeekString.isEmpty() && !onWeekString.equals("00000000")) {
   			onState = 1;
   		} else {
   			onState = 0;
   		}
   		if (offState == 0 && onState == 0) {
   			clock_state = 0;
   		} else {
   			clock_state = 1;
   		}
	}
	
	/**
	 *  设备延时关闭命令
	 */
	public void setDelayOff(int endTime, int user_id, HttpCallback cb) {
		
		// endTime goes in the fourth numeric slot after the command code; the other slots stay
		// zero or empty.
		DeviceEngine.fireUp(squid, type_id, topic, AppUtils.token, DeviceEngine.DELAY_OFF, 0, 0, 0, endTime, 0, 0, "", 0, 0, "", user_id, cb);
	}
	
	/**
	 * 重置wifi
	 */
	public void wifiReset(int user_id, HttpCallback cb) {
		
		DeviceEngine.fireUp(squid, type_id, topic, AppUtils.token, DeviceEngine.WIFI_RESET, 0, 0, 0, 0, 0, 0, "", 0, 0, "", user_id, cb);
	}
	
	/**
	 * 是否开启(亮度为0返回false,否则返回true)
	 */
	public boolean getDeviceOnOff(DatabaseManager dbm) {
		this.brightnessA = getLightbrightness(dbm);
		if (this.brightnessA == 0) {
			this.is_on = false;
		}else {
			this.is_on = true;
		}
		return this.is_on;
	}
	
	/**
	 * 一开灯获取模式类型
	 * @return 0--关  1--开 
	 */
	public int getMode_type(DatabaseManager dbm){
		
		// Re-reads the stored level and refreshes brightnessA as a side effect; e.g. stored "a"
		// gives 10 and MODE_ON, stored "0" gives MODE_OFF.
		this.brightnessA = getLightbrightness(dbm);
		
		if(this.brightnessA == 0){
			return MODE_OFF;
		}else {
			
			return MODE_ON;
		}
	}
	
	/**
	 * 当前模式名字
	 */
	public String getModename(DatabaseManager dbm) {
		
		this.brightnessA = getLightbrightness(dbm);
		if(this.brightnessA == 0){
			return AppUtils.appUtils.getResources().getString(R.string.MODE_OFF_NAME);
		}else {
			return AppUtils.appUtils.getResources().getString(R.string.MODE_ON_NAME);
		}
	}
	
	// 增
	public void switch_mode_up(DatabaseManager dbm, int user_id, HttpCallback cb) {
		
		// Steps up by one and stops at 10, so at 10 the same level is saved and sent again. Only
		// brightnessA and the stored state change here.
		if (this.brightnessA < 10) {
			this.brightnessA++;
		}
		this.saveDevicestate(dbm);
		
		DeviceEngine.fireUp(squid, type_id, topic, AppUtils.token, 
				DeviceEngine.TURN_BRIGHTNESS, this.brightnessA, 0, 0, 0, 0, 0, "", 0, 0, "", user_id, cb);
	}
	/**
	 * 保存当前设备状态
	 */
	public void saveDevicestate(DatabaseManager dbm) {
		
		String dvcestateA;
		
		// Level 10 is written as the single character "a", so each level 0 to 10 fits in one
		// character; e.g. 7 is stored as "7". getLightbrightness reverses this.
		if (this.brightnessA == 10) {
			dvcestateA = "a";
		} else {
			dvcestateA = brightnessA + "";
		}
		dbm.updateDevicestate(dev_id, dvcestateA);
	}
	
	// 减
	public void switch_mode_down(DatabaseManager dbm, int user_id, HttpCallback cb) {
		
		if (brightnessA > 0) {
			brightnessA--;
		}
		
		this.saveDevicestate(dbm);
		
		DeviceEngine.fireUp(squid, type_id, topic, AppUtils.token, 
				DeviceEngine.TURN_BRIGHTNESS, brightnessA, 0, 0, 0, 0, 0, "", 0, 0, "", user_id, cb);	
	}
	
	// 开关机
	/**
	 * 开关光源
	 */
	public void switch_on_off(DatabaseManager dbm, int user_id, HttpCallback cb) {
		int switch_type;
		
		// Any nonzero level goes to 0; level 0 goes to full level 10. The command carries only
		// TURN_ON or TURN_OFF, no level.
		if (this.brightnessA > 0) {
			brightnessA = 0;
			switch_type = DeviceEngine.TURN_OFF;
		}else {
			brightnessA = 10;
			switch_type = DeviceEngine.TURN_ON;
		}
		
		this.saveDevicestate(dbm);
		
		DeviceEngine.fireUp(squid, type_id, topic, AppUtils.token, 
				switch_type, 0, 0, 0, 0, 0, 0, "", 0, 0, "", user_id, cb);
	}
	
	/**
	 * 获取设备当前光源亮度
	 */
	public int getLightbrightness(DatabaseManager dbm) {
		int dvcestate = 0;
		String dvcestateA = dbm.getDevicestate(dev_id);
		if (dvcestateA != null && !dvcestateA.isEmpty()) {
			// A two-character state is reduced to 0 or 1: "11", "01" and "10" give 1, anything
			// else, such as "00" or "a5", gives 0.
			if (dvcestateA.length() == 2) {
				if (dvcestateA.equals("11") || dvcestateA.equals("01") || dvcestateA.equals("10")) {
					dvcestate = 1;
				}else {
					dvcestate = 0;
				}
			}else {
				if (dvcestateA.equals("a")) {
					dvcestate = 10;
				} else {
					// The texts "null" and "(null)" read as 0; a parse failure also leaves 0 after
					// printing the stack trace.
					if (dvcestateA.equals("null") || dvcestateA.equals("(null)")) {
						dvcestate = 0;
					} else {
						try {
							dvcestate = Integer.valueOf(dvcestateA);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		// Caching here means any getter that calls this method overwrites a brightnessA change
		// that has not been saved yet.
		this.brightnessA = dvcestate;
		return this.brightnessA;
	}

}

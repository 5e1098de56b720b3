/*
 * Models a two-channel dimmable light, lamps A and B, each at a level from 0 to 10, plus a mode
 * that says which lamps the controls act on. Both levels are stored together as one two-character
 * state string, and the mode separately as a decimal string, through DatabaseManager. Each control
 * method computes new brightnessA, brightnessB and mode_type from the cached mode_type, saves
 * state and mode, then sends both levels through DeviceEngine.fireUp. The controls branch on the
 * cached mode_type, which only initData and getModename reload from the database.
 */
package com.quavenix.robinmanage.model;

import com.quavenix.robinmanage.R;
import com.quavenix.robinmanage.db.DatabaseManager;
import com.quavenix.robinmanage.utils.AppUtils;

import www.robinwatch.squid.Squid;
import www.robinwatch.squid.network.HttpCallback;

/**
 * Led双开灯操作类
 * 
 * 开关/增/减/左/右 适用于所有Led双开灯设备
 */
public class LedAB extends Device {
	
	/**
	 * 模式定义
	 */
	public static final int MODE_OFF = 0;// 关闭
	public static final int MODE_A = 1;// A调光 
	public static final int MODE_B = 2;// B调光
	public static final int MODE_AB = 3;// A+B调光

	public static final String MODE_AB_STRING = "11";// AB同时开启 
	public static final String MODE_A_STRING = "10";// A调光
	public static final String MODE_B_STRING = "01";// B调光
	public static final String MODE_OFF_STRING_1 = "0";// 关闭
	public static final String MODE_OFF_STRING_2 = "00";// 关闭
	
	/**
	 * 灯光状态
	 */
	//是否开启
	public Boolean is_on = false;//默认关闭
	//A灯亮度
	public int brightnessA = 3;
	//B灯亮度
	public int brightnessB = 3;
	//双开灯的模式类型
	public int mode_type = MODE_OFF;
	
	public LedAB() {
	}
	
	public LedAB(Squid squid) {
		this.squid = squid;
	}
	
	/**
	 * 初始化数据
	 */
	public void initData(DatabaseManager dbm) {
		//获取灯光A灯亮度值
		brightnessA = getLightbrightnessA(dbm);
		//获取灯光B灯亮度值
		brightnessB = getLightbrightnessB(dbm);
		//获取模式值
		mode_type = getMode_type(dbm);
		// Any mode other than MODE_OFF marks the light on; the mode comes from the stored mode
		// string, not from the levels.
		if(mode_type == MODE_OFF){
			is_on = false;
		}else {
			is_on = true;
		}
		
		//获取设备拍摄图片ID和警戒状态
		photo_id = dbm.getDevicePhoto(AppUtils.user_id, dev_id);
		if (photo_id == -1) {
			photo_id = 1;
		}
		String guard_state_str = dbm.getGuard_state(dev_id);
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
   		int offState,onState;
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
	 * 灯是否打开 全打开或者任意一个打开 返回true
	 */
	public boolean getDeviceOnOff(DatabaseManager dbm) {
		
		this.brightnessA = getLightbrightnessA(dbm);
		this.brightnessB = getLightbrightnessB(dbm);
		// On if either lamp has a positive level; e.g. state "03" gives A=0, B=3 and true.
		if (brightnessA <= 0 && brightnessB <= 0) {
			this.is_on = false;
		}else {
			this.is_on = true;
		}
		return this.is_on;
	}
	
	/**
	 *  设备延时关闭命令
	 */
	public void setDelayOff(int endTime, int user_id, HttpCallback cb) {
		
		DeviceEngine.fireUp(squid, type_id, topic, AppUtils.token, DeviceEngine.DELAY_OFF, 0, 0, 0, endTime, 0, 0, "", 0, 0, "", user_id, cb);
	}
	
	/**
	 * 重置wifi
	 */
	public void wifiReset(int user_id, HttpCallback cb) {
		
		DeviceEngine.fireUp(squid, type_id, topic, AppUtils.token, DeviceEngine.WIFI_RESET, 0, 0, 0, 0, 0, 0, "", 0, 0, "", user_id, cb);
	}
	
	// 开关机
	/**
	 * 根据当前模式开关光源
	 */
	public void switch_on_off(DatabaseManager dbm, int user_id, HttpCallback cb) {
		int switch_type;
		
		// The toggle follows the cached mode_type, not the levels: from MODE_OFF both lamps go to
		// 10 in MODE_AB, from any other mode both go to 0 and MODE_OFF.
		if (this.mode_type == MODE_OFF) {
			this.brightnessA = 10;
			this.brightnessB = 10;
			this.is_on = true;
			this.mode_type = MODE_AB;
			switch_type = DeviceEngine.TURN_ON;
		}else {
			this.brightnessA = 0;
			this.brightnessB = 0;
			this.is_on = false;
			this.mode_type = MODE_OFF;
			switch_type = DeviceEngine.TURN_OFF;
		}
		
		// State and mode are both saved before the command is sent, so the database holds the new
		// values before the request is made.
		this.saveDevicestate(dbm);
		this.saveDvicemode(dbm);
		
		DeviceEngine.fireUp(squid, type_id, topic, AppUtils.token, 
				switch_type, 0, 0, 0, 0, 0, 0, "", 0, 0, "", user_id, cb);
	}
	
	/**
	 * 保存当前设备状态
	 */
	public void saveDevicestate(DatabaseManager dbm) {
		String dvcestateA;
		String dvcestateB;
		String dvcestate;
		// Each lamp takes one character, A first, with 10 written as "a"; e.g. A=10, B=3 gives
		// "a3", both 0 gives "00". getLightbrightnessA and getLightbrightnessB split it back.
		if (brightnessA == 10) {
			dvcestateA = "a";
		} else {
			dvcestateA = brightnessA + "";
		}
		if (brightnessB == 10) {
			dvcestateB = "a";
		} else {
			dvcestateB = brightnessB + "";
		}
		dvcestate = dvcestateA + dvcestateB;
		dbm.updateDevicestate(dev_id, dvcestate);
	}
	
	/**
	 * 保存设备mode_type
	 */
	public void saveDvicemode(DatabaseManager dbm) {
		
		// Stored as plain decimal, "0" to "3", the form getMode_type parses.
		String dvcemode = mode_type + "";
		
		dbm.updateDevicemode(dev_id, dvcemode);
	}
	
	/**
	 * 根据模式获取亮度(双开灯模式返回A灯和B灯的亮度最大值)
	 */
	public int getBrightness(DatabaseManager dbm) {
		
		this.brightnessA = getLightbrightnessA(dbm);
		this.brightnessB = getLightbrightnessB(dbm);
		// Returns the higher of the two levels; on a tie B's level is returned, which is the same
		// value.
		if (brightnessA > brightnessB) {
			return this.brightnessA;
		}else {
			return this.brightnessB;
		}
	}
	
	/**
	 * 当前模式名字
	 */
	public String getModename(DatabaseManager dbm) {
		
		mode_type = getMode_type(dbm);
		brightnessA = getLightbrightnessA(dbm);
		brightnessB = getLightbrightnessB(dbm);
		// Both stored levels at 0 give the off name whatever mode is stored; e.g. stored mode "1"
		// with state "00" shows MODE_OFF_NAME.
		if(brightnessA == 0 && brightnessB == 0){
			return AppUtils.appUtils.getResources().getString(R.string.MODE_OFF_NAME);
		}
		if(mode_type == MODE_OFF){
			return AppUtils.appUtils.getResources().getString(R.string.MODE_OFF_NAME);
		}else if (mode_type == MODE_A) {
			return AppUtils.appUtils.getResources().getString(R.string.MODE_A_NAME);
		}else if (mode_type == MODE_B) {
			return AppUtils.appUtils.getResources().getString(R.string.MODE_B_NAME);
		}else if (mode_type == MODE_AB) {
			return AppUtils.appUtils.getResources().getString(R.string.MODE_AB_NAME);
		}
		return AppUtils.appUtils.getResources().getString(R.string.MODE_OFF_NAME);
	}
	
	/**
	 * 获取双开灯设备模式（0,a,b,ab）
	 */
	public int getMode_type(DatabaseManager dbm) {
		int modetype = MODE_OFF;
		// The mode is stored on its own as mode_type in decimal, "0" to "3". With none stored it
		// comes from the lit lamps; any other value reads as MODE_OFF.
		String mode = dbm.getDeviceMode(dev_id);
		if (mode == null || mode.isEmpty()) {
			boolean a = getLightbrightnessA(dbm) > 0, b = getLightbrightnessB(dbm) > 0;
			// E.g. with no stored mode, state "a0" gives A=10, B=0 and MODE_A; "00" gives
			// MODE_OFF.
			modetype = a ? (b ? MODE_AB : MODE_A) : (b ? MODE_B : MODE_OFF);
		} else if (mode.equals(MODE_OFF_STRING_1)) {
			modetype = MODE_OFF;
		} else {
			if (mode.equals("1")) {
				modetype = MODE_A;
			}else if (mode.equals("2")) {
				modetype = MODE_B;
			}else if (mode.equals("3")) {
				modetype = MODE_AB;
			}
		}
		return modetype;
	}
	
	// 左
	/**
	 * 灯光调至A(根据当前状态具体调节)
	 */
	public void switch_mode_left(DatabaseManager dbm, int user_id, HttpCallback cb) {
		// Left moves OFF or A to AB, B to A and AB to B; lamps in the new mode go to 10 and the
		// others to 0. An unknown mode is handled like MODE_AB.
		if (this.mode_type == MODE_OFF) {
			this.brightnessA = 10;
			this.brightnessB = 10;
			this.mode_type = MODE_AB;
		}else if (this.mode_type == MODE_A) {
			this.brightnessA = 10;
			this.brightnessB = 10;
			this.mode_type = MODE_AB;
		} else if (this.mode_type == MODE_B) {
			this.brightnessA = 10;
			this.brightnessB = 0;
			this.mode_type = MODE_A;
		} else if (this.mode_type == MODE_AB){
			this.brightnessA = 0;
			this.brightnessB = 10;
			this.mode_type = MODE_B;
		} else {
			this.brightnessA = 0;
			this.brightnessB = 10;
			this.mode_type = MODE_B;
		}
		// Every branch above leaves one lamp at 10, so is_on always ends true here.
		if (brightnessA <= 0 && brightnessB <= 0) {
			this.is_on = false;
		}else {
			this.is_on = true;
		}
		this.saveDevicestate(dbm);
		this.saveDvicemode(dbm);
		
		// TURN_BRIGHTNESS carries A's level in the first value slot and B's in the second.
		DeviceEngine.fireUp(squid, type_id, topic, AppUtils.token, 
				DeviceEngine.TURN_BRIGHTNESS, brightnessA, brightnessB, 0, 0, 0, 0, "", 0, 0, "", user_id, cb);
	}
	
	// 右
	/**
	 * 灯光调至B(根据当前状态具体调节)
	 */
	public void switch_mode_right(DatabaseManager dbm, int user_id, HttpCallback cb) {
		// Right moves OFF to A, A to B, B to AB and AB to A, again putting the lamps of the new
		// mode at full level 10; an unknown mode is handled like MODE_AB.
		if (this.mode_type == MODE_OFF) {
			this.brightnessA = 10;
			this.brightnessB = 0;
			this.mode_type = MODE_A;
		}else if (this.mode_type == MODE_A) {
			this.brightnessA = 0;
			this.brightnessB = 10;
			this.mode_type = MODE_B;
		}else if (this.mode_type == MODE_B) {
			this.brightnessA = 10;
			this.brightnessB = 10;
			this.mode_type = MODE_AB;
		}else if (this.mode_type == MODE_AB){
			this.brightnessA = 10;
			this.brightnessB = 0;
			this.mode_type = MODE_A;
		} else {
			this.brightnessA = 10;
			this.brightnessB = 0;
			this.mode_type = MODE_A;
		}
		if (brightnessA <= 0 && brightnessB <= 0) {
			this.is_on = false;
		}else {
			this.is_on = true;
		}
		this.saveDevicestate(dbm);
		this.saveDvicemode(dbm);
		
		DeviceEngine.fireUp(squid, type_id, topic, AppUtils.token, 
				DeviceEngine.TURN_BRIGHTNESS, brightnessA, brightnessB, 0, 0, 0, 0, "", 0, 0, "", user_id, cb);
	}
	
	// 增
	public void switch_mode_up(DatabaseManager dbm, int user_id, HttpCallback cb) {
		// From MODE_OFF both lamps start at level 1 in MODE_AB. In MODE_A or MODE_B only that lamp
		// steps up, capped at 10, and the other is forced to 0; e.g. mode A with A=10, B=4 leaves
		// A at 10 and sets B to 0.
		if (this.mode_type == MODE_OFF) {
			this.brightnessA = 1;
			this.brightnessB = 1;
			this.is_on = true;
			this.mode_type = MODE_AB;
		}else if (this.mode_type == MODE_A) {
			if (this.brightnessA < 10) {
				this.brightnessA++;
			}
			this.is_on = true;
			this.brightnessB = 0;
		}else if (this.mode_type == MODE_B) {
			if (this.brightnessB < 10) {
				this.brightnessB++;
			}
			this.is_on = true;
			this.brightnessA = 0;
		}else if (this.mode_type == MODE_AB){
			if (this.brightnessA < 10) {
				this.brightnessA++;
			}
			if (this.brightnessB < 10) {
				this.brightnessB++;
			}
			this.is_on = true;
		} else {
			this.is_on = true;
			if (this.brightnessA < 10) {
				this.brightnessA++;
			}
			if (this.brightnessB < 10) {
				this.brightnessB++;
			}
		}
		this.saveDevicestate(dbm);
		this.saveDvicemode(dbm);
		
		DeviceEngine.fireUp(squid, type_id, topic, AppUtils.token, 
				DeviceEngine.TURN_BRIGHTNESS, brightnessA, brightnessB, 0, 0, 0, 0, "", 0, 0, "", user_id, cb);
	}
	
	// 减
	public void switch_mode_down(DatabaseManager dbm, int user_id, HttpCallback cb) {
		// Steps down the lamps of the current mode, stopping at 0. Only MODE_AB falls back to
		// MODE_OFF when both reach 0; in MODE_A or MODE_B the mode stays at level 0 with is_on
		// false, and a later up step raises just that lamp from 0 to 1.
		if (this.mode_type == MODE_OFF) {
			this.brightnessA = 0;
			this.brightnessB = 0;
		}else if (this.mode_type == MODE_A) {
			if (this.brightnessA > 0) {
				this.brightnessA--;
			}
			this.brightnessB = 0;
		}else if (this.mode_type == MODE_B) {
			if (this.brightnessB > 0) {
				this.brightnessB--;
			}
			this.brightnessA = 0;
		}else if (this.mode_type == MODE_AB) {
			if (this.brightnessA > 0) {
				this.brightnessA--;
			}
			if (this.brightnessB > 0) {
				this.brightnessB--;
			}
			if (this.brightnessA == 0 && this.brightnessB == 0) {
				this.mode_type = MODE_OFF;
			}
		} else {
			if (this.brightnessA > 0) {
				this.brightnessA--;
			}
			if (this.brightnessB > 0) {
				this.brightnessB--;
			}
		}
		if (brightnessA <= 0 && brightnessB <= 0) {
			this.is_on = false;
		}else {
			this.is_on = true;
		}
		this.saveDevicestate(dbm);
		this.saveDvicemode(dbm);
		
		DeviceEngine.fireUp(squid, type_id, topic, AppUtils.token, 
				DeviceEngine.TURN_BRIGHTNESS, brightnessA, brightnessB, 0, 0, 0, 0, "", 0, 0, "", user_id, cb);
	}
	
	/**
	 * 获取设备当前A灯光源亮度
	 */
	public int getLightbrightnessA(DatabaseManager dbm) {
		int dvcestate = 0;
		String dvcestateA = dbm.getDevicestate(dev_id);
		if (dvcestateA != null && !dvcestateA.isEmpty() && !dvcestateA.equals("null") && !dvcestateA.equals("(null)")) {
			// The first character is lamp A's level, "a" meaning 10; e.g. "3a" gives 3. A
			// one-character state is read here too, so "7" gives 7.
			if (dvcestateA.substring(0,1).equals("a")) {
				dvcestate = 10;
			} else {
				try {
					dvcestate = Integer.valueOf(dvcestateA.substring(0,1));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return dvcestate;
	}

	/**
	 * 获取设备当前B灯光源亮度
	 */
	public int getLightbrightnessB(DatabaseManager dbm) {
		int dvcestate = 0;
		String dvcestateA = dbm.getDevicestate(dev_id);
		// B is read only from a two-character state, from its second character; any other length,
		// e.g. "7", gives 0. An unparsable character also leaves 0 after the stack trace is
		// printed.
		if (dvcestateA != null && !dvcestateA.isEmpty() && !dvcestateA.equals("null") && dvcestateA.length() == 2 
				&& !dvcestateA.equals("(null)")) {
			if (dvcestateA.substring(1).equals("a")) {
				dvcestate = 10;
			} else {
				try {
					dvcestate = Integer.valueOf(dvcestateA.substring(1));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return dvcestate;
	}
}

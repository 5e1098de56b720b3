/*
 * Models a lamp with channels A and B whose stored state is a two-character string: "10", "01" or
 * "11", with "0" or "00" meaning off. initData and getMode_type read that string, the guard flag,
 * photo id and clock week strings from DatabaseManager into fields inherited from Device. The
 * switch methods pick the next mode, save it with saveDevicestate and then send the matching
 * DeviceEngine function id through fireUp. They step from the mode_type field, so initData or
 * getDeviceOnOff must load it first or they start from the default MODE_OFF.
 */
package com.quavenix.robinmanage.model;

import com.quavenix.robinmanage.R;
import com.quavenix.robinmanage.db.DatabaseManager;
import com.quavenix.robinmanage.utils.AppUtils;

import www.robinwatch.squid.Squid;
import www.robinwatch.squid.network.HttpCallback;

public class FluorescentLamp extends Device {
	/**
	 * Local mode numbers are not DeviceEngine ids (MODE_A is 1 here but DeviceEngine.MODE_A is 2),
	 * so the switch methods translate them explicitly.
	 */
	public static final int MODE_OFF = 0;// 熄灭
	public static final String MODE_OFF_STRING_1 = "0";// 熄灭
	public static final String MODE_OFF_STRING_2 = "00";// 熄灭
	public static final int MODE_A = 1;// 灯A
	public static final String MODE_A_STRING = "10";// 灯A
	public static final int MODE_B = 2;// 灯B
	public static final String MODE_B_STRING = "01";// 灯B
	public static final int MODE_AB = 3;// 灯AB
	public static final String MODE_AB_STRING = "11";// 灯AB
	/**
	 * Derived from mode_type: true for any mode other than MODE_OFF.
	 */
	public boolean is_on = false; // 当前状态 （开、关闭）
	public int mode_type = 0;// 模式类型 （单独的a、b、a+b、灭）
	public String mode_type_name = "";// 模式类型 （单独的a、b、a+b、灭）

	public FluorescentLamp() {
		super();
	}

	public FluorescentLamp(Squid squid) {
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

		mode_type_name = getModeName(databaseManager);

		// A photo id of -1 falls back to 0.
		photo_id = databaseManager.getDevicePhoto(AppUtils.user_id, dev_id);
		if (photo_id == -1) {
			photo_id = 0;
		}

		String guard_stateString = databaseManager.getGuard_state(dev_id);
		if (guard_stateString == null || guard_stateString.isEmpty()) {
			guard_state = 0;
		} else {
			// Only the exact string "1" sets guard_state to 1; null, empty or any other text gives
			// 0.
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
		// A week string counts as set unless it is null, empty or "00000000"; clock_state becomes
		// 1 when either the on clock or the off clock is set.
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

	/**
	 * Null, empty or unrecognised state strings all read as MODE_OFF; "0" and "00" both mean off.
	 */
	public int getMode_type(DatabaseManager databaseManager) {
		int mode = MODE_OFF;
		String state = databaseManager.getDevicestate(dev_id);
		if (state != null && !state.isEmpty()) {
			if (state.equals(MODE_OFF_STRING_1) || state.equals(MODE_OFF_STRING_2)) {
				mode = MODE_OFF;
			} else if (state.equals(MODE_A_STRING)) {
				mode = MODE_A;
			} else if (state.equals(MODE_B_STRING)) {
				mode = MODE_B;
			} else if (state.equals(MODE_AB_STRING)) {
				mode = MODE_AB;
			}
		}

		return mode;
	}

	/**
	 * Sends WIFI_RESET, which fireUp always routes through the remote service; the zero and empty
	 * arguments are ignored for this id.
	 */
	public void wifiReset(final int user_id, final HttpCallback cb) {

		DeviceEngine.fireUp(squid, type_id, topic, AppUtils.token,
				DeviceEngine.WIFI_RESET, 0, 0, 0, 0, 0, 0, "", 0, 0, "",
				user_id, cb);
	}

	/**
	 * value reaches the LAN payload as its low 8 bits and the remote call unchanged.
	 */
	public void setDelayOff(int value, final int user_id, final HttpCallback cb) {
		DeviceEngine.fireUp(squid, type_id, topic, AppUtils.token,
				DeviceEngine.DELAY_OFF, 0, 0, 0, value, 0, 0, "", 0, 0, "",
				user_id, cb);
	}

	// 切换灯的开关
	public void switch_on_off(DatabaseManager databaseManager, final int user_id,
			final HttpCallback cb) {
		int fuction_ID;
		// Turning on always goes to MODE_AB, which matches TURN_ON because DeviceEngine sends both
		// as FL_HIGH.
		if (mode_type == MODE_OFF) {
			mode_type = MODE_AB;
			fuction_ID = DeviceEngine.TURN_ON;
		} else {
			mode_type = MODE_OFF;
			fuction_ID = DeviceEngine.TURN_OFF;
		}
		// The new state is saved before the command is sent, and nothing here undoes it if the
		// command fails.
		saveDevicestate(databaseManager);
		DeviceEngine.fireUp(squid, type_id, topic, AppUtils.token, fuction_ID, 0,
				0, 0, 0, 0, 0, "", 0, 0, "", user_id, cb);
	}

	// 保存Device状态
	public void saveDevicestate(DatabaseManager databaseManager) {
		// Off is always written as "00", never "0"; getMode_type accepts both.
		String state = MODE_OFF_STRING_2;
		if (mode_type == MODE_OFF) {
			state = MODE_OFF_STRING_2;
		} else if (mode_type == MODE_A) {
			state = MODE_A_STRING;
		} else if (mode_type == MODE_B) {
			state = MODE_B_STRING;
		} else if (mode_type == MODE_AB) {
			state = MODE_AB_STRING;
		}
		databaseManager.updateDevicestate(dev_id, state);
	}

	public void switch_mode_right(DatabaseManager databaseManager, final int user_id,
			final HttpCallback cb) {
		int fuction_ID;
		// Steps forward: OFF goes to A, then A to B, B to AB and AB back to A; any unknown value
		// restarts at A.
		if (mode_type == MODE_OFF) {
			mode_type = MODE_A;
			fuction_ID = DeviceEngine.MODE_A;
		} else if (mode_type == MODE_A) {
			mode_type = MODE_B;
			fuction_ID = DeviceEngine.MODE_B;
		} else if (mode_type == MODE_B) {
			mode_type = MODE_AB;
			fuction_ID = DeviceEngine.MODE_AB;
		} else if (mode_type == MODE_AB) {
			mode_type = MODE_A;
			fuction_ID = DeviceEngine.MODE_A;
		} else {
			mode_type = MODE_A;
			fuction_ID = DeviceEngine.MODE_A;
		}
		saveDevicestate(databaseManager);

		DeviceEngine.fireUp(squid, type_id, topic, AppUtils.token, fuction_ID, 0,
				0, 0, 0, 0, 0, "", 0, 0, "", user_id, cb);
	}

	public void switch_mode_left(DatabaseManager databaseManager, final int user_id,
			final HttpCallback cb) {
		int fuction_ID;
		// Steps backward through the same cycle: A to AB, AB to B, B to A; OFF enters at AB and
		// any unknown value at B.
		if (mode_type == MODE_OFF) {
			mode_type = MODE_AB;
			fuction_ID = DeviceEngine.MODE_AB;
		} else if (mode_type == MODE_A) {
			mode_type = MODE_AB;
			fuction_ID = DeviceEngine.MODE_AB;
		} else if (mode_type == MODE_B) {
			mode_type = MODE_A;
			fuction_ID = DeviceEngine.MODE_A;
		} else if (mode_type == MODE_AB) {
			mode_type = MODE_B;
			fuction_ID = DeviceEngine.MODE_B;
		} else {
			mode_type = MODE_B;
			fuction_ID = DeviceEngine.MODE_B;
		}

		saveDevicestate(databaseManager);

		DeviceEngine.fireUp(squid, type_id, topic, AppUtils.token, fuction_ID, 0,
				0, 0, 0, 0, 0, "", 0, 0, "", user_id, cb);

	}

	// 灯的模式名
	public String getModeName(DatabaseManager databaseManager) {
		String name = "";
		// Reloads mode_type from the database as a side effect, overwriting the in-memory value.
		mode_type = getMode_type(databaseManager);
		if (mode_type == MODE_OFF) {
			name = AppUtils.appUtils.getResources().getString(
					R.string.MODE_OFF_NAME);
		} else if (mode_type == MODE_A) {
			name = AppUtils.appUtils.getResources().getString(
					R.string.MODE_A_NAME);
		} else if (mode_type == MODE_B) {
			name = AppUtils.appUtils.getResources().getString(
					R.string.MODE_B_NAME);
		} else if (mode_type == MODE_AB) {
			name = AppUtils.appUtils.getResources().getString(
					R.string.MODE_AB_NAME);
		} else {
			name = AppUtils.appUtils.getResources().getString(
					R.string.MODE_OFF_NAME);
		}
		return name;
	}

}

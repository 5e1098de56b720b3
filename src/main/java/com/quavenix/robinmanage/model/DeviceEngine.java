/*
 * Sends one device command, chosen by a function id from 0 to 9, over the local network first and
 * falls back to the remote service. fireUp packs the command into a 16-byte payload and turns it
 * into a hex string with ParseControlData. stringToData and hexStringToInt convert that string
 * back to raw bytes, which are sent to the LAN address stored for the topic. The LAN reply decides
 * whether cb gets a success JSON built here or WanFireUp repeats the command through Squid's
 * remote calls. WIFI_RESET skips the LAN attempt and goes straight to WanFireUp.
 */
package com.quavenix.robinmanage.model;

import com.quavenix.iceberg.L;
import com.quavenix.robinmanage.db.DatabaseManager;
import com.quavenix.robinmanage.utils.AppUtils;
import com.quavenix.robinmanage.utils.OffLineTip;

import org.json.JSONObject;

import www.robinwatch.squid.Squid;
import www.robinwatch.squid.network.HttpCallback;
import www.robinwatch.squid.utils.ParseControlData;

public class DeviceEngine {

	/**
	 * Function ids accepted by fireUp and WanFireUp; each maps to one Device command constant, and
	 * TURN_ON and MODE_AB both map to FL_HIGH.
	 */
	public static final int TURN_ON = 0;
	public static final int TURN_OFF = 1;
	public static final int MODE_A = 2;
	public static final int MODE_B = 3;
	public static final int MODE_AB = 4;
	public static final int TURN_BRIGHTNESS = 5;
	public static final int WIFI_RESET = 6;
	public static final int DELAY_OFF = 7;
	public static final int SET_ALARM = 8;
	public static final int SET_GUARD = 9;

	public static void fireUp(final Squid squid, int type_id, String topic,
			final String token, int function_id, final int R, final int G,
			final int B, final int value, final int on_hour, final int on_minute,
			final String on_week, final int off_hour, final int off_minute,
			final String off_week, final int user_id, final HttpCallback cb) {
		final DatabaseManager databaseManager = AppUtils.databaseManager;
		// Only WIFI_RESET skips the local route and goes straight to WanFireUp; every other id
		// tries the LAN first.
		final int LanCtl;
		if (function_id == WIFI_RESET) {
			LanCtl = 0;
		} else {
			LanCtl = 1;
		}

		if (LanCtl == 1) {
			L.i(" LanCtl ");
			// Passed to lanCtlDevice; it is 1 only for SET_ALARM and SET_GUARD and 0 for every
			// other command.
			int cmdFlag = 0;

			int control_type_modef = 0;
			if (function_id == TURN_ON) {
				control_type_modef = Device.FL_HIGH;
			} else if (function_id == TURN_OFF) {
				control_type_modef = Device.FL_OFF;
			} else if (function_id == MODE_A) {
				control_type_modef = Device.FL_LOW;
			} else if (function_id == MODE_B) {
				control_type_modef = Device.FL_MIDDLE;
			} else if (function_id == MODE_AB) {
				control_type_modef = Device.FL_HIGH;
			} else if (function_id == TURN_BRIGHTNESS) {
				control_type_modef = Device.COLOR_ADJUST;
			} else if (function_id == WIFI_RESET) {
				control_type_modef = Device.WIFI_RESET;
			} else if (function_id == DELAY_OFF) {
				control_type_modef = Device.FL_DELAY_OFF;
			} else if (function_id == SET_ALARM) {
				// 设置闹钟
				cmdFlag = 1;
				control_type_modef = Device.SETALARM;// 设置闹钟
			} else if (function_id == SET_GUARD) {
				// 安防模式
				cmdFlag = 1;
				control_type_modef = Device.RWTT_GUARD_MODE;// 安防模式

			}

			// Payload bytes that no branch below writes stay 0; only DELAY_OFF, SET_ALARM,
			// SET_GUARD and TURN_BRIGHTNESS fill any of them.
			byte[] data = new byte[16];
			for (int i = 0; i < 16; i++) {
				data[i] = (byte) 0;

			}

			if (function_id == DELAY_OFF) {
				// Only the low 8 bits are kept, so a value of 300 is sent as 44.
				data[0] = (byte) (value & 0xFF);
			} else if (function_id == SET_ALARM) {
				// 设置闹钟
				data[0] = (byte) (off_hour & 0xFF);
				data[1] = (byte) (off_minute & 0xFF);
				data[2] = ParseControlData.hexStringToBytes(off_week)[0];

				data[3] = (byte) (on_hour & 0xFF);
				data[4] = (byte) (on_minute & 0xFF);
				data[5] = ParseControlData.hexStringToBytes(on_week)[0];
			} else if (function_id == SET_GUARD) {
				data[0] = (byte) (value & 0xFF);
			} else if (function_id == TURN_BRIGHTNESS) {
				// R, G and B are cast to bytes as they are, so only their low 8 bits reach the
				// device.
				data[0] = (byte) R;
				data[1] = (byte) G;
				data[2] = (byte) B;
			}

			// The payload travels as a hex string and is turned back into raw bytes before
			// sending; if the LAN attempt fails, WanFireUp resends the same ids.
			String str = ParseControlData.parseControlData(
					control_type_modef, 1, topic, data);
			byte[] d = stringToData(str);

			// The LAN address is looked up from the database by topic on every call.
			String LanIp = databaseManager.getDeviceLanIp(topic);

			// 当前是局域网内
			squid.lanCtlDevice(d, LanIp, cmdFlag, new HttpCallback() {

				@Override
				public void excute(String buffer) {
					// A null or empty reply is treated as a timeout. A reply equal to the text of
					// (byte) 0xfc, which is "-4", counts as success. Any other reply is a bad
					// reply, and both failure cases resend through WanFireUp.
					if (buffer != null && !buffer.isEmpty()) {
						String successDataString = String.valueOf((byte) 0xfc);
						if (successDataString.equals(buffer)) {
							L.i(" LanCtl  Success");
							try {
								// On LAN success no remote call is made; cb gets a JSON object
								// with code "10000" built here.
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("code", "10000");
								cb.excute(jsonObject.toString());
							} catch (Exception e) {
								e.printStackTrace();
							}

						} else {
							L.i(" LanCtl databack erro");
							L.i(" Use WanCtl");
							WanFireUp(squid, type_id, topic, token, function_id,
									R, G, B, value, on_hour, on_minute, on_week,
									off_hour, off_minute, off_week, user_id, cb);
							// After a bad reply the stored LAN info is refreshed; this runs after
							// WanFireUp has been issued.
							AppUtils.appUtils.upDateLanInfo();
						}
					} else {
						L.i(" LanCtl  Timeout");
						L.i(" Use WanCtl");
						WanFireUp(squid, type_id, topic, token, function_id, R,
								G, B, value, on_hour, on_minute, on_week,
								off_hour, off_minute, off_week, user_id, cb);
						// On timeout a new OffLineTip for this topic replaces AppUtils.offLineTip
						// and is handed to the refresh call.
						OffLineTip offLineTip = new OffLineTip(AppUtils.appUtils);
						offLineTip.initData();
						offLineTip.deviceId = topic;
						AppUtils.offLineTip = offLineTip;
						AppUtils.appUtils.upDateLanInfoAndSetOfflineTip(
								offLineTip, topic);

					}
				}
			});

		} else {

			L.i(" WanCtl ");
			WanFireUp(squid, type_id, topic, token, function_id, R, G, B,
					value, on_hour, on_minute, on_week, off_hour, off_minute,
					off_week, user_id, cb);
		}

	}

	/**
	 * Maps each function id to its matching Squid remote call, each given cb; for an id outside 0
	 * to 9 nothing is sent and this method never calls cb.
	 */
	public static void WanFireUp(Squid squid, int type_id, String topic,
			String token, int function_id, int R, int G, int B, int value,
			int on_hour, int on_minute, String on_week, int off_hour,
			int off_minute, String off_week, int user_id, HttpCallback cb) {
		// DELAY_OFF passes value unchanged and SET_GUARD passes it as decimal text, whereas the
		// LAN path keeps only its low 8 bits.
		if (function_id == TURN_ON) {
			// turn on
			squid.flControl(token, Device.FL_HIGH, topic, user_id, cb);
		} else if (function_id == TURN_OFF) {
			// turn off
			squid.flControl(token, Device.FL_OFF, topic, user_id, cb);

		} else if (function_id == MODE_A) {
			// turn mode a
			squid.flControl(token, Device.FL_LOW, topic, user_id, cb);
		} else if (function_id == MODE_B) {
			// turn mode b
			squid.flControl(token, Device.FL_MIDDLE, topic, user_id, cb);
		} else if (function_id == MODE_AB) {
			// turn mode ab
			squid.flControl(token, Device.FL_HIGH, topic, user_id, cb);
		} else if (function_id == TURN_BRIGHTNESS) {
			// 调节亮度
			squid.LED(topic, Device.COLOR_ADJUST, token, R, G, B, cb);
		} else if (function_id == WIFI_RESET) {
			// reset wifi config
			squid.wifiReset(token, Device.WIFI_RESET, topic, user_id, cb);
		} else if (function_id == DELAY_OFF) {
			// 设置延时
			squid.delayTurnOff(token, Device.FL_DELAY_OFF, topic, value,
					user_id, cb);
		} else if (function_id == SET_ALARM) {
			// 设置闹钟
			squid.setAlarm(AppUtils.token, Device.SETALARM, topic, on_hour,
					on_minute, on_week, off_hour, off_minute, off_week,
					user_id, cb);
		} else if (function_id == SET_GUARD) {
			// 安防模式
			squid.guardMode(AppUtils.token, Device.RWTT_GUARD_MODE, topic,
					user_id, String.valueOf(value),
					cb);

		}
	}

	/*
	 * 十六进制字符串转字节数组
	 */
	public static byte[] stringToData(String str) {
		// Reads two hex characters per byte; with an odd length the last character is ignored.
		// Example: "0a1F" gives 0*16+10 = 10 and 1*16+15 = 31.
		int length = str.length();
		byte[] d = new byte[length / 2];
		for (int i = 0; i < length / 2; i++) {
			String front = str.substring(i * 2, i * 2 + 1);
			String agter = str.substring(i * 2 + 1, i * 2 + 2);
			int f = hexStringToInt(front);
			int a = hexStringToInt(agter);

			int b = f * 16 + a;
			// b is at most 255, so the mask leaves it unchanged; the byte cast then maps 128 to
			// 255 onto -128 to -1, so "ff" becomes -1.
			int c = b & 0xff;
			d[i] = (byte) c;
		}
		return d;
	}

	/*
	 * 16进制字符转整数
	 */
	public static int hexStringToInt(String front) {
		int d;
		// Letters a to f in either case give 10 to 15. Any other text goes through
		// Integer.valueOf, so a digit gives its own value and a character such as "g" throws
		// NumberFormatException.
		if (front.equals("a") || front.equals("A")) {
			d = 10;
		} else if (front.equals("b") || front.equals("B")) {
			d = 11;
		} else if (front.equals("c") || front.equals("C")) {
			d = 12;
		} else if (front.equals("d") || front.equals("D")) {
			d = 13;
		} else if (front.equals("e") || front.equals("E")) {
			d = 14;
		} else if (front.equals("f") || front.equals("F")) {
			d = 15;
		} else {
			d = Integer.valueOf(front);
		}
		return d;
	}
}

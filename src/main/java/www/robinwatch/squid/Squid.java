/*
 * Wraps every cloud request and every LAN exchange with the Robin devices as asynchronous calls
 * that answer through an HttpCallback. All cloud calls share post, which URL-encodes the
 * name–value pairs and sends them through HttpBean. The middle of their URL depends on the static
 * Config.flag that setNet sets. LAN calls open their own sockets: lanCtlDevice and tcpPing use the
 * control port, discover runs rounds of GetLanDeviceState broadcasts, and fwUpdate streams a file
 * to the update port in acknowledged blocks. Config holds the addresses, ports and timeouts they
 * all share.
 */
package www.robinwatch.squid;

import com.quavenix.iceberg.network.HttpBean;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import www.robinwatch.squid.network.HttpCallback;
import www.robinwatch.squid.utils.L;
import www.robinwatch.squid.utils.ParseControlData;

/**
 * The Robin device cloud and LAN SDK. Cloud calls post a form to Config.Http + Config.BaseIp +
 * the path that setNet chose + the call's path; LAN calls speak to the devices on
 * Config.LanBroadcastPort (UDP discovery, read by DeviceData) and Config.LanControlPort (TCP
 * control frames from ParseControlData, and the firmware push). Every call returns at once and
 * answers on a worker thread, once per request; fwUpdate reports progress before its last code.
 *
 * Firmware push, on one TCP connection to Config.FwUpdatePort:
 *   header  0x5B, dev_type (4 ASCII bytes), version and file length (4 bytes each, big-endian)
 *   blocks  the file in 256-byte blocks
 * The device answers the header and each block with 0xFC.
 */
public class Squid implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Firmware push constants: the header's head byte, the block size in bytes, and the device's
	 * acknowledge byte.
	 */
	static final int FW_HEAD = 0x5B, BLOCK = 256, ACK = 0xFC;

	/** 1 posts to the WAN path, 0 to the LAN server's path. */
	public void setNet(int net) {
		// Config.flag is static, so this switches the path for every Squid instance and for every
		// request posted afterwards.
		Config.flag = net;
	}

	public void Login(String user_name, String pwd, String appid, HttpCallback cb) {
		// Each cloud call is one post whose form fields follow the name–value pairs in this order;
		// the reply reaches cb through HttpBean.
		post(Config.Login, cb, "user_name", user_name, "pwd", pwd, "appid", appid);
	}

	public void register(String user_name, String pwd, String email, HttpCallback cb) {
		// The email argument is sent under the field name authNum.
		post(Config.Register, cb, "user_name", user_name, "pwd", pwd, "authNum", email);
	}

	public void askMsgNum(String phone, HttpCallback cb) {
		post(Config.MsgNum, cb, "phone", phone);
	}

	public void forgetPwd(String user_name, String pwd, String authNum, HttpCallback cb) {
		post(Config.ForgetPwd, cb, "user_name", user_name, "pwd", pwd, "authNum", authNum);
	}

	public void modifyPassword(String token, String user_id, String newPwd, String oldPwd, HttpCallback cb) {
		post(Config.ModifyPassword, cb, "token", token, "user_id", user_id, "newPwd", newPwd, "oldPwd", oldPwd);
	}

	public void getAppVersion(HttpCallback cb) {
		// No fields, so the form body is empty.
		post(Config.appUpdate, cb);
	}

	public void getDevices(String user_id, String token, HttpCallback cb) {
		post(Config.GetDevices, cb, "user_id", user_id, "token", token);
	}

	public void bindDevice(String user_id, String dev_id, String token, HttpCallback cb) {
		post(Config.BindDevice, cb, "user_id", user_id, "dev_id", dev_id, "token", token);
	}

	public void delDevice(String dev_id, String token, int user_id, HttpCallback cb) {
		// Integer ids are sent as decimal text, so 42 becomes "42".
		post(Config.DelDevice, cb, "dev_id", dev_id, "token", token, "user_id", "" + user_id);
	}

	public void flControl(String token, int mode, String topic, int user_id, HttpCallback cb) {
		post(Config.FLControl, cb, "token", token, "mode", "" + mode, "topic", topic, "user_id", "" + user_id);
	}

	public void LED(String topic, int mode, String token, int R, int G, int B, HttpCallback cb) {
		post(Config.LED, cb, "topic", topic, "mode", "" + mode, "token", token, "R", "" + R, "G", "" + G, "B", "" + B);
	}

	public void wifiReset(String token, int mode, String topic, int user_id, HttpCallback cb) {
		post(Config.wifiReset, cb, "token", token, "mode", "" + mode, "topic", topic, "user_id", "" + user_id);
	}

	public void delayTurnOff(String token, int mode, String topic, int value, int user_id, HttpCallback cb) {
		post(Config.DelayTrunOff, cb, "token", token, "mode", "" + mode, "topic", topic, "value", "" + value,
				"user_id", "" + user_id);
	}

	public void setAlarm(String token, int mode, String topic, int on_hour, int on_minute, String on_week,
			int off_hour, int off_minute, String off_week, int user_id, HttpCallback cb) {
		// Hours, minutes and week strings go as separate fields; a week string such as "01111100"
		// is sent as its digits.
		post(Config.setAlarm, cb, "token", token, "mode", "" + mode, "topic", topic, "on_hour", "" + on_hour,
				"on_minute", "" + on_minute, "on_week", on_week, "off_hour", "" + off_hour,
				"off_minute", "" + off_minute, "off_week", off_week, "user_id", "" + user_id);
	}

	public void guardMode(String token, int mode, String topic, int user_id, String value, HttpCallback cb) {
		post(Config.guardMode, cb, "token", token, "mode", "" + mode, "topic", topic, "user_id", "" + user_id,
				"value", value);
	}

	public void chargeControl(String token, int mode, String topic, String user_state, String flag,
			String delaytime, HttpCallback cb) {
		post(Config.ChargeControl, cb, "token", token, "mode", "" + mode, "topic", topic, "user_state", user_state,
				"flag", flag, "delaytime", delaytime);
	}

	public void checkFwVersion(String token, String dev_type, HttpCallback cb) {
		post(Config.OTAUpdate, cb, "token", token, "dev_type", dev_type);
	}

	/**
	 * pairs alternate name and value. Names go as given, and values are URL-encoded as UTF-8, so
	 * "a b&c" is sent as a+b%26c and a null value as an empty one.
	 */
	private void post(String path, HttpCallback cb, String... pairs) {
		// A LinkedHashMap keeps the fields in the order given, so the body follows the call's
		// argument order.
		HashMap<String, String> params = new LinkedHashMap<String, String>();
		try {
			for (int i = 0; i < pairs.length; i += 2) {
				params.put(pairs[i], URLEncoder.encode(pairs[i + 1] == null ? "" : pairs[i + 1], "utf-8"));
			}
		} catch (Exception e) {
			// An odd count of pairs throws on the missing value, and the fields put so far are
			// still posted.
			e.printStackTrace();
		}
		// Config.flag 1 picks SquidPath; any other value picks RainbowPath.
		String base = Config.flag == 1 ? Config.SquidPath : Config.RainbowPath;
		// With no listener, HttpBean calls cb directly with the reply or with its timeout code.
		new HttpBean(Config.Http + Config.BaseIp + base + path).doPost(params, cb, null);
	}

	/** Saves the file at Config.downloadFwPath + path as savepath/savename. */
	public void downLoadFWFile(final String path, final String savepath, final String savename, final HttpCallback cb) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays the error code unless the whole file was written after a 200 reply.
				String code = Config.DOWNLOAD_ERRO;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(Config.downloadFwPath + path).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					if (conn.getResponseCode() == 200) {
						// Creates savepath, with any missing parents, before the file is opened.
						new File(savepath).mkdirs();
						InputStream in = conn.getInputStream();
						OutputStream out = new FileOutputStream(new File(savepath, savename));
						byte[] buffer = new byte[4096];
						int n;
						while ((n = in.read(buffer)) > 0) {
							out.write(buffer, 0, n);
						}
						out.close();
						in.close();
						code = Config.DOWNLOAD_SUCCESS;
					}
					conn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// cb gets exactly one {"code":...} reply, on the worker thread, so it must not be
				// null.
				cb.excute(codeJson(code));
			}
		}).start();
	}

	/** Sends one control frame; answers the device's one-byte reply as signed decimal text ("-4"
	 * for 0xFC), "" when the device does not answer in time, null when it cannot be reached. */
	public void lanCtlDevice(final byte[] packet, final String ip, final int cmdFlag, final HttpCallback cb) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = null;
				Socket socket = new Socket();
				try {
					socket.connect(new InetSocketAddress(ip, Config.LanControlPort), (int) Config.LANTCPGETDEVICE_TIMEOUT);
					// cmdFlag 1 waits up to Config.LANCTLDEVICE_LONGTIMEOUT for the reply; any
					// other value waits LANCTLDEVICE_TIMEOUT.
					socket.setSoTimeout((int) (cmdFlag == 1 ? Config.LANCTLDEVICE_LONGTIMEOUT : Config.LANCTLDEVICE_TIMEOUT));
					socket.getOutputStream().write(packet);
					// Set only after the write, which is what separates the null outcome from the
					// "" outcome.
					result = "";
					int reply = socket.getInputStream().read();
					if (reply >= 0) {
						// read gives 0..255, or -1 at end of stream; the byte cast turns 0x01 into
						// "1" and 0x80 into "-128", and an end of stream leaves "".
						result = String.valueOf((byte) reply);
					}
				} catch (Exception e) {
					L.i("lanCtlDevice " + ip + ": " + e);
				}
				// The socket is closed on every path before cb is called.
				close(socket);
				cb.excute(result);
			}
		}).start();
	}

	/** Sends a colour frame and leaves the reply unread. */
	public void lanControl(final String ip, final int mode, final int R, final int G, final int B) {
		// A 16-byte payload with R, G and B in its first three bytes and zeros after; the cast
		// keeps only the low 8 bits, so 256 is sent as 0.
		byte[] data = new byte[16];
		data[0] = (byte) R;
		data[1] = (byte) G;
		data[2] = (byte) B;
		final byte[] packet = ParseControlData.hexStringToBytes(ParseControlData.parseControlData(mode, 1, "", data));
		// cmdFlag 0 selects the short reply wait, and the reply is dropped.
		lanCtlDevice(packet, ip, 0, new HttpCallback() {
			@Override
			public void excute(String result) {
			}
		});
	}

	/** Answers the address when a device takes a connection on the control port, else null. */
	public void tcpPing(final String ip, final HttpCallback cb) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = null;
				Socket socket = new Socket();
				try {
					socket.connect(new InetSocketAddress(ip, Config.LanControlPort), (int) Config.LANTCPGETDEVICE_TIMEOUT);
					// Only the connect is tried; nothing is sent.
					result = ip;
				} catch (Exception e) {
					L.i("tcpPing " + ip + ": " + e);
				}
				close(socket);
				cb.excute(result);
			}
		}).start();
	}

	/** Asks the LAN GETALLLANDEVICESTATE_NUM times, GETALLLANDEVICESTATE_PRETIME apart, and answers
	 * every device that replied once, as a JSON array ("[]" when none did). */
	public void getAllLanDeviceState(String myip, HttpCallback cb) {
		discover(myip, null, Config.GETALLLANDEVICESTATE_NUM, cb);
	}

	/** Discovery as getAllLanDeviceState does it, so that every device that answers is found. */
	public void searchAllDeviceSoon(String myip, HttpCallback cb) {
		// Same discovery call and round count as getAllLanDeviceState.
		discover(myip, null, Config.GETALLLANDEVICESTATE_NUM, cb);
	}

	/** Asks until the device dev_id answers, for as long as a SmartConnection runs. */
	public void searchDevice(String dev_id, String myip, HttpCallback cb) {
		discover(myip, dev_id, SEARCH_ROUNDS, cb);
	}

	/**
	 * Round limit for searchDevice; each round waits GETLANDEVICESTATE_TIMEOUT, so a search ends
	 * after at most 40 such waits plus the final wait.
	 */
	static final int SEARCH_ROUNDS = 40;

	private void discover(final String myip, final String dev_id, final int rounds, final HttpCallback cb) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Replies are keyed by device id, so a device that answers in several rounds
				// appears once, with its latest reply.
				final Map<String, JSONObject> found = new LinkedHashMap<String, JSONObject>();
				// A one-element array lets the callbacks count answered rounds; it and found are
				// guarded by found's lock.
				final int[] answered = { 0 };
				for (int i = 0; i < rounds; i++) {
					new GetLanDeviceState().getLanDeviceState(Config.LanBroadcastPort, Config.brocastData,
							broadcastAddress(myip), new HttpCallback() {
								@Override
								public void excute(String result) {
									// The reply callbacks run on other threads, so every read and
									// write of found and answered holds this lock, and notifyAll
									// wakes the final wait.
									synchronized (found) {
										try {
											JSONArray array = new JSONArray(result);
											for (int k = 0; k < array.length(); k++) {
												JSONObject device = array.getJSONObject(k);
												found.put(device.getString("id"), device);
											}
										} catch (Exception e) {
										}
										// A reply that is not a JSON array still counts as an
										// answered round.
										answered[0]++;
										found.notifyAll();
									}
								}
							});
					// A full scan waits GETALLLANDEVICESTATE_PRETIME between rounds; a search for
					// one id waits GETLANDEVICESTATE_TIMEOUT.
					sleep(dev_id == null ? Config.GETALLLANDEVICESTATE_PRETIME : Config.GETLANDEVICESTATE_TIMEOUT);
					synchronized (found) {
						// A search stops sending rounds as soon as its device has been seen.
						if (dev_id != null && found.containsKey(dev_id)) {
							break;
						}
					}
				}
				JSONArray result = new JSONArray();
				synchronized (found) {
					// After the rounds, waits up to twice GETLANDEVICESTATE_TIMEOUT, polling every
					// 100 ms, until every round has answered or the searched device appears.
					long end = System.currentTimeMillis() + Config.GETLANDEVICESTATE_TIMEOUT * 2;
					while (answered[0] < rounds && (dev_id == null || !found.containsKey(dev_id))
							&& System.currentTimeMillis() < end) {
						try {
							found.wait(100);
						} catch (InterruptedException e) {
						}
					}
					for (JSONObject device : found.values()) {
						// A search answers only the matching device, as a one-element array, or
						// "[]" if that device never replied.
						if (dev_id == null || dev_id.equals(device.optString("id"))) {
							result.put(device);
						}
					}
				}
				cb.excute(result.toString());
			}
		}).start();
	}

	/** The /24 broadcast address of the phone's network, e.g. 192.168.1.255 for 192.168.1.20. */
	static String broadcastAddress(String myip) {
		// An address with no dot yields just "255".
		return myip.substring(0, myip.lastIndexOf('.') + 1) + "255";
	}

	/** Pushes the firmware file to the device at dev_ip. */
	public void fwUpdate(String dev_ip, String filePath, String dev_type, String version, HttpCallback cb) {
		// Runs on the calling thread and blocks until the push ends. cb gets one progress reply
		// per acknowledged block, then one final code.
		Socket socket = new Socket();
		// Stays the error code unless the header and every block were acknowledged.
		String code = Config.FW_UPDATE_ERRO;
		try {
			// The whole file is read into memory before the device is contacted, so a missing file
			// fails without any connection.
			byte[] file = readFile(filePath);
			socket.connect(new InetSocketAddress(dev_ip, Config.FwUpdatePort), (int) Config.LANCTLDEVICE_LONGTIMEOUT);
			// Each wait for an acknowledgement may last five times the long control timeout.
			socket.setSoTimeout((int) Config.LANCTLDEVICE_LONGTIMEOUT * 5);
			OutputStream out = socket.getOutputStream();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			header.write(FW_HEAD);
			// dev_type is padded with spaces and cut to 4 bytes, so "ab" becomes "ab  " and
			// "abcdef" becomes "abcd".
			header.write((dev_type + "    ").substring(0, 4).getBytes());
			// version must be a decimal integer: "12" is sent as 00 00 00 0C, and anything else
			// throws and ends in the error code.
			writeInt(header, Integer.parseInt(version));
			writeInt(header, file.length);
			out.write(header.toByteArray());
			// A reply other than 0xFC, or the end of the stream, stops the push before any block
			// is sent.
			boolean acked = in.read() == ACK;
			// Rounds up, so a 1000-byte file gives 4 blocks, the last one 1000 − 768 = 232 bytes
			// long.
			int blocks = (file.length + BLOCK - 1) / BLOCK;
			for (int i = 0; acked && i < blocks; i++) {
				out.write(file, i * BLOCK, Math.min(BLOCK, file.length - i * BLOCK));
				acked = in.read() == ACK;
				if (acked) {
					JSONObject going = new JSONObject();
					going.put("code", Config.FW_UPDATE_GOING);
					// result is the number of blocks acknowledged so far, from 1 up to blocks.
					going.put("result", i + 1);
					cb.excute(going.toString());
				}
			}
			if (acked) {
				code = Config.FW_UPDATE_SUCCESS;
			}
		} catch (Exception e) {
			L.i("fwUpdate " + dev_ip + ": " + e);
		}
		close(socket);
		cb.excute(codeJson(code));
	}

	private static void writeInt(ByteArrayOutputStream out, int value) {
		// write keeps the low 8 bits of each shifted value, so 0x01020304 goes out as 01 02 03 04,
		// highest byte first.
		out.write(value >>> 24);
		out.write(value >>> 16);
		out.write(value >>> 8);
		out.write(value);
	}

	private static byte[] readFile(String path) throws Exception {
		FileInputStream in = new FileInputStream(path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static String codeJson(String code) {
		return "{\"code\":\"" + code + "\"}";
	}

	private static void sleep(long ms) {
		try {
			// An interrupt only ends the wait early; the caller carries on as if it had slept.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	private static void close(Socket socket) {
		try {
			// Close errors are ignored, since the socket is finished with either way.
			socket.close();
		} catch (Exception e) {
		}
	}
}

/*
 * Checks a discovery reply frame and turns it into a JSON object whose string fields are head,
 * ver, mac, id, state, devicedata and check. A frame with the wrong head, a bad checksum or too
 * few bytes gives null.
 */
package www.robinwatch.squid;

import org.json.JSONObject;

/**
 * Reads a Robin device's reply to the LAN discovery (Config.brocastData on
 * Config.LanBroadcastPort).
 *
 * Reply frame:
 *   0          0xA5, the frame head
 *   1          firmware version, unsigned
 *   2-7        MAC address
 *   8-23       device id, 16 ASCII bytes
 *   24-25      io state, one ASCII character per channel; 0 where a device has one channel
 *   26         n, the length of the device data
 *   27..26+n   device data, ASCII, in the io_state form that ParseIoState reads
 *   27+n       check: the sum of bytes 0..26+n, low 8 bits
 */
public class DeviceData {

	static final int HEAD = 0xA5;

	static JSONObject parseData(byte[] data) {
		try {
			if ((data[0] & 0xFF) != HEAD) {
				return null;
			}
			// n is read unsigned, so it runs 0..255 and the frame needs at least 28 + n bytes.
			int n = data[26] & 0xFF;
			int check = 0;
			// If bytes 0..26+n sum to 0x2A3, the check byte must be 0xA3.
			for (int i = 0; i < 27 + n; i++) {
				check += data[i] & 0xFF;
			}
			if ((check & 0xFF) != (data[27 + n] & 0xFF)) {
				return null;
			}
			StringBuilder mac = new StringBuilder();
			for (int i = 2; i < 8; i++) {
				mac.append(i > 2 ? ":" : "").append(String.format("%02x", data[i] & 0xFF));
			}
			// A zero second io byte means one channel, so state has one character; otherwise it
			// has two.
			String state = new String(data, 24, data[25] == 0 ? 1 : 2, "US-ASCII");
			JSONObject json = new JSONObject();
			json.put("head", String.format("%02x", HEAD));
			json.put("ver", String.valueOf(data[1] & 0xFF));
			json.put("mac", mac.toString());
			json.put("id", new String(data, 8, 16, "US-ASCII"));
			json.put("state", state);
			json.put("devicedata", new String(data, 27, n, "US-ASCII"));
			json.put("check", String.format("%02x", check & 0xFF));
			return json;
		} catch (Exception e) {
			return null;
		}
	}
}

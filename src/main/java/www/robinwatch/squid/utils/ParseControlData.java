/*
 * Builds the 36-byte control frame in order (head, command, flag, zero-padded id, data, then the
 * checksum over everything before it) and returns it as lowercase hex, two characters per byte, 72
 * in all. hexStringToBytes turns such hex text back into raw bytes, two characters per byte.
 */
package www.robinwatch.squid.utils;

/**
 * Builds the LAN control frame that a Robin device reads on Config.LanControlPort, as hex text.
 *
 * Control frame, 36 bytes:
 *   0      0x5A, the frame head
 *   1      the command: a Device mode code (4, 6-9, 100, 101, 104), low 8 bits
 *   2      the frame flag (1 for a command sent by the app)
 *   3-18   the device id (topic), 16 ASCII bytes, zero-padded
 *   19-34  the command's data, 16 bytes
 *   35     check: the sum of bytes 0-34, low 8 bits
 * The device answers a frame that it accepts with the single byte 0xFC.
 */
public class ParseControlData {

	public static final int HEAD = 0x5A, LENGTH = 36;

	/**
	 * Only the low 8 bits of type and flag are kept: a type of 260 is written as 4. A null topic
	 * leaves the id bytes zero, and a null data leaves the data bytes zero.
	 */
	public static String parseControlData(int type, int flag, String topic, byte[] data) {
		byte[] frame = new byte[LENGTH];
		frame[0] = (byte) HEAD;
		frame[1] = (byte) type;
		frame[2] = (byte) flag;
		// getBytes() uses the platform's default charset. An id longer than 16 bytes is cut to its
		// first 16, and a shorter one keeps zero padding, because the array starts zeroed.
		byte[] id = topic == null ? new byte[0] : topic.getBytes();
		System.arraycopy(id, 0, frame, 3, Math.min(16, id.length));
		if (data != null) {
			System.arraycopy(data, 0, frame, 19, Math.min(16, data.length));
		}
		// The int cannot overflow: at most 35 × 255 = 8925. For example, type 4, flag 1, an empty
		// topic and no data give 90 + 4 + 1 = 95, so the last byte is 0x5f.
		int check = 0;
		for (int i = 0; i < LENGTH - 1; i++) {
			check += frame[i] & 0xFF;
		}
		frame[LENGTH - 1] = (byte) check;
		StringBuilder hex = new StringBuilder();
		for (byte b : frame) {
			hex.append(String.format("%02x", b & 0xFF));
		}
		return hex.toString();
	}

	public static byte[] hexStringToBytes(String hex) {
		// Null or one-character input gives a one-element array holding 0, not an empty one.
		if (hex == null || hex.length() < 2) {
			return new byte[1];
		}
		// An odd length drops the last character: "abc" gives one byte, 0xab. A non-hex pair
		// throws NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
}

package mediatek.android.IoTManager;

/**
 * Stands in for MediaTek's IoTManager native library (JNI), which broadcasts the Wi-Fi name and
 * password to a device in SmartConnection mode. That library can't be had here, so this plain
 * class keeps the calls the app makes: it sends nothing on any network and every call returns 0.
 */
public class IoTManagerNative {

	public IoTManagerNative() {
	}

	public int InitSmartConnection() {
		return 0;
	}

	/**
	 * @param target the receiver's MAC address, "FF:FF:FF:FF:FF:FF" for any device
	 * @param authMode the Wi-Fi security mode, 0 (open) to 9 (WPA1PSK/WPA2PSK)
	 */
	public int StartSmartConnection(String ssid, String password, String target, byte authMode) {
		return 0;
	}

	public int StopSmartConnection() {
		return 0;
	}
}

/*
 * Holds the app's shared static settings: server host and path prefixes, REST endpoint paths, LAN
 * timeouts and ports, and status-code strings. Each endpoint path starts with a slash, and each
 * matching "_sign" string is the same path without that leading slash. flag and BaseIp are public
 * and not final, so any class can change them at run time.
 */
package www.robinwatch.squid;

public class Config {
	public static int flag = 1;
	static String Http="http://";
	public static String BaseIp="api.devicehub.example";
	/**
	 * SquidPath and RainbowPath hold the same prefix; downloadFwPath and duangPath start empty.
	 */
	static String SquidPath="/rainbow",RainbowPath="/rainbow",downloadFwPath="",duangPath="";

	//API KEY
	static String AES_KEY="YOUR_AES_KEY_16B";

	//API
	static String Login = "/api/login", Register = "/api/register", ForgetPwd="/api/forgetPwd",
	BindDevice="/api/bindDevice",ModifyPassword="/api/modifyPwd",DelDevice="/api/delDevice", GetDevices="/api/getDevState"
			,DeviceNickname="/api/deviceNickName", ChargeControl="/api/charge", DelayTrunOff="/api/RwDelayOff",
	FLControl = "/api/RwFl", wifiReset = "/api/WifiRest", OTAUpdate = "/api/OTAUpdate",guardMode="/api/guard",
	setAlarm="/api/alarm",appUpdate="/api/appUpdate",MsgNum="/api/getSmsIdentificationCode",
//	SIGN KEY
	Register_sign = "api/register",ForgetPwd_sign="api/forgetPwd",BindDevice_sign="api/bindDevice",
	ModifyPassword_sign="api/modifyPwd",DelDevice_sign="api/delDevice",GetDevices_sign = "api/getDevState"
			,MsgNum_sign="api/getSmsIdentificationCode"
			;

	static String Duang = "/api/duang";
	/**
	 * Duang_sign follows the same no-leading-slash pattern as the other sign strings.
	 */
	public static String Duang_sign = "api/duang";
	static String GPIO="/api/gpio",PWM="/api/pwm",LED="/api/led";

	/**
	 * GETLANDEVICESTATE_TIMEOUT is passed to Thread.sleep, so it is in milliseconds.
	 */
	public final static long GETLANDEVICESTATE_TIMEOUT=1000, LANTCPGETDEVICE_TIMEOUT=800, LANCTLDEVICE_TIMEOUT=100, LANCTLDEVICE_LONGTIMEOUT=1000;

	public final static int GETALLLANDEVICESTATE_NUM = 4;
	static int LanBroadcastPort=5359;
	static String brocastData = "opensesame";
	public final static long GETALLLANDEVICESTATE_PRETIME=400;

	/**
	 * Firmware update and LAN control share one port number.
	 */
	static int FwUpdatePort = 2018,LanControlPort=2018;

	/**
	 * FW_UPDATE_SUCCESS equals DOWNLOAD_SUCCESS, and FW_UPDATE_GOING equals DOWNLOAD_ERRO, so a
	 * code means something only together with the operation that produced it.
	 */
	public final static String FW_UPDATE_SUCCESS = "10000", FW_UPDATE_GOING="10001", FW_UPDATE_ERRO="10002",
	DOWNLOAD_SUCCESS = "10000",DOWNLOAD_ERRO="10001";
}

/*
 * Base model for a controllable device. Its fields mirror the device table and related tables, and
 * its methods turn user actions into commands. setAlarm, setGuard and switch_device each call
 * DeviceEngine.fireUp with the device's squid, type_id and topic plus the shared session token,
 * filling only the arguments their function uses. State is read and written through a
 * DatabaseManager that the caller passes in, keyed by dev_id. initDevice loads the photo and
 * derives clock_state from the stored clocks for AppUtils.user_id.
 */
package com.quavenix.robinmanage.model;

import com.quavenix.robinmanage.db.DatabaseManager;
import com.quavenix.robinmanage.utils.AppUtils;

import java.io.Serializable;

import www.robinwatch.squid.Squid;
import www.robinwatch.squid.network.HttpCallback;

public class Device implements Serializable{
	
	public Squid squid;
	public int manu_id;
	
	public String dev_id;
	public String topic;
	public int type_id;
	public String type_name;
	public String name;
	public int hw_ver;
	public int fw_ver;
	public String io_state;//01开 00关 11常开
	public String dev_state;//1报警中，0未报警
	public String online_state;//1网络设备，0表示不在线
	
	public int photo_id;
	public String dev_mode;
	/**
	 * -1 means the value is not yet known; initDevice sets clock_state to 0 or 1.
	 */
	public int guard_state = -1;
	public int clock_state = -1;
	
	
	/**
	 * These start empty rather than null until they are filled.
	 */
	public String dev_ip = "";
	public String dev_mac = "";
	
	//设备类型表
	public static final int TYPE_id_FluorescentLamp = 0;//开关式数码日光灯
	public static final int TYPE_id_TapeLamp = 1;//开关式数码卷帘灯
	public static final int TYPE_id_LedLamp = 2;//开关式ledA,A/B路
	public static final int TYPE_id_Charge = 3;//充电设备
	public static final int TYPE_id_FluorescentLampA = 4;//开关式数码日光灯,A路
	public static final int TYPE_id_LedA = 5;//开关式ledA,A路
	public static final int TYPE_id_LedAB = 6;//开关式ledA,B路，装同步卡
	
	//设备开关闭类型
	public static int DEV_TYPE_START = 2;
	public static int DEV_TYPE_END = 5;
	public static int LIGHT_OFF = 0;
	public static int LIGHT_ON_H = 1;
	public static int LIGHT_ON_L = 2;
	public static int KTV_MODE_ON = 3;
	public static int COLOR_ADJUST = 4;
	public static int ALARM_MODE_ON = 5;
	
	public static int FL_OFF = 6;
	public static int FL_HIGH = 7;
	public static int FL_MIDDLE = 8;
	public static int FL_LOW = 9;
	/**
	 * Charge.control_wan passes this as the command code for charge control.
	 */
	public static int RWTT_CHARGE_CONTRL = 10;
	public static int FL_DELAY_OFF = 101;
	public static int WIFI_RESET = 103;
	public static int RWTT_GUARD_MODE = 104;
	public static int SETALARM = 100;
	
	public static String YX = "0000";		//通用配置
	public static String FL_AB = "0001";	//日光灯是AB路
	public static String LED_ABCD = "0002";	//LED是A,B,C,D路
	public static String CHARGE_COMMON = "0003";
	public static String FL_A = "0004";		//日光灯是A路
	public static String LED_A = "0005";	//LED是A路
	public static String LED_AB = "0006";	//LED是AB路
	
	//第一次设置定时
	public void setAlarm(int on_hour, int on_minute,String on_week, int off_hour, int of_minute,String off_week, int user_id, HttpCallback cb){
		// SET_ALARM carries the schedule; only the clock arguments are filled, the rest stay zero
		// or empty.
		DeviceEngine.fireUp(squid, type_id, topic, AppUtils.token, DeviceEngine.SET_ALARM, 0, 0, 0, 0, on_hour, on_minute, on_week,off_hour,of_minute,off_week, user_id, cb);
	}
	
	//设置远程防盗模式开关
	public void setGuard(int on, int user_id, HttpCallback cb){
		// SET_GUARD carries the guard switch in the on argument.
		DeviceEngine.fireUp(squid, type_id, topic, AppUtils.token, DeviceEngine.SET_GUARD, 0, 0, 0, on, 0, 0, "",0,0,"", user_id, cb);
	}
	
	//是否开
	public boolean is_on(DatabaseManager databaseManager){
		String io_stateString = databaseManager.getDevicestate(dev_id);//读出单路信息
		boolean result = false;
		// A null stored state counts as off.
		if(io_stateString != null){
			// A state with any lit channel, "1" to "9" or "a" (LED brightness 10), counts as on.
			if(io_stateString.matches(".*[1-9a].*")){
				// Example: "00" stays false, while "01" and "0a" match and give true.
				result = true;
			}
		}
		return result;
	}
	
	//开关设备,修改设备状态记到db
	public void switch_device(int user_id, DatabaseManager databaseManager, HttpCallback cb){
		int function_id;
		String state;
		// The toggle is based on the stored state, not on io_state. A device that is on gets
		// TURN_OFF and "00"; a device that is off gets TURN_ON and "11".
		if(is_on(databaseManager)){
			function_id = DeviceEngine.TURN_OFF;//关
			state = "00";
			
		}else{
			function_id = DeviceEngine.TURN_ON;//开
			state = "11";
		}
		
		// The stored state changes before the command is sent, so a second call toggles back even
		// before any reply arrives.
		databaseManager.updateDevicestate(dev_id, state);//修改单路信息
		
		DeviceEngine.fireUp(squid, type_id, topic, AppUtils.token, function_id, 0, 0, 0, 0, 0, 0,"",0,0,"", user_id, cb);

	}
	
	public void initDevice(DatabaseManager databaseManager){
		photo_id = databaseManager.getDevicePhoto(AppUtils.user_id, dev_id);
		// A lookup result of -1 becomes photo 0.
		if(photo_id == -1){
			photo_id = 0;
		}
		DeviceClock deviceClock = databaseManager.getDeviceClock(AppUtils.user_id, dev_id);
		String weekNumberOff = deviceClock.turnOffClock.week;
		String weekNumberOn = deviceClock.turnOnClock.week;
		int offState,onState;
		// A week string that is null, empty or eight zeros means that clock has no days set.
		if(weekNumberOff == null || weekNumberOff.isEmpty() || weekNumberOff.equals("00000000")){
			offState = 0;
		}else{
			offState = 1;
		}
		if(weekNumberOn == null || weekNumberOn.isEmpty() || weekNumberOn.equals("00000000")){
			onState = 0;
		}else{
			onState = 1;
		}
		// Example: on week "00000000" and off week "01000000" give onState 0 and offState 1, so
		// clock_state is 1.
		if(offState == 0 && onState == 0){
			clock_state = 0;
		}else{
			clock_state = 1;
		}
	}
	
	public String getOnlineState(DatabaseManager databaseManager){
		// Returns the stored string unchanged.
		String onlineStateString = databaseManager.getDeviceOnlineState(dev_id);//读出在线状态
		return onlineStateString;
	}
	
}

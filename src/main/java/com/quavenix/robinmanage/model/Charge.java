/*
 * Device subtype for a charging device, holding lists of charge types and names and their count.
 * control chooses wide-area or local control from AppConfig.IS_SERVE_VERSION. The wide-area path
 * sends the state, flag and delay to Squid.chargeControl as strings. It adds the session token,
 * the charge command code and the device topic.
 */
package com.quavenix.robinmanage.model;

import com.quavenix.robinmanage.utils.AppConfig;
import com.quavenix.robinmanage.utils.AppUtils;

import java.util.List;

import www.robinwatch.squid.Squid;
import www.robinwatch.squid.network.HttpCallback;

public class Charge extends Device {

	
	public List<String> chargetypeList;//生活，蓝牙，手机，报时，防盗,
	public List<String> chargenameList;//咖啡壶，吹风机，迷你冰箱，热水器。。。。
	public int chargenum;
	
	/**
	 * A Boolean object, set to false here so it does not start as null.
	 */
	public Boolean is_trunon = false;
	
		
	public Charge(){
		
	}
	
	/**
	 * Sets the inherited squid field, which control_wan uses. The no-argument constructor leaves
	 * it null, so callers must set it before calling control.
	 */
	public Charge(Squid squid){
		this.squid = squid;
		
	}
	



	public void control(int user_state, int flag, int delaytime, HttpCallback cb) {
		
		if(AppConfig.IS_SERVE_VERSION){
			//广域网控制
			control_wan( user_state,flag, delaytime, cb);
		}else{
			//局域网控制
			control_lan(user_state,flag, delaytime, cb);
		}
		
		
	}

	public void control_wan(int user_state, int flag, int delaytime,
			HttpCallback cb) {
		// Example: user_state 1, flag 0 and delaytime 30 are sent as "1", "0" and "30";
		// RWTT_CHARGE_CONTRL is 10.
		squid.chargeControl(AppUtils.token, RWTT_CHARGE_CONTRL, topic, 
				user_state+"", flag+"", delaytime+"", cb);
		
	}

	public void control_lan(int user_state, int flag, int delaytime,
			HttpCallback cb) {
		
	}


}

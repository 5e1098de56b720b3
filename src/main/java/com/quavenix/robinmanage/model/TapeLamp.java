/*
 * A light strip whose colour and brightness commands go either through the server with squid.LED,
 * using the topic and token, or straight to dev_ip with lanControl, chosen by
 * AppConfig.IS_SERVE_VERSION. Brightness is sent as the same value on R, G and B.
 */
package com.quavenix.robinmanage.model;

import com.quavenix.robinmanage.utils.AppConfig;
import com.quavenix.robinmanage.utils.AppUtils;

import www.robinwatch.squid.Squid;
import www.robinwatch.squid.network.HttpCallback;

public class TapeLamp extends Device{
	public Boolean is_trunon = false;
	public int brightness = 3;		
	
	public TapeLamp (){
	}
	
	public TapeLamp (Squid squid){
		this.squid = squid;
	}
	
	/**
	 * @param cb 回调，lan环境下时，cb此时为无用参数
	 */
	public void setLightcolor(int R, int G, int B ,HttpCallback cb){
		if(AppConfig.IS_SERVE_VERSION){
			setLightcolor_wan(R,G,B,cb);		
		}else{
			setLightcolor_lan(R,G,B);
		}
	}
	
	/**
	 * @param cb 回调，lan环境下时，cb此时为无用参数
	 */
	public void setLightbrightness(int value ,HttpCallback cb){
		if(AppConfig.IS_SERVE_VERSION){
			setLightbrightness_wan(value,cb);		
		}else{
			setLightbrightness_lan(value);
		}
	}
	
	private void setLightcolor_wan(int R, int G, int B ,HttpCallback cb){
		squid.LED(topic, COLOR_ADJUST, AppUtils.token, R, G, B, cb);
	}
	
	private void setLightbrightness_wan(int value ,HttpCallback cb){
		// The value times 25.5 maps 10 to 255 and 3 to 76, because the int cast drops the fraction
		// of 76.5.
		squid.LED(topic, COLOR_ADJUST, AppUtils.token, (int) (value*25.5), (int) (value*25.5), (int) (value*25.5), cb);	
	}
	
	private void setLightcolor_lan(int R, int G, int B){
		squid.lanControl(dev_ip, COLOR_ADJUST,R, G, B);
	}
	
	private void setLightbrightness_lan(int value){
		squid.lanControl(dev_ip, COLOR_ADJUST,(int) (value*25.5), (int) (value*25.5), (int) (value*25.5));
	}
      
}

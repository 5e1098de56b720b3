/*
 * Sends color and brightness commands to an RGB lamp, choosing at each call between the remote
 * path, squid.LED with topic and token, and the local-network path, squid.lanControl with the
 * device IP, according to AppConfig.IS_SERVE_VERSION.
 */
package com.quavenix.robinmanage.model;

import com.quavenix.robinmanage.utils.AppConfig;
import com.quavenix.robinmanage.utils.AppUtils;

import www.robinwatch.squid.Squid;
import www.robinwatch.squid.network.HttpCallback;

public class LedLamp extends Device {

	// 是否开启灯光
	public Boolean is_trunon = false;//默认关闭
	// 灯光亮度
	public int brightness = 3;
	
	public LedLamp() {
	}
	
	public LedLamp(Squid squid) {
		this.squid = squid;
	}
	
	/**
	 * 设置灯光颜色
	 */
	public void setLightcolor(int RVal, int GVal, int BVal, HttpCallback cb) {
		if(AppConfig.IS_SERVE_VERSION)
			setLightcolor_wan(RVal, GVal, BVal, cb);
		else
			setLightcolor_lan(RVal, GVal, BVal);	
	}
	
	/**
	 * 设置亮度
	 */
	public void setLightbrightness(int brightnessVal, HttpCallback cb) {
		// The local-network path takes no callback, so cb is used only when IS_SERVE_VERSION is
		// true.
		if(AppConfig.IS_SERVE_VERSION)
			setLightbrightness_wan(brightnessVal, cb);
		else
			setLightbrightness_lan(brightnessVal);
	}
	
	/**
	 * 设置灯光颜色(远程)
	 */
	private void setLightcolor_wan(int RVal, int GVal, int BVal, HttpCallback cb) {
		squid.LED(topic, COLOR_ADJUST, AppUtils.token, RVal, GVal, BVal, cb);
	}
	
	/**
	 * 设置亮度(远程)
	 */
	private void setLightbrightness_wan(int brightnessVal, HttpCallback cb) {
		// 亮度值乘25.5换算为RGB分量
		squid.LED(topic, COLOR_ADJUST, AppUtils.token, (int)(brightnessVal * 25.5),(int)(brightnessVal * 25.5), (int)(brightnessVal * 25.5), cb);
	}
	
	/**
	 * 设置灯光颜色(局域网)
	 */
	private void setLightcolor_lan(int RVal, int GVal, int BVal) {
		squid.lanControl(dev_ip, COLOR_ADJUST, RVal, GVal, BVal);
	}

	/**
	 * 设置亮度(局域网)
	 */
	private void setLightbrightness_lan(int brightnessVal) {
		// Brightness sets the same value on all three channels, scaled and truncated to an int:
		// level 10 gives 255, level 3 gives 76 (76.5 cut down). The input level is passed through
		// without a range check.
		squid.lanControl(dev_ip, COLOR_ADJUST, (int)(brightnessVal * 25.5),(int)(brightnessVal * 25.5), (int)(brightnessVal * 25.5));
	}
}

package com.quavenix.robinmanage.model;

// 创建实体类
public class DevicePhoto {
	/**
	 * These are drawable resource ids: small icons and _big images for the on and off states.
	 */
	public int deviceOnDrawable;// 手动更新，修改这
	public int deviceOffDrawable;// 手动更新，修改这
	public int deviceOnDrawable_big;// 手动更新，修改这
	public int deviceOffDrawable_big;// 手动更新，修改这

}

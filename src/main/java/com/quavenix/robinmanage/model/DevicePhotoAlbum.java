/*
 * Builds, once when the class loads, a shared static list of DevicePhoto entries, each holding
 * drawable resource ids for a small and a large on and off image. Entries are appended in the
 * order chandelier, desk lamp, captain lamp, so they sit at indexes 0, 1 and 2.
 */
package com.quavenix.robinmanage.model;

import com.quavenix.robinmanage.R;

import java.util.ArrayList;
import java.util.List;

public class DevicePhotoAlbum {
	/**
	 * Static and mutable; add appends, so an entry's index equals its insertion order in the
	 * static block below.
	 */
	public static List<DevicePhoto> devicePhotos = new ArrayList<DevicePhoto>();

	public static DevicePhoto devicePhoto1;
	public static DevicePhoto devicePhoto2;
	public static DevicePhoto devicePhoto3;
	public static DevicePhoto devicePhoto4;

	static {
		// 添加相片

		// 吊灯
		devicePhoto4 = new DevicePhoto();
		devicePhoto4.deviceOnDrawable = R.drawable.light_chandelier_on_icon;
		devicePhoto4.deviceOffDrawable = R.drawable.light_chandelier_off_icon;
		devicePhoto4.deviceOnDrawable_big = R.drawable.light_chandelier_on;
		devicePhoto4.deviceOffDrawable_big = R.drawable.light_chandelier_off;
		devicePhotos.add(devicePhoto4);

		// 桌面台灯
		devicePhoto3 = new DevicePhoto();
		devicePhoto3.deviceOnDrawable = R.drawable.light_desklamp_on_icon;
		devicePhoto3.deviceOffDrawable = R.drawable.light_desklamp_off_icon;
		devicePhoto3.deviceOnDrawable_big = R.drawable.light_desklamp_on;
		devicePhoto3.deviceOffDrawable_big = R.drawable.light_desklamp_off;
		devicePhotos.add(devicePhoto3);

		// 队长版台灯
		devicePhoto2 = new DevicePhoto();
		devicePhoto2.deviceOnDrawable = R.drawable.light_captain_on_icon;
		devicePhoto2.deviceOffDrawable = R.drawable.light_captain_off_icon;
		devicePhoto2.deviceOnDrawable_big = R.drawable.light_captain_on;
		devicePhoto2.deviceOffDrawable_big = R.drawable.light_captain_off;
		devicePhotos.add(devicePhoto2);

	}

}

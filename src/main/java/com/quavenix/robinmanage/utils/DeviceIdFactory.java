/*
 * Returns ANDROID_ID when the platform gives a non-empty one. Otherwise it returns a UUID made on
 * first need and reused from the "device_id" preferences, so repeated calls in one install agree.
 */
package com.quavenix.robinmanage.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * Gives a stable id for this phone, sent as the appid of a login.
 */
public class DeviceIdFactory {

	private static final String PREFS_NAME = "device_id";
	private static final String PREFS_KEY = "device_uuid";

	private Context context;

	public DeviceIdFactory(Context context) {
		this.context = context;
	}

	/**
	 * Settings.Secure.ANDROID_ID, or, when the phone has none, a random UUID made once and kept in
	 * the app's preferences. Never null.
	 */
	public String getAndroidId() {
		String androidId = null;
		try {
			androidId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (androidId != null && androidId.length() > 0) {
			return androidId;
		}
		// The class lock keeps two threads in this process from each making and storing a
		// different UUID.
		synchronized (DeviceIdFactory.class) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String uuid = prefs.getString(PREFS_KEY, null);
			if (uuid == null || uuid.length() == 0) {
				uuid = UUID.randomUUID().toString();
				// commit writes synchronously, so the id is stored before it is returned.
				prefs.edit().putString(PREFS_KEY, uuid).commit();
			}
			return uuid;
		}
	}
}

package com.quavenix.robinmanage.utils;

import android.os.Environment;

/**
 * Build-wide settings.
 */
public class AppConfig {

	/**
	 * true: the server build (log in, control over the server). false would skip the login and
	 * control the lamps over the LAN only.
	 */
	public static boolean IS_SERVE_VERSION = true;

	/** Folder on external storage that receives the downloaded update APK. */
	public static String APKFILE_PATH = Environment.getExternalStorageDirectory().getPath()
			+ "/robinmanage/apk";
}

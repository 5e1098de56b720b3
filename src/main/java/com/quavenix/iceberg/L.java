/*
 * Gates all logging of the app and its libraries behind the static DEBUG flag; the one-argument i
 * uses the tag "robin", and nothing reaches android.util.Log while DEBUG is false.
 */
package com.quavenix.iceberg;

import android.util.Log;

/**
 * The one logger of the app and its two libraries; www.robinwatch.squid.utils.L and
 * com.quavenix.robinmanage.utils.L are this class under their own names. Server replies hold
 * tokens, so logging stays off unless DEBUG is set.
 */
public class L {

	/**
	 * Public and static, so setting it once from any package switches logging for every caller.
	 */
	public static boolean DEBUG = false;

	private static final String TAG = "robin";

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		if (DEBUG) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void d(String tag, String msg) {
		if (DEBUG) {
			Log.d(tag, String.valueOf(msg));
		}
	}
}

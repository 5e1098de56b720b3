/*
 * Asks the ConnectivityManager for network info and reports connected only when an info object
 * exists and isConnected is true.
 */
package com.quavenix.robinmanage.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connection checks made before a request goes out.
 */
public class NetCheck {

	/** Whether any network (Wi-Fi, mobile, ...) is connected. */
	public static boolean isNetworkConnected(Context context) {
		return connected(manager(context).getActiveNetworkInfo());
	}

	/** Whether the phone is connected to a Wi-Fi network. */
	public static boolean isWifiConnected(Context context) {
		// getNetworkInfo(TYPE_WIFI) can return null on a phone without Wi-Fi, which connected
		// turns into false.
		return connected(manager(context).getNetworkInfo(ConnectivityManager.TYPE_WIFI));
	}

	private static ConnectivityManager manager(Context context) {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static boolean connected(NetworkInfo info) {
		return info != null && info.isConnected();
	}
}

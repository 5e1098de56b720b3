/*
 * Serializable holder for an access point's auth mode, SSID and password.
 */
package com.quavenix.robinmanage.utils;

import java.io.Serializable;

public class Wifi implements Serializable {
		public byte mAuthMode;
		public String SSID;
		public String Password;
	}

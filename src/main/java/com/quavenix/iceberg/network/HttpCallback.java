/*
 * Receives the text result of a finished HTTP request through excute.
 */
package com.quavenix.iceberg.network;

public interface HttpCallback {

	public void excute(String result);
}

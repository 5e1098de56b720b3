/*
 * Gets a request's result text together with the callback meant to receive it.
 */
package com.quavenix.iceberg.network;

public interface OnNetReturnListener {
	
	public void excute(HttpCallback hCallback,String result);
}

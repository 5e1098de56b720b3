/*
 * Callback with no arguments plus two shared integer result codes.
 */
package com.quavenix.robinmanage.utils;

public interface TokenJudgeCallback {
	public final static int TOKEN_OK = 10000;
	public final static int TIME_OUT = 10086;
	public void excute();
}

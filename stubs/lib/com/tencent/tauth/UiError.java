package com.tencent.tauth;

/**
 * Stands in for the error object of Tencent's QQ sign-in SDK, which can't be had here.
 */
public class UiError {

	public String errorDetail;
}

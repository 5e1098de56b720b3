package com.tencent.tauth;

/**
 * Stands in for the listener of Tencent's QQ sign-in SDK, which can't be had here. It keeps only
 * the methods the app implements; nothing ever calls them.
 */
public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}

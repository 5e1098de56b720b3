/*
 * Adds nothing to LinearLayout except two constructors, the AttributeSet one being what inflating
 * the layouts calls.
 */
package com.quavenix.robinmanage.viewpart;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The root LinearLayout of activity_register and activity_forgetpwd.
 */
public class ResizeLayoutRegister extends LinearLayout {

	public ResizeLayoutRegister(Context context) {
		super(context);
	}

	public ResizeLayoutRegister(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

/*
 * A LinearLayout with only the standard constructors; layout inflation calls the two-argument one,
 * and no behaviour is added.
 */
package com.quavenix.robinmanage.viewpart;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The root LinearLayout of activity_modifypassword.
 */
public class ResizeLayoutModifypassword extends LinearLayout {

	public ResizeLayoutModifypassword(Context context) {
		super(context);
	}

	public ResizeLayoutModifypassword(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

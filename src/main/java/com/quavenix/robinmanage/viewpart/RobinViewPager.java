/*
 * A ViewPager with only the two standard constructors, so that layouts can name it; paging,
 * swiping and touch interception all behave as in the support library's ViewPager.
 */
package com.quavenix.robinmanage.viewpart;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the lamp control screen (delay-off, main control, light setting). It keeps the
 * stock swiping, so page 0 is reached by a swipe, and honours requestDisallowInterceptTouchEvent
 * from the delay-off dial.
 */
public class RobinViewPager extends ViewPager {

	public RobinViewPager(Context context) {
		super(context);
	}

	public RobinViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

/*
 * Backs a ViewPager with fragments from a list: getItem returns the fragment at a page index, and
 * getCount returns the list size.
 */
package com.quavenix.robinmanage.viewpart;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Shows a fixed list of fragments, one per page, in list order.
 */
public class RobinFragmetAdapter extends FragmentPagerAdapter {

	/**
	 * The caller's list itself is kept, so later changes to it are what the pager sees.
	 */
	private ArrayList<Fragment> list;

	public RobinFragmetAdapter(FragmentManager fm, ArrayList<Fragment> list) {
		super(fm);
		this.list = list;
	}

	@Override
	public Fragment getItem(int i) {
		return list.get(i);
	}

	@Override
	public int getCount() {
		return list.size();
	}
}

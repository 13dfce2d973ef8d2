package com.quateren.otp1.sliding_menu_vertical_view_pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

/**
 * Gives a VerticalViewPager its pages as fragments. Each page fragment is added once to the pager,
 * whose id is the fragment container, under a tag made of the pager id and the page position; a
 * fragment already there under that tag is used again.
 */
public abstract class FragmentPagerAdapter {

	private final FragmentManager mFragmentManager;
	private FragmentTransaction mCurTransaction = null;

	public FragmentPagerAdapter(FragmentManager fm) {
		mFragmentManager = fm;
	}

	/**
	 * @return the number of pages
	 */
	public abstract int getCount();

	/**
	 * @return a new fragment for the page at position
	 */
	public abstract Fragment getItem(int position);

	/**
	 * Returns the fragment of the page at position, adding a new one to the container if there is
	 * none yet. The add is committed by finishUpdate.
	 */
	Fragment instantiateItem(ViewGroup container, int position) {
		String name = makeFragmentName(container.getId(), position);
		Fragment fragment = mFragmentManager.findFragmentByTag(name);
		if (fragment == null) {
			fragment = getItem(position);
			if (fragment != null) {
				if (mCurTransaction == null) {
					mCurTransaction = mFragmentManager.beginTransaction();
				}
				mCurTransaction.add(container.getId(), fragment, name);
			}
		}
		return fragment;
	}

	/**
	 * Commits the pages added since the last call.
	 */
	void finishUpdate() {
		if (mCurTransaction != null) {
			mCurTransaction.commitAllowingStateLoss();
			mCurTransaction = null;
		}
	}

	private static String makeFragmentName(int viewId, int position) {
		return "vertical_pager:" + viewId + ":" + position;
	}
}

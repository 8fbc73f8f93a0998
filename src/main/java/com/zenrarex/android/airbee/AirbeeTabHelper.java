/*
 * Maps tab indexes to fragment classes and bottom-bar buttons, creating each fragment lazily on
 * first use. A click or setCurrentFragment hides the old fragment and adds or shows the new one in
 * R.id.tab_content in one transaction. It then updates the buttons' selected state and calls the
 * listener's unselected and selected callbacks. setCurrentTab and restoreFragment serve
 * recreation, when the fragments already live in the fragment manager.
 */
package com.zenrarex.android.airbee;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.view.View;

public class AirbeeTabHelper
	implements View.OnClickListener {

	public static final int TAB_ID_KEGEL = 0;
	public static final int TAB_ID_HISTORY = 1;
	public static final int TAB_ID_MASSAGE = 2;
	public static final int TAB_ID_SETTING = 3;

	public interface OnTabChangedListener {
		void onTabSelected(int newTabIndex);
		void onTabUnselected(int oldTabIndex);
	}

	static final class TabInfo {
		private final Class<?> clss;

		TabInfo(Class<?> _class) {
			clss = _class;
		}
	}


	private final Activity mActivity;
	/**
	 * These arrays are indexed by tab and sized by maxCount; an addTab beyond that size throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private final TabInfo[] mTabs;
	private final Fragment[] mFragments;
	private final View[] mButtons;
	private OnTabChangedListener mListener;
	/**
	 * Next free slot for addTab.
	 */
	private int mIndex = 0;
	/**
	 * -1 means no tab has been selected yet.
	 */
	private int mCurrentIndex = -1;

	public AirbeeTabHelper(Activity activity, int maxCount) {
		mActivity = activity;
		mTabs = new TabInfo[maxCount];
		mFragments = new Fragment[maxCount];
		mButtons = new View[maxCount];
		mIndex = 0;
	}

	public void setOnTabChangedListener(OnTabChangedListener listener) {
		mListener = listener;
	}

	public void addTab(Class<?> clss, View button) {
		mTabs[mIndex] = new TabInfo(clss);

		mButtons[mIndex] = button;
		mButtons[mIndex].setOnClickListener(this);
		mIndex++;
	}

	// lazy creation of Fragment
	public Fragment getItem(int index) {
		if (mFragments[index] == null) {
			TabInfo info = mTabs[index];
			// Instantiated by class name, so every tab class needs a public no-argument
			// constructor.
			mFragments[index] = Fragment.instantiate(mActivity, info.clss.getName());
		}

		return mFragments[index];
	}

	public Fragment getItemIfExist(int index) {
		return mFragments[index];
	}

	public Fragment getCurrentFragment() {
		// Returns null before the first selection; otherwise it creates the fragment if needed.
		return (mCurrentIndex == -1)? null : getItem(mCurrentIndex);
	}

	// fragment transaction
	public void setCurrentFragment(int newIndex) {
		int oldIndex = mCurrentIndex;
		mCurrentIndex = newIndex;

		FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
		// The first selection has no previous fragment to hide.
		if (oldIndex != -1) {
			Fragment fragment = getItem(oldIndex);

			ft.hide(fragment);
		}

		// The array is checked before getItem fills it: a first visit adds the fragment, and later
		// visits show the hidden instance.
		if (mFragments[newIndex] == null) {
			Fragment fragment = getItem(mCurrentIndex);
			ft.add(R.id.tab_content, fragment);
		} else {
			Fragment fragment = getItem(mCurrentIndex);
			ft.show(fragment);
		}

		// commit only schedules the transaction, so the listener below can run before the fragment
		// is attached.
		ft.commit();

		if (oldIndex != -1) {
			mButtons[oldIndex].setSelected(false); 
			if (mListener != null) {
				mListener.onTabUnselected(oldIndex);
			}
		}

		mButtons[mCurrentIndex].setSelected(true);
		if (mListener != null) {
			mListener.onTabSelected(mCurrentIndex);
		}
	}

	// only tab change without fragment transaction
	public void setCurrentTab(int newIndex) {
		// Runs no transaction and calls no listener; the fragments array stays empty until
		// restoreFragment or getItem fills it.
		mCurrentIndex = newIndex;
		mButtons[mCurrentIndex].setSelected(true);
	}

	public void restoreFragment(int i, Fragment fragment) {
		mFragments[i] = fragment;

		// A restored fragment at the selected index fires onTabSelected so the listener tracks it;
		// any other restored fragment is hidden.
		if (mCurrentIndex == i) {
			if (mListener != null) {
				mListener.onTabSelected(mCurrentIndex);
			}
		} else {
			FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();

			ft.hide(fragment)
				.commit();
		}
	}

	@Override
	public void onClick(View v) {
		int newIndex;

		switch (v.getId()) {
			case R.id.menuitem_1:
				newIndex = TAB_ID_KEGEL;
				break;

			case R.id.menuitem_2:
				newIndex = TAB_ID_HISTORY;
				break;

			case R.id.menuitem_3:
				newIndex = TAB_ID_MASSAGE;
				break;

			case R.id.menuitem_4:
				newIndex = TAB_ID_SETTING;
				break;

			default:
				return;
		}

		// Clicking the already-selected tab does nothing.
		if (mCurrentIndex != newIndex) {
			setCurrentFragment(newIndex);
		}
	}

}

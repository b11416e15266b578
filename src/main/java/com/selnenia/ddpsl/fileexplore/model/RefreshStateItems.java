/*
 * Lists the refresh-frequency choices, each pairing a label with an interval in milliseconds,
 * where MANUAL carries 0. getUserSelectedRefreshItem reads the stored interval through
 * RefreshFrequencyActivity and maps it back to a constant. getRefreshStateItems supplies the rows
 * and getImageDrawable the checkmark icon.
 */
package com.selnenia.ddpsl.fileexplore.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.fileexplore.RefreshFrequencyActivity;
import com.selnenia.ddpsl.utility.Utils;

import java.util.ArrayList;
import java.util.List;

public enum RefreshStateItems {
	/**
	 * Every constant uses the same checkmark icon; intervals are built from
	 * Utils.ONE_HOUR_IN_MILLISECONDS, so DAILY is 24 hours and WEEKLY 168 hours.
	 */
	MANUAL(R.string.refresh_state_manual, R.drawable.ic_notification_accept_grey, 0),
	HOURLY(R.string.refresh_state_hourly, R.drawable.ic_notification_accept_grey, Utils.ONE_HOUR_IN_MILLISECONDS),
	DAILY(R.string.refresh_state_daily, R.drawable.ic_notification_accept_grey, Utils.ONE_HOUR_IN_MILLISECONDS * 24),
	WEEKLY(R.string.refresh_state_weekly, R.drawable.ic_notification_accept_grey, Utils.ONE_HOUR_IN_MILLISECONDS * 24 * 7);

	private int mNameResId;
	private Drawable mImageDrawable = null;
	private int mPressedResId;
	private boolean mSelected;
	private long mRefreshValueMilliseconds;

	RefreshStateItems(int nameResId, int pressedResId, long refreshValue) {
		mNameResId = nameResId;
		mPressedResId = pressedResId;
		mRefreshValueMilliseconds = refreshValue;
	}

	public int getNameResId() {
		return mNameResId;
	}

	public long getRefreshValue() {
		return mRefreshValueMilliseconds;
	}

	/**
	 * Compares the stored value exactly against each interval in turn; any value that equals none
	 * of MANUAL, HOURLY or DAILY, including unexpected ones, resolves to WEEKLY.
	 */
	public static RefreshStateItems getUserSelectedRefreshItem(Context context) {
		long refreshValue = RefreshFrequencyActivity.getRefreshTime(context);
		if (refreshValue == MANUAL.getRefreshValue()) {
			return MANUAL;
		} else if (refreshValue == HOURLY.getRefreshValue()) {
			return HOURLY;
		} else if (refreshValue == DAILY.getRefreshValue()) {
			return DAILY;
		} else {
			return WEEKLY;
		}
	}

	public Drawable getImageDrawable() {
		if (mImageDrawable == null)
			mImageDrawable = createImageDrawable();
		return mImageDrawable;
	}

	public void setSelected(boolean selected) {
		mSelected = selected;
	}

	public boolean getSelected() {
		return mSelected;
	}

	/**
	 * Builds a fresh list on each call, ordered from MANUAL to WEEKLY.
	 */
	public static List<RefreshStateItems> getRefreshStateItems() {
		List<RefreshStateItems> refreshItems = new ArrayList<RefreshStateItems>();

        refreshItems.add(MANUAL);
        refreshItems.add(HOURLY);
        refreshItems.add(DAILY);
        refreshItems.add(WEEKLY);

		return refreshItems;
	}

	private Drawable createImageDrawable() {

		StateListDrawable stateListDrawable = new StateListDrawable();
		// Only the pressed and selected states get the icon, both using the same resource; the
		// pressed entry comes first because StateListDrawable returns the first match.
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed },
				SecureLifecycleApp.getAppContext().getResources().getDrawable(mPressedResId));
		stateListDrawable.addState(new int[] { android.R.attr.state_selected },
				SecureLifecycleApp.getAppContext().getResources().getDrawable(mPressedResId));

		return stateListDrawable;
	}

	public boolean getEnabled() {
		return true;
	}
}

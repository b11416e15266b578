package com.privenex.accessory;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Moves keyboard focus within the activity's action bar.
 */
public class AccessoryHandler {

	protected Activity mActivity;

	public AccessoryHandler(Activity activity) {
		mActivity = activity;
	}

	/**
	 * With no source view this gives the bar's first focusable view; otherwise the focusable view
	 * nearest to the source in the given direction, or null.
	 */
	public View findNearFocusableViewInActionBar(int nDirection, View source) {
		int barId = mActivity.getResources().getIdentifier("action_bar", "id", "android");
		View bar = barId == 0 ? null : mActivity.getWindow().getDecorView().findViewById(barId);
		if(!(bar instanceof ViewGroup))
			return null;
		if(source == null)
			return AccessoryUtil.findFirstFocusableView((ViewGroup)bar);

		Rect sourceRect = new Rect();
		source.getGlobalVisibleRect(sourceRect);
		ArrayList<View> list = new ArrayList<View>();
		AccessoryUtil.findFocusableViewToDirection((ViewGroup)bar, list, nDirection, sourceRect, 0);

		View nearest = null;
		int nearestDist = Integer.MAX_VALUE;
		Rect rect = new Rect();
		for(View view : list) {
			if(view == source)
				continue;
			view.getGlobalVisibleRect(rect);
			int dist = Math.abs(rect.centerX() - sourceRect.centerX()) + Math.abs(rect.centerY() - sourceRect.centerY());
			if(dist < nearestDist) {
				nearest = view;
				nearestDist = dist;
			}
		}
		return nearest;
	}
}

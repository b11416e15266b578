/*
 * Stacks tab card views in a RelativeLayout, spacing each child by a fixed margin: from the top in
 * portrait, or from the left after the landscape add method. Every touch goes to a
 * GestureDetector. onDown records the start point and the child under the finger. A tap reports
 * the topmost child under the finger to the context, which must be a TabClickListener. A scroll
 * either drags the cards along the stacking axis, each one following the card before it, or, once
 * the cross-axis movement passes SWIPE_SLOP, only sets a pivot on the touched child.
 */
package com.selnenia.ddpsl.web.controls;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.selnenia.ddpsl.web.utils.Utils;

import java.util.ArrayList;

/**
 * A simple container for the user's tabs.
 */
public class TabsContainer extends RelativeLayout {

	private final static String LOG_TAG = "TabsActivity";

	/**
	 * Raw pixels compared directly with event coordinates; it is not converted from dip.
	 */
	private static int SWIPE_SLOP = 200;

	Context mContext;
	private int CARD_HEIGHT = 500;
	/**
	 * Given in dip here and converted to pixels once per instance in the three-argument
	 * constructor. It is used as pixels from then on, both for layout spacing and as the closest
	 * spacing allowed while scrolling.
	 */
	private int TOP_MARGIN = 50;
	private int LEFT_MARGIN = 10;
	private int RIGHT_MARGIN = 10;

	/**
	 * Used only by the landscape move into another container.
	 */
	private int LEFT_WIDTH = 10;

	GestureDetector mGestureDetector;

	private int mStartedDownX, mStartedDownY;

	private View mSwipingChild;

	/**
	 * Chooses the scroll axis in onScroll; addChildrenWithDefaultParamsLandscape sets it to true.
	 */
	boolean isLandscape = false;

	/**
	 * Creates an instance of {@link TabsContainer}
	 */
	public TabsContainer(Context context) {
		this(context, null);
	}

	/**
	 * Creates an instance of {@link TabsContainer} with given attributes
	 *
	 * @param context an Activity context
	 * @param attrs   attributes
	 */
	public TabsContainer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		mContext = context;
	}

	/**
	 * Creates an instance of {@link TabsContainer}
	 *
	 * @param context  an Activity context
	 * @param attrs    attributes
	 * @param defStyle def style
	 */
	public TabsContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		mGestureDetector = new GestureDetector(context, new TabsGestureListener());
		// The field is per instance, so each container converts its own value; at density 2, 50
		// dip becomes 100 px.
		TOP_MARGIN = (int) Utils.dipToPx(getResources(), TOP_MARGIN);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * Animates selected tab out to the right
	 */
	public void select() {
		Animation animation = AnimationUtils.loadAnimation(mContext, android.R.anim.slide_out_right);
		startAnimation(animation);
	}

	/**
	 * Adds given views to the this container
	 *
	 * @param listOfViews list of Views which should be added to the this container
	 */
	public void addChildrenWithDefaultParams(ArrayList<View> listOfViews) {
		int newHeight = (int) Utils.dipToPx(getResources(), CARD_HEIGHT);
		int topMargin = TOP_MARGIN;
		int leftMargin = (int) Utils.dipToPx(getResources(), LEFT_MARGIN);
		int rightMargin = (int) Utils.dipToPx(getResources(), RIGHT_MARGIN);

		for (int i = 0; i < listOfViews.size(); i++) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			View view = listOfViews.get(i);
			// Child i sits i * TOP_MARGIN from the top; at 100 px that gives 0, 100, 200. Every
			// card fills the parent, so cards overlap and later ones draw on top.
			params.topMargin = topMargin * i;
			addView(view, params);
		}
		invalidate();
	}

	/**
	 * Adds given views to the given container with default parameters
	 *
	 * @param listOfViews    list of views which should be moved
	 * @param parentRelative parent view to move given list of views
	 */
	public void deleteChildrenWithDefaultParams(ArrayList<View> listOfViews, TabsContainer parentRelative) {
		int newHeight = (int) Utils.dipToPx(getResources(), CARD_HEIGHT);
		int topMargin = TOP_MARGIN;
		int leftMargin = (int) Utils.dipToPx(getResources(), LEFT_MARGIN);
		int rightMargin = (int) Utils.dipToPx(getResources(), RIGHT_MARGIN);
		for (int i = 0; i < listOfViews.size(); i++) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			View view = listOfViews.get(i);
			// topMargin * (i + 1) - topMargin equals topMargin * i, the same spacing as the add
			// method. The views go to parentRelative, so none of them may still have a parent, or
			// addView throws.
			params.topMargin = topMargin * (i + 1) - topMargin;
			parentRelative.addView(view, params);
		}
		invalidate();
	}

	/**
	 * Adds children to this container with landscape layout parameters
	 *
	 * @param listOfViews list of view which should be added
	 */
	public void addChildrenWithDefaultParamsLandscape(ArrayList<View> listOfViews) {
		isLandscape = true;
		int newHeight = (int) Utils.dipToPx(getResources(), CARD_HEIGHT);
		int topMargin = TOP_MARGIN;
		int leftMargin = (int) Utils.dipToPx(getResources(), LEFT_MARGIN);
		int rightMargin = (int) Utils.dipToPx(getResources(), RIGHT_MARGIN);

		for (int i = 0; i < listOfViews.size(); i++) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			View view = listOfViews.get(i);
			// Uses the converted TOP_MARGIN as a horizontal step: child i gets a left margin of i
			// * TOP_MARGIN.
			params.leftMargin = topMargin * i;
			addView(view, params);
		}
		invalidate();
	}

	/**
	 * Adds given views to the given container with landscape layout parameters
	 *
	 * @param listOfViews   list of view which should be moved
	 * @param tabsContainer parent view to move given list of views
	 */
	public void deleteChildrenWithDefaultParamsLandscape(ArrayList<View> listOfViews, TabsContainer tabsContainer) {

		int newHeight = (int) Utils.dipToPx(getResources(), CARD_HEIGHT);
		int leftWidth = (int) Utils.dipToPx(getResources(), LEFT_WIDTH);
		int topMargin = TOP_MARGIN;
		int leftMargin = (int) Utils.dipToPx(getResources(), LEFT_MARGIN);
		int rightMargin = (int) Utils.dipToPx(getResources(), RIGHT_MARGIN);

		for (int i = 0; i < listOfViews.size(); i++) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			Log.d("delete landscape entered", "delete landscape entered");
			View view = listOfViews.get(i);
			// With both 10 dip at density 2 (20 px each), i = 0, 1, 2 give left margins 0, 200 and
			// 400, a step of ten LEFT_MARGINs. The target container's isLandscape is not set here.
			params.leftMargin = (i * 10) * leftMargin - leftMargin + leftWidth;
			tabsContainer.addView(view, params);
		}
		invalidate();
	}


	/**
	 * Hit rects are in this container's coordinates, the same frame as the event's getX and getY;
	 * a null child never matches.
	 */
	private boolean isChildWithinRect(View child, MotionEvent event) {
		if (child == null) {
			return false;
		}
		Rect hitRect = new Rect();
		child.getHitRect(hitRect);
		return hitRect.contains((int) event.getX(), (int) event.getY());
	}

	/**
	 * Its callbacks share mStartedDownX, mStartedDownY and mSwipingChild; onDown sets them for
	 * each gesture before onScroll reads them.
	 */
	private class TabsGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		/**
		 * Method which is used to detect tap on separate tab
		 */ public boolean onSingleTapUp(MotionEvent e) {
			Log.i(LOG_TAG, "ON onSingleTapUp");
			View selectedView = null;
			int i = 0;
			// Searches from the highest index, the card drawn on top, so overlapping cards resolve
			// to the visible one; with no hit, i ends at -1 and no callback is made.
			for (i = getChildCount() - 1; i > -1; i--) {
				View view = getChildAt(i);
				if (isChildWithinRect(view, e)) {
					selectedView = view;
					break;
				}
			}
			if (null != selectedView) {
				((TabClickListener) mContext).onTabItemSelected(i, selectedView);
			}
			return true;
		}

		@Override
		/**
		 * Method which is used to detect scroll events for tabs
		 */ public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (isLandscape == false) {
				// Horizontal travel beyond SWIPE_SLOP since the down event counts as a sideways
				// swipe: the touched card only gets its pivot set to bottom centre, and no cards
				// are scrolled.
				if (Math.abs(mStartedDownX - e2.getX()) > SWIPE_SLOP) {
					if (null != mSwipingChild) {
						mSwipingChild.setPivotX(mSwipingChild.getWidth() / 2);
						mSwipingChild.setPivotY(mSwipingChild.getHeight());
					}

				} else {
					// The cast truncates before negating, so a distanceY of -3.7 gives +3.
					// distanceY is the previous Y minus the current Y, so a positive offset means
					// dragging down.
					int offsetFromPreviousView = (int) distanceY * -1;

					// Walks from the top card down to index 1, comparing each card with the one
					// below it in index; child 0 never moves.
					for (int i = getChildCount() - 1; i > 0; i--) {
						View currentView = getChildAt(i);
						View previousView = getChildAt(i - 1);
						if (currentView.getTop() < 0) {
							// A card pushed above the container's top is pinned back to y = 0.
							currentView.setY(0);
						}
						if (offsetFromPreviousView > 0) {
							if (currentView.getTop() != previousView.getBottom()) {
								if (currentView.getTop() - previousView.getTop() < previousView.getHeight()) {
									currentView.offsetTopAndBottom(offsetFromPreviousView);

									// Each lower card follows with 80% of the previous offset,
									// truncated: 20, 16, 12.
									offsetFromPreviousView = (int) (offsetFromPreviousView * 0.8f);

								} else {
									// A card as far as or beyond a full card height from the one
									// before it is snapped to sit exactly at that card's bottom.
									currentView.offsetTopAndBottom(previousView.getBottom()
											- currentView.getTop());
								}
							}
						} else {
							if (currentView.getTop() != previousView.getTop() + TOP_MARGIN) {
								// Dragging up moves cards by the full offset until they are
								// TOP_MARGIN from the previous card. A closer card is reset to
								// exactly that gap: at 100 px, a gap of 60 gets +40.
								if (currentView.getTop() - previousView.getTop() >= TOP_MARGIN) {
									currentView.offsetTopAndBottom(offsetFromPreviousView);
								} else {
									currentView.offsetTopAndBottom(-1 * (currentView.getTop() - previousView
											.getTop())
											+ TOP_MARGIN);
								}
							}
						}
					}

				}

			} else {

				if (Math.abs(mStartedDownY - e2.getY()) > SWIPE_SLOP) {

					if (null != mSwipingChild) {
						// The landscape swipe is vertical, with width and height swapped for the
						// pivot.
						mSwipingChild.setPivotX(mSwipingChild.getHeight());
						mSwipingChild.setPivotY(mSwipingChild.getWidth() / 2);
					}
				} else {

					//in case of landscape orientation

					int offsetFromPreviousView = (int) distanceX * -1;

					for (int i = getChildCount() - 1; i > 0; i--) {
						View currentView = getChildAt(i);
						View previousView = getChildAt(i - 1);
						if (currentView.getLeft() < 0) {
							currentView.setX(0);
						}
						if (offsetFromPreviousView > 0) {
							if (currentView.getLeft() != previousView.getRight()) {
								if (currentView.getLeft() - previousView.getLeft() < previousView.getWidth()) {
									currentView.offsetLeftAndRight(offsetFromPreviousView);
									offsetFromPreviousView = (int) (offsetFromPreviousView * 0.8f);
								} else {
									currentView.offsetLeftAndRight(previousView.getRight()
											- currentView.getLeft());
								}
							}
						} else {
							if (currentView.getLeft() != previousView.getLeft() + TOP_MARGIN) {
								if (currentView.getLeft() - previousView.getLeft() >= TOP_MARGIN) {
									currentView.offsetLeftAndRight(offsetFromPreviousView);

								} else {
									currentView.offsetLeftAndRight(-1 * (currentView.getLeft() - previousView
											.getLeft())
											+ TOP_MARGIN);
								}
							}
						}
					}
				}
			}
			return true;
		}

		@Override
		/**
		 * On fling event
		 */ public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public void onShowPress(MotionEvent e) {
			super.onShowPress(e);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// The start point feeds the swipe-slop test in onScroll.
			mStartedDownX = (int) e.getX();
			mStartedDownY = (int) e.getY();
			// Reset first so that a down outside every card leaves no child from an earlier
			// gesture.
			mSwipingChild = null;
			for (int i = getChildCount() - 1; i > -1; i--) {
				View view = getChildAt(i);
				if (isChildWithinRect(view, e)) {
					mSwipingChild = view;
					break;
				}
			}
			// Returning true marks the down as consumed through onTouchEvent, so this view keeps
			// receiving the move and up events of the gesture.
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return super.onDoubleTap(e);
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return super.onDoubleTapEvent(e);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return super.onSingleTapConfirmed(e);
		}

	}
}

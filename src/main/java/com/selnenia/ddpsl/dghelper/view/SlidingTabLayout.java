/*
 * Lays out one equal-width, tappable TextView per adapter page, titled by getPageTitle. A tap
 * moves the pager, and a page-change listener calls select. select colours only the matching tab,
 * so taps and swipes keep the mark in step.
 */
package com.selnenia.ddpsl.dghelper.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selnenia.ddpsl.dghelper.R;

/**
 * A row of tabs, one per page of a ViewPager, titled from its adapter. A tap on a tab shows its
 * page; the tab of the page shown is marked.
 */
public class SlidingTabLayout extends LinearLayout {

    private ViewPager pager;

    /**
     * Kept as a single instance so it can be removed from an earlier pager when a new one is
     * attached.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener =
            new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    select(position);
                }
            };

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setViewPager(final ViewPager viewPager) {
        removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        // 12 dp converted to pixels; for example, at density 2.0 this is 24 px on every side.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(v -> viewPager.setCurrentItem(position));
            // Width 0 with weight 1 splits the row evenly, so three tabs each take a third.
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // Detaching from the previous pager stops its page changes from moving this row's mark.
        if (pager != null) {
            pager.removeOnPageChangeListener(pageChangeListener);
        }
        pager = viewPager;
        viewPager.addOnPageChangeListener(pageChangeListener);
        // Marks the current page at once, because no page-change event fires for the page already
        // shown.
        select(viewPager.getCurrentItem());
    }

    private void select(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
            getChildAt(i).setBackgroundColor(i == position
                    ? getResources().getColor(R.color.dell_blue_bg) : Color.TRANSPARENT);
        }
    }
}

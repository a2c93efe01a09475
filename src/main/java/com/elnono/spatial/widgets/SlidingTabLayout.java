/*
 * Builds a horizontal, scrollable row of text tabs from a ViewPager's adapter and keeps it in step
 * with the pager. setViewPager attaches one internal page-change listener, then populateTabStrip
 * creates one TextView per page, each with a click that sets the pager's current item. Page
 * selections from the pager come back through that listener to markSelected, which highlights the
 * tab and scrolls to it, and each callback is then passed on to the outside listener when one is
 * set. setDistributeEvenly only affects tabs built afterwards, so it must be called before
 * setViewPager.
 */
package com.elnono.spatial.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tab titles above a ViewPager: one tab per page (the adapter's page titles), a click
 * selects the page, the selected tab is marked and scrolled into view. Page changes are handed
 * on to the listener set with setOnPageChangeListener.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Sole child of the scroll view; it holds the tabs in page order, so child index i is page i.
     */
    private final LinearLayout tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * One instance is kept for the view's life, so the same object can be removed from an old
     * pager.
     */
    private final InternalPageChangeListener internalPageChangeListener = new InternalPageChangeListener();
    private boolean distributeEvenly;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to the view's width when the tabs are narrower, which
        // the even-share weights need.
        setFillViewport(true);
        tabStrip = new LinearLayout(context);
        tabStrip.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /** Tabs share the width equally instead of taking their text's width. */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs go first, so a null pager or a pager without an adapter leaves an empty row.
        tabStrip.removeAllViews();
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(internalPageChangeListener);
        }
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(internalPageChangeListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        // 16 dp converted to pixels; e.g. at density 2 it is 32 px, giving 8 px side padding and
        // 32 px top and bottom.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setAllCaps(true);
            // white titles on the tab row's dark background; narrow side padding so that a title fits an even share
            tab.setTextColor(Color.WHITE);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tab.setPadding(padding / 4, padding, padding / 4, padding);
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title != null ? title : "");
            if (distributeEvenly) {
                // an even share of the screen at most, so that a long title wraps instead of widening the row past the screen
                tab.setMaxWidth(getResources().getDisplayMetrics().widthPixels / adapter.getCount());
                // Width 0 with weight 1 splits the strip's width equally; e.g. 3 pages on a 1080
                // px screen give 360 px each, matching the max width above.
                tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            } else {
                tabStrip.addView(tab);
            }
            // Copied into a final local because the click listener captures it; the page count is
            // read once, so the tabs match the adapter as it was when setViewPager ran.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
        }
        // Marks the page the pager already shows, since no onPageSelected arrives for it.
        markSelected(viewPager.getCurrentItem());
    }

    /**
     * The selected tab gets alpha 1 and all others 0.6; a position without a tab (e.g. an empty
     * adapter) changes no tab and skips the scroll, as getChildAt then returns null.
     */
    private void markSelected(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
            tabStrip.getChildAt(i).setAlpha(i == position ? 1f : 0.6f);
        }
        View selected = tabStrip.getChildAt(position);
        if (selected != null) {
            // Scrolls so the tab's left edge sits at the view's left edge, as far as the scroll
            // range allows.
            smoothScrollTo(selected.getLeft(), 0);
        }
    }

    private class InternalPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // The row updates before the outside listener runs, so that listener sees the new tab
            // already marked.
            markSelected(position);
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }
}

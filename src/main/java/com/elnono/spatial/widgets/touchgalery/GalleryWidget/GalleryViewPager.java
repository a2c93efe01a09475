package com.elnono.spatial.widgets.touchgalery.GalleryWidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.elnono.spatial.widgets.touchgalery.TouchView.TouchImageView;

/**
 * ViewPager of the gallery: while the current picture is zoomed in, drags go to the picture
 * (panning) instead of turning the page.
 */
public class GalleryViewPager extends ViewPager {

    /** The picture of the current page, set by GalleryPagerAdapter. */
    TouchImageView currentView;

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (currentView != null && currentView.isZoomed()) {
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentView != null && currentView.isZoomed()) {
            return false;
        }
        return super.onTouchEvent(event);
    }
}

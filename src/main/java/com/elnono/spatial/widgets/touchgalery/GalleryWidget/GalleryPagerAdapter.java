/*
 * Holds the list of page items for a ViewPager, where each page object is the page's view itself.
 * ViewPager calls setPrimaryItem for the current page; the adapter then points a GalleryViewPager
 * at that page's image view and tells the OnItemChangeListener once per change of position. A null
 * list becomes an empty one, so getCount is 0.
 */
package com.elnono.spatial.widgets.touchgalery.GalleryWidget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.elnono.spatial.widgets.touchgalery.TouchView.UrlTouchImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base pager adapter of the gallery: one page per item (a path or URL), a listener told when
 * another page becomes the current one, and the current page handed to the GalleryViewPager.
 */
public abstract class GalleryPagerAdapter extends PagerAdapter {

    public interface OnItemChangeListener {
        void onItemChange(int position);
    }

    protected final Context context;
    protected final List<String> resources;
    /**
     * -1 matches no page, so the first setPrimaryItem always reaches the listener.
     */
    protected int currentPosition = -1;
    protected OnItemChangeListener onItemChangeListener;

    public GalleryPagerAdapter(Context context, List<String> resources) {
        this.context = context;
        this.resources = resources != null ? resources : new ArrayList<String>();
    }

    public void setOnItemChangeListener(OnItemChangeListener listener) {
        onItemChangeListener = listener;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (container instanceof GalleryViewPager && object instanceof UrlTouchImageView) {
            ((GalleryViewPager) container).currentView = ((UrlTouchImageView) object).getImageView();
        }
        // ViewPager calls setPrimaryItem repeatedly for the same page; this check fires the
        // listener only when the position changes, while the current image view above is refreshed
        // on every call.
        if (currentPosition == position) {
            return;
        }
        currentPosition = position;
        if (onItemChangeListener != null) {
            onItemChangeListener.onItemChange(position);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return resources.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity check, which holds because page objects are the views added to the container;
        // destroyItem relies on the same.
        return view == object;
    }
}

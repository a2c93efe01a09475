package com.elnono.spatial.widgets.touchgalery.TouchView;

import android.graphics.Bitmap;

/**
 * Simple class for passing async loader result object (Bitmap and its url)
 *
 */
public class LoadResult {
	private Bitmap bitmap;
	private String url;

	public LoadResult(Bitmap bitmap, String url) {
		this.bitmap = bitmap;
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public LoadResult() {
	}
}

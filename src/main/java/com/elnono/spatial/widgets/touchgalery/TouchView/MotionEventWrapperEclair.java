/*
 * Multi-pointer variant of the wrapper: it passes the pointer index straight to the platform
 * `MotionEvent`.
 */
package com.elnono.spatial.widgets.touchgalery.TouchView;

import android.view.MotionEvent;

public class MotionEventWrapperEclair extends MotionEventWrapper {
	protected MotionEventWrapperEclair(MotionEvent event) {
		super(event);
	}

	/**
	 * This skips the index-0 check, so any pointer index the event holds can be read.
	 */
	@Override
	public float getX(int pointerIndex) {
		return event.getX(pointerIndex);
	}

	@Override
	public float getY(int pointerIndex) {
		return event.getY(pointerIndex);
	}
}

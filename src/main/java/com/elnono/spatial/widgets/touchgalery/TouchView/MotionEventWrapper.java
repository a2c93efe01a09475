/*
 * Gives touch-handling code one way to read pointer coordinates, whatever multi-touch support the
 * platform has. `create` tries to build the multi-pointer subclass first. If class verification
 * fails on an older platform, it falls back to this base class, which knows only the primary
 * pointer.
 */
package com.elnono.spatial.widgets.touchgalery.TouchView;

import android.view.MotionEvent;

public class MotionEventWrapper {
	protected MotionEvent event;

	protected MotionEventWrapper(MotionEvent event) {
		this.event = event;
	}

	/**
	 * Only index 0 is accepted, because the base class reads the single-pointer `getX()`/`getY()`
	 * and cannot address other pointers.
	 */
	private void validatePointerIndex(int pointerIndex) {
		// Donut and cupcake only handle the primary pointer
		if (pointerIndex > 0) {
			throw new IllegalArgumentException("Invalid pointer index for Donut/Cupcake");
		}
	}

	/**
	 * A `VerifyError` here means the platform lacks the indexed `MotionEvent` accessors the
	 * subclass uses, so the single-pointer wrapper is returned instead.
	 */
	public static MotionEventWrapper create(MotionEvent event) {
		try {
			return new MotionEventWrapperEclair(event);
		} catch (VerifyError e) {
			return new MotionEventWrapper(event);
		}
	}

	public int getAction() {
		return this.event.getAction();
	}

	public float getX() {
		return this.event.getX();
	}

	public float getX(int pointerIndex) {
		validatePointerIndex(pointerIndex);
		return this.getX();
	}

	public float getY() {
		return this.event.getY();
	}

	public float getY(int pointerIndex) {
		validatePointerIndex(pointerIndex);
		return this.getY();
	}
}

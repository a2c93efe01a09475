/*
 * Turns touches on a view into four swipe callbacks: the GestureDetector reports flings, and
 * SwipeGestureListener picks the dominant axis and calls the matching method for subclasses to
 * override.
 */
package com.elnono.spatial.utilities;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {

    private GestureDetector gestureDetector;

    public SwipeTouchListener(Context c) {
        gestureDetector = new GestureDetector(c, new SwipeGestureListener());
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {

    }

    public void onSwipeDown() {

    }

    // Fails unless overridden
    public void onSwipeUp() {
        throw null;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Passes the detector's result back, so the true from onDown keeps the view receiving the
        // rest of each gesture.
        return gestureDetector.onTouchEvent(event);
    }

    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Exceptions from callbacks, including onSwipeUp's default, are printed here and never
            // leave onFling.
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();


                // Both the displacement and velocity on the dominant axis must exceed 100: moving
                // 150 right and 40 up at 300 per second calls onSwipeRight.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                        if (diffX > 0) { onSwipeRight(); }
                        else { onSwipeLeft(); }
                    }
                }
                else {
                    if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
                        if(diffY > 0) { onSwipeDown(); }
                        else { onSwipeUp(); }
                    }
                }
            } catch(Exception e)
            {
                e.printStackTrace();
            }
            return false;
        }

        public boolean onDown(MotionEvent e) { return true; }
    }
}

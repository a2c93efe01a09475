/*
 * Keeps a matrix for the picture and a zoom factor relative to the fitted size; gestures and
 * fitting only act when the scale type is MATRIX. fitToView sets the matrix to show the whole
 * picture centred and resets the zoom to 1. Pinches and double taps go through zoomBy, which
 * clamps the zoom and scales the matrix around the touch point, while drags translate the matrix.
 * After each scale or drag, applyMatrix shifts the picture so it is centred or covers the view
 * edge to edge, and a new bitmap or view size refits it.
 */
package com.elnono.spatial.widgets.touchgalery.TouchView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that, in ScaleType.MATRIX, fits its picture to the view, zooms with a pinch or a
 * double tap (1x to 5x) and pans the zoomed picture with a drag. In other scale types it is a
 * plain ImageView.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MAX_ZOOM = 5f;

    private final Matrix matrix = new Matrix();
    /**
     * Zoom relative to the fitted picture, not the matrix's absolute scale; 1 means fitted.
     */
    private float zoom = 1f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (zoom > 1f) {
                    // GestureDetector's distances are the previous position minus the current one,
                    // so negating them moves the picture with the finger.
                    matrix.postTranslate(-dx, -dy);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (zoom > 1f) {
                    fitToView();
                } else {
                    // From the fitted state a double tap zooms to 2.5x around the tap; when
                    // already zoomed it returns to the fit.
                    zoomBy(2.5f, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Only confirmed single taps click, so a double tap does not also count as a
                // click.
                return performClick();
            }
        });
    }

    /** True while the picture is zoomed in, so a horizontal drag pans it instead of paging. */
    public boolean isZoomed() {
        // A small margin above 1, so float drift after zooming back does not count as zoomed.
        return zoom > 1.01f;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitToView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Before layout the width and height are 0 and fitToView returns early, so the fit also
        // happens here once the view has a size.
        fitToView();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getScaleType() != ScaleType.MATRIX) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returns true so the view keeps receiving the rest of the gesture's events.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void fitToView() {
        Drawable d = getDrawable();
        if (d == null || getScaleType() != ScaleType.MATRIX || getWidth() == 0 || getHeight() == 0
                || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        // CENTER scales uniformly to fit and centres; e.g. a 2000x1000 picture in a 1000x1000 view
        // becomes 1000x500 with its top at 250.
        matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        zoom = 1f;
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float target = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        // The factor actually applied after clamping; e.g. zoom 4 times 2 clamps to 5, so the
        // factor becomes 1.25.
        factor = target / zoom;
        zoom = target;
        // At 1x the matrix is rebuilt from scratch, which also drops any pan offset.
        if (zoom == 1f) {
            fitToView();
            return;
        }
        matrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
    }

    /** Keeps the zoomed picture over the view: no empty margin where the picture is larger than the view. */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        float dx = 0, dy = 0;
        // Per axis, a picture no wider than the view is centred, and a wider one is pulled back
        // when an edge leaves a gap; e.g. a 2000 px wide picture with its left edge at 100 in a
        // 1000 px view moves by -100.
        if (r.width() <= getWidth()) {
            dx = (getWidth() - r.width()) / 2 - r.left;
        } else if (r.left > 0) {
            dx = -r.left;
        } else if (r.right < getWidth()) {
            dx = getWidth() - r.right;
        }
        if (r.height() <= getHeight()) {
            dy = (getHeight() - r.height()) / 2 - r.top;
        } else if (r.top > 0) {
            dy = -r.top;
        } else if (r.bottom < getHeight()) {
            dy = getHeight() - r.bottom;
        }
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }
}

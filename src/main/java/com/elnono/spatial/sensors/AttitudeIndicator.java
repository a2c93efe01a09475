/*
 * Draws an artificial horizon in a square view. setAttitude stores pitch and roll in degrees and
 * invalidates the view, and onDraw reads them back. onDraw rotates the canvas by the negative roll
 * about the centre, moves the horizon by the pitch, and paints sky, ground and horizon line over
 * an oversized area so the rotated edges stay covered. The centre bar is drawn after the rotation
 * is undone, so it stays level as the fixed reference.
 */
package com.elnono.spatial.sensors;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Artificial horizon: sky above and ground below a horizon line that tilts with the roll and
 * moves with the pitch (degrees).
 */
public class AttitudeIndicator extends View {
    /**
     * The three paints are configured once in the constructor and reused on every draw, so onDraw
     * allocates nothing.
     */
    private final Paint sky = new Paint();
    private final Paint ground = new Paint();
    private final Paint line = new Paint();
    private float pitch;
    private float roll;

    public AttitudeIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        sky.setColor(Color.rgb(80, 150, 230));
        ground.setColor(Color.rgb(140, 100, 60));
        line.setColor(Color.WHITE);
        line.setStrokeWidth(4f);
        line.setAntiAlias(true);
    }

    public void setAttitude(float pitch, float roll) {
        this.pitch = pitch;
        this.roll = roll;
        // invalidate schedules onDraw, which is the only place pitch and roll are read, so the new
        // attitude shows on the next frame.
        invalidate();
    }

    public float getPitch() {
        return pitch;
    }

    public float getRoll() {
        return roll;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The side is the smaller of width and height, and an UNSPECIFIED height falls back to the
        // width; a width of 400 with an unspecified height gives 400 by 400.
        int size = Math.min(width, MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? width : MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        canvas.save();
        canvas.clipRect(0, 0, w, h);
        // Rotating by minus the roll about the centre tilts the horizon against the roll, as a
        // fixed instrument face would show it.
        canvas.rotate(-roll, w / 2, h / 2);
        // 90 degrees of pitch move the horizon by half the height
        float horizon = h / 2 + pitch / 90f * h / 2;
        // d is the longer side, so the rectangles reach past every edge and still fill the clip
        // after rotation; with h = 400 and pitch 45 the horizon sits at 200 + 0.5 × 200 = 300,
        // below the centre.
        float d = Math.max(w, h);
        canvas.drawRect(-d, -d, w + d, horizon, sky);
        canvas.drawRect(-d, horizon, w + d, h + d, ground);
        canvas.drawLine(-d, horizon, w + d, horizon, line);
        // Restoring first undoes the rotation, so the centre bar drawn next stays horizontal
        // whatever the roll.
        canvas.restore();
        canvas.drawLine(w / 2 - w / 6, h / 2, w / 2 + w / 6, h / 2, line);
    }
}

/*
 * Paints a checkerboard clipped to a rounded rectangle: the whole bounds are filled white, then
 * every other square is painted grey, with each row shifted by one square. setAlpha and
 * setColorFilter apply to both paints and trigger a redraw.
 */
package com.elnono.spatial.widgets.colorpicker;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Background for a colour swatch: a grey-and-white checkerboard in a rounded rectangle, so that
 * the transparency of the colour drawn above it shows.
 */
public class ColorSwatchDrawable extends Drawable {

    private final int radius;
    private final int square;
    private final Paint light = new Paint();
    private final Paint dark = new Paint();

    /** @param radius corner radius in pixels; the checker squares are twice that size (at least 4 px). */
    public ColorSwatchDrawable(int radius) {
        this.radius = radius;
        // E.g. radius 6 gives 12 px squares; radius 0 or 1 gives the 4 px minimum.
        this.square = Math.max(4, radius * 2);
        light.setColor(Color.WHITE);
        dark.setColor(0xFFCBCBCB);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Saved and restored around the clip so the rounded clip does not affect what the canvas
        // draws afterwards.
        canvas.save();
        Path clip = new Path();
        clip.addRoundRect(new RectF(b), radius, radius, Path.Direction.CW);
        canvas.clipPath(clip);
        canvas.drawRect(b, light);
        for (int row = 0; b.top + row * square < b.bottom; row++) {
            // Starting at row % 2 and stepping by 2 alternates the grey squares between rows; the
            // min calls cut the last row and column at the bounds.
            for (int col = row % 2; b.left + col * square < b.right; col += 2) {
                int left = b.left + col * square;
                int top = b.top + row * square;
                canvas.drawRect(left, top, Math.min(left + square, b.right),
                        Math.min(top + square, b.bottom), dark);
            }
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        light.setAlpha(alpha);
        dark.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        light.setColorFilter(colorFilter);
        dark.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent, since the corners outside the rounded clip stay undrawn.
        return PixelFormat.TRANSLUCENT;
    }
}

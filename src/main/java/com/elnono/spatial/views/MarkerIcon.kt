/*
 * Lays out a symbol above an optional label in one bitmap. The bitmap is as wide as the wider part
 * and as tall as both parts stacked. The result is cached, so reading the bitmap property draws
 * only once. Each part's size comes from the constructor values, and the label is measured in
 * pixels at the device's scaled density.
 */
package com.elnono.spatial.views

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import com.elnono.spatial.geo.Bit

/**
 * Draws a point symbol (shape 1 a square, any other a circle) of the given colour and size in
 * pixels, outlined in white, with the label text centred under it. Colour 0 draws no symbol, only
 * the label. textSize is in scaled pixels.
 */
class MarkerIcon(
    private val color: Int,
    private val size: Float,
    private val shape: Int,
    private val label: String,
    private val strokeWidth: Float,
    private val textSize: Int
) {
    /**
     * Null until createBitmap runs; each call to createBitmap replaces it with the newly drawn
     * bitmap.
     */
    private var created: Bitmap? = null

    /** The icon, drawn on first use. */
    val bitmap: Bitmap
        get() = created ?: createBitmap()

    fun createBitmap(): Bitmap {
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        textPaint.textSize = textSize * Resources.getSystem().displayMetrics.scaledDensity
        textPaint.color = Color.BLACK
        textPaint.textAlign = Paint.Align.CENTER
        // The halo paint copies the text paint's size and alignment, so both drawText calls trace
        // the same glyphs and the white stroke shows as a rim round the black text.
        val haloPaint = Paint(textPaint)
        haloPaint.color = Color.WHITE
        haloPaint.style = Paint.Style.STROKE
        haloPaint.strokeWidth = Math.max(strokeWidth, 1f)

        val textBounds = Rect()
        if (label.isNotEmpty()) textPaint.getTextBounds(label, 0, label.length, textBounds)
        // The symbol box is its size plus one stroke width on each side, leaving room for the
        // outline centred on the edge; e.g. size 10 with stroke 2 gives 14. The gap appears only
        // when both a symbol and a label are drawn.
        val symbol = if (color != 0) size + 2 * strokeWidth else 0f
        val gap = if (label.isNotEmpty() && symbol > 0f) strokeWidth + 2f else 0f
        val textHeight = if (label.isNotEmpty()) textBounds.height() + 2 * haloPaint.strokeWidth else 0f
        val width = Math.max(symbol, textBounds.width() + 2 * haloPaint.strokeWidth).coerceAtLeast(1f)
        // Example: symbol 14, gap 4 and a 30 by 12 label with halo 2 give text height 16, width
        // max(14, 34) = 34 and height 14 + 4 + 16 = 34; the floor of 1 keeps the bitmap from
        // having a zero size.
        val height = (symbol + gap + textHeight).coerceAtLeast(1f)

        val bmp = Bitmap.createBitmap(Math.ceil(width.toDouble()).toInt(), Math.ceil(height.toDouble()).toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val cx = bmp.width / 2f
        if (symbol > 0f) {
            val fill = Paint(Paint.ANTI_ALIAS_FLAG)
            fill.color = color
            val outline = Paint(Paint.ANTI_ALIAS_FLAG)
            outline.color = Color.WHITE
            outline.style = Paint.Style.STROKE
            outline.strokeWidth = strokeWidth
            val cy = symbol / 2f
            val r = size / 2f
            if (shape == Bit.MarkerShapeType.SQUARE) {
                canvas.drawRect(cx - r, cy - r, cx + r, cy + r, fill)
                if (strokeWidth > 0f) canvas.drawRect(cx - r, cy - r, cx + r, cy + r, outline)
            } else {
                canvas.drawCircle(cx, cy, r, fill)
                if (strokeWidth > 0f) canvas.drawCircle(cx, cy, r, outline)
            }
        }
        if (label.isNotEmpty()) {
            // textBounds.top is negative, so subtracting it puts the top of the tallest glyph just
            // below the symbol, the gap and the halo width.
            val baseline = symbol + gap + haloPaint.strokeWidth - textBounds.top
            // The white stroke is drawn first, so the black fill painted over it leaves only its
            // outer part visible as a halo.
            canvas.drawText(label, cx, baseline, haloPaint)
            canvas.drawText(label, cx, baseline, textPaint)
        }
        created = bmp
        return bmp
    }
}

/*
 * update turns zoom and latitude into metres per screen pixel, then picks the scale step and its
 * label, stores the bar length and asks for a redraw. onDraw paints a bar with end ticks and the
 * label from those stored fields. Nothing is drawn until update has produced a positive length.
 */
package com.elnono.spatial.views.mapscaleview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import java.util.Locale
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/**
 * A map scale bar: the longest round distance (1, 2 or 5 times a power of ten metres) that fits
 * the view's width at the map's zoom and latitude (Web Mercator, 256 dp tiles).
 */
class MapScaleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        strokeWidth = 2 * density
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = 12 * density
    }

    private var metresPerPixel = 0.0
    var scaleText: String = ""
        private set
    private var scaleLength = 0f

    /** Recomputes the scale for the camera's zoom and the latitude at its centre. */
    fun update(zoom: Float, latitude: Double) {
        // Ground resolution halves with each zoom level and shrinks with the cosine of latitude.
        // Dividing by density turns metres per dp into metres per screen pixel; e.g. zoom 10 at
        // the equator with density 2 gives about 76.4.
        metresPerPixel = 156543.03392 * cos(Math.toRadians(latitude)) / 2.0.pow(zoom.toDouble()) / density
        // Before layout the width is 0, so a width of 120 dp is used instead.
        val maxWidth = (if (width > 0) width else (120 * density).toInt()) - paddingLeft - paddingRight
        val maxMetres = metresPerPixel * maxWidth
        // A span that is not positive, such as padding as wide as the view, leaves the previous
        // scale in place.
        if (maxMetres <= 0) return
        // Takes the largest 1, 2 or 5 times a power of ten that is not above the span; e.g. 3700 m
        // gives power 1000 and step 2000.
        val power = 10.0.pow(floor(log10(maxMetres)))
        val step = when {
            maxMetres >= 5 * power -> 5 * power
            maxMetres >= 2 * power -> 2 * power
            else -> power
        }
        scaleLength = (step / metresPerPixel).toFloat()
        // Steps of 1000 m and more read in whole kilometres (2000 gives "2 km"). Steps below 1 m
        // get two decimals (0.5 gives "0.50 m").
        scaleText = if (step >= 1000) String.format(Locale.US, "%d km", (step / 1000).toLong())
        else if (step >= 1) String.format(Locale.US, "%d m", step.toLong())
        else String.format(Locale.US, "%.2f m", step)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (scaleLength <= 0f) return
        val left = paddingLeft.toFloat()
        // Raising the line by its stroke width keeps it inside the view above the bottom padding.
        // The ticks rise 6 dp from each end, and the text sits 4 dp above the line and 4 dp right
        // of its start.
        val bottom = height - paddingBottom - linePaint.strokeWidth
        canvas.drawLine(left, bottom, left + scaleLength, bottom, linePaint)
        canvas.drawLine(left, bottom - 6 * density, left, bottom, linePaint)
        canvas.drawLine(left + scaleLength, bottom - 6 * density, left + scaleLength, bottom, linePaint)
        canvas.drawText(scaleText, left + 4 * density, bottom - 4 * density, textPaint)
    }
}

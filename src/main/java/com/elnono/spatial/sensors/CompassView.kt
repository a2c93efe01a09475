/*
 * Draws a compass-rose bitmap centred in the view and rotated opposite to the stored azimuth, so
 * the rose's north stays pointing north as the heading changes. The azimuth is written by
 * setCurrentAzimuth or setmAzimuth and read back in onDraw and getDirectionText. The bitmap, paint
 * and drawing flag live in the companion object, so every CompassView shares them. Each new
 * instance reloads the full-size bitmap into that shared slot.
 */
package com.elnono.spatial.sensors

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.elnono.spatial.R
import java.util.concurrent.atomic.AtomicBoolean

class CompassView(context: Context?, attr: AttributeSet?) : View(context, attr) {
    private var azimuth = 0.0
    fun getCurrentAzimuth(): Double {
        return azimuth
    }

    fun setCurrentAzimuth(currentAzimuth: Double) {
        azimuth = currentAzimuth
    }

    fun getDirectionText(): String {
        // This uses the same 22.5 degree sectors as Arrow.getDirectionText. An azimuth outside
        // 0..360 gives the empty string.
        val alfa = azimuth / 22.5f
        var direction = ""
        when (alfa.toInt()) {
            0 -> direction = "N"
            1, 2 -> direction = "NE"
            3, 4 -> direction = "E"
            5, 6 -> direction = "SE"
            7, 8 -> direction = "S"
            9, 10 -> direction = "SW"
            11, 12 -> direction = "W"
            13, 14 -> direction = "NW"
            15 -> direction = "N"
        }
        return direction
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        // An overlapping call returns without drawing anything. The flag is cleared only at the
        // end of this method.
        if (!drawing.compareAndSet(false, true)) return  // still drawing a previous frame

        val bearing = azimuth.toFloat()
        val tmpW = compassBitmap!!.width
        val tmpH = compassBitmap!!.height
        val cW = width
        val cH = height
        // The bitmap shrinks by 10% at most once per frame, so it reaches its fitting size over
        // several frames. For a 500 px wide bitmap in a 400 px view, it goes to 450 and then 405,
        // and settles at 364 on the third frame. Width is checked first, and height only when the
        // width already fits.
        if (compassBitmap!!.width > cW) {
            compassBitmap = Bitmap.createScaledBitmap(
                compassBitmap!!,
                (tmpW * 0.9).toInt(),
                (tmpH * 0.9).toInt(),
                true
            )
        } else if (compassBitmap!!.height > cH) {
            compassBitmap = Bitmap.createScaledBitmap(
                compassBitmap!!,
                (tmpW * 0.9).toInt(),
                (tmpH * 0.9).toInt(),
                true
            )
        }

        // Calculate the center of the bitmap
        val bitW = compassBitmap!!.width / 2
        val bitH = compassBitmap!!.height / 2

        // Calculate the center of the canvas
        val cX = measuredWidth / 2
        // The centre comes from this view's own measured size.
        val cY = measuredHeight / 2

        // Set rotation
        getMatrix()!!.reset()
        // Rotating by 360 minus the bearing turns the rose against the heading. The angle is
        // truncated to whole degrees, so a bearing of 90.7 gives 269.3 and then 269. The rotation
        // is about the bitmap centre, and the translate that follows moves that centre onto the
        // view centre.
        getMatrix()!!.setRotate((360 - bearing).toInt().toFloat(), bitW.toFloat(), bitH.toFloat())

        // Translate center of bitmap to center of canvas
        getMatrix()!!.postTranslate((cX - bitW).toFloat(), (cY - bitH).toFloat())

        // Draw objects
        canvas.drawBitmap(compassBitmap!!, getMatrix(), bitmapPaint)
        // Clearing the flag lets the next frame draw.
        drawing.set(false)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The spec sizes are used whatever their mode, so the view fills the space its parent
        // offers.
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val parentHeight = MeasureSpec.getSize(heightMeasureSpec)
        viewWidth = parentWidth
        viewHeight = parentHeight

        // Set the bounds of the view
        setMeasuredDimension(parentWidth, parentHeight)
    }

    private fun loadBitmap() {
        // This replaces the shared bitmap with the full-size resource, so any earlier shrinking is
        // lost.
        compassBitmap = BitmapFactory.decodeResource(
            resources,
            R.drawable.compass_icon
        )
    }

    /**
     * This does the same as setCurrentAzimuth.
     */
    fun setmAzimuth(azimuth: Double) {
        this.azimuth = azimuth
    }

    companion object {
        private var viewWidth = 0
        private var viewHeight = 0
        private var compassBitmap: Bitmap? = null
        private val drawing = AtomicBoolean(false)
        private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    }

    init {
        loadBitmap()
    }
}

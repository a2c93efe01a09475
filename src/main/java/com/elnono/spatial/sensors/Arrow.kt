/*
 * Draws a direction marker in the centre of the view, rotated by the angle stored in r, in one of
 * three styles picked by setType: a filled arrow shape (0), a shaft with a two-line head and an
 * "N" label (1), or the shaft and head alone (2). setRotation only stores the angle, and onDraw
 * applies it by rotating the canvas about the view centre. getDirectionText turns the same angle
 * into a compass-sector name. One Paint is shared by every style: init sets it up, setType 1
 * changes it, and setColor can change its colour at any time.
 */
package com.elnono.spatial.sensors

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.elnono.spatial.utilities.AppUtils

class Arrow(context: Context?, attr: AttributeSet?) : View(context, attr) {
    private var type = 0
    private var arrowSize = 5f
    private val paint = Paint()
    fun setColor(color: Int) {
        paint.color = color
    }

    /**
     * Builds two short segments that meet at the tip (x1, y1), then rotates them about the tip by
     * the line angle plus 45 degrees. For an upward line, atan2 gives -90, so the rotation is -45.
     * This turns (-10, 0) into about (-7, 7) and (0, 10) into about (7, 7), giving two barbs that
     * trail below the tip. The barbs are a fixed 10 px long and do not scale with arrowSize.
     */
    private fun drawArrowhead(paint: Paint, canvas: Canvas, x0: Float, y0: Float, x1: Float, y1: Float) {
        paint.style = Paint.Style.STROKE
        val lineArray = floatArrayOf(x1 - 10, y1, x1, y1, x1, y1, x1, y1 + 10)
        val m = Matrix()
        m.setRotate(
            (Math.atan2((y1 - y0).toDouble(), (x1 - x0).toDouble()) * 180 / Math.PI + 45).toFloat(), x1,
            y1
        )
        m.mapPoints(lineArray)
        canvas.drawLine(lineArray[0], lineArray[1], lineArray[2], lineArray[3], paint)
        canvas.drawLine(lineArray[4], lineArray[5], lineArray[6], lineArray[7], paint)
    }

    private fun initPaint() {
        // The size is cut to whole pixels. Because init sits after every property initialiser,
        // paint already exists when this runs.
        arrowSize = AppUtils.dpToPx(5f, context).toInt().toFloat()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 4f
        paint.isAntiAlias = true
        paint.textSize = AppUtils.dpToPx(15f, context)
    }

    override fun setRotation(rotation: Float) {
        // This stores the angle for onDraw and getDirectionText instead of rotating the view
        // itself.
        r = rotation
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        val width = width
        val height = height
        val x = width / 2
        val y = height / 2
        // Each style first rotates the canvas about the centre, so the shape is drawn pointing up
        // and the rotation turns it. A positive r turns it clockwise.
        if (type == 0) {
            canvas.rotate(r, x.toFloat(), y.toFloat())
            paint.style = Paint.Style.FILL
            val path = Path()
            // The outline is tip (0, -4s), left corner (-3s, 4s), notch (0, 2s) and right corner
            // (3s, 4s), then it is offset to the centre. With s = 5 px, the tip is 20 px above the
            // centre.
            path.moveTo(0f, 0 - arrowSize * 4)
            path.lineTo(0 - arrowSize * 3, arrowSize * 4)
            path.lineTo(0f, arrowSize * 2)
            path.lineTo(arrowSize * 3, arrowSize * 4)
            path.close()
            path.fillType = Path.FillType.EVEN_ODD
            path.offset(x.toFloat(), y.toFloat())
            canvas.drawPath(path, paint)
        }
        if (type == 1) {
            canvas.rotate(r, x.toFloat(), y.toFloat())
            canvas.drawLine(
                x.toFloat(),
                y.toFloat(),
                x.toFloat(),
                y - arrowSize * 5,
                paint
            )
            drawArrowhead(paint, canvas, x.toFloat(), y.toFloat(), x.toFloat(), y - arrowSize * 5)
            // Starting the text one arrowSize left of the shaft puts the "N" at the shaft tip.
            canvas.drawText("N", x - arrowSize, y - arrowSize * 5, paint)
        }
        if (type == 2) {
            canvas.rotate(r, x.toFloat(), y.toFloat())
            canvas.drawLine(
                x.toFloat(),
                y.toFloat(),
                x.toFloat(),
                y - arrowSize * 5,
                paint
            )
            drawArrowhead(paint, canvas, x.toFloat(), y.toFloat(), x.toFloat(), y - arrowSize * 5)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The spec sizes are taken whatever their mode, so the view claims everything the parent
        // offers. The stored sizes live in the companion object and are shared by every Arrow.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec)
        viewHeight = MeasureSpec.getSize(heightMeasureSpec)
        // Set the bounds of the view
        setMeasuredDimension(viewWidth, viewHeight)
    }

    /**
     * r stays at 1000 until setRotation is called. At 1000 the sector index is 44, so
     * getDirectionText returns "".
     */
    internal var r = 1000.0f
    fun getDirectionText(): String {
        // Each index covers a 22.5 degree slice starting at 0. For example, 50 / 22.5 = 2.2 gives
        // index 2, which is "NE". Any index outside 0..15 matches no branch and leaves the empty
        // string. A small negative angle truncates towards zero to index 0, which is "N".
        val alfa = r / 22.5f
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

    fun setType(type: Int) {
        this.type = type
        // Only type 1 changes the paint. Switching to another type later keeps the red colour and
        // 2 px stroke.
        if (type == 1) {
            paint.color = Color.RED
            paint.strokeWidth = 2f
            paint.isAntiAlias = true
        }
    }

    companion object {
        private var viewWidth = 0
        private var viewHeight = 0
    }

    init {
        initPaint()
    }
}

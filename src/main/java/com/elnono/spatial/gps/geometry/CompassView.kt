/*
 * Draws a compass marker at the centre of the view, picked by the constructor's type: 1 gives a
 * red stroked north arrow labelled "N", 0 gives a filled arrowhead, and any other value draws
 * nothing. setRotation stores the angle in r, and onDraw turns the canvas by r about the centre
 * before drawing with the one shared Paint.
 */
package com.elnono.spatial.gps.geometry

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import com.elnono.spatial.utilities.AppUtils
import kotlin.math.atan2

@SuppressLint("ViewConstructor")
class CompassView(c: Context, private val  type:Int) : View(c) {

    internal var c = c
    /**
     * Angle in degrees used by onDraw; the starting 1000 turns the shape the same as 280.
     */
    internal var r = 1000f

    /**
     * 5 dp in pixels; the shaft is 5 units long and the filled shape 8 units tall.
     */
    private val unit: Int = AppUtils.dpToPx(5f, c).toInt()
    private val paint: Paint

    init {
        paint = Paint()
        paint.style = Paint.Style.STROKE

        // Set the width of the lines
        paint.strokeWidth = 4.0f

        // Set anti-aliasing to true
        paint.isAntiAlias = true
        paint.textSize = AppUtils.dpToPx(15f, c)


        if(type==1) {
            paint.color = Color.RED
            paint.strokeWidth = 2f
            paint.isAntiAlias = true
        }
    }

    // Draw the arrowhead
    private fun drawArrowHead(paint: Paint, canvas: Canvas, cx: Float, cy: Float, mx: Float, my: Float) {
        // Two 10-pixel barbs end at the tip, turned by the shaft's angle plus 45 degrees: for a
        // shaft straight up, atan2 gives -90, so the rotation is -45, carrying (mx-10, my) to
        // about (mx-7, my+7) and (mx, my+10) to about (mx+7, my+7), both behind the tip.
        paint.style = Paint.Style.STROKE
        val x1 = mx
        val y1 = my
        val x2 = mx
        val y2 = my + 10
        val x3 = mx - 10
        val y3 = my
        val floatPoint2 = floatArrayOf(x3, y3, x1, y1)
        val floatPoint3 = floatArrayOf(x1, y1, x2, y2)
        val transform = Matrix()
        transform.setRotate((atan2((my - cy).toDouble(), (mx - cx).toDouble()) * 180.0 / Math.PI + 45).toFloat(), mx , my )
        transform.mapPoints(floatPoint2)
        transform.mapPoints(floatPoint3)
        canvas.drawLine(floatPoint2[0], floatPoint2[1], floatPoint2[2], floatPoint2[3], paint)
        canvas.drawLine(floatPoint3[0], floatPoint3[1], floatPoint3[2], floatPoint3[3], paint)
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        val cx = width / 2
        val cy = height / 2

        if(type == 1) {
            canvas.rotate(r, cx.toFloat(), cy.toFloat())
            canvas.drawLine(cx.toFloat(), cy.toFloat(), cx.toFloat(), (cy - 5 * unit).toFloat(), paint)
            drawArrowHead(paint, canvas, cx.toFloat(), cy.toFloat(), cx.toFloat(), (cy - 5 * unit).toFloat())
            canvas.drawText("N", (cx - unit).toFloat(), (cy - unit *5).toFloat(), paint)

        }

        if(type == 0) {
            canvas.rotate(r, cx.toFloat(), cy.toFloat())
            paint.style = Paint.Style.FILL
            // Points (0,-4u), (-3u,4u), (0,2u), (3u,4u) make an upward arrowhead notched at its
            // base, built at the origin and then shifted to the centre.
            val path = Path()
            path.moveTo(0f, (-4 * unit).toFloat())
            path.lineTo((-3 * unit).toFloat(), (4 * unit).toFloat())
            path.lineTo(0f, (2 * unit).toFloat())
            path.lineTo((3 * unit).toFloat(), (4 * unit).toFloat())
            path.close()
            path.fillType = Path.FillType.EVEN_ODD
            path.offset(cx.toFloat(), cy.toFloat())
            canvas.drawPath(path, paint)
        }
    }
    fun setColor(color: Int) {
        paint.color = color
    }


    /**
     * Stores the angle for onDraw instead of passing it to View, so the view itself is not
     * rotated.
     */
    override fun setRotation(rotation: Float) {
        r = rotation
    }

}

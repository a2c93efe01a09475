package com.elnono.spatial.views

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

/**
 * A filled circle of the given colour and radius in pixels with a thin white rim.
 */
class CircleBitmap(private val color: Int, private val radius: Float) {

    fun createBitmap(): Bitmap {
        val rim = Math.max(1f, radius / 6f)
        val side = Math.ceil((2 * (radius + rim)).toDouble()).toInt().coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.WHITE
        canvas.drawCircle(side / 2f, side / 2f, radius + rim, paint)
        paint.color = color
        canvas.drawCircle(side / 2f, side / 2f, radius, paint)
        return bmp
    }
}

/*
 * Each call draws a new square bitmap holding one anti-aliased dot of the given colour that fills
 * it edge to edge; the side is 8 dp in screen pixels, at least 2, e.g. density 2.625 gives 21.
 */
package com.elnono.spatial.views

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint

/**
 * Small round dots (8 dp across) used as satellite symbols.
 */
object DotBitmapFactory {

    fun createDot(color: Int): Bitmap {
        val side = Math.max(2, Math.round(8 * Resources.getSystem().displayMetrics.density))
        val bmp = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = color
        Canvas(bmp).drawCircle(side / 2f, side / 2f, side / 2f, paint)
        return bmp
    }
}

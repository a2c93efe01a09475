/*
 * Serves map tiles from an MBTiles SQLite file. getTile opens the database read-only on first use
 * and keeps it open. It converts the map's row to the file's southern-origin row, reads the blob
 * and decodes it. A missing file, query error, absent row or undecodable image gives NO_TILE. With
 * an opacity in 0..254 the image is redrawn with that alpha and re-encoded as PNG; other values
 * return the stored bytes.
 */
package com.elnono.spatial.tiles

import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileProvider
import java.io.ByteArrayOutputStream

/**
 * Serves the tiles of an offline MBTiles file (rows counted from the south, TMS order). An
 * opacity below 255 is drawn into the returned tile.
 */
class LayerTileProvider(private val path: String, private val opacity: Int) : TileProvider {
    /**
     * Stays null until an open succeeds, so a failed open is tried again on the next tile.
     */
    private var database: SQLiteDatabase? = null

    /**
     * getTile may run on several threads at once; the lock keeps them from opening the file twice.
     */
    @Synchronized
    private fun open(): SQLiteDatabase? {
        if (database == null) {
            try {
                database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return database
    }

    override fun getTile(x: Int, y: Int, zoom: Int): Tile? {
        val db = open() ?: return TileProvider.NO_TILE
        // Flips the row: zoom 3 has 8 rows, so y 0 becomes row 7 and y 7 becomes row 0.
        val row = (1 shl zoom) - 1 - y
        var data: ByteArray? = null
        try {
            db.rawQuery(
                "SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
                arrayOf(zoom.toString(), x.toString(), row.toString())
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    data = cursor.getBlob(0)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val image = data ?: return TileProvider.NO_TILE
        val bitmap = BitmapFactory.decodeByteArray(image, 0, image.size) ?: return TileProvider.NO_TILE
        if (opacity in 0..254) {
            val faded = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val paint = Paint()
            // The paint alpha scales every pixel; 128 draws the tile at about half its opacity.
            paint.alpha = opacity
            Canvas(faded).drawBitmap(bitmap, 0f, 0f, paint)
            val stream = ByteArrayOutputStream()
            // PNG keeps the alpha channel the fade added; the quality value does not affect PNG
            // output.
            faded.compress(Bitmap.CompressFormat.PNG, 100, stream)
            return Tile(faded.width, faded.height, stream.toByteArray())
        }
        return Tile(bitmap.width, bitmap.height, image)
    }
}

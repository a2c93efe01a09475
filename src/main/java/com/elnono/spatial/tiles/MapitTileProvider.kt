/*
 * Serves 512-pixel tiles by stitching together four 256-pixel tiles from the next zoom level, and
 * falls back to a single tile at the requested zoom when none of the four exist. Child tiles come
 * from a provider that TileProviderFactory builds for the same service definition. A source named
 * "OSM" is instead fetched directly over HTTP from a zoom/x/y PNG path. The quadrants are drawn
 * through one shared Paint that carries the layer's opacity, and the result is encoded again as
 * PNG.
 */
package com.elnono.spatial.tiles

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileProvider
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale

class MapitTileProvider(context: Context, private val serviceDefinition: ServiceDefinition) :
    TileProvider {
    /**
     * Built once in init; drawTile and the non-OSM fallback in getTile dereference it with !!, so
     * the factory must return a provider for this service type.
     */
    private val delegate: TileProvider?
    private val paint = Paint()
    private var alpha = 255

    init {
        delegate = TileProviderFactory(context, serviceDefinition).createProvider()
        // 255 is fully opaque. Any lower value is applied through the shared paint to every child
        // drawn, except MBTiles children (104), which LayerTileProvider has faded already.
        alpha = if (serviceDefinition.getServiceType() == 104) 255 else serviceDefinition.getOpacity()
    }

    /**
     * Reads the whole response body in 4 KB chunks; on an IOException it returns the bytes read so
     * far, which can be an empty array.
     */
    private fun fetchBytes(url: URL): ByteArray {
        val outputStream = ByteArrayOutputStream()
        var inputStream: InputStream? = null
        var connection: HttpURLConnection?
        try {
            connection = url.openConnection() as HttpURLConnection
            connection.addRequestProperty("User-Agent", "Mapit Spatial")
            inputStream = connection.inputStream
            val buffer = ByteArray(4096)
            var count = inputStream.read(buffer)
            // With a non-empty buffer, read never returns 0 and gives -1 at end of stream, so the
            // loop stops only at the end.
            while (count > 0) {
                outputStream.write(buffer, 0, count)
                count = inputStream.read(buffer)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            inputStream?.close()
        }
        return outputStream.toByteArray()
    }

    private fun newTileBitmap(): Bitmap {
        return Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
    }

    // Draws the four child tiles of the next zoom level into one 512px tile; false when none exists
    private fun drawTile(canvas: Canvas, zoom: Int, x: Int, y: Int): Boolean {
        // Child coordinates double. Tile (3, 5) at zoom 4 maps to (6, 10), (6, 11), (7, 10) and
        // (7, 11) at zoom 5, drawn at (0,0), (0,256), (256,0) and (256,256).
        var nwTile = delegate!!.getTile(x * 2, y * 2, zoom + 1) ?: TileProvider.NO_TILE
        var swTile = delegate.getTile(x * 2, y * 2 + 1, zoom + 1) ?: TileProvider.NO_TILE
        var neTile = delegate.getTile(x * 2 + 1, y * 2, zoom + 1) ?: TileProvider.NO_TILE
        var seTile = delegate.getTile(x * 2 + 1, y * 2 + 1, zoom + 1) ?: TileProvider.NO_TILE
        // The comparison is case-sensitive, so only the exact name "OSM" switches the four
        // children to direct fetches.
        if (serviceDefinition.sourceName.equals("OSM", ignoreCase = false)) {
            nwTile = fetchTile(x * 2, y * 2, zoom + 1) ?: TileProvider.NO_TILE
            swTile = fetchTile(x * 2, y * 2 + 1, zoom + 1) ?: TileProvider.NO_TILE
            neTile = fetchTile(x * 2 + 1, y * 2, zoom + 1) ?: TileProvider.NO_TILE
            seTile = fetchTile(x * 2 + 1, y * 2 + 1, zoom + 1) ?: TileProvider.NO_TILE
        }
        // A child that could not be fetched now (null) counts as missing. Only when all four are
        // missing does getTile fall back. A partial set still yields a tile
        // whose missing quadrants stay transparent.
        if (nwTile == TileProvider.NO_TILE && swTile == TileProvider.NO_TILE && neTile == TileProvider.NO_TILE && seTile == TileProvider.NO_TILE) {
            return false
        }
        // A new Paint starts fully opaque, so it is changed only when the layer asks for
        // transparency.
        if (alpha != 255) {
            paint.alpha = alpha
        }
        if (nwTile != TileProvider.NO_TILE) {
            val nwImage = nwTile!!.data
            val nwBitmap = BitmapFactory.decodeByteArray(nwImage, 0, nwImage.size)
            canvas.drawBitmap(nwBitmap, 0f, 0f, paint)
            nwBitmap.recycle()
        }
        if (swTile != TileProvider.NO_TILE) {
            val swImage = swTile!!.data
            val swBitmap = BitmapFactory.decodeByteArray(swImage, 0, swImage.size)
            canvas.drawBitmap(swBitmap, 0f, 256f, paint)
            swBitmap.recycle()
        }
        if (neTile != TileProvider.NO_TILE) {
            val neImage = neTile!!.data
            val neBitmap = BitmapFactory.decodeByteArray(neImage, 0, neImage.size)
            canvas.drawBitmap(neBitmap, 256f, 0f, paint)
            neBitmap.recycle()
        }
        if (seTile != TileProvider.NO_TILE) {
            val seImage = seTile!!.data
            val seBitmap = BitmapFactory.decodeByteArray(seImage, 0, seImage.size)
            canvas.drawBitmap(seBitmap, 256f, 256f, paint)
            seBitmap.recycle()
        }
        return true
    }

    /**
     * Builds base/zoom/x/y.png and appends the URL parameters after "?" when they are non-empty;
     * getUrlParameters must not return null. For example, zoom 5, x 6, y 10 gives base/5/6/10.png.
     * A malformed URL gives null.
     */
    fun fetchTile(x: Int, y: Int, zoom: Int): Tile? {
        var Url = String.format(
            Locale.US,
            "%s/%d/%d/%d.png",
            serviceDefinition.getBaseUrl(),
            zoom,
            x,
            y
        )
        if (serviceDefinition.getUrlParameters()!!.isNotEmpty()) {
            Url += "?" + serviceDefinition.getUrlParameters()
        }
        try {
            val url = URL(Url)
            val image = fetchBytes(url)
            if (image != null) {
                return Tile(256, 256, image)
            }
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * The children are drawn first. If none exist, the composed bitmap is discarded and the tile
     * comes from the same source at the requested zoom, through fetchTile for "OSM" or the
     * delegate otherwise.
     */
    override fun getTile(x: Int, y: Int, zoom: Int): Tile? {
        val bitmap = newTileBitmap()
        val canvas = Canvas(bitmap)
        val underZoom = !drawTile(canvas, zoom, x, y)
        val image = toPngBytes(bitmap)
        bitmap.recycle()
        return if (!underZoom) {
            Tile(512, 512, image)
        } else {
            if (serviceDefinition.sourceName.equals("OSM", ignoreCase = false)) {
                fetchTile(x, y, zoom)
            } else {
                delegate!!.getTile(x, y, zoom)
            }
        }
    }

    companion object {
        // Encodes the bitmap as a lossless PNG
        private fun toPngBytes(bitmap: Bitmap): ByteArray {
            val stream = ByteArrayOutputStream()
            // PNG ignores the quality argument and keeps the ARGB_8888 alpha channel, so quadrants
            // with no child stay transparent.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            val data = stream.toByteArray()
            try {
                stream.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return data
        }
    }
}

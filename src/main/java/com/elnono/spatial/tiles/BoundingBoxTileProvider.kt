/*
 * Computes the edges of one map tile for a bounding-box request. computeBounds first finds the
 * tile's square in EPSG:3857 metres from its x, y and zoom. It then either returns that square as
 * is or projects two of its corners into the service's EPSG code, swapping axes for WMS 1.3.0
 * geographic systems. The WMS provider built in TileProviderFactory calls it from getTileUrl.
 */
package com.elnono.spatial.tiles

import com.google.android.gms.maps.model.UrlTileProvider
import mil.nga.sf.Point
import mil.nga.proj.ProjectionFactory
import mil.nga.sf.proj.GeometryTransform
import kotlin.math.pow

abstract class BoundingBoxTileProvider(tileWidth: Int, tileHeight: Int) :
    UrlTileProvider(tileWidth, tileHeight) {
    // Tile bounds in the service's CRS, ordered minx, maxx, miny, maxy
    protected fun computeBounds(
        x: Int,
        y: Int,
        zoom: Int,
        serviceDefinition: ServiceDefinition
    ): DoubleArray {
        // The constant is twice the origin shift, so tile is the world width divided by 2^zoom,
        // and rows count down from the top edge. At zoom 1, tile is 20037508.34, and x 1, y 0
        // gives minx 0, maxx 20037508.34, miny 0, maxy 20037508.34.
        val tile = 40075016.69578488 / 2.0.pow(zoom.toDouble())
        val minx = originShift[0] + x * tile
        val miny = originShift[1] - (y + 1) * tile
        val maxx = originShift[0] + (x + 1) * tile
        val maxy = originShift[1] - y * tile
        val fuckedUpMaxs = DoubleArray(4)
        val crsCode = serviceDefinition.epsgCode
        if (crsCode == 3857) {
            fuckedUpMaxs[0] = minx
            fuckedUpMaxs[2] = miny
            fuckedUpMaxs[1] = maxx
            fuckedUpMaxs[3] = maxy
        }
        if (crsCode != 3857) {
            try {
                // Only the lower-left (minx, miny) and upper-right (maxx, maxy) corners are
                // projected, and each is transformed again for every coordinate read.
                val transform = GeometryTransform.create(ProjectionFactory.getProjection(3857), crsCode.toLong())
                fuckedUpMaxs[0] = transform.transform(Point(minx, miny)).x
                fuckedUpMaxs[2] = transform.transform(Point(minx, miny)).y
                fuckedUpMaxs[1] = transform.transform(Point(maxx, maxy)).x
                fuckedUpMaxs[3] = transform.transform(Point(maxx, maxy)).y
                // WMS 1.3.0 uses latitude/longitude axis order for geographic systems
                if (serviceDefinition.version == "1.3.0") {
                    // Codes in this list are swapped without consulting the projection, while any
                    // other code is swapped only when its CRS reports itself geographic. After a
                    // swap, slots 0 and 1 hold the projected y values and slots 2 and 3 the x
                    // values.
                    if (crsCode == 4326 || crsCode == 4258 || crsCode == 4258 || crsCode == 3836 || crsCode == 3835 || crsCode == 3046 || crsCode == 3045 || crsCode == 3035 || crsCode == 3034 || crsCode == 6706) {
                        fuckedUpMaxs[0] = transform.transform(Point(minx, miny)).y
                        fuckedUpMaxs[2] = transform.transform(Point(minx, miny)).x
                        fuckedUpMaxs[1] = transform.transform(Point(maxx, maxy)).y
                        fuckedUpMaxs[3] = transform.transform(Point(maxx, maxy)).x
                    } else {
                        val projection = ProjectionFactory.getProjection(crsCode.toLong())
                        val crs = projection.crs
                        val isGeographic = crs.isGeographic
                        if (isGeographic) {
                            fuckedUpMaxs[0] = transform.transform(Point(minx, miny)).y
                            fuckedUpMaxs[2] = transform.transform(Point(minx, miny)).x
                            fuckedUpMaxs[1] = transform.transform(Point(maxx, maxy)).y
                            fuckedUpMaxs[3] = transform.transform(Point(maxx, maxy)).x
                        }
                    }
                }
            } catch (e: Exception) {
                // On any projection failure the array is returned with the slots written so far,
                // and the rest stay 0.0.
                e.printStackTrace()
            }
        }
        return fuckedUpMaxs
    }

    companion object {
        /**
         * Top-left corner of the EPSG:3857 grid, x then y.
         */
        private val originShift = doubleArrayOf(-20037508.34789244, 20037508.34789244)
    }
}

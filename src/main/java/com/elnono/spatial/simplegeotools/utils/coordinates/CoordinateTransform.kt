/*
 * Converts coordinates between WGS84 latitude/longitude and JTSK, optionally applying a grid-based
 * shift, and rebuilds whole geometries by converting each vertex. transformGeometry dispatches on
 * geometry type to transformPolygon, transformLineString and transformPoint, which build new
 * geometries. transformPoint picks the direction from the target SRID and calls latLngToJtsk or
 * jtskToLatLng. Those two run KrovakProjection and, when MapitApp.isShiftEnabled and the caller
 * allow it, add or subtract the offsets from computeShift. computeShift reads the cell nearest the
 * point from MapitApp.gridCells through nearestKey.
 */
package com.elnono.spatial.simplegeotools.utils.coordinates

import com.google.android.gms.maps.model.LatLng
import com.elnono.spatial.MapitApp
import com.elnono.spatial.simplegeotools.utils.Point3D
import mil.nga.sf.Geometry
import mil.nga.sf.GeometryType
import mil.nga.sf.LineString
import mil.nga.sf.MultiLineString
import mil.nga.sf.MultiPoint
import mil.nga.sf.MultiPolygon
import mil.nga.sf.Point
import mil.nga.sf.Polygon

class CoordinateTransform {
    companion object Converter {
        // the name under which callers reach this companion
        @JvmField val converter = this

        fun jtskToLatLng(jtskPoint: Point, applyShift: Boolean): LatLng {
            var x = jtskPoint.x
            var y = jtskPoint.y
            // A failure in this block is only printed; projection goes on with x and y as they
            // stand.
            try {
                // The shift is subtracted on local copies, so the caller's Point keeps its
                // original x and y after this returns.
                if (MapitApp.isShiftEnabled && applyShift) {
                    val shift = computeShift(jtskPoint)
                    x -= shift[0]
                    y -= shift[1]
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return KrovakProjection.toLatLng(x,y)
        }

        fun latLngToJtsk(ll: LatLng, hasZ: Boolean, zValue:Double, applyShift: Boolean): Point {
            // Latitude goes first into Point3D. The projected point is then shifted in place by
            // adding the cell offsets, the reverse of the subtraction in jtskToLatLng.
            val jtsk = KrovakProjection.fromLatLng(Point3D(ll.latitude,ll.longitude))
            try {
                if (MapitApp.isShiftEnabled && applyShift) {
                    // The cell is chosen at the unshifted projected position, while jtskToLatLng
                    // chooses it at the shifted input, so both directions use the same offsets
                    // only when both positions are nearest the same cell.
                    val shift = computeShift(Point(jtsk.x,jtsk.y))
                    jtsk.y += shift[1]
                    jtsk.x += shift[0]
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return if (hasZ) Point(jtsk.x,jtsk.y,zValue) else Point(jtsk.x,jtsk.y)
        }

        /**
         * Returns [shiftX, shiftY] of the cell nearest en: the outer map of MapitApp.gridCells is
         * searched by y, and the chosen inner map by x. A null or empty map, or a null cell,
         * throws inside the try and yields [0.0, 0.0], so callers then apply no shift.
         */
        fun computeShift(en: Point): DoubleArray {
            val shift = DoubleArray(2)
            try {
                val y = en.y
                val x = en.x
                val gridCells = MapitApp.gridCells
                val lat = MapitApp.gridCells!![nearestKey(gridCells!!, y)]
                val nearestLong = nearestKey(lat!!, x)
                val gridCell = lat[nearestLong]
                shift[0] = gridCell!!.shiftX
                shift[1] = gridCell.shiftY
            } catch (e: Exception) {
                shift[1] = 0.0
                shift[0] = shift[1]
            }
            return shift
        }

        /**
         * Finds the nearest key in map
         */
        fun nearestKey(map: Map<Double, *>, target: Double): Double {
            // Linear scan over all keys; because the comparison is strict, the earlier key in
            // iteration order wins a tie. Example: keys 10 and 20 with target 16 give distances 6
            // and 4, so 20 is returned. An empty map leaves key null, and the final !! throws.
            var distance = java.lang.Double.MAX_VALUE
            var key: Double? = null
            for (k in map.keys) {
                val diff = Math.abs(target - k!!)
                if (diff < distance) {
                    distance = diff
                    key = k
                }
            }
            return key!!
        }

        /**
         * Perform geometry transformation from one coordinate system to another.
         * Supported transformations WGS84 Lat/Lon (epsg 4326) and JTSK (epsg 5513, 5514, 2065, 8353).
         * The first argument is the target system, the last one the source system.
         */
        fun transformGeometry(toSrid: Long, inputGeometry: Geometry, fromSrid: Long): Geometry {
            // A geometry with no type is returned as given.
            if (inputGeometry.geometryType != null) {
                return when (inputGeometry.geometryType) {
                    GeometryType.POINT -> transformPoint(inputGeometry as Point, toSrid, fromSrid)
                    GeometryType.LINESTRING -> transformLineString(
                        inputGeometry as LineString,
                        toSrid,
                        fromSrid
                    )
                    GeometryType.POLYGON -> transformPolygon(inputGeometry as Polygon, toSrid, fromSrid)
                    // These types are not converted; the same instance comes back with its
                    // original coordinates.
                    GeometryType.GEOMETRY -> inputGeometry
                    GeometryType.GEOMETRYCOLLECTION -> inputGeometry
                    GeometryType.CIRCULARSTRING -> inputGeometry
                    GeometryType.COMPOUNDCURVE -> inputGeometry
                    GeometryType.CURVEPOLYGON -> inputGeometry
                    // Multi types are rebuilt member by member into new containers, in input
                    // order.
                    GeometryType.MULTILINESTRING -> {
                        val mstring = inputGeometry as MultiLineString
                        val outMString = MultiLineString()
                        for (str in mstring.lineStrings) {
                            val outstr = transformLineString(str, toSrid, fromSrid)
                            outMString.lineStrings.add(outstr)
                        }
                        outMString
                    }
                    GeometryType.MULTIPOINT -> {
                        val mpoint = inputGeometry as MultiPoint
                        val outMPoint = MultiPoint()
                        for (sp in mpoint.points) {
                            outMPoint.addPoint(transformPoint(sp, toSrid, fromSrid))
                        }
                        outMPoint
                    }
                    GeometryType.MULTIPOLYGON -> {
                        val mPoly = inputGeometry as MultiPolygon
                        val outMPoly = MultiPolygon()
                        for (poly in mPoly.polygons) {
                            val outPoly = transformPolygon(poly, toSrid, fromSrid)
                            outMPoly.polygons.add(outPoly)
                        }
                        outMPoly
                    }
                    else -> inputGeometry
                }
            }

            return inputGeometry
        }

        fun transformLineString(iLineString: LineString, toSrid: Long, fromSrid: Long) :LineString {
            val oLineString = LineString()
            for (p in iLineString.points) {
                oLineString.addPoint(transformPoint(p,toSrid,fromSrid))
            }
            return oLineString
        }

        fun transformPoint(iPoint: Point, toSrid: Long, fromSrid: Long):Point {
            // The target SRID alone chooses the direction; fromSrid only decides the shift when
            // converting to 4326. Any other target leaves oPoint null, so the input point itself
            // is returned.
            var oPoint : Point ? = null
            if (toSrid == 5513L || toSrid == 5514L || toSrid == 2065L || toSrid == 8353L) {
                // toSRID JTSK -> the point is WGS84. JTSK-03 (8353) skips the shift
                oPoint = if (iPoint.hasZ()) latLngToJtsk(LatLng(iPoint.y,iPoint.x),iPoint.hasZ() ,iPoint.z, toSrid != 8353L)
                else latLngToJtsk(LatLng(iPoint.y,iPoint.x),false ,0.0, toSrid != 8353L)
            }
            if (toSrid == 4326L) {
                // toSRID WGS84 -> the point is JTSK. A JTSK-03 (8353) source skips the shift
                val ll = jtskToLatLng(iPoint, fromSrid != 8353L)
                // x holds longitude and y latitude, the same order in which WGS84 input is read
                // above.
                oPoint = Point(ll.longitude, ll.latitude)
            }
            if (oPoint != null && oPoint.hasZ()) oPoint.z = iPoint.z
            return oPoint ?: iPoint
        }

        fun transformPolygon(iPoly: Polygon, toSrid: Long, fromSrid: Long): Polygon {
            val outPoly = Polygon()
            // Rings are copied in input order, so the outer ring stays first.
            for (ring in iPoly.rings) {
                val outRing = LineString()
                for (p in ring.points) {
                    outRing.addPoint(transformPoint(p,toSrid,fromSrid))
                }
                outPoly.addRing(outRing)
            }
            return outPoly
        }

    }

}

/*
 * Tests the app's geodesy helpers against outside references. It covers Vincenty's inverse against
 * the published survey example, shoelace area in planar and lon/lat mode, and Mgrs UTM against
 * proj4j in both hemispheres. It also covers S-JTSK round trips with and without a loaded shift
 * grid, and the MGRS band at 72 degrees. The grid test fills the shared MapitApp.gridCells map and
 * sets gridLoaded, so dropGrid clears both after each test to keep later transforms unshifted.
 */
package com.elnono.spatial.simplegeotools

import android.util.ArrayMap
import com.elnono.spatial.MapitApp
import com.elnono.spatial.simplegeotools.utils.AreaUnit
import com.elnono.spatial.simplegeotools.utils.Datums
import com.elnono.spatial.simplegeotools.utils.Ellipsoids
import com.elnono.spatial.simplegeotools.utils.LengthUnit
import com.elnono.spatial.simplegeotools.utils.coordinates.CoordinateTransform
import com.elnono.spatial.simplegeotools.utils.coordinates.GridCell
import com.elnono.spatial.simplegeotools.utils.mgrs.Mgrs
import com.elnono.spatial.simplegeotools.utils.PolygonAreaCalculator
import com.elnono.spatial.simplegeotools.utils.VincentyDistance
import com.google.android.gms.maps.model.LatLng
import mil.nga.sf.Point
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate
import org.robolectric.RobolectricTestRunner

// The geodesy rules of distance, area, UTM/MGRS and S-JTSK
@RunWith(RobolectricTestRunner::class)
class ProjectionRulesTest {

    @After
    fun dropGrid() {
        MapitApp.gridLoaded = false
        MapitApp.gridCells.clear()
    }

    @Test
    fun vincentyMatchesTheSurveyReference() {
        // Flinders Peak to Buninyong, the published check of Vincenty's inverse formula
        val d = VincentyDistance.inverse(
            -(37 + 57 / 60.0 + 3.72030 / 3600), 144 + 25 / 60.0 + 29.52440 / 3600,
            -(37 + 39 / 60.0 + 10.15610 / 3600), 143 + 55 / 60.0 + 35.38390 / 3600,
            Ellipsoids.WGS84, LengthUnit.M
        )!!
        // The expected distance is 54972.271 m, within 2 mm.
        assertEquals(54972.271, d.meters, 0.002)
        // forward azimuth 306° 52' 05.37"
        assertEquals(306 + 52 / 60.0 + 5.37 / 3600, (d.uncertainty + 360) % 360, 1e-5)
    }

    @Test
    fun shoelaceAreaInEveryOrder() {
        val x = arrayListOf(0.0, 100.0, 100.0, 0.0, 0.0)
        val y = arrayListOf(0.0, 0.0, 50.0, 50.0, 0.0)
        // A 100 × 50 rectangle is 5000 m², which is 0.5 ha; with the flag false the values are
        // used as planar metres.
        assertEquals(0.5, PolygonAreaCalculator.calculateArea(x, y, false, AreaUnit.HA).value, 1e-12)
        // The reversed ring winds the other way, and the same positive area is expected.
        assertEquals(5000.0, PolygonAreaCalculator.calculateArea(ArrayList(x.reversed()), ArrayList(y.reversed()), false, AreaUnit.M2).value, 1e-9)
        // longitudes and latitudes: a 0.01° square on the equator, on the sphere of WGS 84's radius
        val lon = arrayListOf(0.0, 0.01, 0.01, 0.0, 0.0)
        val lat = arrayListOf(0.0, 0.0, 0.01, 0.01, 0.0)
        // One side is 0.01 × π/180 × 6378137 ≈ 1113.19 m, and its square is ≈ 1239202.9 m², with a
        // tolerance of 1 m².
        assertEquals(1239202.9, PolygonAreaCalculator.calculateArea(lon, lat, true, AreaUnit.M2).value, 1.0)
    }

    @Test
    fun utmAgreesWithProj4InBothHemispheres() {
        val crs = CRSFactory()
        // Central Europe, Sydney in the south, and a point just west of the prime meridian near
        // the equator.
        for (p in listOf(LatLng(48.1486, 17.1077), LatLng(-33.8688, 151.2093), LatLng(0.5, -0.2))) {
            val utm = Mgrs.toUtm(p, Datums.WGS84.ellipsoid)!!
            // The label ends in the band letter; dropping it leaves the zone number, e.g. "33U"
            // gives "33".
            val zone = utm.label!!.dropLast(1)
            // proj4 needs +south to use the southern false northing for points below the equator.
            val south = if (p.latitude < 0) " +south" else ""
            val t = CoordinateTransformFactory().createTransform(
                crs.createFromParameters("wgs84", "+proj=longlat +datum=WGS84 +no_defs"),
                crs.createFromParameters("utm", "+proj=utm +zone=$zone$south +datum=WGS84 +units=m +no_defs")
            )
            val ref = t.transform(ProjCoordinate(p.longitude, p.latitude), ProjCoordinate())
            // The UTM result keeps easting in its latitude field and northing in longitude; each
            // is compared with proj4 within 1 cm.
            assertEquals("easting at $p", ref.x, utm.latitude, 0.01)
            assertEquals("northing at $p", ref.y, utm.longitude, 0.01)
        }
    }

    @Test
    fun sJtskRoundTripsWithAndWithoutTheShiftGrid() {
        val points = listOf(LatLng(48.1486, 17.1077), LatLng(49.2, 21.9), LatLng(50.08, 14.42))
        for (p in points) {
            // transformGeometry is called with the target srid first, then the geometry, then its
            // source srid.
            val jtsk = CoordinateTransform.transformGeometry(5514L, Point(p.longitude, p.latitude), 4326L) as Point
            val back = CoordinateTransform.transformGeometry(4326L, Point(jtsk.x, jtsk.y), 5514L) as Point
            // the published inverse datum shift is not the exact inverse: within 2 cm
            assertEquals(p.latitude, back.y, 2e-7)
            assertEquals(p.longitude, back.x, 2e-7)
        }

        // a loaded grid moves S-JTSK (5514) by the shift of the nearest cell, JTSK03 (8353) not at all
        val p = points[0]
        // 8353 gives the unshifted values that the grid cell is placed around.
        val plain = CoordinateTransform.transformGeometry(8353L, Point(p.longitude, p.latitude), 4326L) as Point
        val row = ArrayMap<Double, GridCell>()
        // One cell is keyed 500 m east of the point in a row keyed 300 m south, with shifts -0.42
        // and 0.87. The assertions show 0.87 is added to x and -0.42 to y.
        row[plain.x + 500] = GridCell(plain.y, plain.x + 500, -0.42, 0.87)
        MapitApp.gridCells[plain.y - 300] = row
        MapitApp.gridLoaded = true
        val shifted = CoordinateTransform.transformGeometry(5514L, Point(p.longitude, p.latitude), 4326L) as Point
        assertEquals(plain.x + 0.87, shifted.x, 1e-6)
        assertEquals(plain.y - 0.42, shifted.y, 1e-6)
        // Transforming the shifted point back must remove the shift and return the original
        // coordinates.
        val back = CoordinateTransform.transformGeometry(4326L, shifted, 5514L) as Point
        assertEquals(p.latitude, back.y, 2e-7)
        assertEquals(p.longitude, back.x, 2e-7)
        // the caller's S-JTSK point is left as it was
        assertEquals(plain.x + 0.87, shifted.x, 1e-6)
        // A new 8353 transform must still give the unshifted x exactly.
        assertEquals(plain.x, (CoordinateTransform.transformGeometry(8353L, Point(p.longitude, p.latitude), 4326L) as Point).x, 0.0)
    }

    @Test
    fun latitude72IsInMgrsBandX() {
        // Band X starts at 72 degrees north, and 25 degrees east lies in zone 35; take(3) keeps
        // the zone and band.
        assertEquals("35X", Mgrs.toMgrs(LatLng(72.0, 25.0), Datums.WGS84.ellipsoid).take(3))
    }
}

package com.elnono.spatial

import com.elnono.spatial.geo.models.Geopackage
import com.elnono.spatial.maps.shapes.ShapeConverter
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import mil.nga.geopackage.GeoPackageFactory
import mil.nga.proj.ProjectionFactory
import mil.nga.sf.LineString
import mil.nga.sf.Point
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

// The rules the map jobs rest on: shape conversion through Web Mercator, and the branches of opening a GeoPackage
@RunWith(RobolectricTestRunner::class)
class MapRulesTest {

    private fun line(vararg xy: Double) = LineString().apply { for (i in xy.indices step 2) addPoint(Point(xy[i], xy[i + 1])) }

    private fun assertSamePoints(expected: List<Point>, actual: List<Point>) {
        assertEquals(expected.size, actual.size)
        for (i in expected.indices) {
            assertEquals(expected[i].x, actual[i].x, 0.01)
            assertEquals(expected[i].y, actual[i].y, 0.01)
        }
    }

    @Test
    fun shapeConverterRoundTripsWebMercatorGeometries() {
        val map = MapScreen.start().googleMap!!
        val converter = ShapeConverter(ProjectionFactory.getProjection(3857L))
        // 17.11 E, 48.15 N in Web Mercator metres
        val x = 6378137.0 * Math.toRadians(17.11)
        val y = 6378137.0 * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(48.15) / 2))

        val road = line(x, y, x + 500, y + 800, x + 1500, y - 200)
        val shape = converter.toShape(road)
        val start = (shape.shape as PolylineOptions).points[0]
        assertEquals(48.15, start.latitude, 1e-7)
        assertEquals(17.11, start.longitude, 1e-7)
        val drawn = ShapeConverter.convertShape(map, shape).shape as Polyline
        assertSamePoints(road.points, converter.toLineString(drawn).points)

        // the polygon options drop the closing point of each ring (the map closes it), the geometry gets it back
        val outer = line(x, y, x + 1000, y, x + 1000, y + 1000, x, y + 1000, x, y)
        val hole = line(x + 100, y + 100, x + 200, y + 100, x + 200, y + 200, x + 100, y + 100)
        val polygon = mil.nga.sf.Polygon().apply { addRing(outer); addRing(hole) }
        val options = converter.toShape(polygon)
        assertEquals(4, (options.shape as com.google.android.gms.maps.model.PolygonOptions).points.size)
        val mapPolygon = ShapeConverter.convertShape(map, options).shape as Polygon
        val back = converter.toSfPolygon(mapPolygon)
        assertSamePoints(outer.points, back.rings[0].points)
        assertSamePoints(hole.points, back.rings[1].points)

        // with a tolerance (metres at the zoom) a point 1 m off the straight line is dropped
        converter.setTolerance(10.0)
        val simplified = converter.toShape(line(x, y, x + 500, y + 1, x + 1000, y)).shape as PolylineOptions
        assertEquals(2, simplified.points.size)
    }

    @Test
    fun openGeoPackageBranches() {
        MapScreen.start()
        val app = RuntimeEnvironment.getApplication()
        fun entry(file: File) = Geopackage().apply { name = file.name; path = file.path; isActive = true }

        // a missing file leaves no package open
        MapitApp.openGeoPackage(entry(File(app.filesDir, "missing.gpkg")))
        assertNull(MapitApp.geoPackage)

        // a linked file opens; opening the same path again keeps the open package
        val linked = File(app.getExternalFilesDir(null), "linked.gpkg")
        GeoPackageFactory.getManager(app).createFile(linked)
        // copied before any package is open: the open one gets its indexes rebuilt on another thread
        val copied = File(app.getExternalFilesDir(null), "copied.gpkg")
        linked.copyTo(copied, overwrite = true)
        MapitApp.openGeoPackage(entry(linked))
        val open = MapitApp.geoPackage
        assertEquals(linked.path, open!!.path)
        MapitApp.openGeoPackage(entry(linked))
        assertSame(open, MapitApp.geoPackage)

        // a file the manager does not know yet (copied in) is linked and opened
        MapitApp.openGeoPackage(entry(copied))
        assertEquals(copied.path, MapitApp.geoPackage!!.path)
        assertNotNull(MapitApp.geoPackage!!.attributesTables.find { it == "mapit_layer_info" })
    }
}

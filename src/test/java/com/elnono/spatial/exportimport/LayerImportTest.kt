/*
 * Writes a small sample file for each format into a temporary folder, runs it through
 * LayerImportTask on a Robolectric MapActivity, and checks both the toast the task leaves and the
 * rows it stored in the GeoPackage. Every case goes through import, and newLayer and intoLayer
 * wrap it with the assertions for the two destinations. The layer listener registered in setUp
 * records which tables the import reported as changed. Tests that import twice into new layers
 * clear that record in between, because newLayer expects exactly one entry. Tests that change the
 * default time zone or MapitApp.srid restore them in finally blocks.
 */
package com.elnono.spatial.exportimport

import android.content.Intent
import android.os.Bundle
import android.widget.ExpandableListView
import com.elnono.spatial.MapActivity
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.exportimport.ExchangeFixture.idle
import com.elnono.spatial.exportimport.ExchangeFixture.rows
import com.elnono.spatial.exportimport.exports.ExportObject
import com.elnono.spatial.exportimport.exports.ExportTask
import com.elnono.spatial.exportimport.imports.layers.ImportActivity
import com.elnono.spatial.exportimport.imports.layers.LayerImportTask
import com.elnono.spatial.exportimport.imports.layers.LocalImportFragment
import com.elnono.spatial.geo.models.LayerInfo
import com.elnono.spatial.session.MapEventHub
import com.elnono.spatial.utilities.AppUtils
import com.elnono.spatial.utilities.MapUtils
import mil.nga.geopackage.db.GeoPackageDataType
import mil.nga.geopackage.features.user.FeatureRow
import mil.nga.sf.LineString
import mil.nga.sf.Point
import mil.nga.sf.Polygon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Date
import java.util.TimeZone

// a file the test writes goes through LayerImportTask (type code as LocalImportFragment
// picks it from the extension) and ImportTask, as a new layer (toolbar import: no layer, with
// attributes) and into an existing layer (import_features: that layer, no attributes)
@RunWith(RobolectricTestRunner::class)
class LayerImportTest {
    /**
     * Each test gets fresh folders for its GeoPackage and for every file it writes.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Set in setUp from ExchangeFixture.open, and passed by import to LayerImportTask as its first
     * argument.
     */
    private lateinit var activity: MapActivity
    /**
     * Table names handed to the layer listener, in the order they were reported. newLayer asserts
     * that this holds only the new table, so a second new-layer import in one test needs
     * changed.clear() first.
     */
    private val changed = ArrayList<String>()

    @Before fun setUp() {
        // The GeoPackage lives under a new temp folder, so each test starts from its own
        // GeoPackage folder.
        activity = ExchangeFixture.open(tmp.newFolder("gpkg"))
        // Replaces the hub's layer listener with one that appends every reported path to changed.
        MapEventHub.accessor.instance.setLayerListener(object : MapEventHub.LayerListener {
            override fun onLayer(path: String) { changed.add(path) }
        })
    }

    /**
     * Each call makes a new subfolder, so two files with the same name in one test never overwrite
     * each other. It returns the written file.
     */
    private fun write(name: String, text: String) = File(tmp.newFolder(), name).apply { writeText(text) }

    private fun import(file: File, type: Int, into: LayerInfo?): String {
        // The last argument is into == null, which pairs a new layer with attributes and an
        // existing layer without them, as the header describes.
        LayerImportTask(activity, into, type, file, false, into == null).execute()
        // The toast is read right after idle(), so the test relies on idle() to let the queued
        // task finish first.
        idle()
        // The latest toast is the import's result: a count and a table name on success, or "Import
        // Error" as the failure test expects.
        return ShadowToast.getTextOfLatestToast().toString()
    }

    /** Imports as a new layer named after the file; returns its rows. */
    private fun newLayer(file: File, type: Int, count: Int): List<FeatureRow> {
        // The expected table name comes from MapUtils.baseFileName of the file name. Both the
        // toast and the changed list must use that name.
        val table = MapUtils.baseFileName(file.name)
        assertEquals("$count features imported into $table", import(file, type, null))
        // Exactly one layer may have been reported changed, and it must be the new table.
        assertEquals(listOf(table), changed)
        // The row count is checked as well as the toast, so a wrong count in the message or in the
        // table fails either way.
        return rows(table).also { assertEquals(count, it.size) }
    }

    /** Imports into an existing layer with one feature of its own; returns the names of the added rows. */
    private fun intoLayer(file: File, type: Int, geometryType: Int, count: Int): List<Any?> {
        // Each call creates a new layer named target. When geometryType is 0 its own feature is a
        // point; any other value gives it a line.
        val layer = ExchangeFixture.addLayer("target", geometryType)
        val own = if (geometryType == 0) Point(1.0, 1.0) else ExchangeFixture.line(1.0, 1.0, 2.0, 2.0)
        // This row, named "own", is stored first, and the drop(1) below relies on that to return
        // only the imported rows.
        ExchangeFixture.addFeature(layer, own, "own", 1, 1.0)
        assertEquals("$count features imported into target", import(file, type, layer))
        // The count check catches features that should have been left out, such as a point
        // arriving in a line layer.
        return rows("target").drop(1).map { it.getValue("name") }.also { assertEquals(count, it.size) }
    }

    /**
     * This is an unchecked cast, so calling it on a row whose geometry is not a Point throws
     * ClassCastException.
     */
    private fun FeatureRow.point() = geometry.geometry as Point
    /**
     * Reads the declared GeoPackage type of a column from the row's table. The GeoJSON test uses
     * it to check the types the import inferred.
     */
    private fun FeatureRow.type(column: String) = table.getColumn(column).dataType

    @Test fun csvPoints() {
        // The second data row has an empty alt and the literal text null for kind.
        val csv = "lat,lon,alt,name,kind\n48.1,17.1,120.5,well,water\n48.2,17.2,,gate,null\n"
        val rows = newLayer(write("wells.csv", csv), 1, 2)
        val p = rows[0].point()
        // x is longitude and y is latitude: lat 48.1 and lon 17.1 come back as x 17.1 and y 48.1,
        // with alt 120.5 as z.
        assertEquals(listOf(17.1, 48.1, 120.5), listOf(p.x, p.y, p.z))
        assertEquals(listOf("well", "water"), listOf(rows[0].getValue("name"), rows[0].getValue("kind")))
        // The literal null in the CSV is stored as an empty string, not as a null value.
        assertEquals(listOf("gate", ""), listOf(rows[1].getValue("name"), rows[1].getValue("kind")))
        // The same rows go into a point layer (0), and only their name values are compared.
        assertEquals(listOf("well", "gate"), intoLayer(write("more.csv", csv), 1, 0, 2))
    }

    @Test fun kml() {
        val kml = """<?xml version="1.0" encoding="UTF-8"?>
            <kml xmlns="http://www.opengis.net/kml/2.2"><Document>
            <Placemark><name>spring</name><ExtendedData><Data name="flow"><value>12</value></Data></ExtendedData>
              <Point><coordinates>17.1,48.1,200</coordinates></Point></Placemark>
            <Placemark><name>hut</name><Point><coordinates>17.3,48.3</coordinates></Point></Placemark>
            <Placemark><name>path</name><LineString><coordinates>17.1,48.1,0 17.2,48.2,0</coordinates></LineString></Placemark>
            </Document></kml>"""
        // The count of 2 means the LineString placemark is left out of this new layer, while
        // intoLayer below, with a line layer, takes only that placemark.
        val rows = newLayer(write("springs.kml", kml), 2, 2)
        assertEquals(listOf(17.1, 48.1), listOf(rows[0].point().x, rows[0].point().y))
        // The ExtendedData entry named flow becomes its own column, and its value reads back as
        // the text "12".
        assertEquals(listOf("spring", "12"), listOf(rows[0].getValue("name"), rows[0].getValue("flow")))
        // The second point has no ExtendedData, so only its name is checked.
        assertEquals("hut", rows[1].getValue("name"))
        // into a line layer only the line goes
        assertEquals(listOf("path"), intoLayer(write("paths.kml", kml), 2, 1, 1))
    }

    @Test fun geoJsonAndJson() {
        val json = """{"type":"FeatureCollection","features":[
            {"type":"Feature","geometry":{"type":"LineString","coordinates":[[17.0,48.0],[17.1,48.1]]},
             "properties":{"fid":9,"name":"main","lanes":2,"width":6.5,"opened":"2020-05-01","lit":true}},
            {"type":"Feature","geometry":{"type":"LineString","coordinates":[[17.2,48.2],[17.3,48.3],[17.4,48.3]]},
             "properties":{"fid":10,"name":"side","lanes":1,"width":3.0,"opened":"2021-06-02","lit":false}}]}"""
        // Both features are lines, and both are imported.
        val rows = newLayer(write("roads.geojson", json), 3, 2)
        // The second feature's three coordinate pairs survive as three points.
        assertEquals(3, (rows[1].geometry.geometry as LineString).numPoints())
        // Column types are inferred from the first feature's values: a plain string gives TEXT, 2
        // gives INTEGER, 6.5 gives DOUBLE, and a yyyy-MM-dd string gives DATE.
        assertEquals(listOf(GeoPackageDataType.TEXT, GeoPackageDataType.INTEGER, GeoPackageDataType.DOUBLE, GeoPackageDataType.DATE),
            listOf(rows[0].type("name"), rows[0].type("lanes"), rows[0].type("width"), rows[0].type("opened")))
        // lanes is compared through Number.toInt(), so the check does not depend on which integer
        // class holds the value.
        assertEquals(listOf("side", 1, 3.0), listOf(rows[1].getValue("name"), (rows[1].getValue("lanes") as Number).toInt(), rows[1].getValue("width")))
        // the incoming fid is not kept as a column of its own
        assertEquals(listOf(1L, 2L), rows.map { it.id })
        // a .json file is read the same way
        changed.clear()
        // The same content is imported with code 6 under a .json name. newLayer again expects two
        // rows and one changed table.
        newLayer(write("roads2.json", json), 6, 2)
        // A line layer (1) takes both line features.
        assertEquals(listOf("main", "side"), intoLayer(write("more.geojson", json), 3, 1, 2))
    }

    @Test fun geoJsonPropertyOnlyOnALaterFeatureKeepsAllFeaturesAndTimesKeepMilliseconds() {
        val zone = TimeZone.getDefault()
        // A fixed default zone makes the expected instant independent of the machine running the
        // test. The finally block puts the old zone back.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Bratislava"))
        try {
            val json = """{"type":"FeatureCollection","features":[
                {"type":"Feature","geometry":{"type":"Point","coordinates":[17.1,48.1]},"properties":{"name":"well","seen":"2020-05-01T12:20:30.500+0200"}},
                {"type":"Feature","geometry":{"type":"Point","coordinates":[17.2,48.2]},"properties":{"name":"gate","depth":4}}]}"""
            // depth appears only on the second feature, and seen only on the first, yet both
            // features must be stored.
            val rows = newLayer(write("wells.geojson", json), 3, 2)
            assertEquals(listOf("well", "gate"), rows.map { it.getValue("name") })
            // 12:20:30.500 at +0200 is 10:20:30.500 UTC, and the .500 shows the milliseconds are
            // kept.
            assertEquals("2020-05-01T10:20:30.500Z", (rows[0].getValue("seen") as Date).toInstant().toString())
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test fun geoJsonIntoALayerWithShortEpsgNameSkipsAFeatureWithoutGeometry() {
        // The crs gives EPSG:4326 in its short name form, and the first feature has a null
        // geometry.
        val json = """{"type":"FeatureCollection","crs":{"type":"name","properties":{"name":"EPSG:4326"}},"features":[
            {"type":"Feature","geometry":null,"properties":{"name":"nowhere"}},
            {"type":"Feature","geometry":{"type":"Point","coordinates":[17.1,48.1]},"properties":{"name":"well"}}]}"""
        // Only "well" arrives: the geometry-less feature is skipped, and the import still reports
        // a count of 1.
        assertEquals(listOf("well"), intoLayer(write("wells.geojson", json), 3, 0, 1))
    }

    @Test fun geoJsonRowsThatCannotBeStoredReportTheImportFailed() {
        // the name column is text from the first feature; the second's number can't be stored
        val json = """{"type":"FeatureCollection","features":[
            {"type":"Feature","geometry":{"type":"Point","coordinates":[17.1,48.1]},"properties":{"name":"well"}},
            {"type":"Feature","geometry":{"type":"Point","coordinates":[17.2,48.2]},"properties":{"name":5}}]}"""
        // Imported as a new layer, the whole import reports "Import Error".
        assertEquals("Import Error", import(write("wells.geojson", json), 3, null))
        val layer = ExchangeFixture.addLayer("target", 0)
        // Imported into an existing point layer, it fails the same way.
        assertEquals("Import Error", import(write("more.geojson", json), 3, layer))
        // target holds no rows afterwards, so even the first feature, which could be stored, is
        // not left behind.
        assertTrue(rows("target").isEmpty())
    }

    @Test fun gpx() {
        val gpx = """<?xml version="1.0" encoding="UTF-8"?>
            <gpx version="1.1" creator="test" xmlns="http://www.topografix.com/GPX/1/1">
            <wpt lat="48.1" lon="17.1"><ele>150.0</ele><name>summit</name><desc>top</desc></wpt>
            <wpt lat="48.2" lon="17.2"><ele>90.0</ele><name>camp</name></wpt>
            <trk><name>ascent</name><trkseg><trkpt lat="48.2" lon="17.2"><ele>90</ele></trkpt>
              <trkpt lat="48.15" lon="17.15"><ele>120</ele></trkpt><trkpt lat="48.1" lon="17.1"><ele>150</ele></trkpt></trkseg></trk>
            </gpx>"""
        // waypoints come first, so a new layer holds the points
        val rows = newLayer(write("trip.gpx", gpx), 5, 2)
        // The first waypoint keeps its ele of 150.0 as z.
        assertEquals(listOf(17.1, 48.1, 150.0), rows[0].point().let { listOf(it.x, it.y, it.z) })
        // GPX name and desc land in columns named Name and Description, capitalised, unlike the
        // CSV and KML columns.
        assertEquals(listOf("summit", "top"), listOf(rows[0].getValue("Name"), rows[0].getValue("Description")))
        // A line layer (1) takes only the track, named by its trk name.
        assertEquals(listOf("ascent"), intoLayer(write("tracks.gpx", gpx), 5, 1, 1))
        // The track's three trkpt elements become one LineString of three points; index 1 skips
        // the own feature.
        assertEquals(3, (rows("target")[1].geometry.geometry as LineString).numPoints())
    }

    /** A zip the app's shapefile export wrote from a point layer. */
    private fun shapefileZipOfSites(): File {
        // Supplies the source table whose values the shapefile tests expect to read back.
        val sites = ExchangeFixture.pointLayer()
        ExportTask(activity, ExportObject().apply {
            sourceName = sites.tableName; layerName = "sites"; geometryType = 0; zFlag = 1
            // format 9 is the same code that shapefileZip later passes to LayerImportTask for the
            // zip.
            outputFolder = MapitApp.appDirectory + "/Export"; format = 9; destination = ExportObject.DEST_LOCAL_FILE
        }).execute()
        idle()
        // The export's toast carries the written path after its first line break, and that path is
        // the zip returned.
        return File(ShadowToast.getTextOfLatestToast().toString().substringAfter("\n"))
    }

    @Test fun shapefileZip() {
        val zip = shapefileZipOfSites()
        // The zip itself is the imported file, and two rows are expected from the exported layer.
        val rows = newLayer(zip, 9, 2)
        // The second site keeps its z of 130.25 through the export and the import.
        assertEquals(listOf(17.2, 48.2, 130.25), rows[1].point().let { listOf(it.x, it.y, it.z) })
        // A name containing quotes and the integer count both survive the round trip.
        assertEquals(listOf("gate \"A\"", 7), listOf(rows[1].getValue("name"), (rows[1].getValue("count") as Number).toInt()))
        assertEquals(listOf("well", "gate \"A\""), intoLayer(zip, 9, 0, 2))
    }

    @Test fun shapefileZipImportKeepsTheZipAndOtherFilesBesideIt() {
        val zip = shapefileZipOfSites()
        // An unrelated file named after the zip sits beside it before the import runs.
        val old = File(zip.parentFile, zip.name.removeSuffix(".zip") + "_old.dbf").apply { writeText("kept") }
        newLayer(zip, 9, 2)
        // The extra file must still exist after the import.
        assertTrue(old.path, old.isFile)
        // The zip must still exist too, so it can be imported again.
        assertTrue(zip.path, zip.isFile)
    }

    @Test fun xyzTabPoints() {
        // The first line holds an id, a name, x, y and z; the second has no name; the third is not
        // a point, so two rows are expected.
        val xyz = "1\tP1\t17.1\t48.1\t120.5\n2\t17.2\t48.2\t99.0\nnot a point\n"
        val rows = newLayer(write("survey.xyz", xyz), 14, 2)
        assertEquals(listOf(17.1, 48.1, 120.5), rows[0].point().let { listOf(it.x, it.y, it.z) })
        // P1 is stored in both the id column and the name column of the first row.
        assertEquals(listOf("P1", "P1"), listOf(rows[0].getValue("id"), rows[0].getValue("name")))
        // Imported into a point layer, the second row's name is null because its line had no name.
        assertEquals(listOf("P1", null), intoLayer(write("more.xyz", xyz), 14, 0, 2))
    }

    @Test fun dxfLinesInSJtsk() {
        // Builds one LINE entity on layer 0, with start coordinates under group codes 10/20/30 and
        // end coordinates under 11/21/31, both at z 0.
        fun line(x1: Double, y1: Double, x2: Double, y2: Double) =
            "0\nLINE\n8\n0\n10\n$x1\n20\n$y1\n30\n0.0\n11\n$x2\n21\n$y2\n31\n0.0\n"
        // Two connected lines in negative S-JTSK values make two features.
        val dxf = "0\nSECTION\n2\nENTITIES\n" + line(-568000.0, -1162000.0, -567900.0, -1162100.0) +
            line(-567900.0, -1162100.0, -567800.0, -1162000.0) + "0\nENDSEC\n0\nEOF\n"
        val rows = newLayer(write("plan.dxf", dxf), 4, 2)
        // S-JTSK in, WGS 84 layer: Slovakia
        val start = (rows[0].geometry.geometry as LineString).startPoint()
        // Only a range is checked, so the test does not pin exact transformed coordinates.
        assertTrue("$start", start.x in 16.5..22.6 && start.y in 47.7..49.7)
        // Both lines go into a line layer, and only the number of added rows is compared.
        assertEquals(2, intoLayer(write("more.dxf", dxf), 4, 1, 2).size)
    }

    @Test fun dxfPolylinesKeepEveryVertexAndTheEntityAfterThem() {
        // Turns offset pairs into group 10 and 20 values subtracted from the base point. Each pair
        // is prefixed by code, which is empty for LWPOLYLINE vertices and a VERTEX header for
        // POLYLINE.
        fun pairs(code: String, vararg xy: Double) = xy.toList().chunked(2).joinToString("") {
            code + "10\n${-568000 - it[0]}\n20\n${-1162000 - it[1]}\n"
        }
        // An LWPOLYLINE with four vertices and flag 70 set to 1. Its corners come back as five
        // points, the first repeated at the end.
        val closed = "0\nLWPOLYLINE\n8\n0\n90\n4\n70\n1\n" + pairs("", 0.0, 0.0, 100.0, 0.0, 100.0, 100.0, 0.0, 100.0)
        // The LINE following the polyline checks that the entity after an LWPOLYLINE is still
        // read.
        val line = "0\nLINE\n8\n0\n10\n-568000.0\n20\n-1162000.0\n11\n-567900.0\n21\n-1162100.0\n"
        // A POLYLINE whose three VERTEX entities end with SEQEND. It is not closed, so it comes
        // back as exactly three points.
        val polyline = "0\nPOLYLINE\n8\n0\n66\n1\n70\n8\n" + pairs("0\nVERTEX\n8\n0\n", 0.0, 0.0, 50.0, 0.0, 50.0, 50.0) + "0\nSEQEND\n"
        // The square appears again after SEQEND, so the entity after a POLYLINE must be read as
        // well, giving four features.
        val dxf = "0\nSECTION\n2\nENTITIES\n" + closed + line + polyline + closed + "0\nENDSEC\n0\nEOF\n"
        val lines = newLayer(write("plan.dxf", dxf), 4, 4).map { (it.geometry.geometry as LineString).points }
        assertEquals(listOf(5, 2, 3, 5), lines.map { it.size })
        for (square in listOf(lines[0], lines[3])) {
            assertEquals(square.first(), square.last())
            // Four distinct corners plus the repeated first corner make the five points.
            assertEquals(4, square.toSet().size)
        }
        assertEquals(3, lines[2].toSet().size)
    }

    @Test fun dxfReadsClosedFlagsAsBitsAndClosesPolygonRings() {
        // Every VERTEX carries z 3.0 and its own flag 70 of 32.
        fun vertices(vararg xy: Double) = xy.toList().chunked(2).joinToString("") {
            "0\nVERTEX\n8\n0\n10\n${-568000 - it[0]}\n20\n${-1162000 - it[1]}\n30\n3.0\n70\n32\n"
        }
        // A LINE with heights 2.0 and 5.0 at its two ends.
        val line3d = "0\nLINE\n8\n0\n10\n-568000.0\n20\n-1162000.0\n30\n2.0\n11\n-567900.0\n21\n-1162100.0\n31\n5.0\n"
        // Flag 9 is 8 + 1, and the closed bit 1 must be found inside it.
        val closed3d = "0\nPOLYLINE\n8\n0\n66\n1\n70\n9\n" + vertices(0.0, 0.0, 50.0, 0.0, 50.0, 50.0) + "0\nSEQEND\n"
        // Flag 0, so this two-vertex polyline stays open.
        val open2d = "0\nPOLYLINE\n8\n0\n66\n1\n70\n0\n" + vertices(0.0, 0.0, 50.0, 0.0) + "0\nSEQEND\n"
        // Flag 1 marks this three-vertex polyline closed.
        val closed2d = "0\nPOLYLINE\n8\n0\n66\n1\n70\n1\n" + vertices(0.0, 0.0, 50.0, 0.0, 50.0, 50.0) + "0\nSEQEND\n"
        // Flag 129 is 128 + 1, so this three-vertex LWPOLYLINE is closed as well.
        val lwClosed = "0\nLWPOLYLINE\n8\n0\n90\n3\n70\n129\n10\n-568000.0\n20\n-1162000.0\n10\n-567950.0\n20\n-1162000.0\n10\n-567950.0\n20\n-1162050.0\n"
        fun dxf(vararg entities: String) = "0\nSECTION\n2\nENTITIES\n" + entities.joinToString("") + "0\nENDSEC\n0\nEOF\n"
        // the closed 3D polyline is a polygon, so a line layer leaves it out
        val lines = newLayer(write("lines.dxf", dxf(line3d, closed3d, open2d, lwClosed)), 4, 3).map { it.geometry.geometry as LineString }
        // lines[1] is the open 2D polyline, still with its two points.
        assertEquals(2, lines[1].numPoints())
        // The closed LWPOLYLINE's three vertices become four points that end where they start.
        assertEquals(listOf(4, lines[2].startPoint()), listOf(lines[2].numPoints(), lines[2].endPoint()))
        // Cleared so the second newLayer sees only the areas table.
        changed.clear()
        // Here both closed polylines are stored as polygons.
        for (polygon in newLayer(write("areas.dxf", dxf(closed2d, closed3d)), 4, 2)) {
            val ring = (polygon.geometry.geometry as Polygon).exteriorRing
            // Each three-vertex ring is closed by a fourth point equal to its first.
            assertEquals(listOf(4, ring.startPoint()), listOf(ring.numPoints(), ring.endPoint()))
        }
    }

    // the device tab still lists a CSV once the import screen is recreated, as a new layer and into a point layer
    @Test fun importScreenKeepsItsLayerAndFlagWhenRecreated() {
        // The CSV goes into the app's Import folder, whose files the device tab is expected to
        // list.
        File(AppUtils.getExternalDir(MapitApp.appDirectory + "/Import"), "wells.csv").writeText("lat,lon\n48.1,17.1\n")
        val layer = ExchangeFixture.addLayer("target", 0)
        // Two launches: one for a new layer with attributes, and one for the target point layer
        // with attributes off.
        val extras = listOf(Bundle().apply { putBoolean("IMPORT_WITH_ATTRIBUTES", true) },
            Bundle().apply { putSerializable("LAYER_INFO", layer); putBoolean("IMPORT_WITH_ATTRIBUTES", false) })
        for (bundle in extras) {
            // The bundle travels inside the intent under the key "bundle".
            val screen = Robolectric.buildActivity(ImportActivity::class.java, Intent().putExtra("bundle", bundle)).setup()
            fun listed(): List<String> {
                // listed reads screen.get() on every call, so after recreate() it inspects the new
                // activity's tab.
                val tab = screen.get().supportFragmentManager.fragments.first { it is LocalImportFragment }
                val files = tab.requireView().findViewById<ExpandableListView>(R.id.listView).expandableListAdapter
                // Flattens the child files of every group into one list of names.
                return (0 until files.groupCount).flatMap { g -> (0 until files.getChildrenCount(g)).map { (files.getChild(g, it) as File).name } }
            }
            assertEquals(listOf("wells.csv"), listed())
            // After recreation the same single file must be listed again.
            screen.recreate()
            assertEquals(listOf("wells.csv"), listed())
        }
    }

    @Test fun whitespaceTxtPointsInSJtsk() {
        val before = MapitApp.srid
        // The test sets MapitApp.srid to 5514 for the S-JTSK input it names, and restores the old
        // value in finally.
        MapitApp.srid = 5514
        try {
            // Fields are separated by spaces: a name, two coordinates, then an optional height and
            // description. P2 has neither, and "bad" is skipped, giving two rows.
            val txt = "P1 568000.00 1162000.00 250.0 spring\nP2 567900.00 1162100.00\nbad\n"
            val rows = newLayer(write("stakes.txt", txt), 10, 2)
            val p = rows[0].point()
            // As in the DXF test, only a box around Slovakia is checked after the transform.
            assertTrue("$p", p.x in 16.5..22.6 && p.y in 47.7..49.7)
            // The height of 250.0 is kept as z.
            assertEquals(250.0, p.z, 1e-9)
            // The point name goes to the name column and the trailing word to description.
            assertEquals(listOf("P1", "spring"), listOf(rows[0].getValue("name"), rows[0].getValue("description")))
            // Both names arrive in the point layer.
            assertEquals(listOf("P1", "P2"), intoLayer(write("more.txt", txt), 10, 0, 2))
        } finally {
            MapitApp.srid = before
        }
    }
}

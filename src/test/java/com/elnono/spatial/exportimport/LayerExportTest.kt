/*
 * Exports ExchangeFixture's point, line and polygon layers through ExportLauncher in each file
 * format. The written file is read back with an XML parser, JSONObject, ZipFile or the native
 * shapefile reader. export() starts the job with the local-file destination and finds the file
 * from the path the toast names. start() is used alone for the share destination, whose chooser
 * intent shared() unpacks and resolves through the app's FileProvider. Two tests send a whole
 * GeoPackage and a layer to the share intent, and the last one drives the layer manager's export
 * menu against a loopback Drive server.
 */
package com.elnono.spatial.exportimport

import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.appcompat.app.AlertDialog
import com.elnono.spatial.R
import com.elnono.spatial.config.Config
import com.elnono.spatial.geopackages.GeoPackageStore
import com.elnono.spatial.geopackages.ManageGeopackagesActivity
import com.elnono.spatial.geopackages.Screens
import com.elnono.spatial.geopackages.layers.LayerListFragment
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import loopback.DriveApiServer
import loopback.LoopbackHttps
import loopback.awaitOnMain
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.junit.Assert.assertFalse
import com.elnono.nativebridge.Shp2geojson
import com.elnono.spatial.MapActivity
import com.elnono.spatial.MapitApp
import com.elnono.spatial.exportimport.ExchangeFixture.idle
import com.elnono.spatial.exportimport.exports.ExportObject
import com.elnono.spatial.exportimport.exports.ExportTask
import com.elnono.spatial.exportimport.exports.csv.ExportLauncher
import com.elnono.spatial.geo.models.LayerInfo
import com.elnono.spatial.utilities.AppUtils
import com.elnono.spatial.utilities.MapUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.w3c.dom.Document
import java.io.File
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory

// LayerListFragment's export of a layer of known features to a local file in each
// format, through ExportLauncher and ExportTask; the written file is read back. A layer and a ready
// GeoPackage go out through the share intent. The TXT export, offered in the SK flavour only: TxtExportTest.
@RunWith(RobolectricTestRunner::class)
class LayerExportTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var activity: MapActivity

    @Before fun setUp() {
        activity = ExchangeFixture.open(tmp.newFolder("gpkg"))
    }

    /** The ExportObject as LayerListFragment fills it, destination "local file", then the chosen format. */
    private fun export(layer: LayerInfo, coordType: Int): File {
        start(layer, coordType, ExportObject.DEST_LOCAL_FILE)
        // the "saved to" toast names the written file
        val file = File(ShadowToast.getTextOfLatestToast().toString().substringAfter("\n"))
        // The file must exist and hold data, not just a name in the toast.
        assertTrue(file.path, file.isFile && file.length() > 0)
        // Written under the Export folder, named after the table and an underscore, followed by a
        // suffix.
        assertTrue(file.path, file.path.contains("/Mapit-Spatial/Export/${layer.tableName}_"))
        return file
    }

    private fun start(layer: LayerInfo, coordType: Int, destination: Int) {
        val eo = ExportObject()
        // The z flag is read from the table's geometry columns entry, so the point layer, created
        // with Z set to 1, exports altitudes.
        eo.zFlag = MapitApp.geoPackage!!.geometryColumnsDao.queryForTableName(layer.tableName).z.toInt()
        eo.geometryType = layer.geometryType
        eo.sourceName = layer.tableName
        eo.outputFolder = MapitApp.appDirectory + "/Export"
        eo.layerName = MapUtils.sanitizeFileName(layer.tableName)
        eo.destination = destination
        eo.format = coordType
        // ExportLauncher picks the exporter from eo.format; idle then runs the posted completion
        // so the toast or the chooser is in place.
        ExportLauncher.startExport(activity, eo, null, layer)
        idle()
    }

    /** The chooser's ACTION_SEND and the provider's name for the shared file. */
    private fun shared(): Pair<Intent, String> {
        // nextStartedActivity takes the intent off the queue, so each share can be read only once.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream URI must belong to the app's own FileProvider authority.
        assertEquals(activity.packageName + ".provider", uri.authority)
        // the provider resolves the uri back to the file
        activity.contentResolver.query(uri, null, null, null, null)!!.use { c ->
            assertTrue(c.moveToFirst())
            // DISPLAY_NAME is the shared file's name as the provider reports it.
            return send to c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
        }
    }

    private fun xml(file: File): Document =
        DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(file)

    private fun Document.texts(tag: String) =
        getElementsByTagNameNS("*", tag).let { nodes -> (0 until nodes.length).map { nodes.item(it).textContent.trim() } }

    @Test fun csvPointsCarryCoordinatesAndQuotedText() {
        // Format 1 is CSV.
        val lines = export(ExchangeFixture.pointLayer(), 1).readLines()
        // Points put lat before lon and write alt with three decimals; text is quoted, with inner
        // quotes doubled.
        assertEquals(listOf(
            "fid,lat,lon,alt,name,count,height",
            "1,48.1,17.1,120.500,\"well\",3,1.5",
            "2,48.2,17.2,130.250,\"gate \"\"A\"\"\",7,2.25"), lines)
    }

    @Test fun csvLinesCarryAttributesAndLength() {
        val lines = export(ExchangeFixture.lineLayer(), 1).readLines()
        // For lines, length and its unit replace the coordinate columns.
        assertEquals("fid,m_length,m_length_unit,name,count,height", lines[0])
        assertEquals(3, lines.size)
        // Splitting on commas works here because no value in this row contains a comma.
        val side = lines[2].split(",")
        // Index 1, the length, is left out here and checked against a distance next.
        assertEquals(listOf("2", "\"m\"", "\"side\"", "2", "4.5"), listOf(side[0], side[2], side[3], side[4], side[5]))
        // 17.1,48.1 to 17.2,48.2 on the ellipsoid
        assertEquals(13370.0, side[1].toDouble(), 100.0)
    }

    @Test fun kml() {
        // Both layers are created first; layerOf then refers to them by table name and geometry
        // type only.
        ExchangeFixture.pointLayer(); ExchangeFixture.lineLayer()
        val points = xml(export(layerOf("sites", 0), 2))
        assertEquals(2, points.getElementsByTagNameNS("*", "Placemark").length)
        // KML writes lon,lat,alt, unlike the CSV's lat,lon order.
        assertEquals("17.1,48.1,120.5", points.texts("coordinates")[0])
        val lines = xml(export(layerOf("roads", 1), 2))
        assertEquals(2, lines.getElementsByTagNameNS("*", "LineString").length)
        // The second LineString starts at the side road's first vertex.
        assertTrue(lines.texts("coordinates")[1].startsWith("17.1,48.1,"))
        val polygons = xml(export(ExchangeFixture.polygonLayer(), 2))
        assertEquals(2, polygons.getElementsByTagNameNS("*", "Polygon").length)
        // attributes go to ExtendedData
        assertTrue(polygons.texts("value").containsAll(listOf("north", "5", "0.5", "south", "6", "0.75")))
    }

    @Test fun geoJson() {
        // Format 3 is GeoJSON.
        val json = JSONObject(export(ExchangeFixture.polygonLayer(), 3).readText())
        val features = json.getJSONArray("features")
        assertEquals(2, features.length())
        val north = features.getJSONObject(0)
        assertEquals("Polygon", north.getJSONObject("geometry").getString("type"))
        // The north ring has 5 positions: four corners and the closing point repeated.
        assertEquals(5, north.getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0).length())
        val props = north.getJSONObject("properties")
        assertEquals("north", props.getString("name"))
        assertEquals(5, props.getInt("count"))
        assertEquals(0.5, props.getDouble("height"), 1e-9)
        // about 745 m x 1112 m, in the app's area unit
        assertEquals("ha", props.getString("m_area_unit"))
        // 745 m × 1112 m ≈ 828,400 m², or 82.8 ha, within the 0.5 tolerance of 82.9.
        assertEquals(82.9, props.getDouble("m_area"), 0.5)
        assertTrue(!json.has("crs")) // WGS 84 needs none
    }

    @Test fun geoJsonInTheAppsProjectedSystemNamesItsCrs() {
        val before = MapitApp.srid
        // MapitApp.srid is global, so the finally block restores it for later tests.
        MapitApp.srid = 3857
        try {
            val json = JSONObject(export(ExchangeFixture.pointLayer(), 3).readText())
            assertEquals("urn:ogc:def:crs:EPSG::3857", json.getJSONObject("crs").getJSONObject("properties").getString("name"))
        } finally {
            MapitApp.srid = before
        }
    }

    @Test fun gpx() {
        val waypoints = xml(export(ExchangeFixture.pointLayer(), 5))
        // The first name element in the document is not a waypoint's, so drop(1) leaves the two
        // feature names.
        assertEquals(listOf("well", "gate \"A\""), waypoints.texts("name").drop(1))
        assertEquals(listOf("120.5", "130.25"), waypoints.texts("ele"))
        val wpt = waypoints.getElementsByTagNameNS("*", "wpt").item(0) as org.w3c.dom.Element
        // Waypoint position is written as lat and lon attributes, not as child elements.
        assertEquals("48.1", wpt.getAttribute("lat"))
        assertEquals("17.1", wpt.getAttribute("lon"))
        val tracks = xml(export(ExchangeFixture.lineLayer(), 5))
        assertEquals(2, tracks.getElementsByTagNameNS("*", "trk").length)
        // The main road's 3 vertices plus the side road's 2 give 5 trkpt.
        assertEquals(5, tracks.getElementsByTagNameNS("*", "trkpt").length)
    }

    @Test fun dxfGeometryOnly() {
        val text = export(ExchangeFixture.polygonLayer(), 4).readText()
        val codes = text.lines().map { it.trim() }
        assertEquals(2, codes.count { it == "POLYLINE" })
        // The north polygon's 5 points plus the south polygon's 4 give 9 VERTEX entries.
        assertEquals(9, codes.count { it == "VERTEX" })
        assertTrue(codes.contains("ENTITIES") && codes.last { it.isNotEmpty() } == "EOF")
        // DXF carries no attributes, so the name "north" never appears.
        assertTrue(!text.contains("north"))
    }

    @Test fun shapefileZipReadsBack() {
        val zip = export(ExchangeFixture.pointLayer(), 9)
        assertTrue(zip.name.endsWith(".zip"))
        // Only the extensions are compared, sorted so entry order in the zip does not matter.
        val entries = ZipFile(zip).use { z -> z.entries().toList().map { it.name.substringAfterLast('.') }.sorted() }
        assertEquals(listOf("cpg", "dbf", "prj", "shp", "shx"), entries)
        val layer = Shp2geojson.getGeoJsonLayer(zip.path)
        val features = layer.getJSONArray("features")
        assertEquals(2, features.length())
        val first = features.getJSONObject(0)
        val coords = first.getJSONObject("geometry").getJSONArray("coordinates")
        assertEquals(17.1, coords.getDouble(0), 1e-9)
        assertEquals(48.1, coords.getDouble(1), 1e-9)
        // The third coordinate shows that Z survives the shapefile round trip.
        assertEquals(120.5, coords.getDouble(2), 1e-9)
        assertEquals("gate \"A\"", features.getJSONObject(1).getJSONObject("properties").getString("name"))
        assertEquals(7, features.getJSONObject(1).getJSONObject("properties").getInt("count"))
        // lines and polygons keep their shape and attributes
        for ((layer, type) in listOf(ExchangeFixture.lineLayer() to "LineString", ExchangeFixture.polygonLayer() to "Polygon")) {
            val read = Shp2geojson.getGeoJsonLayer(export(layer, 9).path).getJSONArray("features")
            assertEquals(2, read.length())
            val second = read.getJSONObject(1)
            assertEquals(type, second.getJSONObject("geometry").getString("type"))
            val coordinates = second.getJSONObject("geometry").getJSONArray("coordinates")
            // The south polygon's ring has 4 positions and the side road has 2.
            assertEquals(if (type == "Polygon") 4 else 2, (if (type == "Polygon") coordinates.getJSONArray(0) else coordinates).length())
            assertEquals(if (type == "Polygon") "south" else "side", second.getJSONObject("properties").getString("name"))
        }
    }

    @Test fun xyzTabPoints() {
        val lines = export(ExchangeFixture.pointLayer(), 14).readLines()
        // Tab-separated fid, name, x and y with eight decimals and z with three; quotes in the
        // name are left as they are.
        assertEquals(listOf("1\twell\t17.10000000\t48.10000000\t120.500", "2\tgate \"A\"\t17.20000000\t48.20000000\t130.250"), lines)
    }

    @Test fun readyGeoPackageGoesToTheShareIntent() {
        // a GeoPackage where the app keeps them, in external storage
        ExchangeFixture.open(AppUtils.getExternalDir(MapitApp.geopackagesDir), "shared")
        ExchangeFixture.pointLayer()
        val gpkg = File(MapitApp.geoPackage!!.path)
        // GeopackagesFragment.startExport with the "share" destination
        val eo = ExportObject().apply {
            // Format 12 with outputFile set shares the GeoPackage file itself instead of exporting
            // a layer.
            format = 12; outputFile = gpkg; packagePrefix = activity.packageName; destination = ExportObject.DEST_SHARE
        }
        ExportTask(activity, eo).execute()
        idle()
        val (send, name) = shared()
        assertEquals("application/geopackage+sqlite3", send.type)
        // Shared under the GeoPackage's own file name.
        assertEquals(gpkg.name, name)
    }

    @Test fun layerGoesToTheShareIntent() {
        start(ExchangeFixture.pointLayer(), 3, ExportObject.DEST_SHARE)
        val (send, name) = shared()
        assertEquals("application/geo+json", send.type)
        // The shared name starts with the table name and ends in .geojson.
        assertTrue(name, name.startsWith("sites_") && name.endsWith(".geojson"))
    }

    // the first Drive export makes the app's Drive folder, then the format dialog takes the destination dialog's place
    @Test fun firstDriveExportLeavesTheFormatDialog() {
        val drive = tmp.newFolder("drive")
        val api = DriveApiServer(drive, "loopback-drive-token")
        // One DriveApiServer serves both the metadata paths and the upload paths.
        val server = LoopbackHttps.start("/drive/v3/files" to api, "/upload/drive/v3/files" to api)
        // The signed-in account holds the same token the server was given.
        GoogleSignIn.setSignedInAccount(GoogleSignInAccount("surveyor@example.org", "loopback-drive-token"))
        try {
            ExchangeFixture.pointLayer()
            // The layer metadata is synced before the manager lists its layers.
            GeoPackageStore.syncLayerInfo(MapitApp.geoPackage)
            Config.enabled = true
            val manager = Robolectric.buildActivity(ManageGeopackagesActivity::class.java,
                Intent(activity, ManageGeopackagesActivity::class.java).putExtra("TABID", 1)).setup().get()
            Screens.tapRow(Screens.fragment<LayerListFragment>(manager), 0)
            Screens.action(R.id.export)
            val destination = ShadowDialog.getLatestDialog() as AlertDialog
            // Position 5 in the destination list is the Drive destination.
            destination.listView.performItemClick(null, 5, 5)
            // Waits until the latest dialog is a new one, not the destination dialog.
            val format = awaitOnMain { ShadowDialog.getLatestDialog().takeIf { it !== destination } }
            // The app's Drive folder now exists in the served folder.
            assertTrue(File(drive, MapitApp.googleDriveFolder).isDirectory)
            assertFalse(destination.isShowing)
            assertTrue(format.isShowing)
        } finally {
            // The flag, the sign-in and the Drive helper are shared state, so all are reset for
            // later tests.
            Config.enabled = false
            GoogleSignIn.setSignedInAccount(null)
            MapitApp.driveServiceHelper = null
            server.stop(0)
        }
    }

    /**
     * A LayerInfo with only a table name and a geometry type, pointing at a layer that was already
     * created.
     */
    private fun layerOf(name: String, geometryType: Int) = LayerInfo().apply { tableName = name; this.geometryType = geometryType }
}

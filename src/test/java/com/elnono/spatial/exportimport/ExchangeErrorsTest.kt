/*
 * Feeds the export and import jobs input they cannot handle and checks the message each one shows.
 * Empty layers, failed imports and fieldless attribute sets are reported by toast, and failed
 * exports by an AlertDialog's message. Each test opens a fresh GeoPackage through ExchangeFixture,
 * and after every job idle() drains the main looper so its result is posted before the check. The
 * last test calls ExportObject.parseEpsgCode directly on .prj text.
 */
package com.elnono.spatial.exportimport

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.elnono.spatial.MapActivity
import com.elnono.spatial.MapitApp
import com.elnono.spatial.exportimport.ExchangeFixture.idle
import com.elnono.spatial.exportimport.exports.ExportObject
import com.elnono.spatial.exportimport.exports.attributesets.AttributeSetExportTask
import com.elnono.spatial.exportimport.exports.csv.ExportLauncher
import com.elnono.spatial.exportimport.imports.attributes.ImportFileTask
import com.elnono.spatial.exportimport.imports.layers.LayerImportTask
import com.elnono.spatial.geo.models.AttributeSet
import com.elnono.spatial.geo.models.LayerInfo
import com.elnono.spatial.geopackages.GeoPackageStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

// Result codes and bad input of the export and import jobs, and the .prj
// reading the shapefile import rests on
@RunWith(RobolectricTestRunner::class)
class ExchangeErrorsTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var activity: MapActivity

    @Before fun setUp() {
        activity = ExchangeFixture.open(tmp.newFolder("gpkg"))
    }

    private fun export(layer: LayerInfo, coordType: Int, destination: Int) {
        // Source and output name both take the layer's table name; only the format code and the
        // destination vary between calls.
        val eo = ExportObject().apply {
            sourceName = layer.tableName; layerName = layer.tableName; geometryType = layer.geometryType
            outputFolder = MapitApp.appDirectory + "/Export"; this.format = coordType; this.destination = destination
        }
        ExportLauncher.startExport(activity, eo, null, layer)
        idle()
    }

    /**
     * Failed exports show a dialog, and its android.R.id.message view holds the text checked.
     */
    private fun latestMessage() =
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * outputFolder is relative, so it is resolved against external storage to find where files
     * would land.
     */
    private fun exportDir() = File(android.os.Environment.getExternalStorageDirectory(), MapitApp.appDirectory + "/Export")

    @Test fun exportResultCodes() {
        // 5: an empty layer writes nothing
        export(ExchangeFixture.addLayer("empty", 0), 1, ExportObject.DEST_LOCAL_FILE)
        assertEquals("Export Error No Features", ShadowToast.getTextOfLatestToast())
        // listFiles gives null when the folder was never made, so ?: 0 treats a missing folder
        // like an empty one.
        assertEquals(0, exportDir().listFiles()?.size ?: 0)
        // Two point features, reused for the failing exports that follow.
        val sites = ExchangeFixture.pointLayer()
        // 0: a format code no exporter handles (11, PDF)
        export(sites, 11, ExportObject.DEST_LOCAL_FILE)
        assertEquals("Export Error", latestMessage())
        // 3: FTP destination without an FTP host
        export(sites, 1, ExportObject.DEST_FTP)
        assertEquals("Export To FTPFailed", latestMessage())
        // 2: PostGIS append (format 0, no file) without the pg settings
        export(sites, 0, ExportObject.DEST_POSTGIS_APPEND)
        assertEquals("Export To Progress Failed", latestMessage())
    }

    private fun import(name: String, text: String, type: Int, into: LayerInfo? = null): String {
        // Each file gets a new temp folder, so names never clash between calls.
        val file = File(tmp.newFolder(), name).apply { writeText(text) }
        // The last argument is true only when no target layer is given.
        LayerImportTask(activity, into, type, file, false, into == null).execute()
        idle()
        // The latest toast is the import's outcome.
        return ShadowToast.getTextOfLatestToast().toString()
    }

    @Test fun badImportFiles() {
        // A CSV with a name and a single x column fails outright rather than importing nothing.
        assertEquals("Import Error", import("nocoords.csv", "name,x\na,1\n", 1))
        // the GeoJSON reader turns unreadable text into an empty collection
        assertEquals("No features imported ", import("broken.geojson", "{\"type\":\"FeatureCollection\",", 3))
        assertEquals("No features imported ", import("empty.geojson", "{\"type\":\"FeatureCollection\",\"features\":[]}", 3))
        // a zip with no shapefile in it reads as no records
        assertEquals("No features imported ", import("notzip.zip", "plain text", 9))
        // points offered to a line layer: nothing fits
        val roads = ExchangeFixture.addLayer("roads", 1)
        // lat and lon give point features, which the line layer "roads" cannot take.
        assertEquals("No features imported ", import("pts.csv", "lat,lon\n48.1,17.1\n", 1, roads))
        assertEquals(0, ExchangeFixture.rows("roads").size)
        // no layer made for any of them
        assertEquals(setOf("roads"), MapitApp.geoPackage!!.featureTables.filter { !it.startsWith("mapit_") }.toSet())
    }

    @Test fun attributeSetsWithoutFields() {
        val set = GeoPackageStore.createAttributeSet(AttributeSet(name = "bare"))
        // A set with no fields is refused with the "not valid" toast instead of being written.
        AttributeSetExportTask(ExportObject().apply { format = 13 }, activity, set.id).execute()
        idle()
        assertEquals("Import Attribute Set Not Valid", ShadowToast.getTextOfLatestToast())

        val file = File(tmp.root, "nofields.json").apply { writeText("{\"name\":\"Empty\",\"fields\":[]}") }
        // Importing a set whose fields array is empty is refused the same way and creates no set.
        ImportFileTask(activity, file, true).execute()
        idle()
        assertEquals("Import Attribute Set Not Valid", ShadowToast.getTextOfLatestToast())
        assertFalse(GeoPackageStore.getAttributeSets().any { it.name == "Empty" })
        // a downloaded copy is removed whatever the outcome
        assertFalse(file.exists())
    }

    @Test fun prjCodes() {
        val utm = "PROJCS[\"WGS_1984_UTM_Zone_33N\",GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\"]],PROJECTION[\"Transverse_Mercator\"]]"
        val authority = "PROJCS[\"S-JTSK / Krovak East North\",GEOGCS[\"S-JTSK\",AUTHORITY[\"EPSG\",\"4156\"]],AUTHORITY[\"EPSG\",\"5514\"]]"
        // With no AUTHORITY node the code comes from the UTM zone name, so zone 33 north gives
        // 32633.
        assertEquals(32633, ExportObject.parseEpsgCode(utm))
        // When AUTHORITY nodes are present, the PROJCS one (5514) wins over the GEOGCS one (4156).
        assertEquals(5514, ExportObject.parseEpsgCode(authority))
        // Names alone map too: web mercator gives 3857, Krovak east north 5514, and a bare
        // geographic WGS 1984 4326.
        assertEquals(3857, ExportObject.parseEpsgCode("PROJCS[\"WGS_1984_Web_Mercator_Auxiliary_Sphere\"]"))
        assertEquals(5514, ExportObject.parseEpsgCode("PROJCS[\"S_JTSK_Krovak_East_North\"]"))
        assertEquals(4326, ExportObject.parseEpsgCode("GEOGCS[\"GCS_WGS_1984\"]"))
    }
}

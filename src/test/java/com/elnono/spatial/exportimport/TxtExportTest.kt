package com.elnono.spatial.exportimport

import androidx.appcompat.app.AlertDialog
import com.elnono.spatial.R
import com.elnono.spatial.config.Config
import com.elnono.spatial.geo.models.LayerInfo
import com.elnono.spatial.geopackages.Screens
import com.elnono.spatial.geopackages.layers.LayerListFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

// The TXT export, in the spatialStandaloneSK build only (pom.xml's flavor.test.excludes; .ci/run builds it with
// -Dflavor=spatialStandaloneSK): a point layer goes out as TXT through the Layers tab's export,
// destination and format dialogs; the written file is read back.
@RunWith(RobolectricTestRunner::class)
class TxtExportTest {
    @get:Rule val tmp = TemporaryFolder()

    @After fun tearDown() = Screens.reset()

    /** Picks a row of the latest single-choice dialog and returns the rows it offered. */
    private fun pick(row: String): List<String> {
        val list = (Screens.latestDialog() as AlertDialog).listView
        val rows = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        val at = rows.indexOf(row)
        assertTrue("$row not in $rows", at >= 0)
        list.performItemClick(list.adapter.getView(at, null, list), at, 0)
        ExchangeFixture.idle()
        return rows
    }

    @Test fun pointLayerAsTxt() {
        Screens.startMap()
        ExchangeFixture.open(tmp.newFolder("gpkg"))
        ExchangeFixture.pointLayer()
        Config.enabled = true
        val manager = Screens.openManager(R.id.drawer_layers).get()
        val tab = Screens.fragment<LayerListFragment>(manager)
        val adapter = tab.listView.adapter
        Screens.tapRow(tab, (0 until adapter.count).first { (adapter.getItem(it) as LayerInfo).tableName == "sites" })
        Screens.action(R.id.export)
        pick(manager.getString(R.string.localExport))
        assertEquals(listOf("GeoJSON", "SHP File", "CSV", "KML", "GPX", "DXF - Geometry Only", "TXT"), pick("TXT"))
        // the "saved to" toast names the written file
        val file = File(ShadowToast.getTextOfLatestToast().toString().substringAfter("\n"))
        assertTrue(file.path, file.path.contains("/Export/sites_"))
        assertEquals(listOf("fid;x;y;z;name;count;height", "1;48.100;17.100;120.500;well;3;1.5",
            "2;48.200;17.200;130.250;gate \"A\";7;2.25"), file.readLines())
    }
}

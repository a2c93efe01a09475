/*
 * Checks that MBTiles files, written by the base class's mbtiles helper, reach the map as tile
 * overlays and are listed on ManageOfflineMapsActivity. Each test stores an OfflineMap record
 * through GeoPackageStore, with an insert first and then updates to enabled or alpha. It then
 * either hands the visible maps to MapUtils.addMbtilesOverlays or builds the activity that reads
 * them. Store calls act on the GeoPackage in MapitApp.geoPackage, so that one must be the test's
 * file when they run.
 */
package com.elnono.spatial.mapoverlays

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Environment
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import com.elnono.spatial.MapActivity
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.config.Config
import com.elnono.spatial.config.SupportConfirmDialog
import com.elnono.spatial.geopackages.GeoPackageStore
import com.elnono.spatial.mapoverlays.offline.mbtiles.ManageOfflineMapsActivity
import com.elnono.spatial.mapoverlays.offline.mbtiles.OfflineMap
import com.elnono.spatial.utilities.MapUtils
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileProvider
import com.joanzapata.iconify.IconDrawable
import mapservices.MapServicesServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

// MBTiles files made here, as map overlays and on the offline maps screen
@RunWith(RobolectricTestRunner::class)
class OfflineMapsTest : OverlayTestCase() {

    // an enabled offline map becomes a map overlay that serves the file's tiles (rows
    // counted from the south in the file); its transparency applies once at every zoom
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun enabledOfflineMapIsOverlaidWithItsTiles() {
        // tile x 3, y 1 at zoom 2 is row 4 - 1 - 1 = 2 in the file
        val file = mbtiles(File(temp.root, "city.mbtiles"), Triple(2, 3, 2))
        // the map screen opens its own active GeoPackage; the test's one is made active again
        val mapActivity = Robolectric.buildActivity(MapActivity::class.java).setup().get()
        // The map arrives asynchronously, so the looper is run until googleMap is set; the !!
        // calls below would fail before that.
        waitFor("the map") { mapActivity.googleMap != null }
        // After this, the inserts and getVisibleOfflineMaps(MapitApp.geoPackage) below work on the
        // test's file.
        MapitApp.openGeoPackage(geopackage)
        // The z-index of 102 asserted below is the value expected for order 2.
        val offline = OfflineMap().apply { name = file.name; url = file.path; order = 2 }
        // The insert's return value is kept as the file size. The map is enabled only by the
        // update that follows.
        offline.fileSize = GeoPackageStore.insertOfflineMap(offline)
        offline.enabled = true
        GeoPackageStore.updateOfflineMap(offline)
        // The map may already carry overlays of its own, so the count is compared relative to
        // this.
        val overlaysBefore = mapActivity.googleMap!!.tileOverlays.size

        // Only enabled maps are returned as visible, so exactly one overlay should be added.
        MapUtils.addMbtilesOverlays(GeoPackageStore.getVisibleOfflineMaps(MapitApp.geoPackage))

        assertEquals(overlaysBefore + 1, mapActivity.googleMap!!.tileOverlays.size)
        val overlay = mapActivity.googleMap!!.tileOverlays.last()
        assertEquals(102f, overlay.zIndex)
        // Zoom 2 has 4 rows. Map row y = 1 becomes file row 4 - 1 - 1 = 2, so the bytes must be
        // those written for (2, 3, 2).
        assertArrayEquals(MapServicesServer.tilePng(2, 3, 2), overlay.getTile(3, 1, 2)!!.data)
        // No tile (0, 0) is stored at zoom 2, so the provider must return the shared NO_TILE
        // instance itself.
        assertSame(TileProvider.NO_TILE, overlay.getTile(0, 0, 2))

        // 50 % transparency: the tile at the deepest zoom and its quarter one zoom up
        offline.alpha = 128
        // Adding overlays again creates a new overlay that carries the stored alpha. The earlier
        // overlay is not removed, so last() is the new one.
        GeoPackageStore.updateOfflineMap(offline)
        MapUtils.addMbtilesOverlays(GeoPackageStore.getVisibleOfflineMaps(MapitApp.geoPackage))
        val faded = mapActivity.googleMap!!.tileOverlays.last()
        // Decodes the tile's PNG bytes and reads one pixel's alpha channel.
        fun alpha(tile: Tile, x: Int, y: Int) = Color.alpha(BitmapFactory.decodeByteArray(tile.data, 0, tile.data.size).getPixel(x, y))
        assertEquals(128, alpha(faded.getTile(3, 1, 2)!!, 0, 0))
        // Zoom-1 tile (1, 0) covers zoom-2 columns 2–3 and rows 0–1, so the stored tile (3, 1) is
        // its lower-right quarter, where (300, 300) is read. Getting 128 rather than less shows
        // the alpha was not applied a second time when the quarter was scaled up.
        assertEquals(128, alpha(faded.getTile(1, 0, 1)!!, 300, 300))
    }

    // files in the offline maps folder are listed; transparency is stored; enabling stays
    // behind the purchase check
    @Test
    fun offlineMapsListedTransparencyStoredEnablingNeedsPurchase() {
        assertFalse(Config.enabled)
        // The activity reads the folder only while external storage reports mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val dir = File(Environment.getExternalStorageDirectory(), MapitApp.offlineMapsDir)
        mbtiles(File(dir, "valley.mbtiles"), Triple(1, 0, 0))
        // Nothing is inserted beforehand, so the one listed row comes from the activity scanning
        // the folder.
        val activity = Robolectric.buildActivity(ManageOfflineMapsActivity::class.java,
            Intent(app, ManageOfflineMapsActivity::class.java)).setup().get()
        val list = activity.findViewById<ListView>(R.id.item_list)
        assertEquals(1, list.adapter.count)
        assertEquals("valley.mbtiles", (list.adapter.getItem(0) as OfflineMap).name)

        // Selecting a row starts the contextual action mode that clickActionItem looks up.
        shadowOf(list).performItemClick(0)
        clickActionItem(activity, R.id.transparency)
        val dialog = ShadowDialog.getLatestDialog()
        // Progress 50 is expected to be stored as alpha 128, half of 255 (127.5) rounded up.
        dialog.findViewById<SeekBar>(R.id.seekBar1).progress = 50
        confirm(dialog)
        // single() also asserts that the folder scan stored exactly one record.
        assertEquals(128, GeoPackageStore.getOfflineMaps(MapitApp.geoPackage).single().alpha)

        // The row is selected again before the next action item is used.
        shadowOf(list).performItemClick(0)
        clickActionItem(activity, R.id.toggleVisible)
        // Enabling opens the confirm dialog instead of changing the map.
        assertTrue(fragment<SupportConfirmDialog>(activity).isAdded)
        assertFalse(GeoPackageStore.getOfflineMaps(MapitApp.geoPackage).single().enabled)
        assertTrue(GeoPackageStore.getVisibleOfflineMaps(MapitApp.geoPackage).isEmpty())
    }

    // a row first made for a disabled map shows the enabled icon once an enabled map is bound to it
    @Test
    fun recycledRowShowsEnabledIconOfEnabledMap() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val dir = File(Environment.getExternalStorageDirectory(), MapitApp.offlineMapsDir)
        // withIndex gives order 0 to hills and 1 to lakes; only lakes, at order 1, is enabled.
        for ((order, name) in listOf("hills.mbtiles", "lakes.mbtiles").withIndex()) {
            // mbtiles returns the file it wrote, so its path becomes the map's url.
            val offline = OfflineMap().apply { this.name = name; url = mbtiles(File(dir, name), Triple(1, 0, 0)).path; this.order = order }
            offline.fileSize = GeoPackageStore.insertOfflineMap(offline)
            offline.enabled = order == 1
            GeoPackageStore.updateOfflineMap(offline)
        }
        val activity = Robolectric.buildActivity(ManageOfflineMapsActivity::class.java,
            Intent(app, ManageOfflineMapsActivity::class.java)).setup().get()
        val list = activity.findViewById<ListView>(R.id.item_list)
        assertFalse((list.adapter.getItem(0) as OfflineMap).enabled)
        assertTrue((list.adapter.getItem(1) as OfflineMap).enabled)
        // compoundDrawables holds left, top, right and bottom, so index 2 is the right-hand
        // drawable.
        fun icon(row: android.view.View) = row.findViewById<TextView>(R.id.item_name).compoundDrawables[2]

        // With no convertView, a fresh row is built for the disabled map at position 0.
        val row = list.adapter.getView(0, null, list)
        assertEquals(R.drawable.blank_32, shadowOf(icon(row)).createdFromResId)
        // The same row is passed as convertView for the enabled map. If binding kept the old
        // drawable, the blank icon would remain and this would fail.
        assertTrue(icon(list.adapter.getView(1, row, list)) is IconDrawable)
    }
}

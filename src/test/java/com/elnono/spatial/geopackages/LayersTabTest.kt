/*
 * Drives the Layers tab of the GeoPackage manager under Robolectric. Each test builds an active
 * GeoPackage with a point layer "trees" through Screens.activeWithTrees, opens the manager from
 * the drawer's layers item, taps the layer's row and picks an action from the contextual bar. It
 * then reads the result back from the GeoPackage, not from the screen. The map screen and the open
 * GeoPackage live in static fields, so tearDown has to clear them after every test.
 */
package com.elnono.spatial.geopackages

import android.graphics.Bitmap
import android.widget.EditText
import android.widget.TextView
import com.elnono.spatial.MapActivity
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.config.Config
import com.elnono.spatial.geo.models.LayerInfo
import com.elnono.spatial.geopackages.layers.AddLayerDialog
import com.elnono.spatial.geopackages.layers.LayerListFragment
import com.elnono.spatial.media.MediaManager
import com.elnono.spatial.utilities.AppUtils
import loopback.awaitOnMain
import mil.nga.geopackage.extension.nga.index.FeatureTableIndex
import mil.nga.geopackage.extension.related.RelatedTablesExtension
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

// the Layers tab of the manager screen, over an active GeoPackage with a point layer
@RunWith(RobolectricTestRunner::class)
class LayersTabTest {

    /**
     * Screens.reset closes the open GeoPackage and clears the active layer, map screen and
     * Config.enabled, so each test starts from the map screen again.
     */
    @After
    fun tearDown() = Screens.reset()

    /**
     * Starts the map screen, selects the drawer item and builds the manager with the intent the
     * drawer sent. It returns the activity and its first LayerListFragment.
     */
    private fun layersTab(): Pair<ManageGeopackagesActivity, LayerListFragment> {
        val activity = Screens.openManager(R.id.drawer_layers).get()
        return activity to Screens.fragment<LayerListFragment>(activity)
    }

    /**
     * Finds the adapter position by table name; first throws if no row matches. The tap opens the
     * contextual bar that Screens.action reads from ManageGeopackagesActivity.currentActionMode,
     * so every action needs a tap before it.
     */
    private fun tapLayer(tab: LayerListFragment, name: String) {
        val adapter = tab.listView.adapter
        val position = (0 until adapter.count).first { (adapter.getItem(it) as LayerInfo).tableName == name }
        Screens.tapRow(tab, position)
    }

    /**
     * Reads the layer info again from the GeoPackage on each call, so the asserts see what was
     * stored, not a row kept in memory.
     */
    private fun info(): LayerInfo = GeoPackageStore.getLayerInfo(MapitApp.geoPackage, "trees")

    /**
     * Clicks the positive button of the newest dialog, then idles the main looper so that the work
     * the button posted runs before the asserts.
     */
    private fun confirm() {
        (Screens.latestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        Screens.idle()
    }

    @Test
    fun toggleVisibleAndActiveAreStoredInTheLayerInfo() {
        Screens.activeWithTrees("oak", "elm")
        val (_, tab) = layersTab()
        tapLayer(tab, "trees")
        // The layer starts visible, so one toggle stores false.
        Screens.action(R.id.toggleVisible)
        assertFalse(info().isVisible)
        // The row is tapped again before each action to reopen the bar.
        tapLayer(tab, "trees")
        Screens.action(R.id.toggleActive)
        // Two toggles in a row check both directions: the first stores active, the second stores
        // inactive.
        assertTrue(info().isActive)
        tapLayer(tab, "trees")
        Screens.action(R.id.toggleActive)
        assertFalse(info().isActive)
    }

    @Test
    fun zoomToExtentHandsTheBoundsToTheMapAndCloses() {
        Screens.activeWithTrees("oak")
        val (activity, tab) = layersTab()
        tapLayer(tab, "trees")
        Screens.action(R.id.zoomToExtent)
        // Zooming closes the manager; the bounds wait in MapActivity until the map screen takes
        // them.
        assertTrue(activity.isFinishing)
        assertEquals(GeoPackageStore.getLayerBounds(info()), MapActivity.pendingAction())
        // Pausing and resuming the map screen consumes the pending action, which then reads null.
        Screens.mapScreen!!.pause().resume()
        assertNull(MapActivity.pendingAction())
    }

    @Test
    fun deleteDropsTheTableAndItsLayerInfo() {
        Screens.activeWithTrees("oak")
        val (_, tab) = layersTab()
        tapLayer(tab, "trees")
        // With the single feature "oak", the question counts 1.
        Screens.action(R.id.delete)
        // the question counts the features
        assertEquals("Delete the layer and its 1 features?", Screens.latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        confirm()
        // Deletion is checked in three places: the GeoPackage's feature tables, the stored layer
        // infos and the tab's list.
        assertFalse(MapitApp.geoPackage!!.featureTables.contains("trees"))
        assertTrue(GeoPackageStore.loadLayerInfos(MapitApp.geoPackage).none { it.tableName == "trees" })
        assertTrue((0 until tab.listView.adapter.count).none { (tab.listView.adapter.getItem(it) as LayerInfo).tableName == "trees" })
    }

    @Test
    fun clearRemovesFeaturesAndTheirMedia() {
        Screens.activeWithTrees("oak", "elm")
        // The media table has to exist before a media row can be inserted.
        MediaManager.ensureMediaTable()
        MediaManager.insertMedia(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), "", "p.jpg", "trees", 1, 1)
        // The attachment folder path is built from the GeoPackage name "survey", the table and 1,
        // so clearing can find it by the layer.
        val folder = AppUtils.getExternalDir(MapitApp.attachmentsDir + "/survey/trees/1")
        File(folder, "p.jpg").writeText("jpg")
        val (_, tab) = layersTab()
        tapLayer(tab, "trees")
        Screens.action(R.id.clear)
        confirm()
        // Clear empties the table but keeps it, unlike delete.
        assertEquals(0, GeoPackageStore.countFeatures("trees"))
        assertTrue(MapitApp.geoPackage!!.featureTables.contains("trees"))
        assertFalse(folder.exists())
        // The media rows are counted by their tableName column, so any row left for "trees" would
        // fail this.
        val media = RelatedTablesExtension(MapitApp.geoPackage).getMediaDao("mapit_media_table")
        assertEquals(0, media.count("tableName=?", arrayOf("trees")))
    }

    @Test
    fun indexBuildsTheFeatureIndex() {
        Screens.activeWithTrees("oak", "elm")
        val gp = MapitApp.geoPackage!!
        // The index is removed first, so only the action can make isIndexed true again.
        FeatureTableIndex(gp, gp.getFeatureDao("trees")).deleteIndex()
        // a row without geometry is passed over
        gp.getFeatureDao("trees").run { insert(newRow()) }
        val (_, tab) = layersTab()
        tapLayer(tab, "trees")
        Screens.action(R.id.index)
        confirm()
        // The block returns null until the table reports itself indexed, and awaitOnMain waits on
        // that.
        awaitOnMain { if (FeatureTableIndex(gp, gp.getFeatureDao("trees")).isIndexed) true else null }
        // The table holds three rows: oak, elm and the one without geometry. Only the two with
        // geometry are indexed.
        assertEquals(2L, FeatureTableIndex(gp, gp.getFeatureDao("trees")).count())
    }

    @Test
    fun addLayerIsGatedThenCreatesTheTable() {
        // No names are given, so the layer has no features; only the add button is used.
        Screens.activeWithTrees()
        val (activity, tab) = layersTab()
        val add = tab.requireView().findViewById<android.view.View>(R.id.addItem)
        add.performClick()
        Screens.idle()
        // Config.enabled is false after reset, so the button shows the subscription fragment
        // instead of the Add Layer dialog.
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("Mapit Spatial Subscription"))
        assertNull(activity.supportFragmentManager.findFragmentByTag("Add Layer"))

        Config.enabled = true
        add.performClick()
        Screens.idle()
        // The dialog is looked up again on each call, because every click of the add button shows
        // a new fragment.
        val addWells = {
            val dialog = activity.supportFragmentManager.findFragmentByTag("Add Layer") as AddLayerDialog
            val alert = dialog.dialog as android.app.AlertDialog
            alert.findViewById<EditText>(R.id.editName).setText("wells")
            alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
            Screens.idle()
        }
        addWells()
        assertTrue(MapitApp.geoPackage!!.featureTables.contains("wells"))
        // a new layer becomes the active one
        assertTrue(GeoPackageStore.getLayerInfo(MapitApp.geoPackage, "wells").isActive)
        // the name is taken now: the message names the table
        add.performClick()
        Screens.idle()
        // The second attempt uses the same name and ends with a toast instead of a new table.
        addWells()
        assertEquals("Table wells already exists", ShadowToast.getTextOfLatestToast())
    }
}

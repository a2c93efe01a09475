/*
 * Tests for the GeoPackages tab of ManageGeopackagesActivity, reached through the map drawer's
 * intents. They cover activating and deactivating a file, creating, copying, deleting and sharing
 * a file, and the gate in front of create and import. The list of active GeoPackages is read back
 * from the preference that ObjectStringCodec writes, which shows what survives a restart.
 * Config.enabled stands for the purchase: the tests that need it switch it on themselves, and
 * tearDown resets shared state.
 */
package com.elnono.spatial.geopackages

import android.content.Intent
import android.widget.EditText
import androidx.viewpager.widget.ViewPager
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.config.Config
import com.elnono.spatial.config.SupportConfirmDialog
import com.elnono.spatial.exportimport.imports.geopackage.ImportGeopackageActivity
import com.elnono.spatial.geo.models.Geopackage
import com.elnono.spatial.utilities.ObjectStringCodec
import com.elnono.spatial.utilities.PreferenceStore
import loopback.awaitOnMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

// the GeoPackages tab of the manager screen, opened from the map's drawer
@RunWith(RobolectricTestRunner::class)
class GeopackagesTabTest {

    @After
    fun tearDown() = Screens.reset()

    private fun geopackagesTab(): Pair<ManageGeopackagesActivity, GeopackagesFragment> {
        val activity = Screens.openManager(R.id.drawer_geopackages).get()
        return activity to Screens.fragment<GeopackagesFragment>(activity)
    }

    /**
     * The saved preference is decoded back into Geopackage objects, and only their names are
     * returned. The list holds just the active files, so it is empty once nothing is active.
     */
    private fun savedActive(): List<String> {
        @Suppress("UNCHECKED_CAST")
        val list = ObjectStringCodec.deserialize(PreferenceStore.getStringPref(R.string.geopackagesList, "")) as ArrayList<Geopackage>
        return list.map { it.name }
    }

    @Test
    fun drawerOpensTheManagerOnTheChosenTab() {
        val intent = Screens.drawerIntent(R.id.drawer_layers)
        assertEquals(ManageGeopackagesActivity::class.java.name, intent.component!!.className)
        // The drawer's layers entry asks for tab 1 through the "TABID" extra. The pager has two
        // pages.
        assertEquals(1, intent.getIntExtra("TABID", -1))
        val activity = Robolectric.buildActivity(ManageGeopackagesActivity::class.java, intent).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.viewpager)
        assertEquals(1, pager.currentItem)
        assertEquals(2, pager.adapter!!.count)
        // The action bar subtitle names the tab that is shown.
        assertEquals(activity.getString(R.string.layers), activity.supportActionBar!!.subtitle)
    }

    @Test
    fun activatingAGeopackageOpensItAndRemembersIt() {
        val file = Screens.newGeopackage("parks")
        val (_, tab) = geopackagesTab()
        assertEquals(1, tab.listAdapter!!.count)

        Screens.tapRow(tab, 0)
        // Toggling a file that is not active opens it as MapitApp.geoPackage. It also creates the
        // layer info attributes table in it.
        Screens.action(R.id.toggleActive)
        assertEquals(file.path, MapitApp.geoPackage!!.path)
        assertTrue(MapitApp.geoPackage!!.attributesTables.contains("mapit_layer_info"))
        assertEquals(listOf("parks"), savedActive())

        Screens.tapRow(tab, 0)
        // Toggling the same row again closes the file and removes it from the saved list.
        Screens.action(R.id.toggleActive)
        assertNull(MapitApp.geoPackage)
        assertEquals(emptyList<String>(), savedActive())
    }

    @Test
    fun createStaysClosedWithoutThePurchase() {
        val (activity, tab) = geopackagesTab()
        tab.requireView().findViewById<android.view.View>(R.id.addItem).performClick()
        Screens.idle()
        // Without the purchase flag, the add button shows the subscription confirm dialog instead
        // of the create dialog.
        assertTrue(activity.supportFragmentManager.findFragmentByTag("Mapit Spatial Subscription") is SupportConfirmDialog)
        assertNull(activity.supportFragmentManager.findFragmentByTag("Add Layer"))
    }

    // With the purchase flag set by the test itself
    @Test
    fun createMakesANewGeopackageFile() {
        // Config.enabled opens the gate that blocks the test above.
        Config.enabled = true
        val (activity, tab) = geopackagesTab()
        tab.requireView().findViewById<android.view.View>(R.id.addItem).performClick()
        Screens.idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("Add Layer") as CreateGeopackageDialog
        val alert = dialog.dialog as android.app.AlertDialog
        alert.findViewById<EditText>(R.id.editName).setText("forest")
        alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        Screens.idle()
        assertTrue(File(Screens.geopackagesDir(), "forest.gpkg").isFile)
        // The new file shows up in the list without the tab being reopened.
        assertEquals(1, tab.listAdapter!!.count)
    }

    @Test
    fun saveAsCopiesTheFile() {
        Screens.newGeopackage("parks")
        val (_, tab) = geopackagesTab()
        Screens.tapRow(tab, 0)
        Screens.action(R.id.saveAs)
        val chooser = Screens.latestDialog() as android.app.AlertDialog
        // The name field starts as the file's name followed by "_copy". Confirming keeps that
        // name.
        assertEquals("parks_copy", chooser.findViewById<EditText>(R.id.inputText).text.toString())
        chooser.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        Screens.idle()
        assertTrue(File(Screens.geopackagesDir(), "parks_copy.gpkg").isFile)
        assertEquals(2, tab.listAdapter!!.count)
    }

    @Test
    fun deleteRemovesTheActiveFileAndClosesIt() {
        val file = Screens.newGeopackage("parks")
        val (_, tab) = geopackagesTab()
        Screens.tapRow(tab, 0)
        Screens.action(R.id.toggleActive)
        Screens.tapRow(tab, 0)
        Screens.action(R.id.delete)
        val confirm = Screens.latestDialog() as androidx.appcompat.app.AlertDialog
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        Screens.idle()
        // Deleting the active file both removes it from disk and closes it, and it also drops it
        // from the saved list.
        assertFalse(file.exists())
        assertNull(MapitApp.geoPackage)
        assertEquals(emptyList<String>(), savedActive())
    }

    // share
    @Test
    fun shareSendsTheFileThroughAChooser() {
        Screens.newGeopackage("parks")
        val (activity, tab) = geopackagesTab()
        Screens.tapRow(tab, 0)
        Screens.action(R.id.share)
        val choice = Screens.latestDialog() as androidx.appcompat.app.AlertDialog
        val list = choice.listView
        // Picking the first entry of the share choice leads to a chooser. That start may come
        // later, so awaitOnMain waits for it.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        val chooser = awaitOnMain { shadowOf(activity).nextStartedActivity }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The file is sent with the GeoPackage MIME type, and the stream uri ends in the file's
        // name.
        assertEquals("application/geopackage+sqlite3", send.type)
        assertTrue(send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString().endsWith("parks.gpkg"))
    }

    @Test
    fun importIsGatedThenOpensTheImportScreen() {
        val (activity, _) = geopackagesTab()
        // Menu item 10001 on the manager is the import entry. Without the purchase it only shows
        // the subscription dialog and starts nothing.
        shadowOf(activity).clickMenuItem(10001)
        Screens.idle()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("Mapit Spatial Subscription"))
        assertNull(shadowOf(activity).nextStartedActivity)

        Config.enabled = true
        shadowOf(activity).clickMenuItem(10001)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ImportGeopackageActivity::class.java.name, started.component!!.className)
        // The import screen is told by a flag in its bundle that it is importing a GeoPackage.
        assertTrue(started.getBundleExtra("bundle")!!.getBoolean("IMPORT_GEOPACKAGE"))
        assertNotNull(Robolectric.buildActivity(ImportGeopackageActivity::class.java, started).setup().get())
    }
}

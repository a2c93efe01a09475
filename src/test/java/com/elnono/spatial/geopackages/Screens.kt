package com.elnono.spatial.geopackages

import android.app.Dialog
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.ListView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.fragment.app.Fragment
import androidx.fragment.app.ListFragment
import com.elnono.spatial.MapActivity
import com.elnono.spatial.MapitApp
import com.elnono.spatial.config.Config
import com.elnono.spatial.geo.models.Geopackage
import com.elnono.spatial.geo.models.LayerInfo
import mil.nga.geopackage.GeoPackageFactory
import mil.nga.sf.Point
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** What the GeoPackage tests share: the map screen that starts the manager, a GeoPackage on storage, clicks. */
object Screens {
    /** The map screen the last drawer intent came from. */
    var mapScreen: ActivityController<MapActivity>? = null

    /** The map screen, then the intent its drawer sends for the given item. */
    fun drawerIntent(itemId: Int): Intent {
        val map = startMap()
        map.onNavigationItemSelected(RoboMenuItem(itemId))
        return shadowOf(map).nextStartedActivity
    }

    /** The app's start screen (it opens GeoPackages with itself as the context), once per test. */
    fun startMap(): MapActivity {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // FileProvider keeps the storage roots it read in a static map: a root of an earlier
        // test's storage folder would not hold this test's files
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
            .apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        if (mapScreen == null) mapScreen = Robolectric.buildActivity(MapActivity::class.java).setup()
        return mapScreen!!.get()
    }

    fun openManager(itemId: Int): ActivityController<ManageGeopackagesActivity> =
        Robolectric.buildActivity(ManageGeopackagesActivity::class.java, drawerIntent(itemId)).setup()

    /** The folder the app lists GeoPackages from (on Robolectric's per-test external storage). */
    fun geopackagesDir(): File =
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED).let { File(Environment.getExternalStorageDirectory(), MapitApp.geopackagesDir).also { it.mkdirs() } }

    /** A new GeoPackage file in the app's folder. */
    fun newGeopackage(name: String): File {
        GeoPackageFactory.getManager(RuntimeEnvironment.getApplication()).createAtPath(name, geopackagesDir())
        return File(geopackagesDir(), "$name.gpkg")
    }

    /** A GeoPackage made active, with a point layer "trees" (column Name) holding the given names. */
    fun activeWithTrees(vararg names: String): File {
        startMap()
        val file = newGeopackage("survey")
        MapitApp.openGeoPackage(Geopackage().apply { name = "survey"; path = file.path })
        val layer = LayerInfo().apply { tableName = "trees"; geometryType = 0 }
        GeoPackageStore.createFeatureLayer(layer, true, null)
        GeoPackageStore.insertSequenceRow("trees")
        // what the Layers tab does when the layer is added: its row in mapit_layer_info
        GeoPackageStore.syncLayerInfo(MapitApp.geoPackage)
        val dao = MapitApp.geoPackage!!.getFeatureDao("trees")
        names.forEachIndexed { i, n ->
            val row = dao.newRow()
            row.setGeometry(mil.nga.geopackage.geom.GeoPackageGeometryData.create(dao.srsId, Point(17.0 + i, 48.0 + i)))
            row.setValue("Name", n)
            dao.create(row)
        }
        return file
    }

    fun reset() {
        Config.enabled = false
        try { MapitApp.geoPackage?.close() } catch (e: Exception) { }
        MapitApp.geoPackage = null
        MapitApp.activeLayer = null
        MapitApp.mapActivity = null
        mapScreen = null
    }

    inline fun <reified T : Fragment> fragment(activity: androidx.fragment.app.FragmentActivity): T =
        activity.supportFragmentManager.fragments.first { it is T } as T

    /** Taps a row of a list fragment, as the finger would. */
    fun tapRow(fragment: ListFragment, position: Int) {
        val list: ListView = fragment.listView
        val row: View = list.adapter.getView(position, null, list)
        list.performItemClick(row, position, list.adapter.getItemId(position))
        idle()
    }

    /** Picks an item of the contextual bar the row tap opened. */
    fun action(id: Int) {
        val mode = ManageGeopackagesActivity.currentActionMode!!
        (mode.menu as MenuBuilder).performIdentifierAction(id, 0)
        idle()
    }

    /** Picks an item of the contextual bar an activity shows (the one its own callback started). */
    fun action(activity: androidx.appcompat.app.AppCompatActivity, id: Int) {
        val field = activity.delegate.javaClass.getDeclaredField("mActionMode").apply { isAccessible = true }
        val mode = field.get(activity.delegate) as androidx.appcompat.view.ActionMode
        (mode.menu as MenuBuilder).performIdentifierAction(id, 0)
        idle()
    }

    fun <T : View> allViews(root: View, type: Class<T>): List<T> =
        (if (type.isInstance(root)) listOf(type.cast(root)!!) else emptyList()) +
            (if (root is android.view.ViewGroup) (0 until root.childCount).flatMap { allViews(root.getChildAt(it), type) } else emptyList())

    fun idle() = ShadowLooper.idleMainLooper()

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()
}

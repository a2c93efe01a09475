package com.elnono.spatial.mapoverlays

import android.app.Application
import android.content.DialogInterface
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.elnono.spatial.MapActivity
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.geo.models.Geopackage
import com.elnono.spatial.mapoverlays.online.AddServiceDialog
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import mapservices.MapServicesServer
import mil.nga.geopackage.GeoPackageFactory
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Shared set-up of the overlay, attribute and style tests: a GeoPackage in the test's temp dir
 * opened as the app's active one, and the local map services server.
 */
abstract class OverlayTestCase {
    @get:Rule
    val temp = TemporaryFolder()

    protected lateinit var server: MapServicesServer
    protected lateinit var geopackage: Geopackage
    protected val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun openGeoPackageAndServer() {
        server = MapServicesServer()
        val file = File(temp.root, "overlays.gpkg")
        GeoPackageFactory.getManager(app).createFile(file)
        geopackage = Geopackage().apply { name = file.name; path = file.path; isActive = true }
        // openGeoPackage takes its GeoPackage manager from the map screen, which is always open in the app
        MapitApp.mapActivity = Robolectric.buildActivity(MapActivity::class.java).get()
        MapitApp.openGeoPackage(geopackage)
        MapitApp.mapActivity = null
        assertNotNull(MapitApp.geoPackage)
    }

    @After
    fun closeGeoPackageAndServer() {
        server.stop()
        MapitApp.mapActivity = null
        MapitApp.geoPackage?.close()
        MapitApp.geoPackage = null
    }

    /** The stored online services of a type that point at the local server (a new GeoPackage also holds built-in ones). */
    protected fun servicesOnServer(type: Int) =
        com.elnono.spatial.geopackages.GeoPackageStore.getOnlineServices(type, false).filter { it.baseUrl.startsWith(server.baseUrl()) }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    protected fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    protected inline fun <reified T : Fragment> fragment(activity: FragmentActivity): T {
        val all = activity.supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }
        return all.filterIsInstance<T>().firstOrNull() ?: throw AssertionError("no ${T::class.java.simpleName} shown")
    }

    /** The page of a tab screen, shown. */
    protected inline fun <reified T : Fragment> page(activity: FragmentActivity, position: Int): T {
        activity.findViewById<ViewPager>(R.id.viewpager).currentItem = position
        idle()
        return fragment(activity)
    }

    /** Presses OK of the alert dialog of a dialog fragment. */
    protected fun confirm(dialog: DialogFragment) = confirm(dialog.requireDialog())

    protected fun confirm(dialog: android.app.Dialog) {
        val button = when (dialog) {
            is androidx.appcompat.app.AlertDialog -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            is android.app.AlertDialog -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            else -> throw AssertionError("not an alert dialog: $dialog")
        }
        button.performClick()
        idle()
    }

    /** Adds a service from a services page: its add button, then AddServiceDialog filled in and confirmed. */
    protected fun addService(activity: FragmentActivity, page: Fragment, name: String, url: String, user: String = "", password: String = "") {
        page.requireView().findViewById<View>(R.id.add).performClick()
        idle()
        val dialog = fragment<AddServiceDialog>(activity).requireDialog()
        dialog.findViewById<EditText>(R.id.service_name).setText(name)
        dialog.findViewById<EditText>(R.id.service_url).setText(url)
        dialog.findViewById<EditText>(R.id.service_user).setText(user)
        dialog.findViewById<EditText>(R.id.service_password).setText(password)
        confirm(dialog)
    }

    /** Clicks an item of the contextual action bar the activity shows. */
    protected fun clickActionItem(activity: AppCompatActivity, itemId: Int) {
        val field = activity.delegate.javaClass.getDeclaredField("mActionMode")
        field.isAccessible = true
        val mode = field.get(activity.delegate) as androidx.appcompat.view.ActionMode? ?: throw AssertionError("no action mode")
        mode.menu.performIdentifierAction(itemId, 0)
        idle()
    }

    /** A map of the Google Maps stand-in, in a fragment of the given activity. */
    protected fun mapIn(activity: FragmentActivity): GoogleMap {
        val mapFragment = SupportMapFragment.newInstance()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, mapFragment).commitNow()
        var map: GoogleMap? = null
        mapFragment.getMapAsync { map = it }
        waitFor("the map") { map != null }
        return map!!
    }

    /** An MBTiles file holding the given tiles (zoom, column, row counted from the south). */
    protected fun mbtiles(file: File, vararg tiles: Triple<Int, Int, Int>): File {
        file.parentFile?.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)")
            db.execSQL("INSERT INTO metadata VALUES ('bounds', '12.0,47.0,19.0,51.0')")
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
            for ((z, x, row) in tiles) {
                db.execSQL("INSERT INTO tiles VALUES (?, ?, ?, ?)", arrayOf<Any>(z, x, row, MapServicesServer.tilePng(z, x, row)))
            }
        }
        return file
    }
}

package com.elnono.spatial

import android.content.Intent
import android.os.Environment
import com.elnono.spatial.geo.models.Geopackage
import com.elnono.spatial.geo.models.LayerInfo
import com.elnono.spatial.geopackages.GeoPackageStore
import com.elnono.spatial.sessions.GeometryEditSession
import com.elnono.spatial.utilities.ObjectStringCodec
import android.preference.PreferenceManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import mil.nga.sf.geojson.Feature
import mil.nga.geopackage.GeoPackageFactory
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** Test helpers: start the map screen as the launcher does, with storage mounted as on a device. */
object MapScreen {

    /** The last started screen: pause() then resume() leave it for another screen and come back. */
    lateinit var controller: ActivityController<MapActivity>

    fun start(): MapActivity {
        MapitApp.mapActivity = null
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), MapActivity::class.java)
        controller = Robolectric.buildActivity(MapActivity::class.java, launcher).setup()
        val activity = controller.get()
        idle()
        return activity
    }

    fun idle() = ShadowLooper.idleMainLooper()

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
            idle()
        }
    }

    /** A new GeoPackage file, stored as the active one in the GeoPackages list. */
    fun activeGeoPackage(name: String): File {
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.getExternalFilesDir(null), "$name.gpkg")
        GeoPackageFactory.getManager(app).createFile(file)
        val entry = Geopackage().apply { this.name = name; path = file.path; isActive = true }
        putPref(R.string.geopackagesList, ObjectStringCodec.serialize(arrayListOf(entry)))
        return file
    }

    /** A visible layer of the active GeoPackage, listed as the Layers screen lists it, with these features loaded onto the map around [at]. */
    fun showLayer(activity: MapActivity, layer: LayerInfo, at: LatLng, vararg features: Feature): List<Long> {
        val gp = MapitApp.geoPackage!!
        GeoPackageStore.createFeatureLayer(layer.apply { type = 11 }, false, null)
        GeoPackageStore.syncLayerInfo(gp)
        GeoPackageStore.saveLayerInfo(gp, layer)
        val ids = features.map { GeometryEditSession.insertFeature(layer.tableName, it, 4326L, true, null) }
        activity.googleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(at, 16f))
        activity.updateBoundingBox(true)
        return ids
    }

    /** A setting stored before the map screen starts (PreferenceStore needs the started screen). */
    fun putPref(keyId: Int, value: String) {
        val app = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(keyId), value).commit()
    }

    fun putPref(keyId: Int, value: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(keyId), value).commit()
    }
}

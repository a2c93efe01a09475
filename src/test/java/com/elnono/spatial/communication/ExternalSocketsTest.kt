/*
 * Binds the external sockets service as another process would and drives it through its AIDL
 * proxy. Calling addPoint makes the service start MapActivity with the point in the extras, and
 * newPointToString reports that point back. The test then builds the started activity. It reads
 * the new row back from the active GeoPackage layer and from the point details table.
 */
package com.elnono.spatial.communication

import android.content.Intent
import android.os.IBinder
import android.os.IInterface
import com.elnono.spatial.MapActivity
import com.elnono.spatial.MapScreen
import com.elnono.spatial.MapitApp
import com.elnono.spatial.geo.models.LayerInfo
import com.google.android.gms.maps.model.LatLng
import mil.nga.sf.Point
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// another app binds the external sockets service and adds a point through the binder interface; it lands in the active point layer
@RunWith(RobolectricTestRunner::class)
class ExternalSocketsTest {

    @Test
    fun anotherAppsAddPointOpensTheMapWithThePoint() {
        MapScreen.activeGeoPackage("wells")
        // The point layer marked active, which is the one that receives points arriving from
        // outside.
        val wells = LayerInfo().apply { tableName = "wells"; geometryType = 0; isActive = true }
        MapScreen.showLayer(MapScreen.start(), wells, LatLng(48.1486, 17.1077))
        val action = Intent("com.elnono.spatial.communication.MapitExternalSocketsService")
        // onBind must return a binder for this action; !! fails the test otherwise.
        val binder = Robolectric.buildService(MapitExternalSocketsService::class.java, action).create().get().onBind(action)!!
        // seen from another process: no local interface, so every call is marshalled through transact
        val remote = object : IBinder by binder {
            override fun queryLocalInterface(descriptor: String): IInterface? = null
        }
        // With no local interface, asInterface wraps the binder in the generated proxy, so each
        // call below is parcelled and unparcelled.
        val sockets = MapitExternalSockets.Stub.asInterface(remote)

        assertEquals(15051974, sockets.pid)
        // The arguments are latitude, longitude, altitude and accuracy, matching the extras
        // checked next.
        sockets.addPoint(48.1486, 17.1077, 140.25, 0.015)

        // Started from the application context, so it is read from the application's shadow, not
        // from an activity's.
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MapActivity::class.java.name, opened.component!!.className)
        assertTrue(opened.getBooleanExtra("EXTERNAL_POINT", false))
        assertEquals(48.1486, opened.getDoubleExtra("LAT", 0.0), 0.0)
        assertEquals(17.1077, opened.getDoubleExtra("LON", 0.0), 0.0)
        assertEquals(140.25, opened.getDoubleExtra("ALT", 0.0), 0.0)
        assertEquals(0.015, opened.getDoubleExtra("ACCURACY", 0.0), 0.0)
        assertEquals("Latitude:48.1486, Longitude:17.1077, Altitude:140.25, Accuracy:0.015", sockets.newPointToString())

        // the map it opens adds the point to the active point layer, altitude and accuracy in its details
        Robolectric.buildActivity(MapActivity::class.java, opened).setup()
        val gp = MapitApp.geoPackage!!
        val well = gp.getFeatureDao("wells").queryForAll().use { assertEquals(1, it.count); it.moveToNext(); it.row }
        // The stored geometry has x = longitude and y = latitude, the reverse of the order that
        // addPoint takes.
        assertEquals(listOf(17.1077, 48.1486), (well.geometry.geometry as Point).let { listOf(it.x, it.y) })
        gp.getFeatureDao("mapit_point_details").query("table_name=? AND featureId=?", arrayOf("wells", well.id.toString())).use {
            assertEquals(1, it.count)
            it.moveToNext()
            // The altitude is kept as the details geometry's z, and the accuracy is kept in its
            // JSON column.
            assertEquals(140.25, (it.geometry.geometry as Point).z, 0.0)
            assertEquals(0.015, JSONObject(it.getValue("pointInfoJSON") as String).getDouble("accuracy"), 0.0)
        }
    }
}

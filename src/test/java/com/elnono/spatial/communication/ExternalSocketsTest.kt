package com.elnono.spatial.communication

import android.content.Intent
import android.os.IBinder
import android.os.IInterface
import com.elnono.spatial.MapActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// J4: another app binds the external sockets service and adds a point through the binder interface
@RunWith(RobolectricTestRunner::class)
class ExternalSocketsTest {

    @Test
    fun anotherAppsAddPointOpensTheMapWithThePoint() {
        val action = Intent("com.elnono.spatial.communication.MapitExternalSocketsService")
        val binder = Robolectric.buildService(MapitExternalSocketsService::class.java, action).create().get().onBind(action)!!
        // seen from another process: no local interface, so every call is marshalled through transact
        val remote = object : IBinder by binder {
            override fun queryLocalInterface(descriptor: String): IInterface? = null
        }
        val sockets = MapitExternalSockets.Stub.asInterface(remote)

        assertEquals(15051974, sockets.pid)
        sockets.addPoint(48.1486, 17.1077, 140.25, 0.015)

        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MapActivity::class.java.name, opened.component!!.className)
        assertTrue(opened.getBooleanExtra("EXTERNAL_POINT", false))
        assertEquals(48.1486, opened.getDoubleExtra("LAT", 0.0), 0.0)
        assertEquals(17.1077, opened.getDoubleExtra("LON", 0.0), 0.0)
        assertEquals(140.25, opened.getDoubleExtra("ALT", 0.0), 0.0)
        assertEquals(0.015, opened.getDoubleExtra("ACCURACY", 0.0), 0.0)
        assertEquals("Latitude:48.1486, Longitude:17.1077, Altitude:140.25, Accuracy:0.015", sockets.newPointToString())
    }
}

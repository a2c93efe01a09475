/*
 * Starts a local NmeaTcpServer on the host and port stored in the preferences, switches the TCP
 * source on and presses the GPS button, then checks the fix the app builds from the sentences the
 * server sends. runUiUntil waits first for the fix and later for the fall back to mode 0 once the
 * server closes. The finally block stops the TCP source whatever the assertions did, and the
 * nested use blocks close the server before the map controller.
 */
package com.elnono.spatial.gps

import android.widget.TextView
import com.elnono.spatial.R
import com.elnono.spatial.gps.GpsTestSupport.bindExternalSockets
import com.elnono.spatial.gps.GpsTestSupport.nmea
import com.elnono.spatial.gps.GpsTestSupport.runUiUntil
import com.elnono.spatial.gps.GpsTestSupport.startMap
import com.elnono.spatial.utilities.PreferenceStore
import nmea.server.NmeaTcpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

// the TCP NMEA stream (mode 5) switched on in the settings, from the GPS button, from a server at their host and port
@RunWith(RobolectricTestRunner::class)
class TcpNmeaTest {

    @Test
    fun streamFromTheServerGivesTheFix() {
        startMap().use { controller ->
            val host = PreferenceStore.getStringPref(R.string.bluetoothGPSTCPServer, "localhost")
            // The port is stored as a string, so it is parsed here; a non-numeric value fails the
            // test at once.
            val port = PreferenceStore.getStringPref(R.string.bluetoothGPSTCPPort, "52003").toInt()
            NmeaTcpServer(host, port).use { server ->
                val activity = controller.get()
                val gps = activity.gpsManager!!
                // Done before the GPS button is pressed, so the external-socket binding is in
                // place when the TCP source starts.
                bindExternalSockets()
                // Set before the click that starts the GPS, so the TCP source is the one picked.
                PreferenceStore.putBooleanPref(R.string.bluetoothGPSTCPEnabled, true)
                activity.findViewById<android.view.View>(R.id.gps_follow_on_off).performClick()
                // Waits up to 10 s for the app's socket; without a client the sends below would
                // reach no one.
                assertTrue("the app did not connect", server.awaitClient(10, TimeUnit.SECONDS))
                try {
                    server.send(
                        nmea("GNGSV,1,1,03,10,50,090,44,15,30,180,40,70,25,270,35"),
                        nmea("GNGSA,A,3,10,15,70,,,,,,,,,,2.0,1.2,1.6"),
                        // a corrupted sentence (bad checksum) is skipped
                        "\$GNGGA,101531.00,5000.0000,N,01400.0000,E,1,03,1.2,300.0,M,45.0,M,,*00",
                        nmea("GNGGA,101530.00,5005.0000,S,01430.0000,W,5,03,1.2,300.0,M,45.0,M,2.0,0007")
                    )
                    // Latitude stays 0.0 until a fix is parsed. The corrupt GGA at 50° N would
                    // make it positive, so the exact values below also show that it was skipped.
                    assertTrue("no fix from the stream", runUiUntil { gps.currentPoint.latitude != 0.0 })

                    // 5005.0000 S is 50 + 5/60 degrees, negated for south; 01430.0000 W likewise
                    // gives -(14 + 30/60).
                    assertEquals(-(50 + 5.0 / 60), gps.currentPoint.latitude, 1e-9)
                    assertEquals(-(14 + 30.0 / 60), gps.currentPoint.longitude, 1e-9)
                    val root = activity.findViewById<android.view.View>(R.id.slidingPanel)
                    val fixType = root.findViewById<TextView>(R.id.fixTypeID).text.toString()
                    // GGA quality 5 is expected to read RTK-Float.
                    assertTrue(fixType, fixType.endsWith("RTK-Float"))
                    assertEquals(3, gps.currentPoint.satellitesInView)
                    // 3 in view from the GSV and 3 used from the GSA's PRNs 10, 15 and 70.
                    assertEquals(3, gps.currentPoint.satellitesUsed)
                    assertEquals("External GNSS", root.findViewById<TextView>(R.id.gpsStatus).text.toString())

                    // the server closes the connection: the app notices the end of the stream
                    server.close()
                    // Mode 0 is the internal receiver, so the app is expected to fall back to it
                    // once the stream ends.
                    assertTrue("the closed stream went unnoticed", runUiUntil { gps.mode == 0 })
                } finally {
                    // Runs even when an assertion fails, so the TCP source does not outlive the
                    // test.
                    gps.stopTcpSource(false)
                }
            }
        }
    }
}

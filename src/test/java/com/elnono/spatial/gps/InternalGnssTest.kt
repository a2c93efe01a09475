/*
 * Drives the map screen's GPS with the platform receiver simulated through Robolectric's shadow
 * LocationManager, then reads what the sliding GPS panel and the GPS manager show. The first test
 * feeds a GNSS status, two NMEA sentences and a location, then idles the main looper so the queued
 * callbacks reach the panel before its text views are read. The second switches GPS on, off and on
 * again and checks where the panel rests each time it is on.
 */
package com.elnono.spatial.gps

import android.location.GnssStatus
import android.view.View
import android.widget.TextView
import com.elnono.spatial.R
import com.elnono.spatial.gps.GpsTestSupport.gpsLocation
import com.elnono.spatial.gps.GpsTestSupport.idleMain
import com.elnono.spatial.gps.GpsTestSupport.locationManager
import com.elnono.spatial.gps.GpsTestSupport.nmea
import com.elnono.spatial.gps.GpsTestSupport.startMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

// the internal receiver (mode 0) feeds the map's GPS panel: fix, DOPs and satellites
@RunWith(RobolectricTestRunner::class)
class InternalGnssTest {

    @Test
    fun platformFixNmeaAndSatellitesAreShown() {
        startMap().use { controller ->
            val activity = controller.get()
            // Taken before GPS is switched on; the !! expects the map screen to have created the
            // manager by the time startMap returns.
            val gps = activity.gpsManager!!
            activity.setGpsEnabled(true)
            // Runs what enabling posted to the main looper before any fix is simulated.
            idleMain()
            val lm = shadowOf(locationManager)

            // 5 satellites, 4 used, one of them an SBAS (PRN 40)
            val status = GnssStatus.Builder()
            for ((i, svid) in listOf(3, 7, 12, 40, 22).withIndex()) {
                val type = if (svid == 40) GnssStatus.CONSTELLATION_SBAS else GnssStatus.CONSTELLATION_GPS
                // Argument order is constellation, svid, C/N0, elevation, azimuth, ephemeris,
                // almanac, used-in-fix, then the carrier and baseband flags and values. So C/N0
                // falls 40, 39, 38, 37, 36 dB-Hz, and i < 4 leaves svid 22 as the only unused
                // satellite.
                status.addSatellite(type, svid, 40f - i, 45f, 120f, false, false, i < 4, false, 0f, false, 0f)
            }
            lm.simulateGnssStatus(status.build())
            // GGA: RTK fixed (4), station 0123, 1.2 s old; GSA gives the DOPs
            lm.simulateNmeaMessage(nmea("GPGGA,101530.00,4809.0000,N,01706.0000,E,4,12,0.8,140.0,M,44.0,M,1.2,0123"), 0)
            // GSA's last three fields are PDOP 1.6, HDOP 0.8 and VDOP 1.4; the panel is expected
            // to show them with two decimals.
            lm.simulateNmeaMessage(nmea("GPGSA,A,3,03,07,12,40,,,,,,,,,1.6,0.8,1.4"), 0)
            // This location carries altitude 184, but the expected 182.7 comes from the GGA
            // heights.
            lm.simulateLocation(gpsLocation(48.15, 17.1, 3f, altitude = 184.0))
            idleMain()

            val root = activity.findViewById<android.view.View>(R.id.slidingPanel)
            val text = { id: Int -> root.findViewById<TextView>(id).text.toString() }
            // endsWith, since the label may have text before the fix type; GGA quality 4 is
            // expected to read RTK-Fixed.
            assertTrue(text(R.id.fixTypeID), text(R.id.fixTypeID).endsWith("RTK-Fixed"))
            assertEquals("HDOP: 0.80", text(R.id.HDOP))
            assertEquals("PDOP: 1.60", text(R.id.PDOP))
            val sats = text(R.id.satellitesInfo)
            // Only checks that both counts follow a colon, not which label each belongs to.
            assertTrue(sats, sats.contains(": 5") && sats.contains(": 4"))
            assertTrue(text(R.id.info1), text(R.id.info1).contains("48.15"))
            assertTrue(text(R.id.correctionStationId).contains("0123"))
            // GGA height 140 + geoid 44 less the 1.3 m antenna
            assertEquals(182.7, gps.currentPoint.altitude, 1e-6)
            // 48.15 is also what the GGA's 4809.0000 N gives: 48 + 9/60.
            assertEquals(48.15, gps.currentLatLng.latitude, 1e-9)
        }
    }

    // the slid-in panel rests on the map's bottom edge below the buttons column, after GPS off and on too
    @Test
    fun panelRestsOnTheMapsBottomEdge() {
        startMap().use { controller ->
            val activity = controller.get()
            val panel = activity.findViewById<View>(R.id.slidingPanel)
            for (enabled in listOf(true, false, true)) {
                activity.setGpsEnabled(enabled)
                // Advances the main looper clock by one simulated second, so delayed and animated
                // work has ended before positions are read.
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
                if (!enabled) continue
                // translationY is added because the slide moves the panel by translation, not by
                // layout.
                val top = panel.top + panel.translationY.toInt()
                assertEquals((panel.parent as View).height, panel.bottom + panel.translationY.toInt())
                // The top at or below the buttons column's bottom means the two never overlap.
                assertTrue(activity.findViewById<View>(R.id.buttonsContainer).bottom <= top)
            }
        }
    }
}

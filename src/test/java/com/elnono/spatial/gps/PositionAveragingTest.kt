package com.elnono.spatial.gps

import android.content.DialogInterface
import com.elnono.spatial.geo.Point
import com.elnono.spatial.gps.GpsTestSupport.gpsLocation
import com.elnono.spatial.gps.GpsTestSupport.idleMain
import com.elnono.spatial.gps.GpsTestSupport.locationManager
import com.elnono.spatial.gps.GpsTestSupport.startMap
import com.elnono.spatial.gps.capture.PositionNotifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// J18: averaging the position over the fixes that arrive while the measuring dialog runs
@RunWith(RobolectricTestRunner::class)
class PositionAveragingTest {

    @Test
    fun fixesAreAveragedIntoTheCapturedPoint() {
        startMap().use { controller ->
            val activity = controller.get()
            val gps = activity.gpsManager!!
            activity.setGpsEnabled(true)
            idleMain()
            val lm = shadowOf(locationManager)
            lm.simulateLocation(gpsLocation(48.0, 17.0, 2f, altitude = 101.3, time = 1000))
            idleMain()

            var captured: Point? = null
            PositionNotifier.getInstance().setListener { captured = it }
            gps.setMeasureSamples(10)
            gps.setMeasureEnabled(true)
            gps.createMeasureDialog()
            lm.simulateLocation(gpsLocation(48.0002, 17.0004, 2f, altitude = 103.3, time = 2000))
            lm.simulateLocation(gpsLocation(48.0004, 17.0008, 2f, altitude = 105.3, time = 3000))
            idleMain()
            // Cancel ends the measuring and hands over what was averaged so far
            gps.measureDialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
            idleMain()

            assertNotNull(captured)
            val p = captured!!
            // each new fix weighs one half: (48 + 48.0002) / 2 = 48.0001, then (48.0001 + 48.0004) / 2
            assertEquals(48.00025, p.latitude, 1e-9)
            assertEquals(17.0005, p.longitude, 1e-9)
            // heights less the 1.3 m antenna: 100, 102, 104
            assertEquals(102.5, p.altitude, 1e-9)
            assertEquals(3, p.averagingPoints)
        }
    }
}

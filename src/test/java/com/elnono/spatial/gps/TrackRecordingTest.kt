/*
 * Starts a new empty line in the edit session of an active LINESTRING layer, turns recording on,
 * then starts GPSTrackerService by hand from the intent the click asked for, since Robolectric
 * only records started services. Four fixes are simulated with times around the 2 s spacing, and
 * the stored row is expected to hold only the three far enough apart. Turning recording off and
 * destroying the service must leave the map screen's gpsServiceIntent null.
 */
package com.elnono.spatial.gps

import com.elnono.spatial.gps.GpsTestSupport.activeLayer
import com.elnono.spatial.gps.GpsTestSupport.app
import com.elnono.spatial.gps.GpsTestSupport.gpsLocation
import com.elnono.spatial.gps.GpsTestSupport.idleMain
import com.elnono.spatial.gps.GpsTestSupport.locationManager
import com.elnono.spatial.gps.GpsTestSupport.startMap
import com.elnono.spatial.gps.tracking.GPSTrackerService
import mil.nga.sf.GeometryType
import mil.nga.sf.LineString
import mil.nga.sf.geojson.Feature
import mil.nga.sf.geojson.FeatureConverter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// the track recording service records fixes (one per 2 s at most) into the line being drawn
@RunWith(RobolectricTestRunner::class)
class TrackRecordingTest {

    @Test
    fun recordedFixesBecomeTheStoredLine() {
        startMap().use { controller ->
            val activity = controller.get()
            // The layer's DAO is kept to read back what the recording stored.
            val dao = activeLayer("track", GeometryType.LINESTRING, 1)
            val feature = Feature()
            // An empty LineString, so every stored point comes from the recording.
            feature.geometry = FeatureConverter.toGeometry(LineString())
            activity.editSession!!.startNewFeature(feature)

            activity.binding!!.recordOnOff.performClick()
            // nextStartedService hands out each recorded start intent and gives null when none are
            // left, which ends the sequence; first throws if none targets GPSTrackerService.
            val intent = generateSequence { shadowOf(app).nextStartedService }
                .first { it.component?.className == GPSTrackerService::class.java.name }
            // create and then startCommand(flags 0, startId 1) run the service's start as the
            // system would.
            val service = Robolectric.buildService(GPSTrackerService::class.java, intent).create().startCommand(0, 1)

            // A fixed time in milliseconds, so the spacing between fixes is exact.
            val t0 = 1_700_000_000_000L
            val lm = shadowOf(locationManager)
            lm.simulateLocation(gpsLocation(48.0000, 17.0000, 1f, time = t0))
            lm.simulateLocation(gpsLocation(48.0001, 17.0000, 1f, time = t0 + 1000)) // too soon
            // 2500 ms after the first kept fix, past the 2 s spacing, so it is kept.
            lm.simulateLocation(gpsLocation(48.0002, 17.0000, 1f, time = t0 + 2500))
            // 2500 ms after the previous kept fix, so it is kept as well.
            lm.simulateLocation(gpsLocation(48.0003, 17.0000, 1f, time = t0 + 5000))
            idleMain()

            dao.queryForAll().use { cursor ->
                assertEquals(1, cursor.count)
                cursor.moveToNext()
                val line = cursor.row.geometry.geometry as LineString
                // The t0 + 1000 fix is missing: 1000 ms is under the 2 s spacing.
                val expected = listOf(48.0000, 48.0002, 48.0003)
                assertEquals(expected.size, line.numPoints())
                expected.forEachIndexed { i, lat -> assertEquals(lat, line.points[i].y, 1e-9) }
            }

            // stopping: the service reports it and the map screen forgets the recording
            activity.binding!!.recordOnOff.performClick()
            // Destroyed by hand, since Robolectric does not stop a service when the app asks it
            // to.
            service.destroy()
            idleMain()
            // Read after idling, so whatever the stop posted to the main looper has run.
            assertNull(activity.gpsServiceIntent)
        }
    }
}

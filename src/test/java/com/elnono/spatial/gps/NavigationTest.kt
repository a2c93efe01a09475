/*
 * Checks the navigate-to panel for a line feature. A first fix places the user, a polyline is
 * drawn and wrapped as the selected MapFeature, navigation starts, and a second fix with a bearing
 * updates the panel. The expected distance is worked out with Location.distanceBetween to the
 * line's point straight east, and the turn text is compared with the turnRight string.
 */
package com.elnono.spatial.gps

import android.location.Location
import android.widget.TextView
import com.elnono.spatial.R
import com.elnono.spatial.geo.models.MapFeature
import com.elnono.spatial.gps.GpsTestSupport.gpsLocation
import com.elnono.spatial.gps.GpsTestSupport.idleMain
import com.elnono.spatial.gps.GpsTestSupport.locationManager
import com.elnono.spatial.gps.GpsTestSupport.startMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions
import mil.nga.geopackage.map.geom.GoogleMapShape
import mil.nga.geopackage.map.geom.GoogleMapShapeType
import mil.nga.sf.GeometryType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// navigating to a line feature: distance to its nearest point and the turn to take
@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    @Test
    fun distanceAndTurnToTheNearestPointOfALine() {
        startMap().use { controller ->
            val activity = controller.get()
            activity.setGpsEnabled(true)
            idleMain()
            val lm = shadowOf(locationManager)
            // A fix before navigation starts, so the map has a position; its time 1000 comes
            // before the later fix's 2000.
            lm.simulateLocation(gpsLocation(48.0099, 17.0, 3f, time = 1000))
            idleMain()

            // a north-south line east of the position
            val line = activity.googleMap!!.addPolyline(PolylineOptions().add(LatLng(48.0, 17.01), LatLng(48.02, 17.01)))
            val feature = MapFeature()
            feature.label = "fence"
            // Wraps the polyline drawn above as a LINESTRING geometry with a POLYLINE shape on the
            // feature.
            feature.googleMapShape = GoogleMapShape(GeometryType.LINESTRING, GoogleMapShapeType.POLYLINE, line)
            activity.selectedFeature = feature
            // Called only after selectedFeature is set, since that is the feature navigated to.
            activity.startNavigation()

            // walking north
            val fix = gpsLocation(48.01, 17.0, 3f, time = 2000)
            // Bearing 0 is due north, so the line at longitude 17.01 lies on the walker's right.
            fix.bearing = 0f
            lm.simulateLocation(fix)
            idleMain()

            val panel = activity.findViewById<android.view.View>(R.id.navigateTo)
            val distanceText = panel.findViewById<TextView>(R.id.navigateToText).text.toString()
            val expected = FloatArray(1)
            // The line's nearest point to (48.01, 17.0) is (48.01, 17.01), roughly 745 m east at
            // this latitude.
            Location.distanceBetween(48.01, 17.0, 48.01, 17.01, expected)
            // Takes the number between ": " and the next space, so the text is expected as label:
            // value unit.
            val shown = distanceText.substringAfter(": ").substringBefore(" ").toDouble()
            // The 1 m tolerance allows for rounding in the shown text.
            assertEquals(expected[0].toDouble(), shown, 1.0)
            assertEquals("Nav To fence", panel.findViewById<TextView>(R.id.navtitle).text.toString())
            // the line lies to the right of a walker heading north
            val turn = panel.findViewById<TextView>(R.id.navigateToAngleText).text.toString()
            // Compared with the string resource rather than fixed text, so the check follows the
            // app's own wording.
            assertTrue(turn, turn.contains(activity.getString(R.string.turnRight)))
        }
    }
}

/*
 * Checks the measuring tools against Location.distanceBetween. In length mode, map taps write a
 * running length to the hint view and the last segment's bearing to the status view. In area mode,
 * they write the area in hectares to the hint view and the perimeter to the status view. The
 * second test stores unit preferences before the map starts and checks the unit suffixes and the
 * foot conversion. Readings are parsed by number, which takes the second space-separated token, so
 * each text is expected as prefix, value and unit.
 */
package com.elnono.spatial.sessions

import android.location.Location
import android.widget.TextView
import com.elnono.spatial.MapScreen
import com.elnono.spatial.R
import com.elnono.spatial.gps.GpsTestSupport.startMap
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem

// measuring a path length and a polygon area and perimeter by tapping the map
@RunWith(RobolectricTestRunner::class)
class MeasureTest {

    /**
     * Gives the ellipsoidal distance in metres; it is the reference for every expected value.
     */
    private fun meters(a: LatLng, b: LatLng): Double {
        val r = FloatArray(1)
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, r)
        return r[0].toDouble()
    }

    /**
     * "L: 123.4 m" splits into "L:", "123.4" and "m", giving 123.4. It throws if there is no
     * second token or it is not a number.
     */
    private fun number(text: String) = text.split(" ")[1].toDouble()

    @Test
    fun pathLengthThenAreaAndPerimeter() {
        startMap().use { controller ->
            val activity = controller.get()
            val map = activity.googleMap!!
            val hint = activity.findViewById<TextView>(R.id.tv_one)
            val status = activity.findViewById<TextView>(R.id.tv_two)
            val sw = LatLng(48.0, 17.0)
            val se = LatLng(48.0, 17.002)
            val ne = LatLng(48.001, 17.002)
            val nw = LatLng(48.001, 17.0)

            activity.onOptionsItemSelected(RoboMenuItem(R.id.map_measure))
            map.performMapClick(sw)
            map.performMapClick(se)
            map.performMapClick(ne)
            assertTrue(hint.text.toString(), hint.text.startsWith("L: "))
            // The expected length is the sum of both segments, within 5 cm.
            assertEquals(meters(sw, se) + meters(se, ne), number(hint.text.toString()), 0.05)
            // the last segment runs due north
            assertTrue(status.text.toString(), status.text.toString().endsWith(" 0.0\u00b0"))

            activity.onOptionsItemSelected(RoboMenuItem(R.id.map_measure_area))
            // Four corners are tapped, and the perimeter below includes the closing side from nw
            // back to sw.
            for (p in listOf(sw, se, ne, nw)) map.performMapClick(p)
            assertTrue(hint.text.toString(), hint.text.startsWith("A: "))
            // The rectangle's area is taken as width times height in metres divided by 10000.
            // Roughly 149 m × 111 m ≈ 1.66 ha, with a tolerance of 0.2 % of that.
            val hectares = meters(sw, se) * meters(se, ne) / 10000
            assertEquals(hectares, number(hint.text.toString()), hectares * 0.002)
            val perimeter = meters(sw, se) + meters(se, ne) + meters(ne, nw) + meters(nw, sw)
            assertEquals(perimeter, number(status.text.toString()), 0.05)
        }
    }

    // the length and area units chosen in the Units settings
    @Test
    fun measuresInTheUnitsOfTheSettings() {
        // "4" and "0" are list entry values; the assertions below show they select feet and square
        // metres.
        MapScreen.putPref(R.string.pref_default_lengthUnit, "4")
        MapScreen.putPref(R.string.pref_default_area_unit, "0")
        startMap().use { controller ->
            val activity = controller.get()
            val map = activity.googleMap!!
            val hint = activity.findViewById<TextView>(R.id.tv_one)
            val sw = LatLng(48.0, 17.0)
            val se = LatLng(48.0, 17.002)
            activity.onOptionsItemSelected(RoboMenuItem(R.id.map_measure))
            map.performMapClick(sw)
            map.performMapClick(se)
            assertTrue(hint.text.toString(), hint.text.endsWith(" ft"))
            // One foot is 0.3048 m, so the metre distance divided by 0.3048 is expected, within
            // 0.2 ft.
            assertEquals(meters(sw, se) / 0.3048, number(hint.text.toString()), 0.2)

            activity.onOptionsItemSelected(RoboMenuItem(R.id.map_measure_area))
            // Three taps are enough for a triangle; only the unit suffix is checked.
            for (p in listOf(sw, se, LatLng(48.001, 17.002))) map.performMapClick(p)
            assertTrue(hint.text.toString(), hint.text.endsWith(" m2"))
        }
    }
}

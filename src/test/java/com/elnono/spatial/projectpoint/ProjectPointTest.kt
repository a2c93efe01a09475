package com.elnono.spatial.projectpoint

import android.location.Location
import android.widget.EditText
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import com.elnono.spatial.R
import com.elnono.spatial.gps.GpsTestSupport.idleMain
import com.elnono.spatial.gps.GpsTestSupport.startMap
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem

// the map's "project point" action projects a point by distance and bearing from the map centre
@RunWith(RobolectricTestRunner::class)
class ProjectPointTest {

    @Test
    fun pointIsProjectedAlongTheBearing() {
        startMap().use { controller ->
            val map = controller.get()
            map.googleMap!!.moveCamera(CameraUpdateFactory.newLatLng(LatLng(48.0, 17.0)))
            map.onOptionsItemSelected(RoboMenuItem(R.id.map_project_point))
            idleMain()
            val fragment = map.supportFragmentManager.findFragmentByTag("projectPoint") as ProjectPointDialog
            val dialog = fragment.dialog as AlertDialog
            // the source keeps its label
            assertEquals(map.getString(R.string.gps_use_current_location), dialog.findViewById<RadioButton>(R.id.radioCurrentOrCursorLocation)!!.text.toString())
            dialog.findViewById<EditText>(R.id.wptDistance)!!.setText("1000")
            dialog.findViewById<EditText>(R.id.wptBearing)!!.setText("60")
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idleMain()

            // the map centres on the projected point
            val p = map.googleMap!!.cameraPosition.target
            val check = FloatArray(2)
            Location.distanceBetween(48.0, 17.0, p.latitude, p.longitude, check)
            // a sphere of the WGS84 equatorial radius: within 0.3 % of the ellipsoidal distance
            assertEquals(1000.0, check[0].toDouble(), 3.0)
            assertEquals(60.0, check[1].toDouble(), 0.2)
        }
    }
}

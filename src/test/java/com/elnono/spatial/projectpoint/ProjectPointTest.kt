package com.elnono.spatial.projectpoint

import android.location.Location
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.elnono.spatial.R
import com.elnono.spatial.gps.GpsTestSupport.idleMain
import com.elnono.spatial.gps.GpsTestSupport.startMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// J23: projecting a point by distance and bearing from the current location
@RunWith(RobolectricTestRunner::class)
class ProjectPointTest {

    @Test
    fun pointIsProjectedAlongTheBearing() {
        // the map screen runs underneath (the settings are read through it)
        startMap().use { _ -> Robolectric.buildActivity(ProjectPointHost::class.java).setup().use { controller ->
            val host = controller.get()
            val fragment = ProjectPointDialog.createWithCoordinates(48.0, 17.0, 200.0, "Current location", 0)
            fragment.show(host.supportFragmentManager, "projectPoint")
            idleMain()
            val dialog = fragment.dialog as AlertDialog
            dialog.findViewById<EditText>(R.id.wptDistance)!!.setText("1000")
            dialog.findViewById<EditText>(R.id.wptBearing)!!.setText("60")
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idleMain()

            val p = host.chosen!!
            val check = FloatArray(2)
            Location.distanceBetween(48.0, 17.0, p.latitude, p.longitude, check)
            // a sphere of the WGS84 equatorial radius: within 0.3 % of the ellipsoidal distance
            assertEquals(1000.0, check[0].toDouble(), 3.0)
            assertEquals(60.0, check[1].toDouble(), 0.2)
            assertEquals(200.0, p.altitude, 0.0)
            assertEquals(60.0, p.tgtBearing, 0.0)
        }}
    }
}

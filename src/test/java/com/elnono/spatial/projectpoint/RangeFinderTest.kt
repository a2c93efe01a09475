/*
 * Drives the map screen under Robolectric. A Bluetooth device is faked as bonded and chosen as the
 * rangefinder in preferences, and the project-point menu action opens a dialog. A sentence written
 * into the faked socket's input stream is expected to fill the dialog's distance and bearing
 * fields. Confirming the dialog is expected to recentre the camera on the projected point. The
 * camera is placed first because its centre is the origin that the final distance check measures
 * from.
 */
package com.elnono.spatial.projectpoint

import android.bluetooth.BluetoothAdapter
import android.location.Location
import android.os.ParcelUuid
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.elnono.spatial.R
import com.elnono.spatial.gps.GpsTestSupport.idleMain
import com.elnono.spatial.gps.GpsTestSupport.startMap
import com.elnono.spatial.gps.GpsTestSupport.nmea
import com.elnono.spatial.gps.GpsTestSupport.runUiUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import com.elnono.spatial.utilities.PreferenceStore
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import org.robolectric.fakes.RoboMenuItem

// with a rangefinder chosen, its reading (distance, azimuth, inclination) fills the map's project-point dialog
@RunWith(RobolectricTestRunner::class)
class RangeFinderTest {

    @Test
    fun readingFillsTheDialogOfTheMapsProjectPointAction() {
        startMap().use { controller ->
            val map = controller.get()
            val device = ShadowBluetoothDevice.newInstance("00:1A:7D:DA:71:13")
            shadowOf(device).setName("TP360B-TruPulse")
            // The socket below is created from the first advertised UUID, so the device needs at
            // least one.
            shadowOf(device).setUuids(arrayOf(ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")))
            val adapter = BluetoothAdapter.getDefaultAdapter()
            // The adapter is enabled and lists the device among its bonded devices.
            shadowOf(adapter).setEnabled(true)
            shadowOf(adapter).setBondedDevices(setOf(device))
            // The socket is kept so the test can push bytes into its input stream after the dialog
            // is open.
            val socket = device.createRfcommSocketToServiceRecord(device.uuids[0].uuid)
            // the rangefinder chosen in the Survey settings
            PreferenceStore.putStringPref(R.string.selectedRangeFinder, "TP360B-TruPulse")

            map.googleMap!!.moveCamera(CameraUpdateFactory.newLatLng(LatLng(48.0, 17.0)))
            map.onOptionsItemSelected(RoboMenuItem(R.id.map_project_point))
            // Runs pending main-looper work so the dialog fragment is committed before it is
            // looked up by tag.
            idleMain()
            val fragment = map.supportFragmentManager.findFragmentByTag("projectPoint") as ProjectPointDialog
            val dialog = fragment.dialog as AlertDialog
            val distance = dialog.findViewById<EditText>(R.id.wptDistance)!!

            // horizontal distance 120.5 m, azimuth 45°, inclination 10°, slope distance 122.4 m
            shadowOf(socket).inputStreamFeeder.write((nmea("PLTIT,HV,120.5,M,45.0,D,10.0,D,122.4,M") + "\r\n").toByteArray())
            // runUiUntil keeps the UI running until the field fills; if it returns false the test
            // fails with "no reading".
            assertTrue("no reading", runUiUntil { distance.text.isNotEmpty() })
            // Only the horizontal distance and azimuth from the sentence are checked in the
            // dialog; inclination and slope distance are not asserted.
            assertEquals("120.5", distance.text.toString())
            assertEquals("45.0", dialog.findViewById<EditText>(R.id.wptBearing)!!.text.toString())

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idleMain()
            // the map centres on the point 120.5 m away at 45°
            val p = map.googleMap!!.cameraPosition.target
            val check = FloatArray(2)
            Location.distanceBetween(48.0, 17.0, p.latitude, p.longitude, check)
            // distanceBetween puts the distance in results[0] and the initial bearing in
            // results[1]; the tolerances are 0.5 m and 0.2 degrees.
            assertEquals(120.5, check[0].toDouble(), 0.5)
            assertEquals(45.0, check[1].toDouble(), 0.2)
        }
    }
}

package com.elnono.spatial.projectpoint

import android.bluetooth.BluetoothAdapter
import android.os.ParcelUuid
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.elnono.spatial.R
import com.elnono.spatial.externalrangefinder.RangeFinderDialogs
import com.elnono.spatial.gps.GpsTestSupport.idleMain
import com.elnono.spatial.gps.GpsTestSupport.startMap
import com.elnono.spatial.gps.GpsTestSupport.nmea
import com.elnono.spatial.gps.GpsTestSupport.runUiUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import kotlin.math.cos
import kotlin.math.tan

// J24: a rangefinder reading (distance, azimuth, inclination) fills the project-point dialog
@RunWith(RobolectricTestRunner::class)
class RangeFinderTest {

    @Test
    fun readingFillsTheDialogAndGivesTheTargetHeight() {
        // the map screen runs underneath (the settings are read through it)
        startMap().use { _ -> Robolectric.buildActivity(ProjectPointHost::class.java).setup().use { controller ->
            val host = controller.get()
            val device = ShadowBluetoothDevice.newInstance("00:1A:7D:DA:71:13")
            shadowOf(device).setName("TP360B-TruPulse")
            shadowOf(device).setUuids(arrayOf(ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")))
            val adapter = BluetoothAdapter.getDefaultAdapter()
            shadowOf(adapter).setEnabled(true)
            shadowOf(adapter).setBondedDevices(setOf(device))
            val socket = device.createRfcommSocketToServiceRecord(device.uuids[0].uuid)

            val rangefinder = RangeFinderDialogs(host)
            rangefinder.show()
            val fragment = ProjectPointDialog.createWithHandler(48.0, 17.0, 0.0, "Current location", 0, rangefinder.confirmDialog!!)
            fragment.show(host.supportFragmentManager, "projectPoint")
            idleMain()
            val dialog = fragment.dialog as AlertDialog
            val distance = dialog.findViewById<EditText>(R.id.wptDistance)!!

            // horizontal distance 120.5 m, azimuth 45°, inclination 10°, slope distance 122.4 m
            shadowOf(socket).inputStreamFeeder.write((nmea("PLTIT,HV,120.5,M,45.0,D,10.0,D,122.4,M") + "\r\n").toByteArray())
            assertTrue("no reading", runUiUntil { distance.text.isNotEmpty() })
            assertEquals("120.5", distance.text.toString())
            assertEquals("45.0", dialog.findViewById<EditText>(R.id.wptBearing)!!.text.toString())

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idleMain()
            val p = host.chosen!!
            assertEquals(120.5, p.tgtHorizontalDistance, 1e-4)
            assertEquals(10.0, p.tgtVertAngle, 1e-4)
            assertEquals(120.5 / cos(Math.toRadians(10.0)), p.tgtSlopeDistance, 1e-3)
            // the target lies tan(10°) * 120.5 m above the base
            assertEquals(tan(Math.toRadians(10.0)) * 120.5, p.altitude, 1e-3)
            rangefinder.hide()
        }}
    }
}

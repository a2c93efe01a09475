/*
 * Feeds NMEA sentences to the Bluetooth GNSS receiver path and checks the fix the map screen gets
 * from them. The test binds the external sockets service, sets up a bonded Bluetooth device and
 * selects it in the preferences. It writes one epoch of sentences into the device's socket and
 * then presses the GPS button. It waits on the UI thread until a latitude arrives, then checks the
 * position, the fix type, the satellite counts and the status text.
 */
package com.elnono.spatial.gps

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.ParcelUuid
import android.widget.TextView
import com.elnono.spatial.R
import com.elnono.spatial.gps.GpsTestSupport.bindExternalSockets
import com.elnono.spatial.gps.GpsTestSupport.nmea
import com.elnono.spatial.gps.GpsTestSupport.runUiUntil
import com.elnono.spatial.gps.GpsTestSupport.startMap
import com.elnono.spatial.utilities.PreferenceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

// the Bluetooth NMEA receiver (mode 1) of the settings, from the GPS button: sentences read from the device's socket give the fix shown
@RunWith(RobolectricTestRunner::class)
class BluetoothNmeaTest {

    @Test
    fun sentencesFromTheReceiverSocketGiveTheFix() {
        // use closes the activity controller even when an assert fails.
        startMap().use { controller ->
            val activity = controller.get()
            val gps = activity.gpsManager!!
            // The sockets service is bound before the GPS button is pressed, because external
            // fixes reach the map through it.
            bindExternalSockets()

            val address = "00:11:22:AA:BB:CC"
            val device: BluetoothDevice = ShadowBluetoothDevice.newInstance(address)
            // The device advertises the UUID that the socket below is created with.
            shadowOf(device).setUuids(arrayOf(ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")))
            val adapter = BluetoothAdapter.getDefaultAdapter()
            shadowOf(adapter).setEnabled(true)
            // The adapter is on and the device is bonded, so the device is among the bonded
            // devices.
            shadowOf(adapter).setBondedDevices(setOf(device))
            // External GNSS settings: Bluetooth on, the receiver picked
            PreferenceStore.putBooleanPref(R.string.bluetoothGPSEnabled, true)
            // The selected address matches the device's.
            PreferenceStore.putStringPref(R.string.selectedExternalBluetoothGPS, address)

            // the receiver's output waits in its socket before the app connects
            val socket = device.createRfcommSocketToServiceRecord(device.uuids[0].uuid)
            // Each body goes through nmea, which XORs its characters into the two-hex-digit
            // checksum. GSV reports 4 satellites in view, and GGA reports fix quality 4 with 03
            // satellites used.
            val lines = listOf(
                nmea("GPGSV,1,1,04,05,60,100,45,12,35,200,40,24,20,300,38,29,10,050,0"),
                nmea("GPGSA,A,3,05,12,24,,,,,,,,,,1.9,1.0,1.6"),
                nmea("GPGST,101530.00,0.9,0.02,0.01,45.0,0.012,0.010,0.025"),
                nmea("GPGGA,101530.00,4809.1234,N,01706.5678,E,4,03,1.0,150.0,M,44.0,M,1.0,0042")
            )
            // the receiver has sent one epoch and is midway through the next sentence
            val stream = lines.joinToString("") { it + "\r\n" } + "\$GPG"
            // The bytes wait in the socket's input feeder, to be read after the app connects.
            shadowOf(socket).inputStreamFeeder.write(stream.toByteArray())

            activity.findViewById<android.view.View>(R.id.gps_follow_on_off).performClick()
            // The latitude starts at 0.0, so a non-zero value means a GGA sentence was parsed;
            // runUiUntil gives up after its timeout.
            assertTrue("no fix from the receiver", runUiUntil { gps.currentPoint.latitude != 0.0 })

            // 4809.1234 is degrees then minutes: 48 + 9.1234 / 60 = 48.15205667. The longitude
            // 01706.5678 gives 17 + 6.5678 / 60 = 17.10946333.
            val expectedLat = 48 + 9.1234 / 60
            assertEquals(expectedLat, gps.currentPoint.latitude, 1e-9)
            assertEquals(17 + 6.5678 / 60, gps.currentPoint.longitude, 1e-9)
            val root = activity.findViewById<android.view.View>(R.id.slidingPanel)
            val fixType = root.findViewById<TextView>(R.id.fixTypeID).text.toString()
            // GGA fix quality 4 is shown as RTK-Fixed.
            assertTrue(fixType, fixType.endsWith("RTK-Fixed"))
            assertEquals(4, gps.currentPoint.satellitesInView)
            assertEquals(3, gps.currentPoint.satellitesUsed)
            val sats = root.findViewById<TextView>(R.id.satellitesInfo).text.toString()
            // The satellite text has to show both counts, 4 in view and 3 used.
            assertTrue(sats, sats.contains(": 4") && sats.contains(": 3"))
            assertEquals("External GNSS", root.findViewById<TextView>(R.id.gpsStatus).text.toString())
        }
    }
}

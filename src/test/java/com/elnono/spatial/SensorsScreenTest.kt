package com.elnono.spatial

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.elnono.spatial.sensors.SensorsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

// the drawer's Sensors item opens the sensors screen, which shows the device orientation
@RunWith(RobolectricTestRunner::class)
class SensorsScreenTest {

    @Test
    fun drawerOpensSensorsScreenShowingOrientation() {
        val sensors = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        val map = MapScreen.start()
        val drawer = map.findViewById<NavigationView>(R.id.navigationView)
        map.onNavigationItemSelected(drawer.menu.findItem(R.id.drawer_sensors))
        val intent = shadowOf(map).nextStartedActivity
        assertEquals(SensorsActivity::class.java.name, intent.component!!.className)

        val screen = Robolectric.buildActivity(SensorsActivity::class.java, intent).setup().get()
        val listener = shadowOf(sensors).listeners.single() as SensorEventListener
        val rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        listener.onAccuracyChanged(rotation, SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
        // upright, facing east: a quarter turn about x (upright), then a quarter turn about z
        val event = SensorEventBuilder.newBuilder().setSensor(rotation).setTimestamp(1L)
            .setValues(floatArrayOf(0.5f, -0.5f, -0.5f, 0.5f)).build()
        listener.onSensorChanged(event)
        val info = screen.findViewById<TextView>(R.id.infoSensors).text.toString()
        // the azimuth is true north: the magnetic declination of the last known position (shown when not 0) is added
        val azimuth = Regex("Azimuth: (-?\\d+)").find(info)!!.groupValues[1].toInt()
        val declination = Regex("declination: (-?\\d+)").find(info)?.groupValues?.get(1)?.toInt() ?: 0
        assertTrue(info, azimuth - declination in 89..90)
    }
}

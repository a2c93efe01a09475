/*
 * Turns rotation-vector sensor events into an azimuth, pitch and roll in degrees and hands them to
 * one OrientationListener. Each event goes through a rotation matrix, a remapping for an upright
 * device and getOrientation. The azimuth is then averaged by an AzimuthSmoother, corrected by
 * magnetic declination and wrapped to 0..360. startListening registers the sensor and creates a
 * fresh smoother. stopListening unregisters and drops the listener.
 */
package com.elnono.spatial.sensors

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import com.elnono.spatial.gps.GpsLocationController

class OrientationSensor(activity: Activity) : SensorEventListener {
    private val sensorManager: SensorManager
    private var accuracy = 0
    private var smoother: AzimuthSmoother? = null
    private val rotationSensor: Sensor?
    private var listener: OrientationListener? = null
    private var listening = false
    fun isListening(): Boolean {
        return listening
    }

    override fun onSensorChanged(event: SensorEvent) {
        // No listener
        if (listener == null) return

        // accuracy starts at 0, which equals SENSOR_STATUS_UNRELIABLE. Events are therefore
        // ignored until onAccuracyChanged reports a better status.
        if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) return

        if (event.sensor == rotationSensor) handleSensorEvent(event)
    }

    private fun handleSensorEvent(event: SensorEvent) {
        // Compute the rotation matrix from the rotation vector,
        // in the world's coordinate system.
        val rotationMatrix = FloatArray(16)
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
        val remapedMatrix = FloatArray(16)
        // Mapping the device X axis to world X and the Y axis to world Z measures orientation as
        // if the device stood upright with the screen facing the user.
        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapedMatrix)

        // Express the updated rotation matrix as three orientation angles.
        val values = FloatArray(3)
        SensorManager.getOrientation(remapedMatrix, values)
        // getOrientation returns radians. The smoother takes the raw azimuth and its average is
        // converted to degrees, while pitch and roll are converted without smoothing.
        smoother!!.addSample(values[0])
        values[0] = Math.toDegrees(smoother!!.averageBearing().toDouble()).toFloat()
        for (i in 1..2) {
            values[i] = Math.toDegrees(values[i].toDouble()).toFloat()
        }

        // Correct the azimuth by the magnetic declination, if known
        var magneticDeclination = 0.0f
        val geomagneticField = GpsLocationController.magneticField
        if (geomagneticField != null) magneticDeclination = geomagneticField.declination
        // Negative azimuths are first moved into 0..360 while the declination is added, and the
        // modulo then wraps anything past 360. For example, -30 with a declination of 5 gives 335,
        // and 358 with 5 gives 363, which wraps to 3.
        if (values[0] >= 0) {
            values[0] += magneticDeclination
        } else {
            values[0] += 360 + magneticDeclination
        }
        values[0] = (values[0] % 360 + 360) % 360

        // Pass results to the listener
        listener!!.onOrientation(values[0].toDouble(), values[1], values[2], magneticDeclination)
    }

    fun startListening(listener: OrientationListener) {
        // Passing the same listener again does nothing. A different one replaces the old one
        // without unregistering first.
        if (this.listener === listener) return
        this.listener = listener
        // Without the sensor, the listener is still stored but nothing is registered and listening
        // stays false.
        if (rotationSensor == null) {
            Log.e("SENSOR", "Rotation vector sensor not available; will not provide orientation data.")
            return
        }
        // 25000 is a sampling period in microseconds, which is about 40 events per second.
        sensorManager.registerListener(this, rotationSensor, 25000)
        smoother = AzimuthSmoother()
        listening = true
    }

    fun stopListening() {
        sensorManager.unregisterListener(this)
        listener = null
        listening = false
    }

    /**
     * This keeps the latest status reported for any sensor. Only the rotation sensor is registered
     * here.
     */
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        if (this.accuracy != accuracy) {
            this.accuracy = accuracy
        }
    }

    interface OrientationListener {
        fun onOrientation(azimuth: Double, pitch: Float, roll: Float, magneticDeclination: Float)
    }

    init {
        sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // This is null on devices without a rotation-vector sensor, and startListening checks for
        // that.
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    }
}

/*
 * Runs as a foreground service that asks the LocationManager for updates, keeps only fixes spaced
 * far enough apart in time, and sends each kept fix as a Point to the ResultReceiver from the
 * start intent. onCreate registers the control receiver and posts the ongoing notification.
 * onStartCommand then reads the interval preferences, takes the receiver and starts updates.
 * onDestroy removes them and reports stoppedCode. Locations can also arrive through the
 * locationUpdateAction broadcast, which passes through the same filter.
 */
package com.elnono.spatial.gps.tracking

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.ResultReceiver
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.geo.Point
import com.elnono.spatial.gps.GpsUtil
import com.elnono.spatial.utilities.PreferenceStore

class GPSTrackerService : Service(), LocationListener {

    companion object {
        val stopServiceAction = "com.elnono.spatial.StopService"
        val locationUpdateAction = "com.elnono.spatial.LocationUpdate"
        private val notificationId = 24690
        /**
         * These live in the companion, so every instance shares them and each onStartCommand
         * overwrites them. minTime is in ms and minDistance in meters.
         */
        private var minDistance: Long = 2
        private var minTime: Long = 2000

        /**
         * Result codes sent through the ResultReceiver. GPSTrackerReceiver and TrackUpdate match
         * on these same constants.
         */
        val infoCode = 100
        val stoppedCode = 200
        val runningCode = 1000
        val failedCode = 2000
    }

    private var resultReceiver: ResultReceiver? = null
    private var locationManager: LocationManager? = null
    private var notificationManager: NotificationManager? = null
    private var notificationBuilder: NotificationCompat.Builder? = null

    /**
     * Sum of the distances between consecutive received locations since the service was created.
     * It is never reset.
     */
    private var distanceTraveled = 0.0
    /**
     * Milliseconds between the newest location and the last one actually sent.
     */
    private var timeDelta: Long = 0
    private var lastLocation: Location? = null
    private var lastSentLocation: Location? = null
    private var providerMode: Int = 0

    private var notificationTitle: String = "Mapit GIS - Track Recording"
    private var notificationText: String = "Mapit GIS track recording service is running in the background."
    private var antennaHeight: Double = 1.3

    /**
     * Returns null, so the service can be started but not bound.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()

        val filter = IntentFilter()
        filter.addAction(stopServiceAction)
        filter.addAction(locationUpdateAction)
        // Not exported, so only broadcasts from this app arrive; createActionIntent sets the
        // package for that reason. Before 33 the app's own signature permission keeps others out.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(controlReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else registerReceiver(controlReceiver, filter, "$packageName.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)

        notificationTitle   = resources.getString(R.string.notificationTitle)
        notificationText    = resources.getString(R.string.notificationText)

        notificationManager = (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(this)
        }

        // createChannel is called again to get the channel id. Creating a channel whose id already
        // exists does not add a second one, and below Android O the id is empty.
        notificationBuilder = NotificationCompat.Builder(this, createChannel(this))
            .setContentTitle(notificationTitle)
            .setOnlyAlertOnce(true) // so when data is updated don't make sound and alert in android 8.0+
            .setOngoing(true)
            .setSmallIcon(R.drawable.record_r)
            .setContentText(notificationText)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .addAction(
                R.drawable.stop, getString(R.string.stop),
                createActionIntent(stopServiceAction)
            )

        // The notification's stop action sends stopServiceAction, which controlReceiver turns into
        // stopSelf.
        startForeground(notificationId, notificationBuilder!!.build())
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {

        val trackInterval: Long = PreferenceStore.getIntPref(R.string.trackDistanceSaveInterval, 2).toLong()
        val timeInterval: Long = PreferenceStore.getIntPref(R.string.trackSaveInterval, 2).toLong()
        // The preference is in seconds: 5 becomes 5000 ms and 0 becomes 100 ms. The distance
        // preference is used as meters directly.
        val interval = if (timeInterval.compareTo(0) == 0) 100L else timeInterval * 1000

        minDistance = trackInterval   // meter
        minTime = interval              // msec
        // A non-numeric antenna height throws NumberFormatException here, before the try block.
        antennaHeight = PreferenceStore.getStringPref(R.string.antennaHeight, "1.3").toDouble() // meter

        providerMode = GpsUtil.currentProviderMode()

        try {
            resultReceiver = intent.getParcelableExtra("receiver") as ResultReceiver?
            if (providerMode == 0 || providerMode == 4 || providerMode == 2 || providerMode == 3 || providerMode == 6) {
                startLocationUpdates()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onStartCommand(intent, flags, startId)

        // START_REDELIVER_INTENT makes the system restart a killed service with the same intent,
        // so the receiver extra is read again.
        return START_REDELIVER_INTENT
    }

    /**
     * The steps run in order inside one try. If one throws, the later ones, including
     * unregisterReceiver, are skipped.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            //stop location manager
            if (locationManager != null) {
                locationManager!!.removeUpdates(this)
            }

            notificationManager!!.cancel(notificationId)

            val bundle = Bundle()
            bundle.putString("status", "Tracking service stopped...")

            if (resultReceiver != null) {
                resultReceiver!!.send(stoppedCode, bundle)
            }

            unregisterReceiver(controlReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The first location is always sent. After that, a location is sent only when more than
     * minTime ms have passed since the last sent one: with minTime 2000 and the last send at
     * 10000, a fix at 12001 is sent and one at 12000 is not. lastLocation is updated on every
     * call, sent or not.
     */
    override fun onLocationChanged(location: Location) {
        var write = false

        if (lastLocation != null) {
            distanceTraveled += location.distanceTo(lastLocation!!)
        }

        if (lastSentLocation != null) {
            timeDelta = (location.time - lastSentLocation!!.time)
        }

        if (lastLocation == null || lastSentLocation == null) {
            write = true
        } else {
            if (timeDelta > minTime) {
                write = true
            } else if ((distanceTraveled > minDistance) and (timeDelta > minTime)) {
                write = true
            }
        }

        if (write) {
            sendTrackPoint(location)
        }

        lastLocation = location
    }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
    }

    override fun onProviderEnabled(provider: String) {
    }

    override fun onProviderDisabled(provider: String) {
    }

    /**
     * resultReceiver must have been set by onStartCommand. If it is null, the !! throws before the
     * notification or lastSentLocation changes.
     */
    private fun sendTrackPoint(location: Location) {
        // calculate point
        val thePoint: Point = GpsUtil.toPoint(location, antennaHeight)

        val message = Bundle()
        message.putString("status", "Service is running...")
        message.putParcelable("TRACK_POINT", thePoint)

        resultReceiver!!.send(runningCode, message)

        // update notification
        notificationBuilder!!.setContentText("Tracking in progress...")
        notificationManager!!.notify(notificationId, notificationBuilder!!.build())

        lastSentLocation = location
    }

    /**
     * The package is set so the broadcast reaches only this app, matching the not-exported
     * receiver. FLAG_IMMUTABLE makes extras supplied at send time be ignored.
     */
    fun createActionIntent(broadcast: String): PendingIntent {
        val intent = Intent(broadcast)
        intent.setPackage(packageName)
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Created along with the service object, so it already exists when onCreate registers it. A
     * locationUpdateAction intent without a LOCATION extra throws at the !!.
     */
    private val controlReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == locationUpdateAction) {
                val location = intent.getParcelableExtra<Location>("LOCATION")
                onLocationChanged(location!!)
            }
            if (intent.action == stopServiceAction) {
                Log.v("Notification Action", "Button 'STOP Recording Service' has been Clicked.")
                stopSelf()
            }
        }
    }

    /**
     * Returns the channel id for the notification builder. Below Android O it returns an empty
     * string and creates nothing.
     */
    private fun createChannel(context: Context): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // doesn't need to be checked for the rest of these calls
            return ""
        }
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            "default",
            "elnono-tracking",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        channel.description = "Mapit Spatial - Tracking Service"
        notificationManager.createNotificationChannel(channel)
        return "default"
    }

    /**
     * Location permission must be granted beforehand. A SecurityException from a request lands in
     * the catch blocks below.
     */
    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        // The "gps" provider is requested if it exists. If it is absent, or the first attempt
        // throws, the fallback below runs.
        locationManager = (getSystemService(LOCATION_SERVICE) as LocationManager?)!!
        if (locationManager != null) {
            try {
                val listProviders: List<String> = locationManager!!.getAllProviders()
                val gpsProvider = "gps"

                if (listProviders.contains(gpsProvider)) {
                    locationManager!!.requestLocationUpdates(
                        gpsProvider, minTime, minDistance.toFloat(), this
                    )

                    // On success this sets networkAvailable and sends infoCode, which TrackUpdate
                    // shows as a toast.
                    MapitApp.accessors.networkAvailable = true
                    val bundle = Bundle()
                    bundle.putString("status", "Tracker service started...")
                    resultReceiver!!.send(infoCode, bundle)
                } else {
                    throw IllegalStateException("gps provider not available")
                }
            } catch (e: Exception) {
                // fall back to the best available fine-accuracy provider
                try {
                    val criteria = Criteria()
                    criteria.setAccuracy(Criteria.ACCURACY_FINE)

                    // getBestProvider looks only at enabled providers. If none matches, it returns
                    // null and the request fails; the inner catch only prints the trace, so no
                    // infoCode is sent.
                    locationManager!!.requestLocationUpdates(
                        locationManager!!.getBestProvider(criteria, true).toString(), 
                        minTime, 
                        minDistance.toFloat(), 
                        this
                    )
                    MapitApp.accessors.networkAvailable = true
                    val bundle = Bundle()
                    bundle.putString("status", "Tracker service started...")
                    resultReceiver!!.send(infoCode, bundle)
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
        }
    }
}

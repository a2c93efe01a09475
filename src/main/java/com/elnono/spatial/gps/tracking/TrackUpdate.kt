/*
 * A Runnable run on the UI thread that acts on the last result code GPSTrackerReceiver copied into
 * it. It shows statusText as a toast for info, stop and failure results, resets tracking state on
 * stop, and asks the activity to stop the service on failure. While tracking runs, it adds the
 * track point to the map.
 */
package com.elnono.spatial.gps.tracking

import android.content.Context
import android.widget.Toast

import com.elnono.spatial.MapActivity
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.geo.Point
import com.elnono.spatial.gps.GpsLocationController

class TrackUpdate(
    private val context: Context,
) : Runnable {

    var trackPoint: Point? = null

    var statusText = ""
    /**
     * -1 matches none of the codes, so run does nothing before a result has been set.
     */
    var resultCode: Int = -1

    @Suppress("UNUSED_PARAMETER")
    fun setIgnoredFlag(ignoredFlag: Boolean) {
    }

    override fun run() {

        when(resultCode) {

            GPSTrackerService.infoCode -> {
                // Uses the context passed at construction, so the toast shows even when no map
                // activity is set.
                val t = Toast.makeText(context, statusText, Toast.LENGTH_SHORT)
                t.show()
            }

            // Resets the record button, clears the tracking intent and refreshes location sources
            // unless the detail panel is shown. The refresh is skipped if there is no activity or no
            // gpsManager.
            GPSTrackerService.stoppedCode -> {
                val access = MapitApp.accessors
                access.wfsEnabled = false

                var activity: MapActivity? = access.mapActivity
                activity?.let {
                    it.binding?.let {
                        it.recordOnOff?.setBackgroundResource(R.drawable.record_button_off)
                    }
                }

                val t = Toast.makeText(context, statusText, Toast.LENGTH_SHORT)
                t.show()

                activity = access.mapActivity
                activity?.setTrackingIntent(null)

                val gpsManager: GpsLocationController? = access.mapActivity?.gpsManager
                if (gpsManager != null && !gpsManager.isDetailPanelVisible()) {
                    access.mapActivity?.gpsManager?.updateLocationSources(true)
                }
            }

            GPSTrackerService.failedCode -> {
                val t = Toast.makeText(context, statusText, Toast.LENGTH_SHORT)
                t.show()

                // stop running service
                MapitApp.accessors.mapActivity?.stopGpsService()
            }

            GPSTrackerService.runningCode -> {
                // A running result without a TRACK_POINT leaves trackPoint null, and nothing is
                // added.
                if (trackPoint != null) {
                    val activity = MapitApp.accessors.mapActivity
                    activity?.addPoint(trackPoint!!)
                }
            }

        }
    }
}

/*
 * Takes each result the tracking service sends, copies its code, track point and status text into
 * the one shared TrackUpdate, and posts that TrackUpdate to the map activity's UI thread, which
 * acts on the code.
 */
package com.elnono.spatial.gps.tracking

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

import com.elnono.spatial.MapitApp
import com.elnono.spatial.geo.Point

class GPSTrackerReceiver(
    handler: Handler?,
    private val trackUpdate: TrackUpdate,
) : ResultReceiver(handler) {

    /**
     * The same TrackUpdate is reused, so each result overwrites the last one's fields. A missing
     * "status" string throws at the !! and is caught, so nothing is posted. Codes outside the four
     * leave trackPoint as it was.
     */
    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        try {
            trackUpdate.resultCode = (resultCode)
            val codes = GPSTrackerService.Companion

            when (resultCode) {
                codes.infoCode -> {
                    trackUpdate.trackPoint = (null)
                }

                codes.stoppedCode -> {
                    trackUpdate.trackPoint = (null)
                }

                codes.failedCode -> {
                    trackUpdate.trackPoint = (null)
                    trackUpdate.setIgnoredFlag(true)
                }

                codes.runningCode -> {
                    @Suppress("DEPRECATION")
                    trackUpdate.trackPoint = resultData.getParcelable<Point>("TRACK_POINT")
                }
            }

            val mText = resultData.getString("status")
            trackUpdate.statusText = (mText!!)

            val activity = MapitApp.accessors.mapActivity
            activity?.runOnUiThread(trackUpdate)

        } catch (e: Exception) {
            e.printStackTrace();
        }
    }
}

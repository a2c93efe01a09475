/*
 * Starts and stops a rangefinder link for an activity. show builds a handler, then a Bluetooth
 * connection that takes that handler and the rangefinder name saved in preferences. hide tears
 * both down and clears the fields, so a later show builds them again.
 */
package com.elnono.spatial.externalrangefinder

import android.app.Activity
import android.view.View
import android.widget.ImageView
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.utilities.PreferenceStore

class RangeFinderDialogs(private val activity: Activity) {
    var handler: RangeFinderHandler? = null
        private set
    private var connection: BluetoothConnection? = null
    var imageView: ImageView? = null
    fun show() {
        // The handler is created first because the connection is built with it; repeated calls to
        // show reuse the existing objects.
        if (handler == null) {
            handler = RangeFinderHandler(activity)
            handler!!.setIndicatorImage(imageView)
        }
        if (connection == null) {
            val rangefinder = PreferenceStore.getStringPref(R.string.selectedRangeFinder, "")
            connection =  BluetoothConnection(handler,rangefinder)
            connection!!.searchAndConnect()
        }
    }

    fun hide() {
        // The image view stays visible while an external GNSS is connected (mapsLoaded).
        if (imageView != null && !MapitApp.accessors.mapsLoaded) {
           imageView!!.visibility= View.GONE
        }
        // The connection is stopped before its handler is dropped, and both fields are set to null
        // so show starts fresh.
        try {
            if (connection != null) {
                connection!!.stop()
                connection = null
            }
            if (handler != null) {
                handler!!.removeCallbacksAndMessages(null)
                handler = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

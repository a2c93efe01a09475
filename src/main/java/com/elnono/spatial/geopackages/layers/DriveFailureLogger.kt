/*
 * Logs the message of a failed task's exception at debug level, tagged GDRIVE.
 */
package com.elnono.spatial.geopackages.layers

import android.util.Log

import com.google.android.gms.tasks.OnFailureListener

object DriveFailureLogger : OnFailureListener {
    override fun onFailure(exception: Exception) {
        Log.d("GDRIVE", "onFailure: " + exception.message)
    }
}

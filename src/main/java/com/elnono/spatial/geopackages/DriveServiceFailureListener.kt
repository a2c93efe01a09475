/*
 * Logs a failed Google Play Services task at debug level under the GDRIVE tag, with the
 * exception's message.
 */
package com.elnono.spatial.geopackages

import android.util.Log

import com.google.android.gms.tasks.OnFailureListener

internal object DriveServiceFailureListener : OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.d("GDRIVE",
            "onFailure: " + e.message
        )
    }
}

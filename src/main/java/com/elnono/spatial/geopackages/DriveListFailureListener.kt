/*
 * Logs a failed Google Play Services task at error level under the GDRIVE tag, with the
 * exception's message.
 */
package com.elnono.spatial.geopackages

import android.util.Log

import com.google.android.gms.tasks.OnFailureListener

internal object DriveListFailureListener : OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.e("GDRIVE",
            "onFailure: " + e.message
        )
    }
}

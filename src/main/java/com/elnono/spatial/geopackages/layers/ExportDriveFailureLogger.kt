/*
 * Logs a failed task's exception message at error level, tagged GDRIVE; the export Drive folder
 * search uses it.
 */
package com.elnono.spatial.geopackages.layers

import android.util.Log

import com.google.android.gms.tasks.OnFailureListener

object ExportDriveFailureLogger : OnFailureListener {
    override fun onFailure(exception: Exception) {
        Log.e("GDRIVE", "onFailure: " + exception.message)
    }
}

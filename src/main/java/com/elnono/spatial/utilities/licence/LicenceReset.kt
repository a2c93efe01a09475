package com.elnono.spatial.utilities.licence

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.elnono.spatial.R

/**
 * Asks the licence server to move a licence to this device. Nothing is stored unless the server
 * grants the request.
 */
object LicenceReset {

    fun resetDeviceId(context: Context, status: LicenseStatus): Boolean {
        val granted = LicenceServer.requestReset(status.deviceId, status.oldDeviceId, status.status)
        if (!granted) {
            Log.w("LicenceReset", "licence reset refused for device " + status.deviceId)
            Toast.makeText(context, R.string.notActive, Toast.LENGTH_LONG).show()
        }
        return granted
    }
}

// Stand-in for the licence server, which cannot be had: it refuses every request, so no licence is
// ever granted, moved or activated through it.
package com.elnono.spatial.utilities.licence

object LicenceServer {

    /** A request to move the licence issued for oldDeviceId to deviceId: always refused. */
    fun requestReset(deviceId: String?, oldDeviceId: String?, status: Int): Boolean = false
}

package com.elnono.spatial.utilities.licence

/**
 * A licence request for a device: its current id, the id the licence was issued for and the
 * requested status (2 asks the licence server to move the licence to the current id).
 */
data class LicenseStatus(val deviceId: String?, val oldDeviceId: String?, val status: Int)

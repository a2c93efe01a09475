/*
 * A serializable, mutable record of one offline map's source and display settings.
 */
package com.elnono.spatial.mapoverlays.offline.mbtiles

import java.io.Serializable

class OfflineMap : Serializable {
    var name = ""
    var url = ""
    var fileSize: Long = 0
    var alpha = 255
    var order = 0
    @get:JvmName("isEnabled")
    var enabled = false
}

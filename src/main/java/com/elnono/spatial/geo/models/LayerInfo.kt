package com.elnono.spatial.geo.models

import com.elnono.spatial.geo.Bit

import java.io.IOException
import java.io.ObjectInputStream
import java.io.Serializable

class LayerInfo : Serializable {
    var tableName:String = ""
    var isActive:Boolean = false
    var enableMapitFields:Boolean = false  //Should mapit fields be added to this feature layer?
    var type = -1
    var geometryType = -1
    var isVisible = true
    /**
     * ARGB ints: -0x10000 is 0xFFFF0000, opaque red. The fill alpha 0x50 is about 31% opacity.
     */
    var color = -0x10000
    var fillColor = 0x5000b2ee
    var labelField = "name"
    var showLabel =false //Should the labelField be dispayed when the map renders
    var Z = 0 //Do the geometries within this layer contain elevation
    var isSelectable = true // Can the features in this table be queried by a tap on the map
    var markerSize = 11
    var markerShape = Bit.MarkerShapeType.defaultShape()

    // Spatial Properties
    var crsAuthority = "EPSG"
    var crsCode = "4326" //WGS84
    /**
     * minX, minY, maxX, maxY in degrees, which covers the whole world for EPSG 4326.
     */
    var extent = doubleArrayOf(-180.0, -90.0, 180.0, 90.0)
    var M = 0 //Do the geometries within this layer contain measure

    var numberingStart = 1L

    /**
     * This function is for compatibility purpose
     */
    @Throws(IOException::class, ClassNotFoundException::class)
    private fun readObject(`in`: ObjectInputStream) {
        // Some defaults here if object files were created and then app
        // upgraded
        isSelectable = true
        // Initializers do not run during deserialization, so fields added after files were saved
        // get their defaults here.
        numberingStart = 1
        enableMapitFields = false
        // This must run after the defaults so stored values overwrite them.
        `in`.defaultReadObject()
    }

    companion object{
        private const val serialVersionUID:Long = 1
    }
}

/*
 * Serializable record of one geopackage: its id, name, file path, active flag and order.
 */
package com.elnono.spatial.geo.models

import java.io.Serializable

class Geopackage : Serializable {
    var id:Int = 0
    var name:String = ""
    var path:String = ""
    var isActive:Boolean = false
    var order:Int = 0
    companion object{
        private const val serialVersionUID:Long = 1
    }
}

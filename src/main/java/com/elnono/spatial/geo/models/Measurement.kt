/*
 * A mutable holder for measured area, length and perimeter, an optional bearing, and a geometry
 * type that stays -1 until assigned. The perimeter can only be replaced through setPerimeter.
 */
package com.elnono.spatial.geo.models

import com.elnono.spatial.simplegeotools.utils.Area
import com.elnono.spatial.simplegeotools.utils.Distance

class Measurement {
    var measurementArea: Area = Area()
    var measurementLength: Distance = Distance()
    var measurementPerimeter: Distance = Distance()
        private set
    var bearing: Double? = null
    var geometryType: Int = -1

    fun setPerimeter(perimeter: Distance) {
        this.measurementPerimeter = perimeter
    }
}

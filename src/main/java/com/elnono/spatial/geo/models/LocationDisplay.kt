/*
 * A mutable holder for one location's display values. Each axis is kept both as text for showing
 * and as a Double for calculation, alongside map and one-line renderings, a projection name and
 * code (default EPSG:4326), and a UTM zone. The explicit lower-case get/set pairs read and write
 * the same backing fields as the properties, so both routes always see the same value.
 */
package com.elnono.spatial.geo.models

/**
 * Holds the formatted and numeric values of a location for display.
 */
class LocationDisplay {
    var xLon: String = ""
    var yLat: String = ""
    var mapDisplay: String = ""
    var oneLineDisplay: String = ""
    var isOnlyOneLine = false
    var projectionName: String = ""
    var xLonNumeric: Double = 0.0
    var yLatNumeric: Double = 0.0
    var projectionCode = "EPSG:4326"
    var utmZone: String = ""

    // Lower-case accessor variants alongside the generated property accessors
    fun getxLon(): String {
        return xLon
    }

    fun setxLon(xLon: String) {
        this.xLon = xLon
    }

    fun getxLonNumeric(): Double {
        return xLonNumeric
    }

    fun setxLonNumeric(xLonNumeric: Double) {
        this.xLonNumeric = xLonNumeric
    }

    fun getyLat(): String {
        return yLat
    }

    fun setyLat(yLat: String) {
        this.yLat = yLat
    }

    fun getyLatNumeric(): Double {
        return yLatNumeric
    }

    fun setyLatNumeric(yLatNumeric: Double) {
        this.yLatNumeric = yLatNumeric
    }
}

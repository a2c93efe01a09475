package com.elnono.spatial.geo.models

/**
 * These are the ways a user can place a new point.
 */
enum class AddPointMethod {
    /**
     * Add a point using gps or a cursor on the map
     */
    GPS_OR_CURSOR,

    /**
     * Add a point using a distance and bearing
     */
    DISTANCE_BEARING,

    /**
     * Add a point by tapping the map
     */
    TAP_ON_THE_MAP,
}

package com.elnono.spatial.geo.models

import mil.nga.geopackage.map.geom.GoogleMapShape

/**
 * Holds a reference to the [GoogleMapShape] of this [MapFeature].
 */
class MapFeature {
    var googleMapShape: GoogleMapShape? = null
    /**
     * A reference to the geopackage layer that contains the mapFeature.
     */
    var layerInfo: LayerInfo? = null
    var label: String = ""
    /**
     * Both ids start at -1 so that a feature never given an id differs from id 0.
     */
    var objectId: Long = -1
    var partId: Int = -1
}

/*
 * Holds map display, label and input settings. The setters that take a map or button store the
 * value and apply it at once when that target is not null, so a value can be recorded before the
 * map exists and applied later. Fields with a private setter change only through these methods.
 */
package com.elnono.spatial.utilities

import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.elnono.spatial.geo.models.AddPointMethod
import com.getbase.floatingactionbutton.FloatingActionButton

class MapSettings {
    // Google map settings
    var buildingsEnabled = false
        private set

    var trafficEnabled = false
    var compassEnabled = false
    var satelliteEnabled = false
    var styleFileName: String = "gstyle-standard.json"
        private set

    var myLocationEnabled = true
        private set

    var fabVisible = false
        private set

    var wptLabel: String= "WPT"
    var lineLabel: String = "Line"
    var polygonLabel: String = "Polygon"

    var autoPanEnabled: Boolean = true

    // Point adding method
    var addPointMethod : AddPointMethod = AddPointMethod.GPS_OR_CURSOR

    // Localization
    var language: String = "en"

    /**
     * Enables or disables default zoom controls of google map
     */
    fun setBuildingsEnabled(map: GoogleMap?, buildingsEnable: Boolean) {
        // The flag is stored as buildingsEnabled and handed to MapHelper.setZoomControls.
        buildingsEnabled = buildingsEnable
        if (map != null) MapHelper.setZoomControls(map, buildingsEnable)
    }

    fun setFabVisible(layout: FloatingActionButton?, isVisible: Boolean) {
        fabVisible = isVisible
        // GONE rather than INVISIBLE, so the hidden button takes no layout space.
        if (layout!=null) if (isVisible) layout.visibility = View.VISIBLE else layout.visibility = View.GONE
    }

    fun setMyLocationEnabled(map: GoogleMap?, isEnabled: Boolean) {
        myLocationEnabled = isEnabled
        if (map != null) map.isMyLocationEnabled = isEnabled
    }

    fun setStyleFileName(map: GoogleMap?, googleStyleFileName: String) {
        styleFileName = googleStyleFileName
        if (map != null) MapHelper.loadStyleFromFile(map, googleStyleFileName)
    }

}

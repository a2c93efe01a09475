/*
 * Places the map markers that a measurement draws: vertex pins, small circles at segment midpoints
 * and optional distance labels. Each add method builds MarkerOptions, puts the marker on the map
 * held by MapitApp.accessors.mapActivity and appends it to the matching public list, so subclasses
 * such as MeasurementSession can later remove and clear them. The display flags and segments are
 * plain mutable state that subclasses set before drawing.
 */
package com.elnono.spatial.sessions

import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.geo.models.Measurement
import com.elnono.spatial.simplegeotools.utils.Distance
import com.elnono.spatial.simplegeotools.utils.GeoUtils
import com.elnono.spatial.utilities.AppUtils
import com.elnono.spatial.utilities.MapUtils
import com.elnono.spatial.views.CircleBitmap

/**
 * Open so that sessions can extend it; the draggable check in addVertexMarker depends on the
 * runtime subclass.
 */
open class MeasurementOverlay {

    var measurement: Measurement = Measurement()

    var isShowDistances = false
    var lightText: Boolean = false
    var hintLabel: TextView? = null
    var statusLabel: TextView? = null
    var zoomLevel: Int = 0

    /**
     * MeasurementSession passes this to MeasurementHelper when an area is recomputed; it stays
     * null unless a caller sets it.
     */
    var segments: List<List<LatLng>>? = null

    val vertexMarkers = ArrayList<Marker>()
    val midpointMarkers = ArrayList<Marker>()
    val distanceMarkers = ArrayList<Marker>()

    fun addVertexMarker(ll: LatLng, i: Int) {
        val vertexMarkerOptions = MarkerOptions()
        vertexMarkerOptions.zIndex(5000f)
        vertexMarkerOptions.position(ll)
        // The index is carried in the snippet, so the vertex at index 3 is tagged VERTEX_3.
        vertexMarkerOptions.snippet("VERTEX_$i")
        vertexMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.green_marker_24))
        // the edited shape's vertices can be dragged to move them
        vertexMarkerOptions.draggable(this is GeometryEditSession)
        val marker = MapitApp.accessors.mapActivity?.googleMap?.addMarker(vertexMarkerOptions)
        // The double-bang throws when no activity or map is available, so in that case the marker
        // never reaches the list.
        vertexMarkers.add(marker!!)
    }

    fun addMidpointMarker(ll: LatLng, i: Int) {
        val markerOptions = MarkerOptions()
        markerOptions.position(ll)
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(CircleBitmap(ContextCompat.getColor(MapitApp.accessors.mapActivity!!, R.color.app_accent), AppUtils.dpToPx(6f, MapitApp.accessors.mapActivity!!)).createBitmap()))
        // Centers the circle bitmap on the midpoint instead of the default bottom-center anchor.
        markerOptions.anchor(0.5F, 0.5F)
        markerOptions.zIndex(5000f)
        markerOptions.draggable(false)
        markerOptions.snippet("MIDPOINT_$i")
        val midPointMarker = MapitApp.accessors.mapActivity?.googleMap?.addMarker(markerOptions)
        midpointMarkers.add(midPointMarker!!)
    }

    fun addDistanceMarker(l1: LatLng, l2: LatLng, d: Distance, f: Float) {
        // Labels are only created while distances are shown; any exception inside, including a
        // missing map, is caught and printed rather than propagated.
        if (isShowDistances) {
            try {
                val ds = MapUtils.roundTo(d.meters, 2).toString() + " " + d.unit.label
                val mp = GeoUtils.midpoint(l1, l2)
                val mdoptions = MarkerOptions()
                mdoptions.draggable(false)
                mdoptions.position(LatLng(mp.latitude, mp.longitude))
                // Opaque white (0xFFFFFFFF) for light text, otherwise opaque black (0xFF000000).
                val tca = if (lightText) -0x1 else -0x1000000
                mdoptions.icon(BitmapDescriptorFactory.fromBitmap(MapUtils.createLabelBitmap(R.drawable.mid_distance, ds, tca, MapUtils.dpToPx(10f, MapitApp.accessors.mapActivity!!).toInt())))
                mdoptions.snippet("MID_DISTANCE")
                mdoptions.rotation(d.tolerance.toFloat() - f)
                // With a negative tolerance the sign of f flips: tolerance 30 and f 10 give
                // rotation 20, while tolerance -30 and f 10 give -20.
                if (d.tolerance < 0) mdoptions.rotation(d.tolerance.toFloat() + f)
                val marker = MapitApp.accessors.mapActivity?.googleMap?.addMarker(mdoptions)
                distanceMarkers.add(marker!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}

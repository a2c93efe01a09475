/*
 * Runs an interactive measurement in which the points list becomes either a red polyline for
 * length or a translucent red polygon for area, with vertex markers and distance labels inherited
 * from MeasurementOverlay. setActive starts or ends a session, first clearing prior state and then
 * showing or hiding the info panel, and updateInfo shows the current mode. drawPolyline and
 * drawPolygon rebuild the whole shape from points each time and hand the points to
 * MeasurementHelper. undoLastPoint and removeShape change that state and then redraw.
 */
package com.elnono.spatial.sessions

import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.utilities.MapUtils

class MeasurementSession(mInfo: LinearLayout, lInfo: TextView) : MeasurementOverlay() {

    private var polyline: Polyline? = null
    private var polygon: Polygon? = null
    private var active: Boolean = false
    /**
     * Panel shown while active; in init its tv_one and tv_two children become the hint and status
     * labels.
     */
    private var infoLayout: LinearLayout
    private var infoLabel: TextView

    var isAreaMode = false

    val points = ArrayList<LatLng>()

    val isActive: Boolean
        get() = active

    init {
        infoLayout = mInfo
        infoLabel = lInfo

        hintLabel = mInfo.findViewById(R.id.tv_one)
        statusLabel = mInfo.findViewById(R.id.tv_two)
    }

    /**
     * Removes the points, vertex markers, distance labels and both shapes from the map.
     */
    private fun clearMeasurement() {
        points.clear()

        for (m in vertexMarkers) {
            m.remove()
        }
        vertexMarkers.clear()

        clearDistanceMarkers()

        if (polyline != null) polyline!!.remove()
        if (polygon != null) polygon!!.remove()
    }

    private fun clearDistanceMarkers() {
        for (mi in distanceMarkers) mi.remove()
        distanceMarkers.clear()
    }

    /**
     * Swaps the drawn shape to match isAreaMode: in area mode an existing polyline is removed and
     * the polygon drawn, otherwise the reverse; if the shape of the other mode is absent nothing
     * changes.
     */
    fun removeShape() {
        if (isAreaMode) {
            if (polyline != null) {
                polyline!!.remove()
                polyline = null
                drawPolygon()
            }
        } else {
            if (polygon != null) {
                polygon!!.remove()
                polygon = null
                drawPolyline()
            }
        }
    }

    fun setActive(a: Boolean) {
        active = a
        statusLabel?.text = ""
        // Each toggle starts from an empty measurement, so turning a session off and on again
        // discards the previous points.
        clearMeasurement()
        if (a) {
            infoLayout.visibility = View.VISIBLE
            updateInfo()
            hintLabel?.setText(R.string.insertVertex)
        } else {
            infoLayout.visibility = View.GONE
            updateInfo()
            hintLabel?.text = ""
        }
    }

    fun updateInfo() {
        if (active) {
            if (isAreaMode) {
                infoLabel.text = MapitApp.accessors.mapActivity?.getString(R.string.measureModeArea)
                infoLabel.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(MapitApp.accessors.mapActivity?.applicationContext!!, R.drawable.polygon_32_white), null, null, null)
                // The padding is in pixels, as compoundDrawablePadding expects.
                infoLabel.compoundDrawablePadding = 25
            } else {
                infoLabel.text = MapitApp.accessors.mapActivity?.getString(R.string.measureModeLine)
                infoLabel.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(MapitApp.accessors.mapActivity?.applicationContext!!, R.drawable.polyline_32_white), null, null, null)
                infoLabel.compoundDrawablePadding = 25
            }
        } else {
            infoLabel.text = ""
            infoLabel.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(MapitApp.accessors.mapActivity!!, R.drawable.one_x_one), null, null, null)
            infoLabel.compoundDrawablePadding = 0
        }
    }

    fun drawPolygon() {
        // Needs at least one point; with none, nothing is removed or drawn.
        if (points.size > 0) {
            if (polygon != null) polygon!!.remove()
            val polygonOptions = PolygonOptions().addAll(points).strokeWidth(MapUtils.dpToPx(1.5f, MapitApp.accessors.mapActivity!!)).strokeColor(Color.RED).fillColor(Color.parseColor("#50ff0000"))
            polygon = MapitApp.accessors.mapActivity?.googleMap?.addPolygon(polygonOptions)
            // Throws if the map was unavailable and no polygon was returned.
            polygon!!.zIndex = 5000f
            // Old labels are cleared before MeasurementHelper runs, so labels from the previous
            // shape are not kept alongside any it adds.
            clearDistanceMarkers()
            MeasurementHelper.updateAreaMeasurement(this@MeasurementSession, points, segments)
        }
    }

    fun drawPolyline() {
        if (points.size > 0) {
            if (polyline != null) polyline!!.remove()
            val polylineOptions = PolylineOptions().addAll(points).width(MapUtils.dpToPx(1.5f, MapitApp.accessors.mapActivity!!)).color(Color.RED)
            polyline = MapitApp.accessors.mapActivity?.googleMap?.addPolyline(polylineOptions)
            polyline!!.zIndex = 5000f
            clearDistanceMarkers()
            MeasurementHelper.updatePathMeasurement(this, points)
        }
    }


    fun undoLastPoint() {
        if (points.size > 0) {
            try {
                // The last marker is removed before the last point, so an empty marker list throws
                // before points change; the exception is printed and points stay as they were.
                // This assumes one vertex marker per point.
                val mk = vertexMarkers[vertexMarkers.size - 1]
                mk.remove()
                vertexMarkers.removeAt(vertexMarkers.size - 1)
                points.removeAt(points.size - 1)
                if (isAreaMode) drawPolygon() else drawPolyline()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}

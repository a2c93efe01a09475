/*
 * Shows a route on a GoogleMap and snaps a location onto a list of vertices. nearestPoint walks
 * the segments, ranks each with distanceToSegment and takes the snapped point from
 * nearestPointOnSegment. Both helpers project into a plane centred on the query point to find the
 * foot of the perpendicular, and distanceToSegment measures in metres on the WGS84 ellipsoid.
 * showRoute and removePolyline manage the one polyline held in polyline.
 */
package com.elnono.spatial.gps.geometry

import android.graphics.Color
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CustomCap
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Dot
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.elnono.spatial.R
import com.elnono.spatial.simplegeotools.utils.Datums
import com.elnono.spatial.simplegeotools.utils.GeoUtils
import com.elnono.spatial.simplegeotools.utils.VincentyDistance
import com.elnono.spatial.simplegeotools.utils.LengthUnit

class RouteOverlay(mMap: GoogleMap) {

    private val map: GoogleMap = mMap
    private val dashLength = 30
    private val gapLength = 30
    private val dash = Dash(dashLength.toFloat())
    private val gap = Gap(gapLength.toFloat())
    private val dot = Dot()
    private val pattern = listOf(dash, gap)
    private var polyline: Polyline? = null


    // calculation of minimal distance from point to line
    private fun distanceToSegment(point: LatLng, start: LatLng, end: LatLng): Double {
        // A zero-length segment reduces to its point, and it also keeps the k formula below from
        // dividing by zero.
        if (start == end) {
            return VincentyDistance.inverse(end.latitude, end.longitude, point.latitude, point.longitude, Datums.WGS84.getEllipsoid(), LengthUnit.M).getMeters();
        }
        val d =
            GeoUtils.lambertProject(point.latitude, point.longitude, point.latitude, point.longitude)
        val a =
            GeoUtils.lambertProject(start.latitude, start.longitude, point.latitude, point.longitude)
        val b =
            GeoUtils.lambertProject(end.latitude, end.longitude, point.latitude, point.longitude)

        val ab = doubleArrayOf(b.y - a.y, b.x - a.x) // from point A to B
        val perp = doubleArrayOf(-ab[1], ab[0]) // perpendicular to AB
        // k is the fraction along AB where the perpendicular through D meets it, from solving a +
        // k·ab = d + t·perp with both vectors stored as (y, x); outside 0..1 the nearest point is
        // an endpoint.
        val k = (a.y - d.y - a.x * perp[0] / perp[1] + d.x * perp[0] / perp[1]) / (perp[0] * ab[1] / perp[1] - ab[0])
        if (k <= 0) return VincentyDistance.inverse(point.latitude, point.longitude, start.latitude, start.longitude, Datums.WGS84.getEllipsoid(), LengthUnit.M).getMeters(); // For control of out of range
        if (k >= 1) return VincentyDistance.inverse(point.latitude, point.longitude, end.latitude, end.longitude, Datums.WGS84.getEllipsoid(), LengthUnit.M).getMeters(); // For control of out of range

        val ab2 = point // point d
        // The foot is interpolated in latitude and longitude, so k = 0.5 between (0,0) and (4,4)
        // gives (2,2).
        val ab3 = LatLng(start.latitude + k * (end.latitude - start.latitude), start.longitude + k * (end.longitude - start.longitude))
        return VincentyDistance.inverse(ab2.latitude, ab2.longitude, ab3.latitude, ab3.longitude, Datums.WGS84.getEllipsoid(), LengthUnit.M).getMeters();

    }

    // return nearest point on line from given vertex
    private fun nearestPointOnSegment(point: LatLng, start: LatLng, end: LatLng): LatLng {
        // Must compute k exactly as distanceToSegment does, since nearestPoint ranks with one and
        // snaps with the other.
        if (start == end) return start

        val d =
            GeoUtils.lambertProject(point.latitude, point.longitude, point.latitude, point.longitude)
        val a =
            GeoUtils.lambertProject(start.latitude, start.longitude, point.latitude, point.longitude)
        val b =
            GeoUtils.lambertProject(end.latitude, end.longitude, point.latitude, point.longitude)

        val ab = doubleArrayOf(b.y - a.y, b.x - a.x) // from point A to B
        val perp = doubleArrayOf(-ab[1], ab[0]) // perpendicular to AB
        val k = (a.y - d.y - a.x * perp[0] / perp[1] + d.x * perp[0] / perp[1]) / (perp[0] * ab[1] / perp[1] - ab[0])
        if (k <= 0) return start // For control of out of range
        if (k >= 1) return end // For control of out of range

        return LatLng(start.latitude + (end.latitude - start.latitude) * k, start.longitude + k * (end.longitude - start.longitude))
    }

    fun removePolyline(){
        polyline?.remove()
    }
    // return nearest point from given poly Line coordinates
    fun nearestPoint(point: LatLng?, lineArray: List<LatLng>?, type: Int): LatLng? {
        // A null point or list returns point unchanged, and an empty list skips the loop with the
        // same result.
        if (point==null || lineArray==null) return point
        var distance: Double
        var minDistance = -1.0
        var result = point
        val listSize = lineArray.size
        for (indx in 0 until listSize) {
            val pt1: LatLng = lineArray[indx]
            var nIndx = indx + 1
            // Type 2 closes the ring: three vertices give segments 0-1, 1-2, 2-0; otherwise the
            // last pairs with itself, giving 0-1, 1-2, 2-2.
            if (type == 2) {
                nIndx = if (nIndx >= lineArray.size) 0 else nIndx
            } else {
                nIndx = if (nIndx >= lineArray.size) indx else nIndx
            }
            val pt2 = lineArray[nIndx]
            distance = distanceToSegment(point, pt1, pt2)
            // -1 means nothing is measured yet; strict < keeps the first of equally near segments.
            if (minDistance == -1.0 || distance < minDistance) {
                result = nearestPointOnSegment(point, pt1, pt2)
                minDistance = distance
            }
        }
        return result
    }

    // show sequence of vertices on map
    fun showRoute(linePoints: ArrayList<LatLng>) {
        polyline?.remove()
        polyline = map.addPolyline(
            PolylineOptions()
                .addAll(linePoints)
                .width(2f)
                .color(Color.RED)
                .pattern(pattern)
                .endCap(CustomCap(BitmapDescriptorFactory.fromResource(R.drawable.arrow24a), 3f))
        )
        polyline!!.setZIndex(2000f)

    }
}

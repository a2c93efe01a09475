/*
 * Measures polylines and polygons given as LatLng lists and writes the results either to a pair of
 * TextViews or to a MeasurementOverlay session. Path lengths add up Vincenty inverse distances on
 * the WGS84 ellipsoid over consecutive vertex pairs, and polygon perimeters also add the closing
 * edge from the last vertex back to the first. Areas project each vertex with a Lambert projection
 * centred on the ring's first vertex, append that first point again to close the ring, and pass
 * the planar coordinates to PolygonAreaCalculator; the areas of any holes from holeArea are then
 * subtracted. Length and area units are read from MapitApp.accessors on every call, and the two
 * update methods also store a Measurement on the session after refreshing its labels.
 */
package com.elnono.spatial.sessions

import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.geo.models.Measurement
import com.elnono.spatial.simplegeotools.utils.Area
import com.elnono.spatial.simplegeotools.utils.Datums
import com.elnono.spatial.simplegeotools.utils.Distance
import com.elnono.spatial.simplegeotools.utils.GeoUtils
import com.elnono.spatial.simplegeotools.utils.PolygonAreaCalculator
import com.elnono.spatial.simplegeotools.utils.VincentyDistance
import com.elnono.spatial.utilities.MapUtils

object MeasurementHelper {

    /**
     * Sums the geodesic lengths of consecutive segments, so three points A, B, C give A-B plus
     * B-C. Returns null when there are fewer than two points or when the total is not positive.
     */
    fun computePathDistance(points: List<LatLng>): Distance? {
        if (points.size > 1) {
            var distanceCumm = 0.0
            val distance = Distance()
            distance.meters = 0.0
            distance.unit = MapitApp.accessors.lengthUnit

            // Runs size-1 times; index i+1 is always in range because the last vertex only ever
            // appears as an endpoint.
            for (i in 0 until points.size - 1) {
                val lat0 = points[i].latitude
                val lon0 = points[i].longitude

                val lat1 = points[i + 1].latitude
                val lon1 = points[i + 1].longitude
                try {
                    val result = VincentyDistance.inverse(
                        lat0,
                        lon0,
                        lat1,
                        lon1,
                        Datums.WGS84.ellipsoid,
                        MapitApp.accessors.lengthUnit
                    )
                    // A null result from the inverse solution adds nothing to the total.
                    distanceCumm += result?.meters ?: 0.0
                } catch (e: Exception) {
                    // A segment that throws is logged and skipped, so the returned total can cover
                    // only part of the path instead of the whole call failing.
                    e.printStackTrace()
                }

            }
            // A zero total, for example when every vertex is the same point or every segment
            // failed, gives null rather than a zero-length Distance.
            if (distanceCumm > 0) {
                val pathDistance = Distance()
                pathDistance.meters = distanceCumm
                pathDistance.unit = MapitApp.accessors.lengthUnit
                return pathDistance
            }
        }
        return null
    }

    /**
     * Uses the same segment summation as computePathDistance, but writes a length label to tv1 and
     * the vertex count to tv2 instead of returning a value.
     */
    fun showPathLength(tv1: TextView, tv2: TextView, points: List<LatLng>) {
        if (points.size > 1) {
            val distance = Distance()
            distance.meters = 0.0

            var distanceCumm = 0.0
            for (i in 0 until points.size - 1) {
                val lat0 = points[i].latitude
                val lon0 = points[i].longitude
                val lat1 = points[i + 1].latitude
                val lon1 = points[i + 1].longitude

                try {
                    val result = VincentyDistance.inverse(
                        lat0,
                        lon0,
                        lat1,
                        lon1,
                        Datums.WGS84.ellipsoid,
                        MapitApp.accessors.lengthUnit
                    )
                    distanceCumm += result?.meters ?: 0.0

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            // With a zero total both views keep their previous text and visibility.
            if (distanceCumm > 0) {
                val pathDistance = Distance()
                pathDistance.meters = distanceCumm
                pathDistance.unit = MapitApp.accessors.lengthUnit

                // Only the displayed figure goes through MapUtils.roundTo(…, 2); the running total
                // itself stays unrounded.
                val value = MapUtils.roundTo(distanceCumm, 2)

                // The label uses the same lengthUnit that was passed to VincentyDistance.inverse,
                // so the number and its unit come from one setting.
                val length = "L: $value ${MapitApp.accessors.lengthUnit.label}"
                tv1.text = length
                tv1.visibility = View.VISIBLE

                // Shows the number of vertices, not segments: four points give a count of 4 for
                // three segments.
                val message = "${MapitApp.accessors.mapActivity?.resources?.getText(R.string.txt_points_no)}: ${points.size}"
                tv2.text = message
                tv2.visibility = View.VISIBLE
            }
        } else {
            // With fewer than two points, tv1 shows the add-vertex prompt and tv2 is cleared;
            // visibility is left unchanged.
            tv1.text = MapitApp.accessors.mapActivity?.getString(R.string.addVertex)
            tv2.text = ""
        }
    }


    /**
     * Returns null for fewer than three vertices. Otherwise it returns the calculator's Area, with
     * its value replaced by the rounded outer area minus the summed hole areas.
     */
    fun computeArea(points: List<LatLng>, excluded: List<List<LatLng>>?): Area? {
        var area: Area? = null
        if (points.size > 2) {
            val x = ArrayList<Double>()
            val y = ArrayList<Double>()

            //set center for lambert projection at the first vertex.
            val lat2: Double
            val lon2: Double
            lat2 = points[0].latitude
            // Every vertex is projected around this same centre, so all planar coordinates share
            // one origin.
            lon2 = points[0].longitude


            // x and y grow in step and keep the vertex order, which the polygon area calculation
            // relies on.
            for (i in points.indices) {
                val pt = GeoUtils.lambertProject(points[i].latitude, points[i].longitude, lat2, lon2)!!
                x.add(pt.x)
                y.add(pt.y)
            }

            //close polygon
            val point = GeoUtils.lambertProject(points[0].latitude, points[0].longitude, lat2, lon2)!!
            x.add(point.x)
            y.add(point.y)

            // The area is computed in the planar projected coordinates, in the configured area
            // unit.
            area = PolygonAreaCalculator.calculateArea(x, y, false, MapitApp.accessors.areaUnit)
            val roundedArea = MapUtils.roundTo(area.value, 2)

            // For example, an outer area of 1000.004 rounds to 1000.0; with holes of 120.5 and
            // 30.25 the stored value becomes 849.25. An empty hole list subtracts 0.0.
            area.value = if (excluded != null) roundedArea - holeArea(excluded) else roundedArea
        }

        return area
    }

    /**
     * Sums the projected areas of every inner ring that has at least three vertices and rounds the
     * total once at the end. A null list is never passed here, and an empty list returns 0.0.
     */
    private fun holeArea(excluded: List<List<LatLng>>): Double {
        var sum = 0.0
        if (excluded.size > 0) {
            for (internalRing in excluded) {

                // Rings with two or fewer vertices are skipped and add nothing to the sum.
                if (internalRing.size > 2) {
                    val x = ArrayList<Double>()
                    val y = ArrayList<Double>()

                    //set center for lambert projection at the first vertex.
                    val lat2 = internalRing[0].latitude
                    // Each hole is projected around its own first vertex, not around the outer
                    // ring's centre.
                    val lon2 = internalRing[0].longitude

                    for (i in internalRing.indices) {
                        val pt = GeoUtils.lambertProject(
                            internalRing[i].latitude,
                            internalRing[i].longitude,
                            lat2,
                            lon2
                        )!!
                        x.add(pt.x)
                        y.add(pt.y)
                    }

                    //close polygon
                    val point = GeoUtils.lambertProject(
                        internalRing[0].latitude, internalRing[0].longitude, lat2,
                        lon2
                    )!!
                    x.add(point.x)
                    y.add(point.y)

                    val areaHole =
                        PolygonAreaCalculator.calculateArea(x, y, false, MapitApp.accessors.areaUnit)
                    // Hole areas are added unrounded; rounding happens only once on the total
                    // below.
                    sum += areaHole.value

                }
            }
        }

        // Rounding the total rather than each hole keeps rounding steps from adding up when there
        // are many holes.
        sum = MapUtils.roundTo(sum, 2)
        return sum
    }

    /**
     * Computes the area the same way as computeArea, plus a perimeter that includes the closing
     * edge. Area and perimeter go together into tv1, and the vertex count goes into tv2.
     */
    fun showAreaAndPerimeter(
        tv1: TextView,
        tv2: TextView,
        points: List<LatLng>,
        excluded: List<List<LatLng>>?
    ) {
        if (points.size > 2) {
            val x = ArrayList<Double>()
            val y = ArrayList<Double>()

            //set center for lambert projection at the first vertex.
            val lat2: Double
            val lon2: Double
            lat2 = points[0].latitude
            lon2 = points[0].longitude

            var area: Area

            for (i in points.indices) {
                val pt = GeoUtils.lambertProject(points[i].latitude, points[i].longitude, lat2, lon2)!!
                x.add(pt.x)
                y.add(pt.y)
            }

            //close polygon
            val point = GeoUtils.lambertProject(points[0].latitude, points[0].longitude, lat2, lon2)!!
            x.add(point.x)
            y.add(point.y)

            var distanceCumm = 0.0
            // Visits every vertex, so n vertices give n edges: for A, B, C the edges are A-B, B-C
            // and C-A.
            for (i in points.indices) {
                var lat0 = 0.0
                var lon0 = 0.0
                var lat1 = 0.0
                var lon1 = 0.0

                // the last edge wraps around to the first vertex
                if (i < points.size - 1) {
                    lat0 = points[i].latitude
                    lon0 = points[i].longitude

                    lat1 = points[i + 1].latitude
                    lon1 = points[i + 1].longitude
                } else {
                    lat0 = points[i].latitude
                    lon0 = points[i].longitude

                    lat1 = points[0].latitude
                    lon1 = points[0].longitude
                }

                try {
                    val result = VincentyDistance.inverse(
                        lat0,
                        lon0,
                        lat1,
                        lon1,
                        Datums.WGS84.ellipsoid,
                        MapitApp.accessors.lengthUnit
                    )

                    // A null result leaves that edge out of the perimeter.
                    if (result != null) {
                        distanceCumm += result.meters

                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            val distance = Distance()
            distance.meters = distanceCumm
            distance.unit = MapitApp.accessors.lengthUnit

            area = PolygonAreaCalculator.calculateArea(x, y, false, MapitApp.accessors.areaUnit)
            val roundedArea = MapUtils.roundTo(area.value, 2)
            // The perimeter is rounded only after every edge has been added.
            distanceCumm = MapUtils.roundTo(distanceCumm, 2)

            // The area label takes its unit from area.unit, while the perimeter label uses
            // lengthUnit, so the two units may differ.
            val areaValue = if (excluded != null) roundedArea - holeArea(excluded) else roundedArea

            val areaText = "A: $areaValue ${area.unit.label}"
            tv1.text = areaText
            tv1.visibility = View.VISIBLE

            val distLabel = "P: $distanceCumm ${MapitApp.accessors.lengthUnit.label}"
            // Appends the perimeter to the area text already in tv1, giving text of the form "A:
            // 849.25 <area unit>, P: 120.5 <length unit>".
            tv1.text = "${tv1.text}, $distLabel"

            val linePointsLabel = "${MapitApp.accessors.mapActivity?.resources?.getText(R.string.txt_points_no)}: ${points.size}"
            tv2.text = linePointsLabel
            tv2.visibility = View.VISIBLE
        } else {
            // With fewer than three vertices, the prompt replaces any earlier area text.
            tv1.text = MapitApp.accessors.mapActivity?.getString(R.string.addVertex)
            tv2.text = ""
        }
    }

    /**
     * Measures a path into the session's hint and status labels. It can add a distance marker per
     * segment, and it stores a path Measurement when the total is positive. Both labels are
     * dereferenced with !!, so the session must have them set.
     */
    fun updatePathMeasurement(session: MeasurementOverlay, points: ArrayList<LatLng>) {
        val textViewMain = session.hintLabel
        val textViewLabel = session.statusLabel

        if (points.size > 1) {
            var distanceCumm = 0.0
            // Overwritten by each segment's result, so after the loop it holds the result of the
            // last segment whose inverse call completed.
            var distance: Distance? = Distance()
            distance!!.meters = 0.0
            for (i in 0 until points.size - 1) {
                val lat0 = points[i].latitude
                val lon0 = points[i].longitude
                val lat1 = points[i + 1].latitude
                val lon1 = points[i + 1].longitude

                try {
                    distance = VincentyDistance.inverse(
                        lat0,
                        lon0,
                        lat1,
                        lon1,
                        Datums.WGS84.ellipsoid,
                        MapitApp.accessors.lengthUnit
                    )
                    // Markers are added while the loop runs, one per segment, using that segment's
                    // endpoints and Distance together with a fixed 90f argument.
                    if (session.isShowDistances) {
                        session.addDistanceMarker(
                            LatLng(lat0, lon0), LatLng(
                                lat1, lon1
                            ), distance!!, (90).toFloat()
                        )
                    }

                    // The total only grows when the call returned a result; a null result adds 0.
                    distanceCumm += distance?.meters ?: 0.0

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            // A zero total skips both the label updates and the stored Measurement, so the session
            // keeps its previous measurement.
            if (distanceCumm > 0) {
                val pathDistance = Distance()
                pathDistance.meters = distanceCumm
                pathDistance.unit = MapitApp.accessors.lengthUnit

                val value = MapUtils.roundTo(distanceCumm, 2)

                // bearing of the last segment
                var bearing = 0.0
                if (distance != null) {
                    // The bearing is read from the uncertainty field of the last segment's
                    // Distance and passed through MapUtils.roundTo(…, 1).
                    bearing = distance.uncertainty

                    bearing = MapUtils.roundTo(bearing, 1)
                }

                // negative bearings are shown in the 0..360 range
                val bearingShown = if (bearing < 0) 180 + (180 + bearing) else bearing

                // For example, a bearing of -45.0 is shown as 315.0, while 45.0 is shown
                // unchanged, each followed by a degree sign.
                val bearingFormatted = "${bearingShown}\u00b0"

                var length = "L: $value ${MapitApp.accessors.lengthUnit.label}"
                // The hint label gets the length, and the status label below gets the bearing.
                textViewMain!!.text = length

                textViewMain.visibility = View.VISIBLE

                var bearingLabel = "${MapitApp.accessors.mapActivity?.resources?.getText(R.string.txt_bearing)} $bearingFormatted"
                textViewLabel!!.text = bearingLabel
                textViewLabel.visibility = View.VISIBLE


                // The Measurement stores the unrounded total length and the bearing from before
                // the 0..360 shift, so it can hold a negative value even though the label does
                // not.
                val pathMeasurement = Measurement()
                pathMeasurement.measurementLength = pathDistance
                pathMeasurement.bearing = bearing
                // Path measurements set geometryType 1; updateAreaMeasurement sets 2 for polygons.
                pathMeasurement.geometryType = 1
                session.measurement = pathMeasurement
            }
        } else {
            // With fewer than two points, the prompt goes to the hint label and the status label
            // is cleared.
            textViewMain!!.text = MapitApp.accessors.mapActivity?.getString(R.string.addVertex)
            textViewLabel!!.text = ""
        }

    }

    /**
     * Polygon version of updatePathMeasurement: the area goes to the hint label, the perimeter to
     * the status label, and a geometryType 2 Measurement is stored on the session.
     */
    fun updateAreaMeasurement(
        session: MeasurementOverlay,
        points: ArrayList<LatLng>,
        excluded: List<List<LatLng>>?
    ) {
        val textViewMain = session.hintLabel
        val textViewLabel = session.statusLabel

        if (points.size > 2) {
            val x = ArrayList<Double>()
            val y = ArrayList<Double>()

            //set center for lambert projection at the first vertex.
            val lat2: Double
            val lon2: Double
            lat2 = points[0].latitude
            lon2 = points[0].longitude

            var area: Area

            for (i in points.indices) {
                val pt = GeoUtils.lambertProject(points[i].latitude, points[i].longitude, lat2, lon2)!!
                x.add(pt.x)
                y.add(pt.y)
            }

            //close polygon
            val point = GeoUtils.lambertProject(points[0].latitude, points[0].longitude, lat2, lon2)!!
            x.add(point.x)
            y.add(point.y)

            var distanceCumm = 0.0
            for (i in points.indices) {
                var lat0 = 0.0
                var lon0 = 0.0
                var lat1 = 0.0
                var lon1 = 0.0

                // the last edge wraps around to the first vertex
                if (i < points.size - 1) {
                    lat0 = points[i].latitude
                    lon0 = points[i].longitude

                    lat1 = points[i + 1].latitude
                    lon1 = points[i + 1].longitude
                } else {
                    lat0 = points[i].latitude
                    lon0 = points[i].longitude

                    lat1 = points[0].latitude
                    lon1 = points[0].longitude
                }

                try {
                    val result = VincentyDistance.inverse(
                        lat0,
                        lon0,
                        lat1,
                        lon1,
                        Datums.WGS84.ellipsoid,
                        MapitApp.accessors.lengthUnit
                    )

                    if (result != null) {
                        // When distances are shown, every edge gets a marker, including the
                        // closing edge from the last vertex to the first.
                        if (session.isShowDistances) {
                            session.addDistanceMarker(
                                LatLng(lat0, lon0), LatLng(
                                    lat1, lon1
                                ), result, (90).toFloat()
                            )
                        }
                        // Only non-null results are added, the same as in showAreaAndPerimeter.
                        distanceCumm += result.meters
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            val distance = Distance()
            distance.meters = distanceCumm
            distance.unit = MapitApp.accessors.lengthUnit

            area = PolygonAreaCalculator.calculateArea(x, y, false, MapitApp.accessors.areaUnit)
            val roundedArea = MapUtils.roundTo(area.value, 2)
            // The rounded perimeter is used only for the label; the Distance built above keeps the
            // unrounded sum.
            distanceCumm = MapUtils.roundTo(distanceCumm, 2)

            // Subtracting holes only changes the displayed figure here; area.value itself is not
            // reassigned.
            val areaValue = if (excluded != null) roundedArea - holeArea(excluded) else roundedArea

            var areaText = "A: $areaValue ${area.unit.label}"
            textViewMain!!.text = areaText
            textViewMain.visibility = View.VISIBLE

            var distLabel = "P: $distanceCumm ${MapitApp.accessors.lengthUnit.label}"
            // Unlike showAreaAndPerimeter, the perimeter goes to its own label instead of being
            // appended to the area text.
            textViewLabel!!.text = distLabel
            textViewLabel.visibility = View.VISIBLE

            val polyMeasurement = Measurement()
            // The stored perimeter is the unrounded sum. measurementArea receives the calculator's
            // Area as returned, without the rounding and hole subtraction that the label shows.
            polyMeasurement.setPerimeter(distance!!)
            polyMeasurement.measurementArea = area
            polyMeasurement.geometryType = 2
            // Replaces the session's measurement on every update that has at least three vertices.
            session.measurement = polyMeasurement
        } else {
            // With fewer than three vertices, the session's stored measurement is left untouched.
            textViewMain!!.text = MapitApp.accessors.mapActivity?.getString(R.string.addVertex)
            textViewLabel!!.text = ""
        }

    }

}

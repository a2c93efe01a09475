/*
 * Guides the user from GPS fixes toward a map feature through an on-screen panel with text, two
 * compass arrows and a route line. The constructor picks the target as the feature's nearest
 * point, adds the two arrows to the panel and starts in a waiting state. Each updatePosition call
 * recomputes the target and places a tail point a short arc behind the user. It then measures the
 * Vincenty distance to the target, draws a two-point line and calls updateArrows, which turns the
 * fix's bearing plus magnetic declination into a turn angle for updateDirection. The navigating
 * flag, rotateMap, geomagneticField and the tail coordinates carry state between fixes, and
 * stopNavigation and dismiss tear the display down.
 */
package com.elnono.spatial.gps.geometry

import android.app.Activity
import android.graphics.Color
import android.hardware.GeomagneticField
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.geo.Point
import com.elnono.spatial.geo.models.MapFeature
import com.elnono.spatial.simplegeotools.utils.Ellipsoids
import com.elnono.spatial.simplegeotools.utils.VincentyDistance
import com.elnono.spatial.simplegeotools.utils.LengthUnit
import com.elnono.spatial.utilities.MapHelper
import com.elnono.spatial.utilities.MapUtils
import com.elnono.spatial.utilities.PreferenceStore

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

import mil.nga.geopackage.map.geom.GoogleMapShapeType
import mil.nga.geopackage.map.geom.MultiLatLng
import mil.nga.geopackage.map.geom.MultiMarker
import mil.nga.geopackage.map.geom.MultiPolygon
import mil.nga.geopackage.map.geom.MultiPolygonOptions
import mil.nga.geopackage.map.geom.MultiPolyline
import mil.nga.geopackage.map.geom.MultiPolylineOptions
import mil.nga.sf.GeometryType

/**
 * currentPosition must be non-null at construction, because init reaches computeDestination, which
 * dereferences it with !!.
 */
class NavigationPanel(
    private val activity: Activity,
    private val map: GoogleMap,
    private val destination: MapFeature,
    private var currentPosition: Point?
) {

    /**
     * Set by startNavigation and cleared only by stopNavigation; updatePosition calls
     * startNavigation again whenever it is false.
     */
    private var navigating = false
    /**
     * Filled from distance.getUncertainty() in updatePosition; updateArrows uses it as a degree
     * value against the azimuth, not as a length.
     */
    private var remainingDistance = 0.0
    /**
     * Rebuilt on every fix so its declination follows the latest position; null before the first
     * successful build and after stopNavigation.
     */
    private var geomagneticField: GeomagneticField? = null
    /**
     * Stays null until nearestPoint first succeeds; later failures keep the previous value.
     */
    private var targetPoint: Point? = null
    /**
     * Read from preferences on each startNavigation; when true, updateArrows turns the map to the
     * corrected azimuth.
     */
    private var rotateMap = false
    /**
     * Tail coordinates are held in radians; a latitude of 0.0 marks that no tail has been placed
     * yet.
     */
    private var tailLatitude = 0.0
    private var tailLongitude = 0.0
    /**
     * Serves both as the tail offset fed into angularDistance and as the threshold compared with
     * getMeters() in updatePosition.
     */
    private val unitFactor = 2.0
    /**
     * Arc in radians fed to the destination-point formula in updatePosition; with unitFactor 2.0
     * it is about 3.14e-7.
     */
    private val angularDistance = unitFactor / 6371000

    private var destinationLabel: String? = ""
    /**
     * Owns the drawn route line: showRoute redraws it on each fix, and removePolyline clears it
     * when waiting or stopping.
     */
    private val routeOverlay = RouteOverlay(map)

    private val navigationLayout: LinearLayout = activity.findViewById(R.id.navigateTo)
    private val distanceText: TextView = navigationLayout.findViewById(R.id.navigateToText)
    private val angleText: TextView = navigationLayout.findViewById(R.id.navigateToAngleText)
    private val infoText: TextView = navigationLayout.findViewById(R.id.navinfo)
    private val titleText: TextView = navigationLayout.findViewById(R.id.navtitle)
    private val arrowsContainer: RelativeLayout = navigationLayout.findViewById(R.id.arrowsContainer)

    /**
     * Added to arrowsContainer after headArrow in init, so it is drawn on top of it; it is only
     * ever rotated, never recolored.
     */
    private val tailArrow = CompassView(activity, 1)
    private val headArrow = CompassView(activity, 0)

    /**
     * showTitle runs last and ends in startNavigation, so a new panel is already navigating and
     * shows the waiting text.
     */
    init {
        destinationLabel = destination!!.label
        computeDestination()
        arrowsContainer.visibility = View.GONE
        arrowsContainer.addView(headArrow)
        arrowsContainer.addView(tailArrow)
        showTitle()
    }

    /**
     * Returns the position for the feature as seen from startPoint; point shapes ignore startPoint
     * and return their own position, while line and polygon shapes defer to
     * routeOverlay.nearestPoint.
     */
    private fun nearestPoint(
        routeOverlay: RouteOverlay,
        startPoint: LatLng,
        feature: MapFeature
    ): LatLng? {
        // Multi geometries use only their first member. Lines pass 1 and polygons pass 2 to
        // routeOverlay.nearestPoint. Other geometry types, or any exception, return null, and
        // computeDestination then keeps the previous target.
        try {
            val googleMapShape = feature.googleMapShape!!
            when (googleMapShape.getGeometryType()) {
                GeometryType.POINT -> {
                    return if (googleMapShape.getShapeType() === GoogleMapShapeType.MARKER) {
                        val marker = googleMapShape.getShape() as Marker
                        marker.position
                    } else {
                        // A point shape that is not a marker is cast straight to LatLng; any other
                        // shape object fails the cast and ends in the catch.
                        googleMapShape.getShape() as LatLng
                    }
                }
                GeometryType.MULTIPOINT -> {
                    val multiMarker: MultiMarker
                    return if (googleMapShape.getShapeType() === GoogleMapShapeType.MULTI_MARKER) {
                        multiMarker = googleMapShape.getShape() as MultiMarker
                        multiMarker.markers[0].position
                    } else {
                        val multiLatLng = googleMapShape.getShape() as MultiLatLng
                        multiLatLng.latLngs[0]
                    }
                }
                GeometryType.LINESTRING -> {
                    val poly: Polyline?
                    return if (googleMapShape.getShapeType() === GoogleMapShapeType.POLYLINE) {
                        poly = googleMapShape.getShape() as Polyline
                        routeOverlay.nearestPoint(
                            startPoint,
                            poly.points, 1
                        )
                    } else {
                        val polyOps = googleMapShape.getShape() as PolylineOptions
                        routeOverlay.nearestPoint(
                            startPoint,
                            polyOps.points, 1
                        )
                    }
                }
                GeometryType.MULTILINESTRING -> {
                    val multiPoly: MultiPolyline?
                    return if (googleMapShape.getShapeType() === GoogleMapShapeType.MULTI_POLYLINE) {
                        multiPoly = googleMapShape.getShape() as MultiPolyline?
                        val polyline = multiPoly!!.polylines[0]
                        routeOverlay.nearestPoint(
                            startPoint,
                            polyline.points, 1
                        )
                    } else {
                        val multiPolyLineOps = googleMapShape.getShape() as MultiPolylineOptions
                        val polyLineOps = multiPolyLineOps.polylineOptions[0]
                        routeOverlay.nearestPoint(
                            startPoint,
                            polyLineOps.points, 1
                        )
                    }
                }
                GeometryType.POLYGON -> {
                    val polygon: Polygon?
                    return if (googleMapShape.getShapeType() === GoogleMapShapeType.POLYGON) {
                        polygon = googleMapShape.getShape() as Polygon?
                        routeOverlay.nearestPoint(
                            startPoint,
                            polygon!!.points, 2
                        )
                    } else {
                        val polygonOps = googleMapShape.getShape() as PolygonOptions
                        routeOverlay.nearestPoint(
                            startPoint,
                            polygonOps.points, 2
                        )
                    }
                }
                GeometryType.MULTIPOLYGON -> {
                    val multiPolygon: MultiPolygon?
                    return if (googleMapShape.getShapeType() === GoogleMapShapeType.MULTI_POLYGON) {
                        multiPolygon = googleMapShape.getShape() as MultiPolygon?
                        val polyline = multiPolygon!!.polygons[0]
                        routeOverlay.nearestPoint(
                            startPoint,
                            polyline.points, 2
                        )
                    } else {
                        val multiPolygonOptions = googleMapShape.getShape() as MultiPolygonOptions
                        val polygonOptions = multiPolygonOptions.polygonOptions[0]
                        routeOverlay.nearestPoint(
                            startPoint,
                            polygonOptions.points, 2
                        )
                    }
                }
                else -> {
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Relies on updatePosition having just set remainingDistance, and shows the full live UI
     * before deciding whether arrows can be drawn.
     */
    private fun updateArrows() {
        var azimuth: Float
        showNavigationUI()
        // A bearing of -1 or below means the fix has no heading, so hideArrows leaves only the
        // text.
        if (currentPosition!!.bearing > -1) {
            azimuth = currentPosition!!.bearing
            if (geomagneticField != null) {
                // Adds the latest field's declination in degrees; skipped when no field could be
                // built.
                azimuth += geomagneticField!!.declination
            }
            if (rotateMap) {
                MapHelper.setBearing(azimuth, map)
            }
            // This simplifies to 360 - azimuth + remainingDistance, taken into 0..360. For example,
            // azimuth 90 and remainingDistance 45 give 315, which updateDirection reads as "turn
            // left: 45°"; azimuth 0 and remainingDistance 90 give 90, "turn right: 90°".
            val angle = ((180 - (azimuth - (remainingDistance + 180))) % 360 + 360) % 360
            // The tail arrow counter-rotates by the azimuth alone, so its angle does not depend on
            // the target.
            val angle2 = -azimuth
            updateDirection(angle, angle2.toDouble())
        } else {
            hideArrows()
        }
    }

    /**
     * Leaves the panel and the distance text as they were, hiding only the turn hint and the
     * arrows.
     */
    private fun hideArrows() {
        navigationLayout.visibility = View.VISIBLE
        angleText.visibility = View.GONE
        arrowsContainer.visibility = View.GONE
    }

    /**
     * angle is in 0..360 degrees. From 355 through 5 the arrow is green with go-ahead, from 135 to
     * 225 it is red, and otherwise yellow. For example, 200 gives red and "turn left: 160°", while
     * exactly 180 reads "turn right: 180°".
     */
    private fun updateDirection(angle: Double, angle2: Double) {
        var direction = ""
        var color = Color.YELLOW
        if (angle >= 135 && angle <= 225) {
            color = Color.RED
        }

        //Check alignment with destination
        if (angle >= 355 || angle <= 5) {
            direction = "" + activity.getString(R.string.goAhead)
            color = Color.GREEN
        } else {
            // The left band shows the turn the other way round as 360 - angle, so 350 reads as
            // 10°.
            if (angle < 355 && angle > 180) {
                direction = "" + activity.getString(R.string.turnLeft) + ": " + (360 - angle).toInt() + "°"
            }
            if (angle > 5 && angle <= 180) {
                direction = "" + activity.getString(R.string.turnRight) + ": " + angle.toInt() + "°"
            }
        }

        //output direction text
        var arrowString = "" + activity.getString(R.string.navigatetoBearing)
        // navigatetoBearing must contain the literal {0}, or the direction text does not appear.
        arrowString = arrowString.replace("{0}", direction)
        angleText.text = arrowString

        //Rotate arrow
        headArrow.setRotation(angle.toFloat())
        // headArrow gets both rotation and color, and invalidate makes the view redraw with them.
        headArrow.setColor(color)
        headArrow.invalidate()

        // Rotate tail arrow
        tailArrow.setRotation(angle2.toFloat())
        // tailArrow keeps its current color; only its rotation follows angle2.
        tailArrow.invalidate()
    }

    /**
     * Switches from the waiting layout to the live one; hiding infoText removes the waiting
     * message.
     */
    private fun showNavigationUI() {
        navigationLayout.visibility = View.VISIBLE
        infoText.visibility = View.GONE
        distanceText.visibility = View.VISIBLE
        angleText.visibility = View.VISIBLE
        arrowsContainer.visibility = View.VISIBLE
    }

    /**
     * Sets only the header; its call to startNavigation is what arms the panel during
     * construction.
     */
    private fun showTitle() {
        val title = activity.getString(R.string.navTo) + " " + destinationLabel
        titleText.text = title
        navigationLayout.visibility = View.VISIBLE
        startNavigation()
    }

    /**
     * Passes the current fix every time, so for line and polygon features the chosen point is
     * picked again on each fix.
     */
    private fun computeDestination() {
        val endPoint = nearestPoint(
            routeOverlay,
            LatLng(currentPosition!!.latitude, currentPosition!!.longitude),
            destination!!
        )
        // A null result leaves targetPoint unchanged, which is null only before the first success.
        if (endPoint == null) return
        targetPoint = Point(endPoint.latitude, endPoint.longitude)
    }

    /**
     * Read-only view of the navigating flag for callers.
     */
    val isNavigating: Boolean
        get() = navigating

    /**
     * Shows the state before a usable fix: only the waiting text is visible, with arrows and
     * distance hidden and the old route line erased.
     */
    fun showWaitingForFix() {
        navigationLayout.visibility = View.VISIBLE
        infoText.visibility = View.VISIBLE
        angleText.visibility = View.GONE
        distanceText.visibility = View.GONE
        infoText.setText(R.string.navigatetoWaiting)
        arrowsContainer.visibility = View.GONE
        if (routeOverlay != null) routeOverlay!!.removePolyline()
    }

    /**
     * Errors while resetting the views or the map bearing are printed and do not prevent the route
     * removal and flag reset below.
     */
    fun stopNavigation() {
        try {
            navigationLayout.visibility = View.GONE
            // Returns the map to bearing 0, undoing any rotation applied by updateArrows.
            MapHelper.setBearing(0f, map)
            if (geomagneticField != null) geomagneticField = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (routeOverlay != null) routeOverlay!!.removePolyline()
        navigating = false
    }

    /**
     * Leaves the panel in the waiting state; the next updatePosition replaces it with live data.
     */
    fun startNavigation() {
        navigating = true
        showWaitingForFix()
        // Read again on every start, so a changed preference applies after a stop and restart.
        rotateMap = PreferenceStore.getBooleanPref(R.string.rotateMapWhenNavigating, false)
    }

    /**
     * Goes beyond stopNavigation: it stores -1 as the feature id, turns off MapitApp.socketsActive
     * and removes the compass views, which no method here adds back.
     */
    fun dismiss() {
        stopNavigation()
        PreferenceStore.putIntPref(R.string.navigateToFeatureId, -1)
        MapitApp.socketsActive = false
        if (arrowsContainer != null) arrowsContainer!!.removeAllViews()
    }

    /**
     * Runs once per fix in this order: state, declination, target, tail, distance, text, route
     * line, arrows. It returns after computeDestination and leaves the waiting display when no
     * target has ever been found.
     */
    fun updatePosition(point: Point) {
        currentPosition = point
        if (!navigating) startNavigation()
        try {
            // Position, altitude and the current time feed the field model; a failure keeps the
            // previous field.
            geomagneticField = GeomagneticField(
                point.latitude.toFloat(), point.longitude.toFloat(),
                point.altitude.toFloat(), System.currentTimeMillis()
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        computeDestination()
        if (targetPoint == null) return
        // Converted to radians because the sin, cos and atan2 calls below work in radians.
        val startLatitude = currentPosition!!.latitude / 180 * Math.PI // current lat point converted to radians
        val startLongitude = currentPosition!!.longitude / 180 * Math.PI // current long point converted to radians
        var bearing = 0.0
        // On the first fix tailLatitude is still 0.0, so bearing stays 0 and, after adding π, the
        // first tail lands due south; later fixes take the bearing from the old tail to the
        // current position.
        if (tailLatitude != 0.0) {
            bearing = -1 * atan2(
                sin(tailLongitude - startLongitude) * cos(
                    startLatitude
                ),
                cos(tailLatitude) * sin(startLatitude) - sin(tailLatitude) * cos(startLatitude) * cos(
                    tailLongitude - startLongitude
                )
            )
        }

        // Invert bearing so its on the opposite direction
        bearing += Math.PI
        // Destination-point formula: it moves angularDistance along the reversed bearing, so the
        // new tail sits behind the current position on the old tail's side.
        val tailLat = asin(
            sin(
                startLatitude
            ) * cos(angularDistance) + cos(startLatitude) * sin(
                angularDistance
            ) * cos(bearing)
        )
        val tailLon = startLongitude + atan2(
            sin(bearing) * sin(
                angularDistance
            ) * cos(startLatitude),
            cos(angularDistance) - sin(startLatitude) * sin(tailLat)
        )
        // Stored in radians; the next fix measures its bearing from this point.
        tailLatitude = tailLat
        tailLongitude = tailLon
        Log.e(
            "TAIL LATLON",
            "" + Math.toDegrees(tailLatitude) + "," + Math.toDegrees(tailLongitude)
        )
        // Vincenty on WGS84 from the fix to the target; the result carries meters as well as the
        // app's chosen unit.
        val distance = VincentyDistance.inverse(
            currentPosition!!.latitude,
            currentPosition!!.longitude,
            targetPoint!!.latitude,
            targetPoint!!.longitude,
            Ellipsoids.WGS84,
            MapitApp.lengthUnit
        )
        // Rounded to two decimals, so 12.3456 m becomes 12.35; this is the number the text shows.
        val distInMeters: Double = MapUtils.roundTo(distance!!.getMeters(), 2)

        //check if close to target
        if (distance.getMeters() > unitFactor && tailLatitude != 0.0) {
            // When the fix is more than unitFactor from the target, the uncertainty is taken from
            // the tail-to-target result; closer than that, the fix's own value is kept.
            val distance2 = VincentyDistance.inverse(
                Math.toDegrees(tailLatitude),
                Math.toDegrees(tailLongitude),
                targetPoint!!.latitude,
                targetPoint!!.longitude,
                Ellipsoids.WGS84,
                MapitApp.lengthUnit
            )
            distance.setUncertainty(distance2!!.getUncertainty())
        }
        var distanceString = "" + activity.getString(R.string.navigatetoDistance)
        // updateArrows uses this uncertainty, not the length, when it subtracts the azimuth.
        remainingDistance = distance.getUncertainty()
        val distInCurrentUnit: LengthUnit? = distance.getUnit()
        // navigatetoDistance must contain {0}, which is replaced by the rounded meter value
        // followed by the label of distance.getUnit().
        distanceString = distanceString.replace(
            "{0}",
            "" + distInMeters + " " + distInCurrentUnit!!.label
        )
        distanceText.text = distanceString
        val currentPoint =
            LatLng(currentPosition!!.latitude, currentPosition!!.longitude)
        val target = LatLng(targetPoint!!.latitude, targetPoint!!.longitude)
        val points = ArrayList<LatLng>()
        points.add(currentPoint)
        points.add(target)
        // Draws a straight two-point line from the fix to the target; the arrows are updated only
        // after this.
        routeOverlay.showRoute(points)

        //Show arrows
        updateArrows()
    }
}

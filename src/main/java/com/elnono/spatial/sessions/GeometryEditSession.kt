/*
 * Runs an interactive edit of one line or polygon feature on a Google map and stores each change
 * in a GeoPackage feature table. startEditing loads a selected feature (or one part of a
 * multi-part feature), and startNewFeature prepares an empty one on the active layer. Both fill
 * two parallel lists: map positions for drawing, and points whose Z values are written back on
 * update. Each vertex add, remove or move redraws the shape, vertex and midpoint markers and
 * measurement, rebuilds the GeoJSON geometry and passes it to saveFeature, which inserts a row on
 * the first change and updates it afterwards. confirmEdits checks the point count and ends the
 * session; the FeatureStore companion projects geometry into the table's projection, writes
 * attributes and point details, and keeps the table index current.
 */
package com.elnono.spatial.sessions

import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.geo.Point as GeoPoint
import com.elnono.spatial.geo.models.LayerInfo
import com.elnono.spatial.geo.models.MapFeature
import com.elnono.spatial.geopackages.GeoPackageStore
import com.elnono.spatial.maps.shapes.ShapeConverter
import com.elnono.spatial.session.MapEventHub
import com.elnono.spatial.simplegeotools.utils.coordinates.CoordinateTransform
import com.elnono.spatial.utilities.DateFormats
import com.elnono.spatial.utilities.IconProvider
import com.elnono.spatial.utilities.MapUtils

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import mil.nga.geopackage.GeoPackage
import mil.nga.geopackage.db.GeoPackageDataType
import mil.nga.geopackage.extension.nga.index.FeatureTableIndex
import mil.nga.geopackage.features.user.FeatureColumn
import mil.nga.geopackage.features.user.FeatureDao
import mil.nga.geopackage.features.user.FeatureRow
import mil.nga.geopackage.geom.GeoPackageGeometryData
import mil.nga.geopackage.map.geom.MultiPolyline
import mil.nga.sf.CurvePolygon
import mil.nga.sf.Geometry
import mil.nga.sf.LineString
import mil.nga.sf.MultiLineString
import mil.nga.sf.MultiPolygon
import mil.nga.sf.Point
import mil.nga.sf.geojson.Feature
import mil.nga.sf.geojson.FeatureConverter
import mil.nga.proj.ProjectionFactory
import mil.nga.sf.proj.GeometryTransform

/**
 * One instance holds a single edit at a time. Its state stays set until resetSession runs with
 * shouldSave true; the tv_one and tv_two views of infoLayout become the hint and status labels.
 */
class GeometryEditSession(private val infoLayout: LinearLayout) : MeasurementOverlay(
) {
    /**
     * Positions drawn on the map. removeVertex and the two add methods change this list and
     * editSessionPoints at the same index, so an index means the same vertex in both.
     */
    private val editSessionLatLngs: ArrayList<LatLng> = arrayListOf()
    /**
     * Parallel to editSessionLatLngs, but only the z of each entry is read, in applyZValues.
     * Points added during the session carry x and y of 0 and the GeoPoint altitude as z.
     */
    private val editSessionPoints: ArrayList<mil.nga.sf.Point> = arrayListOf()
    /**
     * Set by startEditing or startNewFeature and cleared only by a saving resetSession;
     * saveFeature takes its insert-or-update path only while this is true.
     */
    var isEditing = false
        private set
    /**
     * -1 means no row exists yet. saveFeature inserts on the first changed save and keeps the new
     * id here, so later saves update that row instead of inserting again.
     */
    var objectId: Long? = -1
        private set
    // part of a multi geometry being edited, taken from the selected feature
    private var selectedPartId = 0
    /**
     * Marker picked by selectVertex. removeSelectedVertex and moveVertex split its snippet on "_"
     * and parse the second part as the vertex index.
     */
    var lastSelectedVertex: Marker? = null

    /**
     * Set as a side effect of loadGeometry, reloadFeature, startNewFeature and updateFeature;
     * reloadFeature only fetches a new one when this is null.
     */
    private var featureDao: FeatureDao? = null

    private var tableName = ""
    /**
     * GeoJSON feature whose geometry is replaced on every redraw before it is saved; addVertex
     * picks the line or polygon path from that geometry's type.
     */
    private var feature: Feature? = null
    // 1 = line, 2 = polygon, 4 = multi line, 5 = multi polygon
    private var geometryType = -1
    private var polyline: Polyline? = null
    private var polygon: Polygon? = null
    /**
     * Stored geometry read in startEditing; there it only decides the edit path and provides the
     * source of the Z list.
     */
    private var geometry: Geometry? = null
    var layerInfo: LayerInfo? = null
        private set
    /**
     * Cleared when a session starts and set by every vertex change. The first redraw in
     * startEditing therefore saves nothing, because saveFeature skips the write while this is
     * false.
     */
    private var changed: Boolean = false

    /**
     * When false, resetSession keeps all session state and only passes false to MapEventHub, so
     * the user stays in the edit.
     */
    private var shouldSave = true

    /**
     * Runs once, so both labels always come from the layout given to the constructor.
     */
    init {
        hintLabel = infoLayout.findViewById<TextView>(R.id.tv_one)
        statusLabel = infoLayout.findViewById<TextView>(R.id.tv_two)
    }

    /**
     * Draws the polygon being edited from editSessionLatLngs and saves it once it has more than
     * two vertices. Types 2 and 5 save, as a Polygon or as a one-part MultiPolygon; the holes in
     * segments are put back on the map polygon before conversion.
     */
    private fun redrawPolygon() {
        clearOverlays()
        for (x in editSessionLatLngs.indices) {
            val m = editSessionLatLngs[x]
            addVertexMarker(m, x)
            if (x > 0) {
                // Each midpoint is the plain average of the two neighbours, e.g. (10, 20) and (12,
                // 24) give (11, 22). Only consecutive pairs get one, so the closing edge from the
                // last vertex back to the first has no midpoint marker. addMidpointMarker receives
                // x, the index of the later vertex, and inserting a point at that index puts it
                // between the two.
                val center = LatLng(
                    (editSessionLatLngs[x - 1].latitude + editSessionLatLngs[x].latitude) / 2,
                    (editSessionLatLngs[x - 1].longitude + editSessionLatLngs[x].longitude) / 2
                )
                addMidpointMarker(center, x)
            }
        }

        // With no vertices nothing is drawn; clearOverlays has already taken the old polygon off
        // the map.
        if (editSessionLatLngs.size > 0) {
            polygon?.remove()

            // redraw polygon
            val polygonOptions = PolygonOptions()
                .addAll(editSessionLatLngs)
                .strokeWidth(MapUtils.dpToPx(1.5f, MapitApp.accessors.mapActivity!!))
                .strokeColor(Color.RED)
                .fillColor(Color.parseColor("#50ff0000"))
            polygon = MapitApp.accessors.mapActivity?.googleMap?.addPolygon(polygonOptions)
            polygon!!.zIndex = 5000f
            // Empties distanceMarkers before the area measurement below runs for the new outline.
            clearVertexMarkers()
            // segments holds the holes taken from the edited shape, so the measurement gets them
            // as well as the outer vertices.
            MeasurementHelper.updateAreaMeasurement(this, editSessionLatLngs, segments)
            // A polygon is stored once it has three vertices: its ring then closes with four
            // points, the fewest a stored ring may have.
            if (polygon != null && editSessionLatLngs.size > 2) {
                val shapeConvert = ShapeConverter()

                // convert & update gp record
                if (geometryType == 2) {
                    // determine if has holes
                    if (segments != null && segments!!.size > 0)
                        // Holes are set again on each redraw because each redraw creates a new map
                        // polygon.
                        polygon!!.holes = segments
                    val data = shapeConvert.toSfPolygon(polygon)
                    feature!!.geometry = FeatureConverter.toGeometry(data)
                    saveFeature(tableName, feature, null)
                }

                // Only startNewFeature can set type 5, from the active layer. startEditing uses 2
                // even for a part of a MultiPolygon, and updateFeature puts that part back into
                // the stored multi geometry.
                if (geometryType == 5) {
                    // determine if has holes
                    if (segments != null && segments!!.size > 0)
                        polygon!!.holes = segments

                    val polygons = arrayListOf(polygon!!)
                    val multiPolygon = shapeConvert.toMultiPolygon(polygons)
                    feature!!.geometry = FeatureConverter.toGeometry(multiPolygon)
                    saveFeature(tableName, feature, null)
                }
            }
        }
    }

    /**
     * Same drawing steps as redrawPolygon, but for an open line. Type 1 saves a LineString and
     * type 4 a one-part MultiLineString.
     */
    private fun redrawPolyline() {
        clearOverlays()
        for (x in editSessionLatLngs.indices) {
            val m = editSessionLatLngs[x]
            addVertexMarker(m, x)
            if (x > 0) {
                val center = LatLng(
                    (editSessionLatLngs[x - 1].latitude + editSessionLatLngs[x].latitude) / 2,
                    (editSessionLatLngs[x - 1].longitude + editSessionLatLngs[x].longitude) / 2
                )
                addMidpointMarker(center, x)
            }
        }
        if (editSessionLatLngs.size > 0) {
            // redraw the line
            polyline?.remove()
            val polyLineOptions = PolylineOptions()
                .addAll(editSessionLatLngs)
                .width(MapUtils.dpToPx(1.5f, MapitApp.accessors.mapActivity!!))
                .color(Color.RED)
            polyline = MapitApp.accessors.mapActivity?.googleMap?.addPolyline(polyLineOptions)
            polyline!!.zIndex = 5000f
            clearVertexMarkers()
            MeasurementHelper.updatePathMeasurement(this, editSessionLatLngs)
            // Unlike the polygon there is no minimum vertex count here, so a line is saved from
            // its first vertex on.
            if (polyline != null) {
                val shapeConvert = ShapeConverter()

                // convert & update gp record
                if (geometryType == 1) {
                    val data = shapeConvert.toLineString(polyline)
                    feature?.geometry = FeatureConverter.toGeometry(data)
                    saveFeature(tableName, feature, null)
                }

                if (geometryType == 4) {
                    val multiLineString = shapeConvert.toMultiLineString(arrayListOf(polyline!!))
                    feature?.geometry = FeatureConverter.toGeometry(multiLineString)
                    saveFeature(tableName, feature, null)
                }
            }
        }
    }

    /**
     * Returns null when the row is missing, when featureId is null (the !! throws and is caught),
     * or on any other exception, which is printed.
     */
    private fun loadGeometry(tableName: String, featureId: Long?): Geometry? {
        var geometry: Geometry? = null
        try {
            featureDao = MapitApp.accessors.geoPackage!!.getFeatureDao(tableName)

            var featureRow: FeatureRow? = null
            if (featureDao != null) featureRow = featureDao!!.queryForIdRow(featureId!!)
            if (featureRow != null) {
                geometry = featureRow.geometry?.geometry
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return geometry
    }

    /**
     * Runs from resetSession after the overlays are cleared. The row under objectId is passed to
     * MapUtils.createMapFeature with the layer; startEditing had removed the map shape of the
     * selected feature.
     */
    private fun reloadFeature() {
        val gp = MapitApp.accessors.geoPackage
        if (featureDao == null) featureDao = gp!!.getFeatureDao(tableName)
        val row: FeatureRow? = if (featureDao != null) featureDao!!.queryForIdRow(objectId!!) else null
        if (row != null) {
            MapUtils.createMapFeature(layerInfo!!, row)
        }
    }

    /**
     * Yes deletes the row created or edited in this session (only when objectId is above 0) and
     * ends the session. No sets shouldSave false, so resetSession keeps the edit open.
     */
    private fun showInvalidGeometryDialog() {
        AlertDialog.Builder(MapitApp.accessors.mapActivity!!)
            .setTitle(R.string.generic_confirm_title)
            .setMessage(R.string.featureGeometryInvalid)
            .setIcon(IconProvider.iconFor(MapitApp.accessors.mapActivity!!))
            .setPositiveButton(R.string.yes) { _, _ ->
                shouldSave = true
                if (objectId!! > 0)
                    GeoPackageStore.deleteFeature(layerInfo!!.tableName, objectId!!)
                resetSession()
            }
            .setNegativeButton(R.string.txt_no) { dialog, _ ->
                shouldSave = false
                resetSession()
                dialog.dismiss()
            }
            .show()
    }

    /**
     * A drawn polygon needs at least four points in its point list and a line at least two; a
     * shorter shape opens the dialog instead of ending the session. When neither shape was ever
     * drawn, the session ends at once.
     */
    private fun validateGeometry() {
        if (polygon != null) {
            if (polygon!!.points.size < 4) {
                showInvalidGeometryDialog()
            } else {
                shouldSave = true
                resetSession()
            }
        }
        if (polyline != null) {
            if (polyline!!.points.size < 2) {
                showInvalidGeometryDialog()
            } else {
                shouldSave = true
                resetSession()
            }
        }
        if (polyline == null && polygon == null) {
            shouldSave = true
            resetSession()
        }
    }

    /**
     * Removes each marker held in distanceMarkers from the map and empties the list; the vertex
     * markers are in vertexMarkers.
     */
    private fun clearVertexMarkers() {
        for (vm in distanceMarkers) {
            vm.remove()
        }
        distanceMarkers.clear()
    }

    private fun clearMidpointMarkers() {
        for (vm in midpointMarkers) {
            vm.remove()
        }
        midpointMarkers.clear()
    }

    /* remove vertex marker */
    private fun removeVertex(index: Int) {
        try {
            changed = true
            // Removing from both lists at the same index keeps the display positions and the Z
            // entries aligned.
            editSessionLatLngs.removeAt(index)
            editSessionPoints.removeAt(index)

            if (geometryType == 1 || geometryType == 4) {
                redrawPolyline()
            }
            if (geometryType == 2 || geometryType == 5) {
                redrawPolygon()
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /* add vertex marker */
    fun addVertex(point: GeoPoint, index: Int) {
        // A selected vertex gets its normal icon, z-index and centre anchor back, and the
        // selection is cleared before the point is added.
        changed = true
        if (lastSelectedVertex != null) {
            lastSelectedVertex!!.zIndex = 5000f
            lastSelectedVertex!!.setIcon(
                BitmapDescriptorFactory.fromResource(R.drawable.green_marker_24)
            )
            lastSelectedVertex!!.setAnchor(0.5f, 0.5f)

            lastSelectedVertex = null
        }
        // add the point
        if (feature?.geometry is mil.nga.sf.geojson.MultiPolygon || feature?.geometry is mil.nga.sf.geojson.Polygon)
            // When feature has no geometry yet, or a type other than these four, no point is
            // added.
            addPolygonPoint(point, index)
        // add the point
        if (feature?.geometry is mil.nga.sf.geojson.LineString || feature?.geometry is mil.nga.sf.geojson.MultiLineString) {
            addLinePoint(point, index)
        }

    }
    /* add a single line point to the edit session */
    private fun addLinePoint(point: GeoPoint, index: Int) {
        editSessionLatLngs.apply {
            // -1 appends. Any other index inserts and shifts the later vertices up, e.g. inserting
            // X at 1 into A,B,C gives A,X,B,C.
            if (index == -1) {
                add(LatLng(point.latitude, point.longitude))
                // Only the altitude matters in this list, so x and y are left at zero.
                editSessionPoints.add(
                    Point(
                        0.toDouble(),
                        0.toDouble(),
                        point.altitude
                    )
                )
            } else {
                add(index, LatLng(point.latitude, point.longitude))
                editSessionPoints.add(
                    index,
                    Point(
                        0.toDouble(),
                        0.toDouble(),
                        point.altitude
                    )
                )
            }
        }
        redrawPolyline()
    }
    /* add a single polygon point to the edit session */
    private fun addPolygonPoint(point: GeoPoint, index: Int) {
        editSessionLatLngs.apply {
            if (index == -1) {
                add(LatLng(point.latitude, point.longitude))
                editSessionPoints.add(
                    Point(
                        0.toDouble(),
                        0.toDouble(),
                        point.altitude
                    )
                )
            } else {
                add(index, LatLng(point.latitude, point.longitude))
                editSessionPoints.add(
                    index,
                    Point(
                        0.toDouble(),
                        0.toDouble(),
                        point.altitude
                    )
                )
            }
        }
        redrawPolygon()
    }
    /* apply Z values back to line and poly strings & polygons when present */
    private fun applyZValues(geometry: Geometry, hasZ: Boolean): Geometry {
        var outputGeometry: Geometry = geometry

        if (hasZ) {
            if (geometry is mil.nga.sf.Polygon || geometry is LineString) {

                // ****** ADD Z VALUES TO POLYGON ****** //
                if (geometry is mil.nga.sf.Polygon) {
                    // The flags create a polygon with Z and without M; each ring and point below
                    // uses the same flags.
                    val newPolygon: CurvePolygon<LineString> = mil.nga.sf.Polygon(true, false)
                    val rings = (geometry).rings
                    for ((iPos, r) in rings.withIndex()) {
                        val newRing =
                            LineString(true, false)
                        for ((ptPos, pt) in r.points.withIndex()) {
                            val newPt =
                                Point(true, false, pt.x, pt.y)
                            // Points of inner rings keep this -1.0, because only the outer ring
                            // (iPos 0) is matched to editSessionPoints.
                            newPt.z = -1.0
                            if (iPos == 0) {
                                if (ptPos < r.points.size - 1) {
                                    // With a ring of 4 points (3 vertices plus the closing point),
                                    // points 0 to 2 take entries 0 to 2.
                                    newPt.z = editSessionPoints[ptPos].z
                                }
                                if (ptPos == r.points.size - 1) {
                                    // The closing point repeats the first vertex, so it takes the
                                    // first entry's z and the ring stays closed in Z too.
                                    newPt.z = editSessionPoints[0].z // first point z
                                }
                            }
                            newRing.addPoint(newPt)
                        }
                        newPolygon.addRing(newRing)
                    }

                    outputGeometry = newPolygon
                }
                // ****** ADD Z VALUES TO LINE ****** //
                if (geometry is LineString) {
                    val lineString = LineString(true, false)
                    for ((ptPos, pt) in geometry.points.withIndex()) {
                        val newPt = Point(true, false, pt.x, pt.y)
                        // Each line point takes the z at the same index; a new vertex inserted at
                        // index 2 thus gets the altitude given in addLinePoint.
                        newPt.z = editSessionPoints[ptPos].z

                        lineString.addPoint(newPt)
                    }
                    outputGeometry = lineString
                }
                // ****** END ADD Z VALUES TO LINE ****** //
            }

        }
        return outputGeometry
    }

    /**
     * Takes every session overlay off the map. The polyline and polygon fields keep their objects,
     * which validateGeometry reads afterwards; resetSession nulls them.
     */
    private fun clearOverlays() {
        for (vm in vertexMarkers) {
            vm.remove()
        }
        vertexMarkers.clear()
        // a selected vertex's marker is gone with them
        lastSelectedVertex = null

        // Clears distanceMarkers and midpointMarkers as well as the vertex markers above.
        clearVertexMarkers()
        clearMidpointMarkers()
        polyline?.remove()
        polygon?.remove()
    }

    private fun resetSession() {
        // reloadFeature must run before objectId is set back to -1, because it looks up the row by
        // that id.
        if (shouldSave) {
            infoLayout.visibility = View.GONE
            clearOverlays()
            reloadFeature()
            editSessionPoints.clear()
            editSessionLatLngs.clear()
            feature = null
            objectId = -1L
            isEditing = false
            lastSelectedVertex = null
            segments = null
            polygon = null
            polyline = null

            // hide action button
            val mActivity = MapitApp.accessors.mapActivity
            if (mActivity != null) {
                val actionButton = mActivity.actionButton
                actionButton?.visibility = View.GONE
            }
            /* toggle map events */
            MapEventHub.accessor
                .instance
                .toggle(true)
        } else {
            MapEventHub.accessor
                .instance
                .toggle(false)
        }
    }

    /**
     * Does nothing when there are no vertices.
     */
    fun removeLastVertex() {
        if (editSessionLatLngs.size > 0) {
            removeVertex(editSessionLatLngs.size - 1)
        }
    }

    /**
     * Does nothing when no vertex is selected; the selection is cleared after the removal.
     */
    fun removeSelectedVertex() {
        if (lastSelectedVertex != null) {
            val info = lastSelectedVertex!!.snippet
            // A snippet such as "a_3" gives index 3. A snippet without "_" or with a non-number
            // after it throws here without being caught.
            val snippets = info.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            removeVertex(snippets[1].toInt())

            // clear lastSelectedVertex
            lastSelectedVertex = null
        }
    }

    /**
     * While editing, a save happens only when something changed: the first one inserts in 4326
     * with indexing and keeps the new id, and later ones update that row. Outside an edit, each
     * call inserts a new row with the given point and keeps no id. feature must be non-null on any
     * path that writes.
     */
    fun saveFeature(tableName: String, feature: Feature?, point: GeoPoint?) {
        if (isEditing) {
            if (changed) {
                if (objectId == -1L) {
                    objectId = FeatureStore.insertFeature(tableName, feature!!, 4326L, true, null)
                } else {
                    updateFeature(tableName, feature!!, objectId)
                }
            }
        } else {
            FeatureStore.insertFeature(tableName, feature!!, 4326L, true, point)
        }
    }

    /**
     * If no stored geometry is found, isEditing is still set but no vertices are loaded and no
     * shape is drawn.
     */
    fun startEditing(selected: MapFeature) {
        infoLayout.visibility = View.VISIBLE

        isEditing = true
        objectId = selected.objectId
        selectedPartId = selected.partId
        hintLabel!!.text = MapitApp.accessors.mapActivity?.getString(R.string.addVertex)
        statusLabel!!.text = ""


        tableName = selected.layerInfo?.tableName!!
        layerInfo = selected.layerInfo
        feature = Feature()
        // Also sets featureDao for the table.
        geometry = loadGeometry(tableName, objectId)
        changed = false

        if (geometry != null) {
            var geoJsonShape: Polygon? = null
            if (selected.googleMapShape?.shape is Polygon && geometry is mil.nga.sf.Polygon) {
                geometryType = 2
                geoJsonShape = (selected.googleMapShape?.shape as Polygon?)
                // The drawn points are taken in reverse and the last one dropped, e.g. A,B,C,A
                // becomes A,C,B,A and then A,C,B. The Z list below takes the stored outer ring in
                // its own order, also without its last point.
                editSessionLatLngs.addAll(geoJsonShape!!.points.reversed())
                editSessionLatLngs.removeAt(editSessionLatLngs.size - 1)
                val polygon = geometry as mil.nga.sf.Polygon
                editSessionPoints.addAll(polygon.exteriorRing.points)
                editSessionPoints.removeAt(editSessionPoints.size - 1)
                // The holes are kept for every redraw and for the area measurement.
                segments = geoJsonShape.holes
                selected.googleMapShape?.remove()

                MapitApp.accessors.mapActivity?.actionButton?.visibility = View.VISIBLE
                redrawPolygon()
            }

            // Only the part at selectedPartId is edited. geometryType 2 makes each save a single
            // Polygon, which updateFeature places back into that part.
            if (selected.googleMapShape?.shape is mil.nga.geopackage.map.geom.MultiPolygon && geometry is MultiPolygon) {
                geometryType = 2
                geoJsonShape = (selected.googleMapShape?.shape as mil.nga.geopackage.map.geom.MultiPolygon)
                    .polygons[selectedPartId]
                editSessionLatLngs.addAll(geoJsonShape!!.points.reversed())
                editSessionLatLngs.removeAt(editSessionLatLngs.size - 1)
                val polygon = (geometry as MultiPolygon).polygons[selectedPartId] as mil.nga.sf.Polygon
                editSessionPoints.addAll(polygon.exteriorRing.points)
                editSessionPoints.removeAt(editSessionPoints.size - 1)
                segments = geoJsonShape.holes
                selected.googleMapShape?.remove()

                MapitApp.accessors.mapActivity?.actionButton?.visibility = View.VISIBLE
                redrawPolygon()
            }


            // editing a linestring
            var lineJsonShape: Polyline? = null
            if (selected.googleMapShape?.shape is Polyline) {
                // The line's points are kept in order and in full; the stored geometry must be a
                // LineString, or the cast below throws.
                geometryType = 1
                lineJsonShape = (selected.googleMapShape?.shape as Polyline?)
                editSessionLatLngs.addAll(lineJsonShape!!.points)
                val polyline = geometry as LineString
                editSessionPoints.addAll(polyline.points)
                selected.googleMapShape?.remove()

                MapitApp.accessors.mapActivity?.actionButton?.visibility = View.VISIBLE
                redrawPolyline()
            }

            // editing a multilinestring
            if (selected.googleMapShape?.shape is MultiPolyline) {
                lineJsonShape = (selected.googleMapShape?.shape as MultiPolyline).polylines[selectedPartId]
                // The chosen part is saved as a single LineString, which updateFeature places back
                // at selectedPartId of the stored MultiLineString.
                geometryType = 1
                editSessionLatLngs.addAll(lineJsonShape!!.points)
                val multilineString = geometry as MultiLineString
                val lineString = multilineString.lineStrings[selectedPartId]
                editSessionPoints.addAll(lineString.points)
                selected.googleMapShape?.remove()

                MapitApp.accessors.mapActivity?.actionButton?.visibility = View.VISIBLE
                redrawPolyline()
            }

            // Called with the table and the id of the edited feature once a stored geometry was
            // found.
            MapUtils.removeMarkers(tableName, objectId!!)
        }
    }

    /**
     * The lists are not cleared here; a previous saving resetSession leaves them empty. objectId
     * -1 makes the first changed save insert a row.
     */
    fun startNewFeature(jsonFeature: Feature) {
        infoLayout.visibility = View.VISIBLE

        isEditing = true

        feature = jsonFeature
        objectId = -1L
        selectedPartId = 0
        hintLabel!!.text = MapitApp.accessors.mapActivity?.getString(R.string.addVertex)
        statusLabel!!.text = ""

        tableName = MapitApp.accessors.activeLayer!!.tableName
        layerInfo = MapitApp.accessors.activeLayer
        // This is where geometryType can become 4 or 5, which makes redraws save multi geometries.
        geometryType = MapitApp.accessors.activeLayer?.geometryType!!
        featureDao = MapitApp.accessors.geoPackage!!.getFeatureDao(tableName)
        changed = false
    }

    fun confirmEdits() {
        validateGeometry()
    }


    /* UPDATE RECORD WITH NEW GEOMETRY */
    fun updateFeature(tableName: String, shapeFeature: Feature, objectId: Long?) {
        try {
            val gp = MapitApp.accessors.geoPackage!!
            featureDao = gp.getFeatureDao(tableName)
            val geometryColumns = featureDao!!.geometryColumns

            // Any nonzero z flag of the geometry column, mandatory or optional, counts as Z.
            val hasZ = geometryColumns.z.toInt() != 0

            // update the row
            var existingFeatureRow: FeatureRow? = null
            if (featureDao != null) existingFeatureRow = featureDao!!.queryForIdRow(objectId!!)
            val projection = featureDao?.projection
            // Built from EPSG 4326 to the table's projection. A null projection turns into the
            // text "null", which fails to parse as a number and ends in the catch.
            val transform =
                GeometryTransform.create(ProjectionFactory.getProjection(4326L)
                    .getTransformation(
                        projection?.authority,
                        projection?.code.toString().toLong()
                    ))
            // For the four listed codes, the table's code and 4326 go to
            // CoordinateTransform.converter instead of the transform above.
            val newGeometry =
                // these projections go through the custom converter
                if (projection?.code == "5514" ||
                    projection?.code == "5513" ||
                    projection?.code == "2065" ||
                    projection?.code == "8353"
                ) {
                    val sourceCode: Long = projection!!.code.toLong()
                    CoordinateTransform.converter.transformGeometry(
                        sourceCode,
                        shapeFeature.geometry.geometry,
                        4326L
                    )
                } // transform WGS to database srid
                else
                    transform.transform(shapeFeature.geometry.geometry)

            // Update existing feature row geometry
            val geometryData = existingFeatureRow?.geometry
            val existingGeometry = geometryData?.geometry

            // update existing geometry
            if (existingGeometry is MultiLineString || existingGeometry is MultiPolygon) {


                if (existingGeometry is MultiLineString) {
                    // Only the edited part is replaced and the other parts stay as stored. For
                    // example, with three parts and selectedPartId 1, parts 0 and 2 are kept.
                    if (newGeometry is MultiLineString) existingGeometry.lineStrings[selectedPartId] =
                        applyZValues(
                            newGeometry.lineStrings[selectedPartId],
                            hasZ
                        ) as mil.nga.sf.LineString
                    if (newGeometry is LineString) existingGeometry.lineStrings[selectedPartId] =
                        applyZValues(
                            newGeometry,
                            hasZ
                        ) as mil.nga.sf.LineString
                }
                if (existingGeometry is MultiPolygon) {
                    // Polygon parts follow the same rule: the new geometry, or its part at
                    // selectedPartId when it is itself multi, replaces only that part.
                    if (newGeometry is mil.nga.sf.Polygon) existingGeometry.polygons[selectedPartId] =
                        applyZValues(
                            newGeometry,
                            hasZ
                        ) as mil.nga.sf.Polygon
                    if (newGeometry is MultiPolygon) existingGeometry.polygons[selectedPartId] =
                        applyZValues(
                            newGeometry.polygons[selectedPartId],
                            hasZ
                        ) as mil.nga.sf.Polygon
                }
                // A single geometry is replaced as a whole in the else branch, after its Z values
                // are applied.
                geometryData?.geometry = existingGeometry // apply the updated geometry
            } else if (geometryData != null) {
                // copy the new geometry over the existing geometry
                geometryData.geometry = applyZValues(newGeometry!!, hasZ)
            }

            // apply the geometry to the feature row
            if (existingFeatureRow != null)
                existingFeatureRow.geometry = geometryData

            // update database
            if(featureDao != null)
            // The row must exist by this point; the !! in the indexing call below throws
            // otherwise, and the exception is logged.
            featureDao!!.update(existingFeatureRow)
            FeatureStore.indexFeature(gp, featureDao!!, existingFeatureRow!!)

        } catch (ex: Exception) {
            Log.e("UPDATE GEOMETRY", ex.message.toString())
        }
    }

    /** A tapped vertex marker of the edited shape becomes the selected vertex; any other marker is left alone. */
    fun selectVertex(marker: Marker): Boolean {
        // Returns false so a caller can treat a tap on any other marker in its own way. The chosen
        // marker's z-index of 5001 keeps it drawn above the other vertex markers at 5000.
        if (!isEditing || marker !in vertexMarkers) return false
        lastSelectedVertex?.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.green_marker_24))
        lastSelectedVertex?.zIndex = 5000f
        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker48black))
        marker.zIndex = 5001f
        lastSelectedVertex = marker
        return true
    }

    /**
     * The index comes from the selected vertex's snippet, not from the dragged marker, so a vertex
     * must be selected first. Otherwise the null is caught and printed after changed is already
     * set.
     */
    fun moveVertex(marker: Marker) {
        try {
            changed = true
            val info = lastSelectedVertex!!.snippet
            val snippets = info.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val key = snippets[1].toInt()
            // Only the position changes; the Z entry at the same index is left as it was.
            editSessionLatLngs[key] = marker.position
            lastSelectedVertex = null // reset lastSelectedMarker

            if (geometryType == 1 || geometryType == 4) {
                redrawPolyline()
            }
            if (geometryType == 2 || geometryType == 5) {
                redrawPolygon()
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Its functions are called as FeatureStore.insertFeature and FeatureStore.indexFeature, also
     * from the instance methods above.
     */
    companion object FeatureStore {

        /**
         * Writes a row only when the point has a non-empty table name and a positive row id. A
         * null table name throws and is caught like any other error.
         */
        private fun savePointDetails(point: GeoPoint) {
            try {
                if(point.tableName?.isNotEmpty()!! && point.rowId > 0) {
                    val gp = MapitApp.accessors.geoPackage
                    val featureDao = gp?.getFeatureDao("mapit_point_details")
                    val row = featureDao?.newRow()
                    val geometryData = GeoPackageGeometryData(4326L)
                    // x is longitude and y is latitude, the order this point geometry expects,
                    // with the altitude as z.
                    val geometryPoint = Point(point.longitude.toDouble(), point.latitude.toDouble(), point.altitude)
                    geometryData.geometry = geometryPoint

                    row?.apply {
                        setGeometry(geometryData)
                        setValue("table_name", point.tableName)
                        setValue("featureId", point.rowId)
                        setValue("pointInfoJSON", point.toJson())

                    }
                    featureDao?.insert(row)
                }


            }catch(ex: Exception) {
                ex.printStackTrace();
            }
        }

        /**
         * Projects the GeoJSON geometry from srid into the table's projection, copies every
         * property into the new row, inserts it and returns its row id. Point details and indexing
         * follow only when asked for.
         */
        fun insertFeature(tableName: String, shapeFeature: Feature, srid: Long,indexFeatureRow: Boolean, point: GeoPoint? ): Long {
            val gp = MapitApp.accessors.geoPackage!!
            val featureDao = gp.getFeatureDao(tableName)
            val geometryColumns = featureDao.geometryColumns

            val hasZ = geometryColumns.z.toInt() != 0

            val row = featureDao.newRow()
            // APPLY GEOMETRY
            val projection = featureDao.projection
            // Only the geometry's source projection comes from srid; the geometry data itself is
            // stored under the table's own code.
            val projectionInput = ProjectionFactory.getProjection(srid)
            val transform =
                GeometryTransform.create(projectionInput.getTransformation(
                    projection.authority,
                    projection.code.toLong()
                ))
            // The same four codes as in updateFeature go through the custom converter.
            val geom =
                // these projections go through the custom converter
                if (projection.code == "5514" ||
                    projection.code == "5513" ||
                    projection.code == "2065" ||
                    projection.code == "8353"
                ) {
                    val sourceCode: Long = projection.code.toLong()
                    CoordinateTransform.converter.transformGeometry(
                        sourceCode,
                        shapeFeature.geometry.geometry,
                        4326L
                    )
                } // transform WGS to database srid
                else
                    transform.transform(shapeFeature.geometry.geometry)
            // Logs the projected x and y of point input only; nothing else is done with them.
            if ((shapeFeature.geometry.geometry is Point)) {
                val compareGeometry = (geom as Point)
                Log.e(
                    "PROJECTED EDIT SESSION",
                    compareGeometry.x.toString() + "," + compareGeometry.y.toString()
                )
            }

            // wrap geometry into a declared geometry column
            val geometryData = GeoPackageGeometryData(featureDao.projection.code.toLong())
            // add Z if needed
            var geoPackageGeometry = geom
            // A point gets the GeoPoint altitude as Z when the table has Z. point must then be
            // non-null, because the !! throws here without a catch.
            if(geom is Point && hasZ) {
                geoPackageGeometry = Point(geom.x, geom.y, point!!.altitude)
            }
            geometryData.geometry = geoPackageGeometry
            row.apply {
                setGeometry(geometryData)
            }

            // apply the attribute values
            val properties = shapeFeature.properties
            // DATE and DATETIME values are reformatted; every other value is stored as given.
            for (p in properties.entries) {
                val key = p.key
                val value = p.value
                var outputValue: Any? = value
                // test for date type
                if ((row.getColumn(key) as FeatureColumn).dataType == GeoPackageDataType.DATE) {
                    // If parsing returns null or fails, the original value is stored.
                    try {

                        val parsedDate = DateFormats.parseDate(value.toString())
                        if(parsedDate != null)
                        outputValue = SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(
                            parsedDate
                        )
                    }catch(exception: Exception) {
                        exception.printStackTrace()
                    }
                }
                // test for datetime
                if (row.getColumn(key).dataType == GeoPackageDataType.DATETIME) {
                    try {
                        val parsedDate = DateFormats.parseDateTime(value.toString())
                        // The pattern yields 10 date characters, 'T', 8 time characters, '.', and
                        // 3 milliseconds, which makes exactly 23 characters.
                        if(parsedDate != null) {
                            // Formats in UTC and keeps the first 23 characters of the formatted
                            // text, which drops the zone offset at the end, then appends 'Z'.
                            outputValue = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.UK).apply {
                                timeZone = TimeZone.getTimeZone("UTC")
                            }.format(
                                parsedDate
                            ).substring(0, 23) + 'Z'
                        }
                    }catch(exception: Exception) {
                        exception.printStackTrace()
                    }
                }
                // Each property key is used as a column name.
                row.setValue(key, outputValue)
            }

            val id = featureDao.insert(row)

            //save point stats
            if(point != null) {
                // The new row id and table link the point's details to the feature through the
                // featureId and table_name columns.
                point.rowId = id
                // Details are saved only when the horizontal accuracy is above zero; rowId and
                // tableName are set on the point either way.
                point.tableName = tableName

                if(point.accuracyHorizontal > 0) {
                    savePointDetails(point)
                    Log.i("POINT STATS SAVED", point.toJson())
                }

            }

            // Only the inserted row is indexed.
            if (indexFeatureRow) {
                indexFeature(gp,featureDao,row)
            }
            return id

        }

        /**
         * Returns true only when indexing this row moves the index's last-indexed time forward.
         * Otherwise the contents' last change is touched and false is returned; any exception also
         * gives false.
         */
        fun indexFeature(
            geopackage: GeoPackage,
            featureDao: FeatureDao,
            featureRow: FeatureRow
        ): Boolean {
            try {

                val gpData = featureRow.geometry
                // The bounding box is extended before indexing, using this row's geometry.
                GeoPackageStore.extendBoundingBox(geopackage, featureDao, gpData.geometry)
                val tableIndex = FeatureTableIndex(geopackage, featureDao)
                // The whole table is indexed first when it has no index yet.
                if (!tableIndex.isIndexed) {
                    tableIndex.index()
                }

                val lastIndexAt = tableIndex.lastIndexed
                tableIndex.index(featureRow)

                // A later timestamp returns at once and skips the touch below.
                if (tableIndex.lastIndexed.after(lastIndexAt)) return true

                GeoPackageStore.touchContentsLastChange(geopackage, featureDao)

            }catch (ex: Exception) {
                ex.printStackTrace()
            }

            return false

        }
    }
}

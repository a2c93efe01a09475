/*
 * Turns one GeoPackage feature row into a styled map feature and passes it to a FeatureLoadTask,
 * either as a Runnable or through the static processRow. processRow skips rows already in the
 * shared feature cache and can filter rows by a bounding box. It applies a row limit through an
 * AtomicInteger and converts the geometry to a GoogleMapShape, reprojecting four specific
 * projection codes first. It then grows the app-wide extent under a lock and calls
 * createMapFeature. createMapFeature picks the label and style from the row's columns and turns
 * the shape into Google Maps options with colours, icons and z-order.
 */
package com.elnono.spatial.geopackages

import android.util.Log
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.elnono.spatial.MapitApp
import com.elnono.spatial.geo.Bit
import com.elnono.spatial.geo.models.LayerInfo
import com.elnono.spatial.geo.models.MapFeature
import com.elnono.spatial.geo.models.Style
import com.elnono.spatial.maps.shapes.ShapeConverter
import com.elnono.spatial.simplegeotools.utils.coordinates.CoordinateTransform
import com.elnono.spatial.utilities.MapUtils
import com.elnono.spatial.views.MarkerIcon
import java.util.concurrent.atomic.AtomicInteger
import mil.nga.geopackage.BoundingBox
import mil.nga.geopackage.features.user.FeatureDao
import mil.nga.geopackage.features.user.FeatureRow
import mil.nga.geopackage.map.geom.GoogleMapShape
import mil.nga.geopackage.map.geom.GoogleMapShapeType
import mil.nga.geopackage.map.geom.MultiLatLng
import mil.nga.geopackage.map.geom.MultiPolygonOptions
import mil.nga.geopackage.map.geom.MultiPolylineOptions
import mil.nga.geopackage.tiles.TileBoundingBoxUtils
import mil.nga.sf.GeometryType
import mil.nga.sf.MultiPoint
import mil.nga.sf.Point
import mil.nga.proj.ProjectionFactory
import mil.nga.sf.util.GeometryEnvelopeBuilder

/**
 * Holds every argument of processRow so one row can run as a Runnable. count is read and
 * incremented atomically, so processors given the same counter keep one combined limit.
 */
class FeatureRowProcessor(private var task: FeatureLoadTask, private var featureDao: FeatureDao, private var row: FeatureRow,
                                   private var count: AtomicInteger, private var limit: Int,
                                   private var converter: ShapeConverter, private var boundingBox: BoundingBox?,
                                   private var tolerance: Double, private var useBoundingBox:Boolean, private var layerInfo: LayerInfo, private var styles: HashMap<Any, Style>) : Runnable {

    override fun run() {
        processRow(task, featureDao, converter, row, count, limit, boundingBox, tolerance, useBoundingBox, layerInfo, styles)
    }

    companion object {

        /**
         * Merges the shape's bounds into MapitApp.accessors.extent while holding accessors.lock.
         * The first shape sets the extent and later ones only grow it, and the lock stops
         * concurrent rows from overwriting each other's expansion.
         */
        private fun expandGlobalBounds(shape: GoogleMapShape) {
            with(MapitApp.accessors) {
                lock.lock()
                try {
                    if (extent != null) {
                        // Expand the bounding box
                        shape.expandBoundingBox(extent as BoundingBox)
                    } else {
                        extent = shape.boundingBox()
                    }
                } finally {
                    lock.unlock()
                }
            }
        }

        /**
         * Runs the whole pipeline for one row and publishes through task.publishFeature only when
         * the row passes every check. Rows with a null or empty geometry, rows outside the box and
         * rows beyond the limit are dropped without any message.
         */
        fun processRow(task:FeatureLoadTask, featureDao: FeatureDao, converter: ShapeConverter, row: FeatureRow,
                     count: AtomicInteger, limit: Int, boundingBox: BoundingBox?, tolerance: Double, useBoundingBox:Boolean, layerInfo: LayerInfo, styles:HashMap<Any,Style>) {

            // If we have already cached this row, skip over reloading it
            val hasCached = synchronized(MapitApp.accessors.featureCache) {
                MapUtils.hasMapFeature(
                        row.id,
                        featureDao.tableName
                )
            }
            // The cache is keyed by row id together with table name, so the same id in another
            // table is still processed.
            if (!hasCached) {

                val geometryRow = row.geometry
                // keep starts as true, so the geometry is kept whenever filtering is off, no box
                // is given, or no envelope can be found or built.
                var keep = true

                // If we have a geometry row
                if (geometryRow != null && !geometryRow.isEmpty) {
                    val geometry = geometryRow.geometry
                    if (geometry != null) {


                        if (useBoundingBox && boundingBox != null) {
                            // The stored envelope is used when present; otherwise one is computed
                            // from the geometry itself.
                            var envelope = geometryRow.envelope
                            if (envelope == null)
                                envelope = GeometryEnvelopeBuilder.buildEnvelope(geometry)
                            if (envelope != null) {
                                // A single point is tested directly against the box with
                                // tolerance. Types other than point and multipoint are kept when
                                // their envelope overlaps the box.
                                keep = if (geometry.geometryType == GeometryType.POINT) {
                                    TileBoundingBoxUtils.isPointInBoundingBox(
                                            geometry as Point,
                                            boundingBox,
                                            tolerance
                                    )
                                } else if (geometry.geometryType == GeometryType.MULTIPOINT) {
                                    var mp = geometry as MultiPoint
                                    // A multipoint is kept as soon as any one of its points lies
                                    // in the box. For points A outside and B inside, the loop
                                    // breaks at B with true. If every point is outside, the last
                                    // test's false remains, and an empty multipoint stays true.
                                    var isInside = true
                                    for (pt in mp.points) {
                                        isInside = TileBoundingBoxUtils.isPointInBoundingBox(pt, boundingBox, tolerance)
                                        if (isInside)
                                            break
                                    }
                                    isInside
                                } else {
                                    // The code treats a non-null overlap result as meaning the
                                    // envelope and the box intersect within tolerance.
                                    val boundingBox2 = BoundingBox(envelope)
                                    (null !=
                                            TileBoundingBoxUtils.overlap(
                                                    boundingBox,
                                                    boundingBox2,
                                                    tolerance
                                            ))
                                }
                            }
                        }

                        // Short-circuiting means count rises only for kept rows. getAndIncrement
                        // returns the old value, so with limit 3 the rows that see 0, 1 and 2 are
                        // published. The fourth sees 3 and is dropped, and count keeps growing
                        // after that.
                        if (keep && count.getAndIncrement() < limit) {
                            val srsId = featureDao.projection.code
                            val convertedGeometry: mil.nga.sf.Geometry?
                            val projection =
                                ProjectionFactory.getProjection(srsId.toLong())
                            // Geometries in these four projection codes are transformed with
                            // CoordinateTransform to code 4326 and converted by a new
                            // ShapeConverter. Every other projection goes to the supplied
                            // converter untransformed.
                            if (projection.code == "5513" || projection.code == "5514" ||
                                    projection.code == "2065" || projection.code == "8353")
                            {
                                convertedGeometry = CoordinateTransform.transformGeometry(4326, geometry, projection.code.toLong())
                                val sc = ShapeConverter()
                                val shape = sc.toShape(convertedGeometry)
                                // Expand the global bounding box
                                expandGlobalBounds(shape)

                                // The extent is grown before publishing, so the global bounds
                                // already include this feature when the task receives it.
                                task.publishFeature(createMapFeature(shape, layerInfo, row, styles))
                            } else
                            {
                                convertedGeometry = geometry
                                val shape = converter.toShape(convertedGeometry)
                                // Expand the global bounding box
                                expandGlobalBounds(shape)

                                task.publishFeature(createMapFeature(shape, layerInfo, row, styles))
                            }
                        }
                    }
                }
            }
        }


        /**
         * Copies the layer and row id, sets a label, picks a style, then replaces shape.shape in
         * place with map options. The caller's shape is changed and is also stored on the result.
         * Unsupported shape types are only logged and leave googleMapShape unset.
         */
        fun createMapFeature(shape: GoogleMapShape, layer: LayerInfo, featureRow: FeatureRow, styles:HashMap<Any,Style>): MapFeature {
            var mapFeature = MapFeature()
            mapFeature.layerInfo = layer
            mapFeature.objectId = featureRow.id

            // A configured labelField is used only if the row has that column. The "name" column
            // is a fallback only when labelField is empty, not when the configured column is
            // missing.
            if (layer.labelField.isNotEmpty()) {
                if (featureRow.hasColumn(layer.labelField)) {
                    val attr = featureRow.getValue(layer.labelField)
                    if (attr != null) {
                        mapFeature.label = attr.toString()
                    }
                }
            } else if (featureRow.hasColumn("name")) {
                val attr = featureRow.getValue("name")
                if (attr != null)
                    mapFeature.label = attr.toString()
            }

            // The layer's colours form the default style, and a matching entry in styles replaces
            // the whole Style object.
            var style = Style()
            style.colour = layer.color.toLong()
            style.fillColour = layer.fillColor.toLong()

            if (styles.isNotEmpty()) {
                // The styled field name is read from whichever entry the HashMap yields first, so
                // all entries are assumed to share it. Column names are compared ignoring case.
                val esriStyle = styles.values.toList()[0]
                for (fieldName in featureRow.columnNames) {
                    if (fieldName.equals(esriStyle.styledFieldName, true)) {
                        val fieldValue = featureRow.getValue(fieldName)
                        if (fieldValue != null) {
                            // Double values are looked up as Double keys and anything else by its
                            // string form. A value 2.0 matches key 2.0 but not "2.0", while an Int
                            // 2 matches key "2".
                            if (fieldValue is Double)
                            {
                                if (styles.containsKey(fieldValue))
                                    style = styles[fieldValue]!!
                            } else {
                                val fieldValueStr = fieldValue.toString()
                                if (styles.containsKey(fieldValueStr))
                                    style = styles[fieldValueStr]!!
                            }

                        }
                    }
                }
            }

            when (shape.shapeType) {
                GoogleMapShapeType.LAT_LNG -> {
                    var label = ""
                    if (layer.showLabel)
                        label = mapFeature.label

                    // Sizes are converted from dp to pixels with the map activity's context, so
                    // mapActivity must be set before any point feature is built.
                    val mi = MarkerIcon(style.colour.toInt(), MapUtils.dpToPx(layer.markerSize.toFloat(), MapitApp.accessors.mapActivity!!.applicationContext),
                            layer.markerShape,
                            label,
                            MapUtils.dpToPx(2f, MapitApp.accessors.mapActivity!!.applicationContext), 10)

                    val icon = mi.createBitmap()
                    val loc = shape.shape as LatLng
                    val marker: MarkerOptions

                    marker = MarkerOptions()
                    // With a visible label the anchor moves up from the centre (y 0.3 for square markers,
                    // 0.2 otherwise). Unlabelled icons are anchored at their centre.
                    if (layer.showLabel && label.isNotEmpty()) {
                        if (layer.markerShape == Bit.MarkerShapeType.SQUARE)
                            marker.anchor(0.5f, 0.3f)
                        else
                            marker.anchor(0.5f, 0.2f)
                    } else
                        marker.anchor(0.5f, 0.5f)

                    marker.position(LatLng(loc.latitude, loc.longitude))
                    // The snippet joins table name, row id, a POINTFEATURE tag and the coordinates
                    // with "|", for example "parcels|12|POINTFEATURE|50.1|14.4".
                    marker.snippet(layer.tableName + "|" + featureRow.id + "|POINTFEATURE|" + loc.latitude + "|" + loc.longitude)

                    marker.icon(BitmapDescriptorFactory.fromBitmap(icon))
                    // Markers use z-index 500, above polylines at 400 and polygons at 300, so
                    // points draw on top.
                    marker.zIndex(500F)
                    // A marker can be dragged only when auto-pan is off and the layer is
                    // selectable. mapSettings must be non-null here.
                    marker.draggable(!MapitApp.accessors.mapSettings!!.autoPanEnabled && layer.isSelectable)
                    // The LatLng is replaced by MarkerOptions, and the shape type is changed to
                    // MARKER_OPTIONS to match.
                    shape.shape = marker

                    shape.shapeType = GoogleMapShapeType.MARKER_OPTIONS

                    mapFeature.googleMapShape = shape
                }

                GoogleMapShapeType.MULTI_LAT_LNG -> {

                    var s = ""
                    if (layer.showLabel)
                        s = mapFeature.label
                    val mi2 = MarkerIcon(style.colour.toInt(), MapUtils.dpToPx(layer.markerSize.toFloat(), MapitApp.accessors.mapActivity!!.applicationContext),
                            layer.markerShape, s, MapUtils.dpToPx(2f, MapitApp.accessors.mapActivity!!.applicationContext), 10)
                    val icon2 = mi2.createBitmap()

                    val marker2 = MarkerOptions()
                    // Unlike single points, a labelled multipoint always uses the 0.2 anchor
                    // whatever the marker shape. No snippet, position or draggable flag is set,
                    // and the one MarkerOptions is attached to the MultiLatLng.
                    if (layer.showLabel && s.isNotEmpty()) {
                        marker2.anchor(0.5f, 0.2f)
                    } else
                        marker2.anchor(0.5f, 0.5f)

                    marker2.icon(BitmapDescriptorFactory.fromBitmap(icon2))
                    marker2.zIndex(500F)
                    val mf = shape.shape as MultiLatLng
                    mf.markerOptions = marker2
                    shape.shape = mf
                    shape.shapeType = GoogleMapShapeType.MULTI_LAT_LNG
                    mapFeature.googleMapShape = shape
                }

                GoogleMapShapeType.POLYLINE_OPTIONS -> {
                    val polylineOptions = shape.shape as PolylineOptions
                    polylineOptions.color(style.colour.toInt())
                    polylineOptions.width(5F)
                    polylineOptions.clickable(true)
                    polylineOptions.zIndex(400F)
                    shape.shape = polylineOptions
                    shape.shapeType = GoogleMapShapeType.POLYLINE_OPTIONS
                    mapFeature.googleMapShape = shape
                }

                GoogleMapShapeType.MULTI_POLYLINE_OPTIONS -> {
                    // Multi-polylines get only a colour; their width, clickability and z-index
                    // keep their defaults.
                    val options = PolylineOptions()
                    options.color(style.colour.toInt())
                    val polylineOptions = shape.shape as MultiPolylineOptions
                    polylineOptions.setOptions(options)
                    shape.shape = polylineOptions
                    shape.shapeType = GoogleMapShapeType.MULTI_POLYLINE_OPTIONS
                    mapFeature.googleMapShape = shape
                }

                GoogleMapShapeType.POLYGON_OPTIONS -> {
                    val polygonOptions = shape.shape as PolygonOptions
                    // Polygons take their fill from fillColour and their outline from colour.
                    polygonOptions.fillColor(style.fillColour.toInt())
                    polygonOptions.strokeColor(style.colour.toInt())
                    polygonOptions.strokeWidth(5F)
                    polygonOptions.clickable(true)
                    polygonOptions.zIndex(300F)

                    shape.shape = polygonOptions
                    shape.shapeType = GoogleMapShapeType.POLYGON_OPTIONS
                    mapFeature.googleMapShape = shape
                }

                GoogleMapShapeType.MULTI_POLYGON_OPTIONS -> {
                    // Multi-polygons get only fill and stroke colours, as multi-polylines get only
                    // a colour.
                    val options = PolygonOptions()
                    options.fillColor(style.fillColour.toInt())
                    options.strokeColor(style.colour.toInt())
                    val polylineOptions = shape.shape as MultiPolygonOptions
                    polylineOptions.setOptions(options)
                    shape.shape = polylineOptions
                    shape.shapeType = GoogleMapShapeType.MULTI_POLYGON_OPTIONS
                    mapFeature.googleMapShape = shape
                }
                else -> Log.i("Row Processor", "Not Supported Feature Type")
            }
            // The feature is returned even when no shape was attached.
            return mapFeature
        }
    }
}

/*
 * Loads vector features from the open GeoPackage on a background thread and draws them on the
 * Google map. The flow runs doInBackground, then queryLayers, then displayLayer for each drawable
 * layer. Rows come either from a spatial index query through displayResults or from a full table
 * scan, and each row goes to FeatureRowProcessor, inline or on a thread pool. All workers share
 * one AtomicInteger count that enforces the feature limit and is checked after each layer and each
 * row. Features come back through publishFeature and onProgressUpdate on the UI thread, where the
 * companion's addToMap turns shape options into live map objects and records each one in the
 * shared feature cache.
 */
package com.elnono.spatial.geopackages

import android.os.AsyncTask
import android.util.Log
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.Polyline
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.geo.models.LayerInfo
import com.elnono.spatial.geo.models.MapFeature
import com.elnono.spatial.geo.models.Style
import com.elnono.spatial.maps.shapes.ShapeConverter
import com.elnono.spatial.utilities.MapHelper
import com.elnono.spatial.utilities.MapUtils
import mil.nga.geopackage.BoundingBox
import mil.nga.geopackage.db.GeoPackageDataType
import mil.nga.geopackage.features.index.FeatureIndexManager
import mil.nga.geopackage.features.index.FeatureIndexResults
import mil.nga.geopackage.features.index.MultipleFeatureIndexResults
import mil.nga.geopackage.features.user.FeatureDao
import mil.nga.geopackage.features.user.FeatureRow
import mil.nga.geopackage.map.geom.GoogleMapShape
import mil.nga.geopackage.map.geom.GoogleMapShapeType
import mil.nga.geopackage.map.geom.MultiLatLng
import mil.nga.geopackage.map.geom.MultiPolygon
import mil.nga.geopackage.map.geom.MultiPolyline
import mil.nga.sf.proj.GeometryTransform
import mil.nga.sf.GeometryType
import mil.nga.proj.ProjectionConstants
import mil.nga.proj.ProjectionFactory
import org.locationtech.proj4j.units.DegreeUnit
import org.locationtech.proj4j.units.Units
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Parameters arrive untyped and are cast in doInBackground. Progress values are MapFeature
 * instances, and the result is the number of features counted, capped at the limit.
 */
class FeatureLoadTask : AsyncTask<Any?, Any?, Int>() {
        /**
         * These four fields are filled from the execute arguments at the start of doInBackground
         * and are not read before then.
         */
        private var limit = 0
        private lateinit var boundingBox: BoundingBox
        private var tolerance = 0.0
        private var useIndex = false

    /**
     * Walks the layers in list order until the shared count reaches maxCount or the task is
     * cancelled. If no GeoPackage is open it returns 0 without touching any layer.
     */
    private fun queryLayers(task: FeatureLoadTask, maxCount: Int, box: BoundingBox, tolerance: Double, useIndex: Boolean): Int {
            val count = AtomicInteger()

        val accessors = MapitApp.accessors
        val gp = accessors.geoPackage
        if (gp != null) {
            val layerInfoList = GeoPackageStore.loadLayerInfos(gp)

            // Requires a live map activity, because the pool size comes from its resources.
            val threadPoolSize = accessors.mapActivity!!.resources.getInteger(R.integer.map_update_thread_pool_size)
            var executorService: ExecutorService? = null
            // A pool size of zero or less leaves the executor null, so every row is then processed
            // inline on this background thread.
            if (threadPoolSize > 0) executorService = Executors.newFixedThreadPool(threadPoolSize)

            for (layerInfo in layerInfoList) {
                // Checked before each layer so that once the limit is hit, no further DAO is
                // opened.
                if (count.get() >= maxCount) break

                // only layers of type 11 that are visible or active are drawn
                if (layerInfo.type != 11) continue

                // A layer is skipped only when it is neither active nor visible; either flag alone
                // is enough to draw it.
                if (!layerInfo.isActive && !layerInfo.isVisible) continue

                try {
                    // A table with no feature DAO is skipped. Any exception thrown while
                    // displaying a layer is printed and the loop moves on to the next layer.
                    val dao = gp.getFeatureDao(layerInfo.tableName) ?: continue
                    displayLayer(task, executorService, dao, count, maxCount, box, tolerance, useIndex, layerInfo)
                    if (task.isCancelled || count.get() >= maxCount) break

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // shutdown only stops new submissions; rows already queued still run.
            if (executorService != null) {
                executorService.shutdown()
                // The wait is skipped after cancellation or once the limit is reached. Otherwise
                // the method blocks for up to the configured number of milliseconds, and tasks
                // still running when it returns keep going afterwards.
                if (!task.isCancelled && count.get() < maxCount) {
                    try {
                        val timeout =
                            accessors.mapActivity!!.resources.getInteger(R.integer.map_update_thread_pool_finish_wait)
                        executorService.awaitTermination(timeout.toLong(), TimeUnit.MILLISECONDS)
                    } catch (e: InterruptedException) {
                        Log.w(FeatureLoadTask::class.java.simpleName, e)
                    }
                }
            }
            // Pooled rows may push the count past the limit, so the result is clamped, for example
            // a count of 105 with maxCount 100 returns 100.
            return minOf(count.get(), maxCount)
        }

        return 0
    }

    /**
     * Queries one layer's features inside box, through its spatial index when useIndex is set and
     * the table is indexed and not of point or multipoint type, otherwise by scanning every row.
     */
    private fun displayLayer(
        task: FeatureLoadTask, executorService: ExecutorService?, dao: FeatureDao, count: AtomicInteger, maxCount: Int, box: BoundingBox,
        tolerance: Double, useIndex: Boolean, layerInfo: LayerInfo
    ) {
        val accessors = MapitApp.accessors
        val gp = accessors.geoPackage
        if (gp != null) {
            val projection = dao.projection
            val shapeConverter = ShapeConverter(projection)
            shapeConverter.setTolerance(tolerance)

            val wgs84Projection = ProjectionFactory.getProjection(ProjectionConstants.EPSG_WORLD_GEODETIC_SYSTEM.toLong())

            val sourceCrs = MapUtils.getProjection(dao.projection.code.toLong())
            val wgs84Crs = ProjectionFactory.getProjection(ProjectionConstants.EPSG_WORLD_GEODETIC_SYSTEM.toLong())

            // Converts the WGS84 view box into the layer's own CRS so the index query works in the
            // table's coordinates. A null from MapUtils.getProjection throws here, and queryLayers
            // catches it.
            val envelope =
                GeometryTransform.create(wgs84Crs, sourceCrs!!).transform(box.buildEnvelope())

            // Returns before the index manager is created, so nothing needs closing on this path.
            if (task.isCancelled || count.get() >= maxCount) return

            val activity = accessors.mapActivity
            // Every path after this point reaches the finally block, which closes this manager.
            val indexManager = FeatureIndexManager(activity, gp, dao)
            try {

            // Point and multipoint tables always take the scan branch, even when an index exists.
            val isMultiPointPoint = dao.geometryColumns.geometryType == GeometryType.MULTIPOINT || dao.geometryColumns.geometryType == GeometryType.POINT

            if (useIndex && indexManager.isIndexed() && !isMultiPointPoint) {
                var results: FeatureIndexResults = indexManager.query(envelope)
                // When the box yields complementary WGS84 boxes, both index queries are merged
                // into one result set, so rows from both are iterated together.
                val complementaryBoxes = box.complementaryWgs84()
                if (complementaryBoxes != null) {
                    val queryResults = arrayOf(results, indexManager.query(complementaryBoxes, wgs84Projection))
                    results = MultipleFeatureIndexResults(*queryResults)
                }
                // Built once per layer and shared by every row of that layer.
                val styleMap = buildStyleMap(layerInfo)
                displayResults(task, executorService, results, dao, shapeConverter, count, maxCount, useIndex, layerInfo, styleMap)
            } else {
                // With useIndex false the box stays null and the margin 0. With useIndex true the
                // WGS84 box is projected into the layer CRS and widened by half a world width.
                // Degree units use the WGS84 longitude half-width, metres use the Web Mercator
                // half-width, and any other unit keeps a margin of 0.
                var projectedBoundingBox: BoundingBox? = null
                var overlapMargin = 0.0
                if (useIndex) {
                    val transformation = wgs84Projection.getTransformation(projection)
                    projectedBoundingBox = box.boundWgs84Coordinates().transform(transformation)
                    val unit = projection.unit
                    if (unit is DegreeUnit) {
                        overlapMargin = ProjectionConstants.WGS84_HALF_WORLD_LON_WIDTH
                    } else if (unit == Units.METRES) {
                        overlapMargin = ProjectionConstants.WEB_MERCATOR_HALF_WORLD_WIDTH
                    }
                    projectedBoundingBox = projectedBoundingBox.expandCoordinates(overlapMargin)
                }

                // Reads every row of the table. The loop stops on cancellation, when the shared
                // count reaches the limit, or at the end of the cursor, and the cursor is closed
                // in the finally block.
                val cursor = dao.queryForAll()
                val styleMap = buildStyleMap(layerInfo)
                try {
                    while (!task.isCancelled && count.get() < maxCount && cursor.moveToNext()) {
                        val featureRow = cursor.row
                        try {
                            if (executorService == null) {
                                // Inline and pooled processing receive the same arguments. Only
                                // the order differs: processRow takes the converter before the
                                // row, while the constructor takes it after maxCount.
                                FeatureRowProcessor.processRow(task, dao, shapeConverter, featureRow, count, maxCount, projectedBoundingBox, overlapMargin, useIndex, layerInfo, styleMap)
                            } else {
                                // The same ShapeConverter and style map instances are handed to
                                // every queued task of this layer.
                                executorService.execute(FeatureRowProcessor(task, dao, featureRow, count, maxCount, shapeConverter, projectedBoundingBox, overlapMargin, useIndex, layerInfo, styleMap))
                            }
                        } catch (e: Exception) {
                            // A failure on one row is logged with the database, table and cursor
                            // position, and the scan continues with the next row.
                            Log.e(FeatureLoadTask::class.java.simpleName, "Failed to display feature. database: " + dao.database + ", feature table: " + dao.tableName + ", row: " + cursor.position, e)
                        }
                    }
                } finally {
                    cursor.close()
                }
            }
            } finally {
                indexManager.close()
            }
        }
    }

    /**
     * Iterates index query results, which are already filtered by the envelope. That is why each
     * row is passed a null bounding box and a 0 margin.
     */
    private fun displayResults(
        task: FeatureLoadTask,
        executorService: ExecutorService?,
        results: FeatureIndexResults,
        dao: FeatureDao,
        shapeConverter: ShapeConverter,
        count: AtomicInteger,
        maxCount: Int,
        useIndex: Boolean,
        layerInfo: LayerInfo,
        styleMap: HashMap<Any, Style>
    ) {
        try {
            val iterator: Iterator<FeatureRow> = results.iterator()
            while (iterator.hasNext()) {
                val row = iterator.next()
                // Checked after a row is fetched, so reaching the limit discards that row and ends
                // the loop. The results are closed in the finally block either way.
                if (task.isCancelled || count.get() >= maxCount) break
                try {
                    if (executorService == null) {
                        FeatureRowProcessor.processRow(task, dao, shapeConverter, row, count, maxCount, null, 0.0, useIndex, layerInfo, styleMap)
                    } else {
                        executorService.execute(FeatureRowProcessor(task, dao, row, count, maxCount, shapeConverter, null, 0.0, useIndex, layerInfo, styleMap))
                    }
                } catch (e: Exception) {
                    // A failing row is printed and skipped; the remaining rows are still
                    // processed.
                    e.printStackTrace()
                }
            }
        } finally {
            results.close()
        }
    }


    fun publishFeature(feature: MapFeature) {
        // Routes a feature through publishProgress, so AsyncTask delivers it to onProgressUpdate
        // on the UI thread.
        publishProgress(feature)
    }

    override fun doInBackground(vararg params: Any?): Int {
        // Expects exactly this argument order: Int limit, BoundingBox, Double tolerance, Boolean
        // useIndex. Any other type or order fails the cast.
        limit = params.get(0) as Int
        boundingBox = params.get(1) as BoundingBox
        tolerance = params.get(2) as Double
        useIndex = params.get(3) as Boolean

        return queryLayers(this, limit, boundingBox, tolerance, useIndex)
    }

    override fun onPostExecute(result: Int?) {
        // The result is never null here, because doInBackground returns a non-null Int.
        onFinished(result!!)
    }


    override fun onProgressUpdate(vararg shapeUpdate: Any?) {
        val feature = shapeUpdate[0] as MapFeature

        val accessors = MapitApp.accessors

            // Holds the feature cache lock for the whole check and draw, so cache writes in
            // addToMap happen under this lock.
            synchronized(accessors.featureCache) {

                val editSession = accessors.mapActivity!!.editSession!!
                if (editSession.isEditing) {
                    val exceptID = editSession.objectId
                    // A feature is dropped only while editing is on and both its objectId and its
                    // table name match the edit session's. Features from other tables with the
                    // same id are still drawn.
                    if (exceptID != null && feature.objectId == exceptID &&
                        feature.layerInfo?.tableName == editSession.layerInfo?.tableName) {
                        return
                    }
                }

                addToMap(feature)
            }
    }

    protected fun onFinished(results: Int) {}

    companion object {

        /**
         * Does nothing when there is no shape, no map, or MapUtils.hasMapFeature already reports
         * this id and table. Each shape-type branch converts options into map objects and caches
         * each object's id against a feature.
         */
        fun addToMap(feature: MapFeature?) {
            if (feature == null || feature.googleMapShape == null) return

            val accessors = MapitApp.accessors
            val googleMap = accessors.mapActivity!!.googleMap
            if (googleMap == null) return

            if (!MapUtils.hasMapFeature(feature.objectId, feature.layerInfo!!.tableName)) {
                if (feature.googleMapShape!!.shapeType == GoogleMapShapeType.MARKER_OPTIONS) {
                    // The options shape is replaced by the converted shape, so afterwards
                    // feature.googleMapShape holds the live marker.
                    feature.googleMapShape = ShapeConverter.convertShape(googleMap, feature.googleMapShape!!)
                    val marker = (feature.googleMapShape!!.shape) as Marker
                    accessors.featureCache.put(marker.id, feature)
                }

                if (feature.googleMapShape!!.shapeType == GoogleMapShapeType.MULTI_LAT_LNG) {
                    // Each point becomes its own marker and its own MapFeature. The parent feature
                    // itself is not cached.
                    val shape = (feature.googleMapShape!!.shape) as MultiLatLng
                    // Starts at -1 because it is incremented before use, so part ids run 0, 1, 2
                    // and so on.
                    var pn = -1
                    for (point in shape.latLngs) {
                        pn++
                        val partFeature = MapFeature()
                        partFeature.objectId = feature.objectId
                        partFeature.layerInfo = feature.layerInfo
                        partFeature.label = feature.label
                        partFeature.partId = pn

                        // One MarkerOptions object is reused and mutated for every point, and each
                        // convertShape call draws it with the current values.
                        val markerOptions = shape.markerOptions
                        markerOptions.position(point)
                        // For example, table wells, objectId 7 and the second point give
                        // wells|7|POINTFEATURE|lat|lng|PARTNUMBER1.
                        markerOptions.snippet(partFeature.layerInfo!!.tableName + "|" + partFeature.objectId + "|POINTFEATURE|" + point.latitude + "|" + point.longitude + "|PARTNUMBER" + pn)
                        markerOptions.draggable(false)

                        partFeature.googleMapShape = ShapeConverter.convertShape(googleMap, GoogleMapShape(GeometryType.POINT, GoogleMapShapeType.MARKER_OPTIONS, markerOptions))
                        val marker = (partFeature.googleMapShape!!.shape as Marker)
                        accessors.featureCache.put(marker.id, partFeature)
                    }
                }

                if (feature.googleMapShape!!.shapeType == GoogleMapShapeType.POLYLINE_OPTIONS) {
                    feature.googleMapShape = ShapeConverter.convertShape(googleMap, feature.googleMapShape!!)
                    val polyline = (feature.googleMapShape!!.shape) as Polyline
                    accessors.featureCache.put(polyline.id, feature)
                    if (feature.layerInfo!!.showLabel) {
                        val midpoint = MapHelper.midpointOf(polyline.points)
                        // A single polyline labels at its midpoint with part number 0. No label is
                        // added when midpointOf returns null.
                        if (midpoint != null) MapUtils.addLabelMarker(midpoint, feature.label, feature.objectId, feature.layerInfo!!.tableName, 0)
                    }
                }

                if (feature.googleMapShape!!.shapeType == GoogleMapShapeType.POLYGON_OPTIONS) {
                    feature.googleMapShape = ShapeConverter.convertShape(googleMap, feature.googleMapShape!!)
                    val polygon = (feature.googleMapShape!!.shape) as Polygon
                    accessors.featureCache.put(polygon.id, feature)
                    if (feature.layerInfo!!.showLabel) {
                        val centroid = MapHelper.centerOf(polygon.points)
                        if (centroid != null) MapUtils.addLabelMarker(centroid, feature.label, feature.objectId, feature.layerInfo!!.tableName, 0)
                    }
                }

                // Every part is made clickable, drawn 5 px wide at z-index 400, and cached against
                // the same parent feature. Label part numbers count from 0 in part order.
                if (feature.googleMapShape!!.shapeType == GoogleMapShapeType.MULTI_POLYLINE_OPTIONS) {
                    feature.googleMapShape = ShapeConverter.convertShape(googleMap, feature.googleMapShape!!)
                    val multiPolyline = (feature.googleMapShape!!.shape) as MultiPolyline

                    var pn = 0
                    for (polyline in multiPolyline.polylines) {
                        polyline.isClickable = true
                        polyline.width = 5f
                        polyline.zIndex = 400f
                        accessors.featureCache.put(polyline.id, feature)

                        if (feature.layerInfo!!.showLabel) {
                            val midpoint = MapHelper.midpointOf(polyline.points)
                            if (midpoint != null) MapUtils.addLabelMarker(midpoint, feature.label, feature.objectId, feature.layerInfo!!.tableName, pn)
                        }
                        pn++
                    }
                }

                // Polygon parts get a 5 px stroke at z-index 300, which is below the 400 used for
                // polyline parts. Each part is cached against the parent feature and labelled at
                // its centre when showLabel is set.
                if (feature.googleMapShape!!.shapeType == GoogleMapShapeType.MULTI_POLYGON_OPTIONS) {
                    feature.googleMapShape = ShapeConverter.convertShape(googleMap, feature.googleMapShape!!)
                    val multiPolygon = (feature.googleMapShape!!.shape) as MultiPolygon
                    var pn = 0
                    for (polygon in multiPolygon.polygons) {
                        polygon.isClickable = true
                        polygon.strokeWidth = 5f
                        polygon.zIndex = 300f
                        accessors.featureCache.put(polygon.id, feature)
                        if (feature.layerInfo!!.showLabel) {
                            val centroid = MapHelper.centerOf(polygon.points)
                            if (centroid != null) MapUtils.addLabelMarker(centroid, feature.label, feature.objectId, feature.layerInfo!!.tableName, pn)
                        }
                        pn++
                    }
                }
            }
        }

        /**
         * Maps attribute values to styles for the layer. Only fields with positive linked set and
         * field ids, flagged as styling, and whose linked field is itself a styling field,
         * contribute. Only values with a positive styleId are added. Requires an open GeoPackage.
         */
        fun buildStyleMap(layerInfo: LayerInfo): HashMap<Any, Style> {
            val styleMap = HashMap<Any, Style>()
            val gp = MapitApp.accessors.geoPackage
            val fields = GeoPackageStore.getFieldInfos(gp!!, layerInfo.tableName)
            for (field in fields) {
                if (field.linkedAttributeSetId > 0 && field.linkedAttributeFieldId > 0 && field.isStyling) {
                    val fieldInfo = GeoPackageStore.getAttributeSetField(field.linkedAttributeFieldId.toLong())
                    if (fieldInfo.isStylingField) {
                        val values = GeoPackageStore.getAttributeSetValues(field.linkedAttributeFieldId.toLong())
                        for (value in values) {
                            if (value.styleId > 0) {
                                val style = GeoPackageStore.getStyle(value.styleId)
                                style.styledFieldName = field.fieldName
                                // Values of DOUBLE, FLOAT or REAL fields are keyed by their
                                // converted Double, so a stored value 2 becomes key 2.0. Other
                                // fields use the value as stored. When two styling fields share a
                                // value, the later field's style overwrites the earlier one.
                                if (field.fieldType == GeoPackageDataType.DOUBLE || field.fieldType == GeoPackageDataType.FLOAT || field.fieldType == GeoPackageDataType.REAL) {
                                    styleMap[value.value.toDouble()] = style
                                } else {
                                    styleMap[value.value] = style
                                }
                            }
                        }
                    }
                }
            }
            return styleMap
        }
    }
    }

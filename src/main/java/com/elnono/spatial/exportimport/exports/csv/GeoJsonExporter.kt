/*
 * Converts the rows of a GeoPackage feature table into a GeoJSON FeatureCollection, and separately
 * writes finished GeoJSON text to a file. toFeatureCollection walks the table with a cursor and
 * fixes the export SRID from the first row that has geometry. It loads per-point GPS details from
 * the mapit_point_details table when those are wanted, then hands each row to toFeature. toFeature
 * reprojects the geometry, adds measured length or area through measureDistance and measureArea,
 * copies attribute columns, and appends optional coordinate, GPS, bearing and attachment
 * properties chosen by PreferenceStore flags. A named crs member is added afterwards whenever the
 * output is not WGS 84.
 */
package com.elnono.spatial.exportimport.exports.csv

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.PolylineOptions
import android.content.Context
import com.elnono.spatial.MapitApp
import com.elnono.spatial.exportimport.exports.ExportObject
import com.elnono.spatial.R
import com.elnono.spatial.geo.Point
import com.elnono.spatial.media.MediaManager
import com.elnono.spatial.maps.shapes.ShapeConverter
import com.elnono.spatial.sessions.MeasurementHelper
import com.elnono.spatial.simplegeotools.utils.Area
import com.elnono.spatial.simplegeotools.utils.Distance
import com.elnono.spatial.simplegeotools.utils.coordinates.CoordinateTransform
import com.elnono.spatial.utilities.AppUtils
import com.elnono.spatial.utilities.DateFormats
import com.elnono.spatial.utilities.MapUtils
import com.elnono.spatial.utilities.PreferenceStore
import java.io.File
import java.util.Date
import mil.nga.geopackage.GeoPackage
import mil.nga.geopackage.db.GeoPackageDataType
import mil.nga.geopackage.extension.related.RelatedTablesExtension
import mil.nga.geopackage.extension.related.media.MediaDao
import mil.nga.geopackage.features.user.FeatureColumn
import mil.nga.geopackage.features.user.FeatureCursor
import mil.nga.geopackage.features.user.FeatureRow
import mil.nga.geopackage.features.user.FeatureTable
import mil.nga.geopackage.map.geom.GoogleMapShapeType
import mil.nga.geopackage.map.geom.MultiPolygonOptions
import mil.nga.geopackage.map.geom.MultiPolylineOptions
import mil.nga.sf.Geometry
import mil.nga.sf.GeometryType
import mil.nga.sf.geojson.Feature
import mil.nga.sf.geojson.FeatureCollection
import mil.nga.sf.geojson.FeatureConverter
import mil.nga.proj.ProjectionFactory
import mil.nga.sf.proj.GeometryTransform
import org.json.JSONException
import org.json.JSONObject

class GeoJsonExporter {
    companion object {
        /**
         * Sums the area of a polygon or multipolygon, starting from zero in MapitApp.areaUnit. A
         * single polygon takes the computeArea result whole, holes included. A multipolygon adds
         * each part's value and keeps the unit of the last part that gave a result: for example,
         * parts of 100 and 50 give 150. Any other shape type returns the zero default.
         */
        private fun measureArea(geometry: Geometry, srid: Long): Area {
            var area = Area()
            area.value = 0.0
            area.unit = MapitApp.areaUnit
            // Convert the geometry to a map shape in its own projection
            val converter = ShapeConverter(ProjectionFactory.getProjection(srid))
            val shape = converter.toGoogleMapShape(geometry)
            if (shape.getShapeType() == GoogleMapShapeType.POLYGON_OPTIONS) {
                val polygonOptions = shape.getShape() as PolygonOptions
                val currentShape: List<LatLng> = polygonOptions.getPoints()
                val polyPerimeter =
                    MeasurementHelper.computeArea(currentShape, polygonOptions.getHoles())
                // A null result leaves the zero area in the app's area unit.
                if (polyPerimeter != null) area = polyPerimeter
            }
            if (shape.getShapeType() == GoogleMapShapeType.MULTI_POLYGON_OPTIONS) {
                val multiPolygonOptions = shape.getShape() as MultiPolygonOptions
                // Each part is measured with its own holes, and parts whose computeArea returns
                // null add nothing.
                for (a in 0..<multiPolygonOptions.getPolygonOptions().size) {
                    val currentShape =
                        (multiPolygonOptions.getPolygonOptions()[a] as PolygonOptions).getPoints()
                    val polyPerimeter = MeasurementHelper.computeArea(
                        currentShape,
                        (multiPolygonOptions.getPolygonOptions()[a] as PolygonOptions).getHoles()
                    )
                    if (polyPerimeter != null) {
                        area.value = area.value + polyPerimeter.value
                        area.unit = polyPerimeter.unit
                    }
                }
            }
            return area
        }

        /**
         * Builds one GeoJSON Feature from a row, or returns null when it ends with no geometry or
         * no properties. srid is the export SRID chosen by the caller and currentSRID is the app's
         * current system. Properties are added in a fixed order: measurements, then table columns,
         * then coordinate, GPS, bearing and attachment groups as enabled.
         */
        private fun toFeature(
            featureRow: FeatureRow,
            pointInfo: Point,
            exportGPS: Boolean,
            exportBearing: Boolean,
            mediaDao: MediaDao?,
            mediaTableRowCount: Long,
            geometryType: Int,
            srid: Long,
            currentSRID: Long,
            exportCoordsAsFields: Boolean
        ): Feature? {
            // get the row geometry, if present, and convert the geometry to JSON
            val feature = Feature()
            val g = featureRow.geometryValue

            //Reproject it if it's some other SRS/CS
            var featureGeom: mil.nga.sf.Geometry
            // LinkedHashMap keeps insertion order, so the property order in the output follows the
            // order of the put calls below.
            val properties: MutableMap<String?, Any?> = LinkedHashMap<String?, Any?>()

            // In Kotlin && binds tighter than ||, so this reads as (geometryType is neither 2 nor
            // 5) or srid is 4326. For example, geometryType 1 with srid 3857 takes this branch,
            // while geometryType 2 with srid 3857 takes the else branch and is reprojected to
            // 4326.
            if (geometryType != 2 && geometryType != 5 || srid == 4326L) {
                // These coordinate systems are transformed by CoordinateTransform, not the projection library
                if (srid == 5514L || srid == 5513L || srid == 2065L || srid == 8353L) {
                    featureGeom = CoordinateTransform.transformGeometry(srid, g, 4326L)
                    feature.setGeometry(FeatureConverter.toGeometry(featureGeom))
                } else {
                    val projection = ProjectionFactory.getProjection(srid)
                    try {
                        // Projects to the current SRID first; any exception from creating the
                        // transform or transforming falls back to WGS 84 (4326).
                        // toFeatureCollection repeats this choice when it names the crs.
                        featureGeom = GeometryTransform.create(projection, currentSRID)
                            .transform(g)
                        feature.setGeometry(FeatureConverter.toGeometry(featureGeom))
                    } catch (exception: Exception) {
                        featureGeom = GeometryTransform.create(projection, ProjectionFactory.getProjection(4326))
                            .transform(g)
                        feature.setGeometry(FeatureConverter.toGeometry(featureGeom))
                    }
                }
            } else {
                // In this branch the custom-transformed systems are written with their stored
                // coordinates unchanged, and every other system is reprojected to 4326.
                if (srid == 5514L || srid == 5513L || srid == 2065L || srid == 8353L) feature.setGeometry(
                    FeatureConverter.toGeometry(g)
                )
                else {
                    featureGeom = GeometryTransform.create(
                        ProjectionFactory.getProjection(srid),
                        ProjectionFactory.getProjection(4326L)
                    )
                        .transform(g)
                    feature.setGeometry(FeatureConverter.toGeometry(featureGeom))
                }
            }

            // Length and area are measured from the stored geometry in its own srsId, not from the
            // reprojected output, so the values do not depend on the export projection.
            if (featureRow.geometry.geometry
                    .geometryType == GeometryType.LINESTRING || featureRow.geometry.geometry
                    .geometryType == GeometryType.MULTILINESTRING
            ) {
                val length = measureDistance(featureRow.geometry.geometry, featureRow.geometry.srsId.toLong())
                // Rounded to 3 decimals; the unit label is null when the Distance has no unit.
                properties.put("m_length", MapUtils.roundTo(length.meters, 3))
                properties.put("m_length_unit", length.unit?.label)
            }
            if (featureRow.geometry.geometry
                    .geometryType == GeometryType.POLYGON || featureRow.geometry.geometry
                    .geometryType == GeometryType.MULTIPOLYGON
            ) {
                val area = measureArea(featureRow.geometry.geometry, featureRow.geometry.srsId.toLong())
                properties.put("m_area", MapUtils.roundTo(area.value, 3))
                properties.put("m_area_unit", area.unit?.label)
            }
            // The geometry column is skipped. Non-date values are copied as they are, a null TEXT
            // value becomes an empty string, and other nulls stay null. DATE and DATETIME values
            // are formatted as text, and null or unformattable dates become empty strings.
            for (columnName in featureRow.columnNames) {
                if (!featureRow.getColumn(columnName).isGeometry) {
                    if (!((featureRow.getColumn(columnName) as FeatureColumn).dataType == GeoPackageDataType.DATE || (featureRow.getColumn(
                            columnName
                        ) as FeatureColumn).dataType == GeoPackageDataType.DATETIME)
                    ) {
                        if (featureRow.getValue(columnName) != null)
                            properties.put(
                                columnName,
                                featureRow.getValue(columnName)
                            )
                        else if ((featureRow.getColumn(columnName) as FeatureColumn?) != null && (featureRow.getColumn(
                                columnName
                            ) as FeatureColumn).dataType == GeoPackageDataType.TEXT
                        ) {
                            properties.put(columnName, "")
                        } else {
                            properties.put(
                                columnName,
                                featureRow.getValue(columnName)
                            )
                        }
                    } else {
                        if (featureRow.getValue(columnName) != null) {
                            try {
                                // The value is cast to Date, so a value stored as another type
                                // throws here and lands in the catch below.
                                if ((featureRow.getColumn(columnName) as FeatureColumn).dataType == GeoPackageDataType.DATE) properties.put(
                                    columnName,
                                    DateFormats.formatDate(featureRow.getValue(columnName) as Date)
                                )
                                else properties.put(
                                    columnName,
                                    DateFormats.formatDateTime(
                                        featureRow.getValue(columnName) as Date
                                    )
                                )
                            } catch (exception: Exception) {
                                // Writing an empty string when the date cannot be formatted
                                properties.put(columnName, "")
                                exception.printStackTrace()
                            }
                        } else {
                            properties.put(columnName, "")
                        }
                    }
                }
                // This runs on each column pass with the same value, so the feature id ends up as
                // the row id in string form.
                feature.setId(featureRow.getId().toString())
            }

            // Only Point features get coordinate fields, read from the output geometry after any
            // reprojection. The Lat/Lon/Alt labels are chosen only when the srid argument is 4326;
            // otherwise X/Y/Z are used. Z-values are added only when the geometry has Z.
            if (exportCoordsAsFields) {
                if (feature.getGeometry().geometry.getGeometryType() == GeometryType.POINT) {
                    val point = feature.getGeometry() as mil.nga.sf.geojson.Point
                    if (srid == 4326L) {
                        properties.put("Lat", point.coordinates.y)
                        properties.put("Lon", point.coordinates.x)
                        if (feature.getGeometry().geometry
                                .hasZ()
                        ) properties.put("Alt", point.coordinates.z)
                    } else {
                        properties.put("X", point.coordinates.x)
                        properties.put("Y", point.coordinates.y)
                        if (feature.getGeometry().geometry
                                .hasZ()
                        ) properties.put("Z", point.coordinates.z)
                    }
                }
            }
            if (exportGPS) {
                if (feature.getGeometry().geometry.getGeometryType() == GeometryType.POINT) {
                    // If there is no GPS data embedded, put the below default values
                    if (pointInfo.accuracyHorizontal > 0) {
                        // DOP values are rounded to 2 decimals; the RMS values and the geoid
                        // height are rounded to 3.
                        properties.put("Accuracy", MapUtils.roundTo(pointInfo.accuracyHorizontal, 2))
                        properties.put("HDOP", MapUtils.roundTo(pointInfo.hdop, 2))
                        properties.put("VDOP", MapUtils.roundTo(pointInfo.vdop, 2))
                        properties.put("PDOP", MapUtils.roundTo(pointInfo.pdop, 2))
                        properties.put("GDOP", MapUtils.roundTo(pointInfo.gdop, 2))
                        properties.put("TDOP", MapUtils.roundTo(pointInfo.tdop, 2))
                        properties.put("HRMS", MapUtils.roundTo(pointInfo.hrms, 3))
                        properties.put("VRMS", MapUtils.roundTo(pointInfo.vrms, 3))
                        properties.put("RMS3D", MapUtils.roundTo(pointInfo.accuracyVertical, 3))
                        properties.put("RTKStation", pointInfo.correctionStationId)
                        properties.put("RTKAge", pointInfo.correctionAge)
                        properties.put("fixType", pointInfo.getFixTypeName())
                        properties.put("SatUsed", pointInfo.satellitesUsed)
                        properties.put("SatInView", pointInfo.satellitesInView)
                        properties.put("averageNo", pointInfo.averagingPoints)
                        properties.put("Ext_ant_heigh", pointInfo.getAntennaHeightUsed())
                        properties.put("GeoidHeight", MapUtils.roundTo(pointInfo.geoidHeight, 3))
                    } else {
                        properties.put(
                            "Accuracy",
                            null
                        ) // null GPS data
                        properties.put("HDOP", null)
                        properties.put("VDOP", null)
                        properties.put("PDOP", null)
                        properties.put("GDOP", null)
                        properties.put("TDOP", null)
                        properties.put("HRMS", null)
                        properties.put("VRMS", null)
                        properties.put("RMS3D", null)
                        properties.put("RTKStation", "")
                        properties.put("RTKAge", "")
                        properties.put("fixType", "")
                        properties.put("SatUsed", null)
                        properties.put("SatInView", null)
                        properties.put("averageNo", null)
                        properties.put("Ext_ant_heigh", null)
                        properties.put("GeoidHeight", null)
                    }
                }
            }
            // These values come from pointInfo, which is a default Point() when no details row was
            // found for this feature.
            if (exportBearing) {
                if (feature.getGeometry().geometry.getGeometryType() == GeometryType.POINT) {
                    properties.put("baseLat", pointInfo.baseLat)
                    properties.put("baseLon", pointInfo.baseLon)
                    properties.put("baseElev", MapUtils.roundTo(pointInfo.baseElev, 2))
                    properties.put(
                        "tgtHorizontalDistance",
                        MapUtils.roundTo(pointInfo.tgtHorizontalDistance,2)
                    )
                    properties.put("tgtBearing", MapUtils.roundTo(pointInfo.tgtBearing, 2))
                    properties.put("tgtSlopeDistance", MapUtils.roundTo(pointInfo.tgtSlopeDistance,3))
                    properties.put("tgtVertAngle", MapUtils.roundTo(pointInfo.tgtVertAngle, 3))
                }
            }
            // The preference is read again for every feature.
            val includeFullPathToPictures = PreferenceStore.getBooleanPref(
                R.string.export_includeFullPathToPictures,
                false
            )
            // mediaTableRowCount counts media rows for the whole table, so once any exist, every
            // feature of that table gets an attachments property, filled by looking up its own
            // table name and row id.
            if (mediaTableRowCount > 0 && includeFullPathToPictures) {
                properties.put(
                    "attachments", MediaManager.getMediaSources(
                        mediaDao,
                        (featureRow.table as FeatureTable).tableName,
                        featureRow.getId()
                    )
                )
            }
            feature.setProperties(properties)
            // A null return makes the caller skip the row, so it is left out of the collection.
            if (feature.getGeometry() != null && feature.getProperties().isNotEmpty()
            ) return feature
            else return null
        }

        /**
         * Mirrors measureArea for lines: it starts at 0 meters in MapitApp.lengthUnit. A single
         * polyline takes the computePathDistance result whole. A multipolyline adds each part's
         * meters and keeps the last part's unit, so parts of 120.5 and 79.5 give 200. Other shape
         * types return zero.
         */
        private fun measureDistance(geometry: Geometry, srid: Long): Distance {
            var distances = Distance()
            distances.meters = 0.0
            distances.unit = MapitApp.lengthUnit
            // Converting with the geometry's own projection produces LatLng points, the form
            // MeasurementHelper takes.
            val converter = ShapeConverter(ProjectionFactory.getProjection(srid))
            val shape = converter.toGoogleMapShape(geometry)
            if (shape.getShapeType() == GoogleMapShapeType.POLYLINE_OPTIONS) {
                val polylineOptions = shape.getShape() as PolylineOptions
                val currentShape = polylineOptions.getPoints()
                val polyPerimeter =
                    MeasurementHelper.computePathDistance(currentShape)
                if (polyPerimeter != null) distances = polyPerimeter
            }
            if (shape.getShapeType() == GoogleMapShapeType.MULTI_POLYLINE_OPTIONS) {
                val multiPolylineOptions = shape.getShape() as MultiPolylineOptions
                for (a in 0..<multiPolylineOptions.getPolylineOptions().size) {
                    val currentShape =
                        (multiPolylineOptions.getPolylineOptions()[a] as PolylineOptions).getPoints()
                    val polyPerimeter =
                        MeasurementHelper.computePathDistance(currentShape)
                    if (polyPerimeter != null) {
                        distances.meters = distances.meters + polyPerimeter.meters
                        distances.unit = polyPerimeter.unit
                    }
                }
            }
            return distances
        }

        /**
         * Reads every row of tableName into a FeatureCollection. geometryType is passed through to
         * toFeature and also decides the crs member. A JSONException from a malformed
         * pointInfoJSON propagates to the caller.
         */
        @Throws(JSONException::class)
        fun toFeatureCollection(gp: GeoPackage, tableName: String, geometryType: Int): FeatureCollection {
            val dao = gp.getFeatureDao(tableName)
            var dao2: MediaDao? = null
            //Check that the media table exists
            var mediaTableRowCount: Long = 0
            // Media are looked up only when mapit_media_table exists. The count is of media rows
            // whose tableName matches this table and stays zero otherwise.
            if (gp.getDatabase().tableExists("mapit_media_table")) {
                dao2 = RelatedTablesExtension(gp).getMediaDao("mapit_media_table")
                mediaTableRowCount = dao2.count("tableName=?", arrayOf(tableName)).toLong()
            }

            // The cursor is closed in the finally block below, even if conversion throws partway.
            var featureCursor = dao.queryForAll() as FeatureCursor
            val collection = FeatureCollection()
            // Point details come from the app-wide MapitApp.geoPackage, not the gp argument, and
            // the !! throws if it is null.
            val dao3 = MapitApp.geoPackage!!.getFeatureDao("mapit_point_details")
            val includeGpsInfo =
                PreferenceStore.getBooleanPref(R.string.includeGPSInfo, false)
            val includeBearingDistance =
                PreferenceStore.getBooleanPref(R.string.exportDistanceAndBearingDetails, false)
            val includeCoordsAsFields =
                PreferenceStore.getBooleanPref(
                    R.string.exportCoordinatesAsFields,
                    false
                )
            val currentSRID = MapitApp.srid
            var srid = 4326L
            // Z counts rows with geometry read so far and is only tested for the first row.
            var Z = 0
            // The export srid is fixed from the first row (while Z is still 0), so every row is
            // assumed to share that srs. An empty table keeps 4326.
            try {
            while (featureCursor.moveToNext()) {
                val row = featureCursor.row
                // Rows without geometry are skipped before Z is incremented, so the export srid
                // comes from the first row that has geometry.
                if (row.geometryValue == null) continue
                // The export SRID is taken from the first row, unless a custom-transformed system is selected
                if (Z == 0) {
                    srid = row.geometry.srsId.toLong()
                    // When the app's current system is one of the custom-transformed ones, it
                    // replaces the row's srs as the export srid.
                    if (currentSRID == 5514L || currentSRID == 5513L || currentSRID == 2065L || currentSRID == 8353L) srid =
                        currentSRID
                }

                // A fresh default Point is used for each row unless a details row is found below.
                var pointInfo: Point = Point()
                if (includeGpsInfo || includeBearingDistance) {
                    val geom = row.geometry
                    if (geom?.geometry?.geometryType == GeometryType.POINT) {
                        // table_name is bound as an argument, while featureId is appended to the
                        // selection string from the row id.
                        val pointCursor = dao3.query("table_name=? AND featureId=" + row.getId(), arrayOf(tableName)) as FeatureCursor?
                        if (pointCursor != null) {
                            try {
                            // Only the first matching details row is read; its pointInfoJSON text
                            // is parsed into a Point. The finally block closes the cursor even if
                            // parsing throws.
                            if (pointCursor.moveToFirst()) {
                                val colIndex = pointCursor.getColumnIndex("pointInfoJSON")
                                val json = pointCursor.getString(colIndex)
                                val decoderObject = JSONObject(json)
                                pointInfo = Point(decoderObject)
                            }
                            } finally {
                                pointCursor.close()
                            }
                        }
                    }
                }
                val geoJsonFeature = toFeature(
                    row,
                    pointInfo,
                    includeGpsInfo,
                    includeBearingDistance,
                    dao2,
                    mediaTableRowCount,
                    geometryType,
                    srid,
                    currentSRID,
                    includeCoordsAsFields
                )
                // Null features from toFeature are dropped, but Z still advances.
                if (geoJsonFeature != null) collection.addFeature(geoJsonFeature)
                Z++
            }
            } finally {
                featureCursor.close()
            }
            // GeoJSON assumes WGS 84 when no crs member is present, so a named EPSG crs is only
            // added for other systems. It names the current SRID where toFeature projected the
            // features to it (4326 where that projection fails), else the srid of the first row.
            val projected = (geometryType != 2 && geometryType != 5 || srid == 4326L) &&
                    !(srid == 5514L || srid == 5513L || srid == 2065L || srid == 8353L)
            // Where projected is false, the crs names srid, whose coordinates toFeature left
            // unchanged for custom systems. Otherwise it names currentSRID when a projection can
            // be created for it, else 4326. For example, srid 3857 with geometryType 1 and
            // currentSRID 32633 names 32633.
            val crsSrid = if (!projected) srid else try {
                ProjectionFactory.getProjection(currentSRID)
                currentSRID
            } catch (e: Exception) {
                4326L
            }
            // With WGS 84 no crs member is written. Otherwise a named crs is stored as a foreign
            // member, for example "urn:ogc:def:crs:EPSG::32633".
            if (crsSrid != 4326L) {
                val crs = LinkedHashMap<String, Any?>()
                crs.put("type", "name")
                val properties = HashMap<String?, Any?>()
                properties.put("name", "urn:ogc:def:crs:EPSG::$crsSrid")
                crs.put("properties", properties)
                collection.setForeignMember("crs", crs)
            }
            return collection
        }

        /**
         * Writes the export's GeoJSON text (eo.geoJson) to a .geojson file in the eo.outputFolder
         * folder. Returns null when there is no text or writing fails.
         */
        fun exportToFile(eo: ExportObject, c: Context): File? {
            try {
                val text = eo.geoJson ?: return null
                // The output folder is created or resolved under external storage, and the file
                // name is built from eo.layerName with the geojson extension.
                val folder = AppUtils.createExternalDir(c, eo.outputFolder)
                val out = AppUtils.createImageFile(c, eo.layerName, "geojson", folder)
                // writeText replaces any existing content of the file.
                out.writeText(text, Charsets.UTF_8)
                return out
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }

        /**
         * Returns the feature table's column definitions as reported by its DAO, geometry column
         * included and without filtering.
         */
        fun listFeatureColumns(gp: GeoPackage, tableName: String): MutableList<FeatureColumn?> {
            val dao = gp.getFeatureDao(tableName)
            val table = dao.table
            val columnMap = table.getColumns()
            return columnMap
        }
    }

}

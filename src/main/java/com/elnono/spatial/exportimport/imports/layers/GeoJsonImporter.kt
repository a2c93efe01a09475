/*
 * Reads GeoJSON into feature collections and writes their features into GeoPackage feature tables.
 * importFeatures builds a new layer from a collection. It takes the source CRS from the
 * collection's crs member, and the geometry type, Z flag and column types from the first feature.
 * It then picks a table name not yet in use, creates the table, and queues matching features in
 * chunks of 128 for insertRows. insertRows writes one chunk per transaction, projecting each
 * geometry into the table's projection and coercing property values to the column types.
 * FeatureImporter uses the same insertRows to append to an existing table.
 */
package com.elnono.spatial.exportimport.imports.layers

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.elnono.spatial.MapitApp
import com.elnono.spatial.geo.models.FieldInfo
import com.elnono.spatial.geo.models.LayerInfo
import com.elnono.spatial.geopackages.GeoPackageStore
import com.elnono.spatial.simplegeotools.utils.coordinates.CoordinateTransform
import com.elnono.spatial.utilities.DateFormats
import com.elnono.spatial.utilities.MapUtils
import mil.nga.geopackage.db.GeoPackageDataType
import mil.nga.geopackage.extension.nga.index.FeatureTableIndex
import mil.nga.geopackage.features.user.FeatureDao
import mil.nga.geopackage.geom.GeoPackageGeometryData
import mil.nga.sf.geojson.Feature
import mil.nga.sf.geojson.FeatureCollection
import mil.nga.sf.geojson.GeoJsonObject
import mil.nga.proj.ProjectionFactory
import mil.nga.sf.proj.GeometryTransform
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

object GeoJsonImporter {

    /**
     * One mapper serves both read methods; each call sets FAIL_ON_UNKNOWN_PROPERTIES to false
     * before reading, so extra members in the JSON do not fail the parse.
     */
    private val mapper = ObjectMapper()

    /**
     * Checks hour and minute in the default time zone and ignores seconds and milliseconds, so a
     * time of 00:00:59 still counts as midnight.
     */
    private fun isMidnight(utcLong: Long): Boolean {
        val calendar = Calendar.getInstance()
        calendar.isLenient = false
        calendar.time = Date(utcLong)
        if (calendar[Calendar.HOUR_OF_DAY] == 0 && calendar[Calendar.MINUTE] == 0) return true
        return false
    }

    /**
     * Adds one field per entry of the map, typed from its value; importFeatures passes only the
     * first feature's properties, so later features cannot add columns. Keys named fid in any
     * letter case are skipped.
     */
    private fun inferFieldTypes(props: Map<String, Any>, tableName: String) {
        for ((key, value) in props) {

            if (key.equals("fid", ignoreCase = true)) {
                continue
            }

            val fieldInfo = FieldInfo()
            fieldInfo.fieldName = key
            fieldInfo.tableName = tableName
            // TEXT is the fallback: a value of any type not tested below, such as a nested object
            // or a list, keeps it.
            fieldInfo.fieldType = GeoPackageDataType.TEXT
            if (value is Int) {
                fieldInfo.fieldType = GeoPackageDataType.INTEGER
            }
            if (value is Double) {
                fieldInfo.fieldType = GeoPackageDataType.DOUBLE
            }
            if (value is Long) {
                fieldInfo.fieldType = GeoPackageDataType.INTEGER
            }
            if (value is Boolean) {
                fieldInfo.fieldType = GeoPackageDataType.BOOLEAN
            }
            if (value is String){
                // Only strings holding both a T and a colon are offered to parseDateTime; one that
                // passes this filter but gets null back stays TEXT.
                if (value.contains("T") && value.contains(":")){
                    val cal = DateFormats.parseDateTime(
                            value.toString()
                    )
                    if (cal != null) {
                        fieldInfo.fieldType = GeoPackageDataType.DATETIME

                        // A date-time at midnight is treated as a plain date
                        if (isMidnight(cal.time)) {
                            fieldInfo.fieldType = GeoPackageDataType.DATE
                        }
                    }
                }

                // matches() needs the whole string to fit, so exactly four digits, dash, two
                // digits, dash, two digits; a string with a time part appended fails here.
                val pattern = Pattern.compile("\\d{4}-\\d{2}-\\d{2}")
                val matcher = pattern.matcher(value)
                if (matcher.matches()){
                    val cal2 = DateFormats.parseDate(
                            value
                    )
                    if (cal2 != null) {
                        fieldInfo.fieldType = GeoPackageDataType.DATE
                    }
                }



            }

            GeoPackageStore.addField(fieldInfo)
        }
    }

    /**
     * Any read or parse error gives an empty collection instead of an exception, including JSON
     * whose top level is not a FeatureCollection and so fails the cast. importFeatures returns 0
     * for that empty collection.
     */
    fun readFile(file: File): FeatureCollection {
        return try {
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            mapper.readValue(file, GeoJsonObject::class.java) as FeatureCollection
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            FeatureCollection()
        }
    }

    /**
     * Same as readFile but for JSON text already in memory, with the same empty-collection result
     * on failure.
     */
    fun readString(geojsonString: String): FeatureCollection {
        return try {
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            mapper.readValue(geojsonString, GeoJsonObject::class.java) as FeatureCollection
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            FeatureCollection()
        }
    }

    /**
     * One transaction per chunk. Any exception skips setTransactionSuccessful, so the whole chunk
     * rolls back, and the exception is thrown on to the importer.
     */
    fun insertRows(featureDao: FeatureDao, insertChunk: ArrayList<Feature>, importSRID: Long){
                val sqliteDatabase = featureDao.databaseConnection.db
                sqliteDatabase.beginTransaction()
                try {

                    for (feature in insertChunk) {
                        val row = featureDao.newRow()

                        // The target is the projection of the table itself, fetched from the
                        // table's projection code once for each feature in the chunk.
                        val wgs84projection = MapUtils.getProjection(featureDao.projection.code.toLong())
                        var geom = feature.geometry.geometry

                        // These codes are converted by CoordinateTransform instead of the projection library
                        if (importSRID != 5514L &&
                            importSRID != 5513L &&
                            importSRID != 2065L &&
                            importSRID != 8353L
                        ) {
                            val inProj = ProjectionFactory.getProjection(importSRID)
                            val transform =
                                GeometryTransform.create(inProj, wgs84projection?.authority, wgs84projection?.code!!.toLong())
                            // When source and table projections are equal the geometry is stored
                            // untouched, as for a 4326 collection written to a 4326 table.
                            if (transform.fromProjection != transform.toProjection) {
                                geom = transform.transform(feature.geometry.geometry)
                            }
                        } else {

                            // For the four listed codes, the code 4326, the geometry and the
                            // source code go to CoordinateTransform; importFeatures creates such
                            // layers with crsCode 4326 to match.
                            geom = CoordinateTransform.transformGeometry(
                                4326,
                                feature.geometry.geometry,
                                importSRID
                            )
                        }

                        // The stored geometry is tagged with the table's projection code, the same
                        // one used as the transform target.
                        val geomData = GeoPackageGeometryData(wgs84projection?.getCode()!!.toLong())
                        geomData.setGeometry(geom)
                        row.geometry = geomData

                        var value: Any?
                        val props = feature.properties

                        // Properties without a column of the same name are skipped, so keys the
                        // table lacks, such as ones first appearing on later features, are not
                        // written.
                        for ((key, valueAny) in props) {
                            if (!row.hasColumn(key)) {
                                continue
                            }
                            value = valueAny

                            // For DATE columns the value is reparsed and rewritten as yyyy-MM-dd;
                            // when parsing yields null or throws, the original value is stored as
                            // it came.
                            if (row.getColumn(key).dataType == GeoPackageDataType.DATE) {
                                try {
                                    val cal = DateFormats.parseDate(
                                        value.toString()
                                    )
                                    if (cal != null) {
                                        value = SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(cal)
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }

                            if (row.getColumn(key).dataType == GeoPackageDataType.DATETIME) {
                                try {
                                    val cal = DateFormats.parseDateTime(
                                        value.toString()
                                    )
                                    if (cal != null) {
                                        // Formatting in UTC makes the offset always +0000, so
                                        // swapping it for Z below keeps the same instant.
                                        value = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.UK).apply {
                                            timeZone = TimeZone.getTimeZone("UTC")
                                        }.format(cal)
                                        // The format gives e.g. "…T05:06:07.891+0000". Its first
                                        // 23 characters keep "…T05:06:07.891" and the offset
                                        // becomes "Z".
                                        value = value.substring(0, 23) + "Z"
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }

                            // DOUBLE columns take Int and Float values widened, so 3 becomes 3.0;
                            // a Long or a String is passed on unchanged.
                            if (row.getColumn(key).dataType == GeoPackageDataType.DOUBLE) {
                                value = try {
                                    if (valueAny is Int) {
                                        valueAny.toDouble()
                                    } else {
                                        if (valueAny is Float) {
                                            valueAny.toDouble()
                                        } else {
                                            value
                                        }
                                    }
                                } catch (e: Exception) {
                                    0.0
                                }
                            }

                            // INTEGER columns take Double and Float values truncated toward zero
                            // by toInt, so 2.9 becomes 2 and -2.9 becomes -2. Values beyond Int
                            // range saturate at Int.MIN_VALUE or Int.MAX_VALUE, and NaN becomes 0.
                            if (row.getColumn(key).dataType == GeoPackageDataType.INTEGER) {
                                value = try {
                                    if (valueAny is Double) {
                                        valueAny.toInt()
                                    } else {
                                        if (valueAny is Float) {
                                            valueAny.toInt()
                                        } else {
                                            value
                                        }
                                    }
                                } catch (e: Exception) {
                                    0
                                }
                            }

                            row.setValue(key, value)
                        }

                        // Each insert runs inside the chunk's transaction, so no row of this chunk
                        // is committed until all of them have been inserted.
                        featureDao.insert(row)
                    }

                    // Reached only when every feature of the chunk was inserted; endTransaction in
                    // finally then commits.
                    sqliteDatabase.setTransactionSuccessful()

                } catch (e: Exception) {
                    e.printStackTrace()
                    throw e
                } finally {
                    sqliteDatabase.endTransaction()
                }
    }

    /**
     * Creates a new layer from the collection and fills it. Returns the count of features queued,
     * 0 for an empty collection, or -1 when the geometry type, table creation or GeoPackage is
     * unavailable, or when the import fails.
     */
    fun importFeatures(
        fc: FeatureCollection, task: ImportTask, layerInfo: LayerInfo
    ): Int {
        var numFeatures = 0

        try {
            // Same CRS reading as FeatureImporter.importLayer: a name such as EPSG:3857 gives
            // 3857, and a name without EPSG keeps 4326. A name with EPSG but no numeric tail
            // throws, so even an empty collection then returns -1.
            var importSRID: Long = 4326
            val crsProperties = (fc.getForeignMember("crs") as? Map<*, *>)?.get("properties") as? Map<*, *>
            if (fc.getForeignMember("crs") != null) {
                if (crsProperties != null) {
                    if (crsProperties.containsKey("name")) {
                        val epsg =
                            crsProperties["name"]!!.toString()
                        if (epsg.contains("EPSG")) {
                            importSRID = epsg.substringAfterLast(":").toLong()
                        } else {
                            importSRID = 4326
                        }
                    }
                }
            }


            // The empty check comes before any table is created, so an empty collection leaves the
            // GeoPackage unchanged.
            if (fc.numFeatures() <= 0) {
                return 0
            }


            // The first feature alone sets the geometry type, the Z flag and, further down, the
            // column set; features of other geometry types are skipped in the insert loop.
            val feature: Feature = fc.getFeature(0)
            val geometryType = GeoPackageStore.geometryTypeCode(feature.geometry.geometry.geometryType)
            if (geometryType == -1) {
                return -1
            }
            layerInfo.geometryType = geometryType
            // A crs name ending in :0 falls back to 4326, both for the layer and for the transform
            // in insertRows.
            if (importSRID == 0L) {
                importSRID = 4326
            }
            layerInfo.crsCode = importSRID.toString()
            if (feature.geometry.geometry.hasZ()) {
                layerInfo.Z = 1
            }

            // Find a free table name by appending _1, _2, ... to the original name
            val tableName = layerInfo.tableName
            // With roads and roads_1 present, the loop tries roads_1, then roads_2, stops when
            // that is free, and leaves layerInfo.tableName as roads_2.
            if (GeoPackageStore.hasFeatureTable(tableName)) {
                var found = true
                var num = 1
                while (found) {
                    val tblName = tableName + "_" + num.toString()
                    layerInfo.tableName =
                        tblName
                    found =
                        GeoPackageStore.hasFeatureTable(tblName)
                    num += 1
                }
            }

            // For these codes insertRows hands geometries to CoordinateTransform together with
            // 4326, so the new table is declared as 4326 rather than as the source code.
            if (importSRID == 5514L ||
                importSRID == 5513L ||
                importSRID == 2065L ||
                importSRID == 8353L
            ) {
                layerInfo.crsCode = "4326"
            }

            if (!GeoPackageStore.createFeatureLayer(layerInfo, false, null)) {
                return -1
            }

            // Columns are added after the table exists; a first feature with null properties
            // throws here on the !! and the import returns -1.
            inferFieldTypes(feature.properties!!, layerInfo.tableName!!)


            val geopackage = MapitApp.geoPackage ?: return -1

            GeoPackageStore.getFieldInfos(geopackage, layerInfo.tableName!!)


            val features = ArrayList<Feature>()
            val featureDao = geopackage.getFeatureDao(layerInfo.tableName!!)

            // Unlike importLayer, each feature keeps all its properties; insertRows skips those
            // without a matching column.
            for (f in fc) {
                if (f.geometry != null && GeoPackageStore.isGeometryTypeMatch(f.geometry.geometry.geometryType, layerInfo.geometryType)){

                    // The spellings fid, FID and Fid are removed from the properties so insertRows
                    // never writes them; other casings stay and are written only when the row has
                    // such a column.
                    if (f.properties!!.containsKey("fid")) {
                        f.properties.remove("fid")
                    }
                    if (f.properties!!.containsKey("FID")) {
                        f.properties.remove("FID")
                    }
                    if (f.properties!!.containsKey("Fid")) {
                        f.properties.remove("Fid")
                    }

                    features.add(f)

                    numFeatures += 1
                    // The total passed counts every feature in the collection, so when some are
                    // skipped the reported count ends below it.
                    task.onProgressUpdate(
                        numFeatures, fc.numFeatures()
                    )
                    if (features.size == 128) {
                        insertRows(featureDao, features, importSRID)
                        features.clear()
                    }
                }
            }

            if (features.size > 0) {
                insertRows(featureDao, features, importSRID)
                features.clear()
            }

            GeoPackageStore.recalculateBoundingBox(geopackage, featureDao)
            // Bounding box and index are refreshed once, after the final partial chunk, covering
            // every row of the new table.
            FeatureTableIndex(geopackage, featureDao).index(true)


        } catch (e: Exception) {
            // An exception after table creation leaves the table in place, with the chunks stored
            // so far, and the import is reported as failed.
            e.printStackTrace()
            return -1
        }

        return numFeatures
    }
}

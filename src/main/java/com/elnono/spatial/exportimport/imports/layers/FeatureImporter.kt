/*
 * Appends the features of a parsed GeoJSON collection to an existing feature table and returns how
 * many were handed on for insertion, or -1 when anything fails. The source CRS comes from the
 * collection's crs member. Features whose geometry type does not match the layer are skipped, and
 * each kept feature's properties are replaced by a map built from the table's field list. Kept
 * features are batched into GeoJsonImporter.insertRows, which projects the geometries and writes
 * the rows. Afterwards the table's bounding box is recalculated and its index rebuilt.
 */
package com.elnono.spatial.exportimport.imports.layers

import com.elnono.spatial.MapitApp
import com.elnono.spatial.geo.models.LayerInfo
import com.elnono.spatial.geopackages.GeoPackageStore
import mil.nga.geopackage.extension.nga.index.FeatureTableIndex
import mil.nga.sf.geojson.Feature
import mil.nga.sf.geojson.FeatureCollection

object FeatureImporter {

    fun importLayer(fc: FeatureCollection, task: ImportTask, layerInfo: LayerInfo): Int {

        var numFeatures = 0

        try {
            // 4326 stays when there is no crs member, when its properties hold no name, or when
            // the name does not mention EPSG.
            var importSRID: Long = 4326
            val crsProperties = (fc.getForeignMember("crs") as? Map<*, *>)?.get("properties") as? Map<*, *>
            if (fc.getForeignMember("crs") != null) {
                if (crsProperties != null) {
                    if (crsProperties.containsKey("name")) {
                        val epsg =
                            crsProperties["name"]!!.toString()
                        if (epsg.contains("EPSG")) {
                            // "urn:ogc:def:crs:EPSG::3857" and "EPSG:3857" give 3857. A name holding
                            // EPSG but no numeric code throws here, and the outer catch returns -1.
                            importSRID = epsg.substringAfterLast(":").toLong()
                        } else {
                            importSRID = 4326
                        }
                    }
                }
            }


            val geopackage = MapitApp.geoPackage ?: return -1
            val fieldInfos = GeoPackageStore.getFieldInfos(geopackage, layerInfo.tableName)

            val features = ArrayList<Feature>()
            val featureDao = geopackage.getFeatureDao(layerInfo.tableName)

            for (feature in fc.features) {
                // Features without a geometry, or of another geometry type, are skipped and not
                // counted, so the result can be below fc.numFeatures().
                if (feature.geometry != null && GeoPackageStore.isGeometryTypeMatch(feature.geometry.geometry.geometryType, layerInfo.geometryType)){

                    // Row values come only from the table's fields: all other properties vanish
                    // when this map replaces feature.properties.
                    val map: MutableMap<String, Any> = HashMap()

                    for (fieldInfo in fieldInfos) {

                        if (fieldInfo.defaultValue != null) {
                            map[fieldInfo.fieldName] = fieldInfo.defaultValue!!
                        }


                        // For a name column the three spellings are tried in order, so a later one
                        // wins: a feature with both Name and NAME stores NAME's value, and a null
                        // value keeps the default.
                        if (fieldInfo.fieldName == "Name" || fieldInfo.fieldName == "name" || fieldInfo.fieldName == "NAME") {
                            if (feature.properties.containsKey("Name")) {
                                feature.properties?.get("Name")?.let { map[fieldInfo.fieldName] = it }
                            }

                            if (feature.properties.containsKey("name")) {
                                feature.properties?.get("name")?.let { map[fieldInfo.fieldName] = it }
                            }

                            if (feature.properties.containsKey("NAME")) {
                                feature.properties?.get("NAME")?.let { map[fieldInfo.fieldName] = it }
                            }

                        }

                    }

                    feature.properties = map

                    features.add(feature)

                    // Counts features handed to insertRows. A chunk that fails there throws, and the
                    // import returns -1.
                    numFeatures += 1
                    task.onProgressUpdate(
                        numFeatures, fc.numFeatures()
                    )
                    // Rows are inserted in chunks of 128
                    if (features.size == 128) {
                        GeoJsonImporter.insertRows(featureDao, features, importSRID)
                        features.clear()
                    }
                }
            }

            if (features.size > 0) {
                GeoJsonImporter.insertRows(featureDao, features, importSRID)
                features.clear()
            }



            GeoPackageStore.recalculateBoundingBox(geopackage, featureDao)
            // Both steps run once, after the last chunk, so they cover every row this call wrote.
            FeatureTableIndex(geopackage, featureDao).index(true)
        } catch (e: Exception) {
            e.printStackTrace()
            return -1
        }

        return numFeatures
    }
}

/*
 * Writes a layer's GeoJSON features to a semicolon-separated .txt file in the export folder.
 * exportToFile opens the file, then calls writeHeader to build the column row from the first
 * feature's property keys, then calls writeFeatures, which parses the GeoJSON again and passes
 * each feature to writeFeature for one row. The header and the rows share one column order: fid if
 * present, then three coordinate columns for geometry types 0 and 3, then every other property
 * except fid, lat, lon, alt, x, y and z, matched without regard to case. Failures are printed and
 * swallowed, so a bad feature loses its row but the export goes on.
 */
package com.elnono.spatial.exportimport.exports.csv

import android.content.Context
import com.elnono.spatial.exportimport.exports.ExportObject
import com.elnono.spatial.geo.mapsutils.geojson.GeoJsonFeature
import com.elnono.spatial.geo.mapsutils.geojson.GeoJsonMultiPoint
import com.elnono.spatial.geo.mapsutils.geojson.GeoJsonParser
import com.elnono.spatial.geo.mapsutils.geojson.GeoJsonPoint
import com.elnono.spatial.utilities.AppUtils
import org.json.JSONObject
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.Locale

class TxtExporter {


    companion object {

        /**
         * Returns the written file, or null if creating the folder or file, opening the stream or
         * closing throws. Exceptions inside the header and feature writers are caught there and
         * never reach this method, so a file can come back with rows missing.
         */
        fun exportToFile(eo: ExportObject, c: Context): File? {
            try {
                val file = AppUtils.createExternalDir(c, eo.outputFolder)
                val out = AppUtils.createImageFile(c, eo.layerName, "txt", file)
                // The stream opens in append mode, so if createImageFile hands back a file that
                // already has content, the new lines follow it.
                val os = FileOutputStream(out, true)
                val writer = BufferedWriter(OutputStreamWriter(os, "UTF-8"))

                try {
                    // The header has to go first, because lines land in the order they are written
                    // and the row columns line up with it.
                    writeHeader(eo, writer)
                    writeFeatures(eo, writer, c)
                    // Closing the writer flushes the buffered text. The finally block still closes
                    // the underlying stream if an exception escapes.
                    writer.close()
                } finally {
                    os.close()
                }

                return out
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }

        }

        private fun writeHeader(eo: ExportObject, writer: BufferedWriter) {
            try {

                val jsonObject = JSONObject(eo.geoJson)
                val features = GeoJsonParser(jsonObject, "").getFeatures()
                // Column names come from the first feature alone. An empty feature list throws
                // here, so no header line is written, but the rows are still written afterwards.
                val feature = features[0] as GeoJsonFeature

                val sb = StringBuilder()
                // When the first feature has no fid, the line starts with the separator, e.g.
                // ";x;y;z;name".
                if (feature.hasProperty("fid"))
                    sb.append("fid")
                // layer types 0 and 3 carry point coordinates
                if ((eo.geometryType == 0) || (eo.geometryType == 3)){
                    sb.append(";")
                    sb.append("x")
                    sb.append(";")
                    sb.append("y")
                    sb.append(";")
                    sb.append("z")
                }

                for (key in feature.propertyKeys) {
                    // This exclusion list must match the one in writeFeature, or the header names
                    // shift against the row values.
                    if (!key.equals("fid",ignoreCase = true) && !key.equals("lat",ignoreCase = true)
                            && !key.equals("lon",ignoreCase = true) && !key.equals("alt",ignoreCase = true)
                            && !key.equals("x",ignoreCase = true) && !key.equals("y",ignoreCase = true)
                            && !key.equals("z",ignoreCase = true)){
                        sb.append(";")
                        sb.append(key)
                    }
                }
                writer.write(sb.toString())
                writer.newLine()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        private fun writeFeatures(eo: ExportObject, writer: BufferedWriter, context: Context) {
            try {
                val jsonObject = JSONObject(eo.geoJson)
                val features = GeoJsonParser(jsonObject, "").getFeatures()
                for (feature in features) {
                    try {
                        writeFeature(eo.geometryType, writer, feature, context)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        /**
         * Builds one row in the header's column order. The sign of each coordinate is dropped, so
         * -12.3456 is written as 12.346, and the Y value is written before the X value.
         */
        private fun writeFeature(geometryType: Int, writer: BufferedWriter, feature: GeoJsonFeature,
                                 context: Context) {
            try {
                val sb = StringBuilder()
                if (feature.hasProperty("fid"))
                    sb.append(feature.getProperty("fid"))
                if ((geometryType == 0) || (geometryType == 3)) {

                    var point: GeoJsonPoint? = null
                    if (feature.geometry is GeoJsonPoint) {
                        point = feature.geometry as GeoJsonPoint
                    }
                    if (feature.geometry is GeoJsonMultiPoint) {
                        // Only the first point of a multipoint is exported.
                        point = (feature.geometry as GeoJsonMultiPoint).points[0] as GeoJsonPoint
                    }

                    // For any other geometry, point stays null and this throws, so the catch below
                    // skips the whole row.
                    val coord = point!!.coordinates
                    sb.append(";")
                    if (coord.getY() < 0) {
                        // Locale.UK keeps a dot as the decimal mark, so it can't clash with the
                        // separator. Three places are written, e.g. 4.56789 becomes 4.568.
                        sb.append(String.format(Locale.UK, "%1$.3f", coord.getY() * -1))
                    } else {
                        sb.append(String.format(Locale.UK, "%1$.3f", coord.getY()))
                    }

                    sb.append(";")

                    if (coord.getX() < 0) {
                        sb.append(String.format(Locale.UK, "%1$.3f", coord.getX() * -1))
                    } else {
                        sb.append(String.format(Locale.UK, "%1$.3f", coord.getX()))
                    }

                    sb.append(";")
                    sb.append(String.format(Locale.UK, "%1$.3f", coord.getZ()))
                }

                for (key in feature.propertyKeys) {
                    if (!key.equals("fid",ignoreCase = true) && !key.equals("LAT",ignoreCase = true)
                            && !key.equals("LON",ignoreCase = true) && !key.equals("ALT",ignoreCase = true)
                            && !key.equals("X",ignoreCase = true) && !key.equals("Y",ignoreCase = true)
                            && !key.equals("Z",ignoreCase = true)){
                        sb.append(";")
                        // Values are appended as they come, so a value that contains ";" adds an
                        // extra column to the row.
                        sb.append(feature.getProperty(key))
                    }
                }
                writer.write(sb.toString())
                writer.newLine()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }
}

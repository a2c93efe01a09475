/*
 * Writes the GeoJSON held by an ExportObject into a UTF-8 CSV file. exportToFile creates the file
 * and the writer. writeRows then parses the features and decides from the spatial reference
 * whether coordinates are geographic. It writes one header built from the first feature and then
 * one row per feature. writeHeader and writeRow must filter fid, coordinate names and property
 * keys the same way and in the same order, because values line up with column names only by
 * position.
 */
package com.elnono.spatial.exportimport.exports.csv

import android.content.Context
import com.elnono.spatial.MapitApp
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

class CsvExporter {
    companion object {

        private fun writeRows(exportObject: ExportObject, writer: BufferedWriter) {
            try {
                // A null spatialRef, bad JSON or a features list with no first element throws here
                // or below, lands in the outer catch and leaves the file without rows.
                val obj = JSONObject(exportObject.geoJson)
                val geoJsonParser = GeoJsonParser(obj, "")
                val features = geoJsonParser.features

                val info = exportObject.spatialRef
                // A positive srid builds the code from the authority, for example authName "EPSG"
                // and authSrid 5514 give "EPSG:5514". A srid of zero or less falls back to WGS84.
                val s = if (info!!.srid > 0) info.authName + ":" + info.authSrid else "EPSG:4326"

                // The comparison is case-insensitive, so "epsg:4326" also counts as geographic and
                // gets lat/lon columns.
                val is4326 = s.uppercase(Locale.getDefault()) == "EPSG:4326"

                writeHeader(exportObject.geometryType, writer, features[0], is4326)
                // A failing row is printed and skipped, so the rest of the features are still
                // written.
                for (feature in features) {
                    try {
                        writeRow(exportObject.geometryType, writer, feature, is4326)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        /**
         * Builds the column names from one feature's property keys, so features with other keys
         * may not match these columns.
         */
        private fun writeHeader(i: Int, writer: BufferedWriter, feature: GeoJsonFeature, b: Boolean?) {
            try {
                val sb = StringBuilder()
                if (feature.hasProperty("fid"))
                    sb.append("fid")
                // Only geometry type 0 or 3 gets coordinate columns. Every other value exports
                // properties alone.
                if (i == 0 || i == 3) {
                    if (b!!) {

                        sb.append(",")
                        sb.append("lat")
                        sb.append(",")
                        sb.append("lon")
                        sb.append(",")
                        sb.append("alt")

                    } else {
                        sb.append(",")
                        val srid = MapitApp.accessors.srid
                        // These reference systems put y before x
                        if (srid == 5514L || srid == 5513L || srid == 2065L || srid == 8353L) {
                            sb.append("y")
                            sb.append(",")
                            sb.append("x")
                        } else {
                            sb.append("x")
                            sb.append(",")
                            sb.append("y")
                        }

                        sb.append(",")
                        sb.append("z")
                    }
                }
                // The coordinate names are dropped here so that they are not listed twice next to
                // the computed coordinate columns.
                for (key in feature.propertyKeys) {
                    if (key != "fid" && !key.equals("lat", ignoreCase = true)
                            && !key.equals("lon", ignoreCase = true)
                            && !key.equals("alt", ignoreCase = true)
                            && !key.equals("x", ignoreCase = true)
                            && !key.equals("y", ignoreCase = true)
                            && !key.equals("z", ignoreCase = true)) {
                        sb.append(",")
                        sb.append(key)
                    }
                }
                writer.write(sb.toString())
                writer.newLine()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        private fun writeRow(i: Int, writer: BufferedWriter, feature: GeoJsonFeature, b: Boolean) {
            try {
                val ft = feature
                val sb = StringBuilder()
                if (feature.hasProperty("fid"))
                    sb.append(feature.getProperty("fid"))
                if (i == 0 || i == 3) {
                    var point: GeoJsonPoint? = null
                    if (ft.geometry is GeoJsonPoint)
                        point = ft.geometry as GeoJsonPoint
                    if (ft.geometry is GeoJsonMultiPoint)
                        // Only the first point of a MultiPoint is exported.
                        point = (ft.geometry as GeoJsonMultiPoint).points.get(0) as GeoJsonPoint
                    val coordinates = point?.coordinates
                    // Geographic output writes y then x, matching lat then lon, with no rounding.
                    if (b) {
                        sb.append(",")
                        sb.append(coordinates?.y)
                        sb.append(",")
                        sb.append(coordinates?.x)
                    } else {
                        sb.append(",")

                        // Locale.UK keeps a dot as the decimal separator so that commas only split
                        // fields. For example, x 512345.67891 is written as "512345.679".
                        val xStr = String.format(Locale.UK, "%1$.3f", coordinates?.x)
                        sb.append(xStr)
                        sb.append(",")
                        val yStr = String.format(Locale.UK, "%1$.3f", coordinates?.y)
                        sb.append(yStr)
                    }


                    sb.append(",")
                    val zStr = coordinates?.z
                    // A missing z leaves an empty field but keeps the column count.
                    if (zStr != null) {
                        val zStr2 = String.format(Locale.UK, "%.3f", zStr)
                        sb.append(zStr2)
                    } else
                        sb.append("")

                }
                for (key in feature.propertyKeys) {
                    // This must reject the same keys as the header loop, or values would shift
                    // under the wrong columns.
                    if (key != "fid" && !key.equals("LAT", ignoreCase = true)
                            && !key.equals("LON", ignoreCase = true)
                            && !key.equals("ALT", ignoreCase = true)
                            && !key.equals("X", ignoreCase = true)
                            && !key.equals("Y", ignoreCase = true)
                            && !key.equals("Z", ignoreCase = true)) {
                        sb.append(",")
                        val obj = feature.getProperty(key)
                        if (obj is String) {
                            sb.append("\"")
                            // Double embedded quotes so the quoted field stays intact
                            sb.append(obj.replace("\"", "\"\""))
                            sb.append("\"")
                        } else
                            sb.append(obj)

                    }
                }
                writer.write(sb.toString())
                writer.newLine()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        fun exportToFile(eo: ExportObject, c: Context): File? {
            try {
                val folder = AppUtils.createExternalDir(c, eo.outputFolder)
                val csvFile = AppUtils.createImageFile(c, eo.layerName, "csv", folder)
                val writer: BufferedWriter
                val fos: FileOutputStream
                // The stream is opened in append mode, so an existing file with the same name
                // keeps its contents and the new rows follow them.
                fos = FileOutputStream(csvFile, true)
                writer = BufferedWriter(OutputStreamWriter(fos, "UTF-8"))

                try {
                    writeRows(eo, writer)
                    // The writer is closed first to flush its buffer into the stream. The finally
                    // block then closes the stream even if writing throws.
                    writer.close()
                } finally {
                    fos.close()
                }

                // The file is returned even when individual rows or the whole body failed, because
                // writeRows catches its own errors.
                return csvFile
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }
    }
}

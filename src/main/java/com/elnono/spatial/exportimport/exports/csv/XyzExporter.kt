/*
 * Writes a layer's features as tab-separated rows to a .xyz file in the export folder.
 * exportToFile opens the file and reads the layer's spatial reference to choose the coordinate
 * precision. writeFeatures then parses the GeoJSON and passes each feature, with that precision
 * flag, to writeFeature. A row holds fid, an identifier and, for geometry types 0 and 3, X, Y and
 * Z. No header line is written, and exceptions are printed and swallowed at the levels of feature,
 * feature list and export.
 */
package com.elnono.spatial.exportimport.exports.csv

import android.content.Context
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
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

class XyzExporter {

    companion object {

        /**
         * Returns the file, or null when creating the folder or file, opening the stream, reading
         * the spatial reference or closing fails. A null spatialRef throws at the !! and so yields
         * null.
         */
        fun exportToFile(eo: ExportObject, c: Context): File? {
            try {
                val file = AppUtils.createExternalDir(c, eo.outputFolder)
                val out = AppUtils.createImageFile(c, eo.layerName, "xyz", file)
                val os = FileOutputStream(out, true)
                try {
                val writer = BufferedWriter(OutputStreamWriter(os, "UTF-8"))
                var localPrecision = false

                val info = eo.spatialRef!!
                var name = "EPSG:4326"
                // An srid of zero or below keeps the default name, so that reference gets eight
                // decimals. Otherwise, authName EPSG with authSrid 32633 gives "EPSG:32633" and
                // three decimals.
                if (info.srid > 0)
                    name = "${info.authName}:${info.authSrid}"

                // geographic coordinates need more decimal places
                if (name.equals("EPSG:4326", ignoreCase = true)) {
                    localPrecision = true
                }

                writeFeatures(eo, writer, localPrecision)

                // Closing the writer flushes the buffered rows. The finally block closes the
                // stream even if an exception escapes.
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

        private fun writeFeatures(eo: ExportObject, writer: BufferedWriter, localPrecision: Boolean) {
            try {
                // A null geoJson throws here, the exception is printed, and the file is left
                // empty.
                val jsonObject = JSONObject(eo.geoJson!!)
                val features = GeoJsonParser(jsonObject, "").getFeatures()
                for (feature in features) {
                    try {
                        writeFeature(eo.geometryType, writer, feature, localPrecision)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        private fun writeFeature(geometryType: Int, writer: BufferedWriter, feature: GeoJsonFeature, localPrecision: Boolean) {
            try {
                val sb = StringBuilder()

                if (feature.hasProperty("fid"))
                    sb.append(feature.getProperty("fid"))

                // The tab is written even when there is no fid, so the first column can be empty.
                sb.append("\t")
                var append = false

                // The three id checks are case-sensitive and each match is appended with no
                // separator, so a feature with id 5 and ID 9 gets "59" in this column.
                if (feature.hasProperty("id")) {
                    sb.append(feature.getProperty("id"))
                    append = true
                }

                if (feature.hasProperty("Id")) {
                    sb.append(feature.getProperty("Id"))
                    append = true
                }

                if (feature.hasProperty("ID")) {
                    sb.append(feature.getProperty("ID"))
                    append = true
                }

                // Only when no id variant is present does the localized name property fill the
                // identifier column. If that is absent too, the column stays empty.
                if (!append) {
                    if (feature.hasProperty(MapitApp.accessors.appResources.getString(R.string.property_name))) {
                        sb.append(feature.getProperty(MapitApp.accessors.appResources.getString(R.string.property_name)))
                    }
                }

                // layer types 0 and 3 carry point coordinates
                if ((geometryType == 0) || (geometryType == 3)) {

                    var point: GeoJsonPoint? = null
                    if (feature.geometry is GeoJsonPoint) {
                        point = feature.geometry as GeoJsonPoint
                    }
                    if (feature.geometry is GeoJsonMultiPoint) {
                        point = (feature.geometry as GeoJsonMultiPoint).points[0] as GeoJsonPoint
                    }

                    // A geometry that is neither a point nor a multipoint leaves point null, so
                    // this throws and the catch skips the row.
                    val coord = point!!.coordinates
                    // The geographic case writes eight decimals, e.g. 12.123456789 becomes
                    // 12.12345679. Other references get three decimals, and Z always uses three.
                    if (localPrecision) {
                        sb.append("\t")
                        sb.append(String.format(Locale.UK, "%1$.8f", coord.getX()))
                        sb.append("\t")
                        sb.append(String.format(Locale.UK, "%1$.8f", coord.getY()))
                    } else {
                        sb.append("\t")
                        sb.append(String.format(Locale.UK, "%1$.3f", coord.getX()))
                        sb.append("\t")
                        sb.append(String.format(Locale.UK, "%1$.3f", coord.getY()))
                    }

                    sb.append("\t")
                    sb.append(String.format(Locale.UK, "%1$.3f", coord.getZ()))

                }
                // For other geometry types the row holds only fid and the identifier.
                writer.write(sb.toString())
                writer.newLine()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }
}

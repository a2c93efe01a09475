/*
 * Turns a comma-separated text file into a GeoJSON FeatureCollection of points. readFile sends the
 * first line to parseHeader, which finds the coordinate columns and stores their indices and the
 * header array in this object's fields. Every later line goes to parseRow, which reads those
 * fields, so a header must be parsed before any row. Columns other than the coordinates become
 * string properties keyed by the header text.
 */
package com.elnono.spatial.exportimport.imports.layers

import com.elnono.spatial.MapitApp
import com.elnono.spatial.simplegeotools.utils.coordinates.CoordinateTransform
import com.elnono.spatial.utilities.MapUtils
import mil.nga.sf.geojson.Feature
import mil.nga.sf.geojson.FeatureCollection
import mil.nga.sf.geojson.Point
import mil.nga.sf.geojson.Position
import java.io.BufferedReader
import java.io.File
import java.io.FileReader

object CsvLayerImporter {
    
    /**
     * Column indices of the coordinates, where -1 means not found. They live on the object, so
     * each header overwrites the values left by the previous file.
     */
    private var latIndex = -1
    private var lonIndex = -1
    private var altIndex = -1
    private var headers: Array<String>? = null

    
    /**
     * Splits on commas outside double quotes, and the quote characters stay in the field. For
     * a,"b,c",, the parts are a, "b,c", empty and empty. Trailing empty fields are then dropped,
     * giving two entries, so a row can be shorter than the header.
     */
    private fun splitLine(line: String): Array<String> {
        val parts = ArrayList<String>()
        val sb = StringBuilder()
        var inQuotes = false
        for (c in line) {
            if (c == '"') inQuotes = !inQuotes
            if (c == ',' && !inQuotes) { parts.add(sb.toString()); sb.setLength(0) } else sb.append(c)
        }
        parts.add(sb.toString())
        return parts.dropLastWhile { it.isEmpty() }.toTypedArray()
    }

    
    private fun parseHeader(line: String): Array<String>? {
        val colAry = splitLine(line)
        // Reset so that a column missing from this header cannot keep an index from an earlier
        // file.
        latIndex = -1
        lonIndex = -1
        altIndex = -1

        for (i in colAry.indices) {
            val col = colAry[i]
            // Matches the name with or without surrounding quotes, ignoring case; if a name
            // repeats, the last matching column wins.
            if (col.equals("\"lat\"", ignoreCase = true) || col.equals("lat", ignoreCase = true))
                latIndex = i
            if (col.equals("\"lon\"", ignoreCase = true) || col.equals("lon", ignoreCase = true))
                lonIndex = i
            if (col.equals("\"alt\"", ignoreCase = true) || col.equals("alt", ignoreCase = true))
                altIndex = i

            // projected systems name their coordinate columns x/y/z
            val crsSystem = MapitApp.accessors.crsCode
            // Under these crs codes an x column sets latIndex and a y column sets lonIndex, so the
            // y value becomes the first coordinate of each Position built in parseRow.
            if (crsSystem == 5514L || crsSystem == 5513L || crsSystem == 2065L || crsSystem == 8353L) {
                if (col.equals("\"y\"", ignoreCase = true) || col.equals("y", ignoreCase = true))
                    lonIndex = i
                if (col.equals("\"x\"", ignoreCase = true) || col.equals("x", ignoreCase = true))
                    latIndex = i
                if (col.equals("\"z\"", ignoreCase = true) || col.equals("z", ignoreCase = true))
                    altIndex = i
            }
        }

        // Without both a lat and a lon column (or x and y), the whole file is rejected.
        return if (latIndex < 0 || lonIndex < 0) null else colAry
    }

    private fun parseRow(line: String): Feature? {
        try {
            val colAry = splitLine(line)

            var lat = 0.0
            var lon = 0.0
            var alt = 0.0

            try {
                // A missing or non-numeric coordinate drops only this row.
                lat = colAry[latIndex].toDouble()
                lon = colAry[lonIndex].toDouble()
            } catch (ex: Exception) {
                ex.printStackTrace()
                return null
            }

            try {
                // With no alt column, altIndex is -1, the lookup throws, and alt stays 0.0.
                alt = colAry[altIndex].toDouble()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            val feature = Feature()

            var point = Point(Position(lon, lat, alt))

            val crsSystem = MapitApp.accessors.crsCode
            if (crsSystem == 5514L || crsSystem == 5513L || crsSystem == 2065L || crsSystem == 8353L) {
                // The point built from the file values goes to CoordinateTransform with 4326 and
                // the current crs code. A new Point is then built from the result's x and y,
                // keeping the altitude read from the file.
                val geometry = CoordinateTransform.transformGeometry(4326L, point.geometry, crsSystem)
                val pnt = geometry as mil.nga.sf.Point
                point = Point(mil.nga.sf.geojson.Position(pnt.x, pnt.y, alt))
            }

            feature.geometry = point

            val fields = LinkedHashMap<String, Any>()
            for (i in headers!!.indices) {
                // Coordinate columns are kept only in the geometry, not repeated as properties.
                if (i == lonIndex || i == latIndex || i == altIndex)
                    continue //skip
                if (i < colAry.size) {
                    // A literal null cell becomes an empty string. A header past the end of a
                    // short row also gets an empty string, so every feature carries the same keys.
                    if (colAry[i].equals("null", ignoreCase = true))
                        fields[headers!![i]] = ""
                    else
                        fields[headers!![i]] = MapUtils.stripQuotes(colAry[i])

                } else
                    fields[headers!![i]] = ""
            }
            feature.properties = fields

            return feature
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

    }

    
    /**
     * Returns null if the header lacks coordinate columns or reading throws; an empty file gives
     * an empty collection. Rows for which parseRow returns null are skipped without stopping the
     * read.
     */
    fun readFile(file: File): FeatureCollection? {
        val collection = FeatureCollection()

        try {
            val fr = FileReader(file)
            BufferedReader(fr).use { reader ->

            var line: String? = reader.readLine()
            var rowCount = 0

            while (line != null) {
                if (rowCount == 0) //header
                {
                    headers = parseHeader(line)
                    if (headers == null)
                        return null
                }

                if (rowCount > 0) {
                    val feature = parseRow(line)
                    if (feature != null)
                        collection.addFeature(feature)
                }

                line = reader.readLine()
                rowCount++
            }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        return collection
    }

}

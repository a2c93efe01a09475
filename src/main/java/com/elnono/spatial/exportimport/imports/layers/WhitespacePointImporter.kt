/*
 * Imports a whitespace-separated point list into a GeoJSON FeatureCollection, one line per point.
 * Each row has the columns name, x and y, then an optional z and description. parseLine parses a
 * row, builds a point and passes it through CoordinateTransform between 4326 and the app's SRID,
 * then attaches name and description properties. importFile collects every row that parses. Only
 * four app SRIDs are accepted, so under any other SRID every line is dropped.
 */
package com.elnono.spatial.exportimport.imports.layers

import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.simplegeotools.utils.coordinates.CoordinateTransform

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.util.LinkedHashMap

import mil.nga.sf.geojson.Feature
import mil.nga.sf.geojson.FeatureCollection
import mil.nga.sf.geojson.Point
import mil.nga.sf.geojson.Position

object WhitespacePointImporter{
    private fun parseLine(line: String): Feature? {
        try{
            // Runs of spaces or tabs count as one separator; when fewer than three columns result,
            // the line is split again on single tabs.
            var rowParts: Array<String> = line.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if(rowParts.size < 3){
                //Probably Tabed Lets try that
                rowParts = line.split("\\t".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            }
            if(rowParts.size < 3) return null; //still failed
            var x: Double = 0.0
            var y: Double = 0.0
            var z: Double = 0.0

            var name: String = rowParts[0].toString()
            var desc: String = ""
            x = rowParts[1].toDouble()
            y = rowParts[2].toDouble()
            // A positive x flips the sign of both x and y, so 740000 and 1040000 become -740000
            // and -1040000; a zero or negative x leaves both as read.
            if(x > 0) {
                x *= -1
                y *= -1
            }
            // Columns past the fifth are ignored.
            if(rowParts.size > 3) z = rowParts[3].toDouble()
            if (rowParts.size > 4) desc = rowParts[4]


            val app = MapitApp
            var srid = app.srid
            if(!(srid == 5514L || srid == 5513L || srid == 2065L || srid == 8353L )) return null; //Only these SRIDs are supported


            // The point goes to CoordinateTransform with 4326 as the first SRID and the app SRID
            // as the last, and its result replaces the geometry. The parsed z is kept in place of
            // the transformed one, and a result that is not a Point throws, making the row null.
            val feature = Feature().apply {
                geometry = Point(Position(x, y, z))

                //Transform between WGS84 and the used SRID
                val toPoint = CoordinateTransform.transformGeometry(4326L, geometry.geometry, srid) as mil.nga.sf.Point

                //Keep the parsed z value
                geometry = Point(Position(toPoint.x, toPoint.y, z))
            }

            //Setup properties
            val props: LinkedHashMap<String, Any> = LinkedHashMap()
            // Both properties are always set, with an empty description when the row has no fifth
            // column.
            val pname: String = app.appResources.getString(R.string.property_name)
            props[pname] = name
            val pdesc: String = app.appResources.getString(R.string.property_desc)
            props[pdesc] = desc
            //Load to features
            feature.properties = props
            return feature
        }catch (e: Exception){
            e.printStackTrace()
            return null
        }
    }

    /**
     * Never returns null here; a read error is printed, and the rows parsed so far are returned.
     */
    fun importFile(file: File):FeatureCollection?{
        val fc = FeatureCollection()
        try{
            BufferedReader(FileReader(file)).use { br ->
            var line = br.readLine()
            while (line != null){
                val feature: Feature? = parseLine(line)
                if(feature != null) fc.addFeature(feature)
                line = br.readLine()
            }
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
        return fc
    }
}

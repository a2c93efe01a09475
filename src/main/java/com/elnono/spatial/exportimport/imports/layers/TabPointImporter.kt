/*
 * Imports a tab-separated point list, one point per line, into a GeoJSON FeatureCollection.
 * importFile reads the file line by line and passes each line to parseLine. parseLine reads x, y,
 * z and an optional name, reprojects the point from the app's SRID to 4326 when they differ, and
 * builds a feature with name properties. Rejected lines are simply skipped, so one bad row does
 * not stop the import.
 */
package com.elnono.spatial.exportimport.imports.layers

import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.utilities.MapUtils

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.util.LinkedHashMap

import mil.nga.sf.geojson.Feature
import mil.nga.sf.geojson.FeatureCollection
import mil.nga.sf.geojson.FeatureConverter
import mil.nga.sf.geojson.Point
import mil.nga.sf.geojson.Position
import mil.nga.proj.ProjectionFactory
import mil.nga.sf.proj.GeometryTransform

object TabPointImporter{

    /**
     * Returns null for lines with fewer than four or more than five tab-separated columns,
     * unparsable numbers or an empty geometry.
     */
    private fun parseLine(line: String): Feature?  {
        try {
            //Columns: id, [name,] x, y, z
            val rowParts: Array<String> = line.split("\\t".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if(rowParts.size < 4 || rowParts.size > 5) return null

            var x: Double = 0.0
            var y: Double = 0.0
            var z: Double = 0.0
            var name: String = ""


            // With four columns the first is skipped and x, y, z follow; with five, the second
            // column is the name. For example, "7\tA1\t10.5\t20.25\t3" gives name A1 at (10.5,
            // 20.25, 3). A non-numeric coordinate throws, and the catch returns null.
            if(rowParts.size == 4){
                x = rowParts[1].toDouble()
                y = rowParts[2].toDouble()
                z = rowParts[3].toDouble()
            }
            if(rowParts.size == 5){
                name = rowParts[1]
                x = rowParts[2].toDouble()
                y = rowParts[3].toDouble()
                z = rowParts[4].toDouble()
            }


            // Rows with six or more columns were rejected above.
            var point = Point(
                Position(x,y,z))

            //Get app SRID
            val app = MapitApp
            var srid = app.srid

            val feature = Feature()

            //Transform to WGS84 if needed
            if(srid != 4326L){
                // The point is rebuilt as a simple-features Point because GeometryTransform works
                // on those; the result is converted back to a GeoJSON Point.
                val source = point.coordinates
                    .let { coords ->
                    mil.nga.sf.Point(
                        coords.x,
                        coords.y,
                        coords.z
                    )
                }

                val inputProj = MapUtils.getProjection(srid)
                val proj = ProjectionFactory.getProjection(srid)
                // The transform runs from the app SRID's projection to 4326, using the authority
                // of the projection MapUtils returns for that SRID.
                val transform = GeometryTransform.create(proj, inputProj?.authority, 4326)
                //If not equal do transform
                if(transform.fromProjection != transform.toProjection){
                    val geom = transform.transform(source)
                    if(geom is mil.nga.sf.Point){
                        point = FeatureConverter.toGeometry(geom) as Point
                    }
                }
            }
            feature.geometry = point
            //Setup properties
            val props: LinkedHashMap<String, Any> = LinkedHashMap()
            // A nameless row gets an empty property map; a named row stores the name under both
            // "id" and the localized name key.
            if(name.length > 0){
                props["id"] = name
                props[app.appResources.getString(R.string.property_name)] = name
            }
            //Load to features
            feature.properties = props

            // The feature is returned only when its point is not empty.
            return if(!feature.geometry.geometry.isEmpty) feature else null
        }catch (e: Exception){
            e.printStackTrace()
            return null
        }
    }

    fun importFile(file: File):FeatureCollection{
        val fc = FeatureCollection()
        try{
            // use closes the reader even when reading throws, and features added before the error
            // stay in the returned collection.
            BufferedReader(FileReader(file)).use { br ->
                var line = br.readLine()
                while (line != null){
                    val feature = parseLine(line)
                    if(feature != null){
                        fc.addFeature(feature)
                    }
                    line = br.readLine()
                }
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
        return fc
    }

}

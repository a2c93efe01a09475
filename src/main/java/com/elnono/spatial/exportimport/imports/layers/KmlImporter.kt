/*
 * Reads a KML file into a GeoJSON FeatureCollection. parseFile runs KmlParser over a
 * namespace-aware pull parser. It then gathers placemarks from the document root and from every
 * nested container, and hands each one to toFeature. toFeature converts the placemark's geometry
 * through toGeoJsonGeometry, merges MultiGeometry parts into a single multi-geometry and copies
 * the placemark's properties. The parser sits in the shared kmlParser field between parsing and
 * collecting, so one parseFile call must be done with it before another call replaces it.
 * Placemarks that throw or have no convertible geometry are left out; they do not stop the import.
 */
package com.elnono.spatial.exportimport.imports.layers

import com.google.android.gms.maps.model.LatLng
import com.elnono.spatial.geo.mapsutils.kml.KmlParser
import com.elnono.spatial.geo.mapsutils.kml.KmlPlacemark

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.ArrayList
import java.util.LinkedHashMap

import mil.nga.sf.geojson.Feature
import mil.nga.sf.geojson.FeatureCollection
import mil.nga.sf.geojson.Geometry
import mil.nga.sf.geojson.LineString
import mil.nga.sf.geojson.MultiLineString
import mil.nga.sf.geojson.MultiPoint
import mil.nga.sf.geojson.MultiPolygon
import mil.nga.sf.geojson.Point
import mil.nga.sf.geojson.Polygon
import mil.nga.sf.geojson.Position

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

object KmlImporter {
    /**
     * Set anew by each parseFile call and read back there after parseKml; root placemarks are
     * removed from its map as they are collected.
     */
    private var kmlParser: KmlParser? = null

    /**
     * Creates a parser for KML pull parsing
     */
    private fun createParser(stream: InputStream): XmlPullParser {
        val parser: XmlPullParser
        val factory = XmlPullParserFactory.newInstance()
        // Namespace awareness is set on the factory before newPullParser, because the factory
        // applies its settings only to parsers it creates afterwards.
        factory.isNamespaceAware = true
        parser = factory.newPullParser()
        // A null encoding lets the pull parser detect the encoding from the stream itself.
        parser.setInput(stream, null)
        return parser
    }

    /**
     * Returns null for a placemark without geometry, for geometry that yields nothing convertible,
     * or when any step throws.
     */
    private fun toFeature(kmlPlacemark: KmlPlacemark): Feature?  {
        try {
            if (!kmlPlacemark.hasGeometry()) return null
            val sfGeometryType = kmlPlacemark.geometry.geometryType
            val feature = Feature()
            feature.properties = LinkedHashMap()
            if (sfGeometryType != "MultiGeometry") {
                feature.geometry = toGeoJsonGeometry(kmlPlacemark.geometry)
            }else{
                val multiGeometry = kmlPlacemark.geometry as com.elnono.spatial.geo.mapsutils.MultiGeometry
                val geometries = multiGeometry.geometryObject

                val pointPositions = mutableListOf<Position>()
                val linePositions = mutableListOf<List<Position>>()
                val polygonPositions = mutableListOf<List<List<Position>>>()
                // Parts of types other than Point, LineString and Polygon convert to null and
                // match none of the three checks.
                for (g in geometries.iterator()) {
                    val geom = toGeoJsonGeometry(g)
                    if(geom is Point) pointPositions.add(geom.coordinates)
                    if(geom is LineString) linePositions.add(geom.coordinates)
                    if(geom is Polygon) polygonPositions.add(geom.coordinates)
                }

                // The three checks run in order and each one overwrites the last, so polygons win
                // over lines and lines over points. For example, parts of two points, one line and
                // one polygon give a MultiPolygon with one polygon, and the points and line are
                // dropped.
                if(pointPositions.size > 0){
                    //There are points in there, we do not care, load them as multipoint
                    feature.geometry = MultiPoint.fromCoordinates(pointPositions)
                }
                if(linePositions.size > 0){
                    //There are lines, ignore other geom just lines
                    feature.geometry = MultiLineString.fromCoordinates(linePositions)
                }
                if(polygonPositions.size > 0){
                    //A polygon, ignore the rest, load multipolygon
                    feature.geometry = MultiPolygon.fromCoordinates(polygonPositions)
                }
            }
            if (kmlPlacemark.hasProperties()) {
                for (name in kmlPlacemark.propertyKeys) {
                    val value = kmlPlacemark.getProperty(name)
                    feature.properties[name] = value
                }
            }
            // An empty or wholly unsupported MultiGeometry leaves geometry null, so the placemark
            // is dropped even if it has properties.
            return if (feature.geometry != null) {
                feature
            } else null
        }catch (ex: Exception){
            return null;
        }
    }

    /**
     * Toggle from an Geometry to a GeoJson Geometry
     */
    private fun toGeoJsonGeometry(kmlGeometry: com.elnono.spatial.geo.mapsutils.Geometry<out Any?>): Geometry? {
        // Positions are built as longitude, latitude, altitude, matching GeoJSON's x, y, z order;
        // any type other than the three handled here returns null.
        val geometryType = kmlGeometry.geometryType

        if (geometryType == "Point"){
            val pointGmace = kmlGeometry as com.elnono.spatial.geo.mapsutils.kml.KmlPoint
            return Point(Position(pointGmace.geometryObject.longitude,pointGmace.geometryObject.latitude,pointGmace.altitude))
        }else if (geometryType == "LineString"){
            val lineGmace = kmlGeometry as com.elnono.spatial.geo.mapsutils.kml.KmlLineString
            val line = lineGmace.geometryObject
            val alts = lineGmace.altitudes
            // Altitudes are used only when there is exactly one per vertex; otherwise every vertex
            // gets 0.0. For example, three vertices with two altitudes all get zero height.
            val dimension3D = line.size == alts.size
            val coordinates: MutableList<Position> = ArrayList()
            for (i in line.indices) {
                if (dimension3D) {
                    coordinates.add(Position(line[i].longitude, line[i].latitude, alts[i]))
                } else {
                    coordinates.add(Position(line[i].longitude, line[i].latitude, 0.0))
                }
            }
            val lineString = LineString()
            lineString.coordinates = coordinates
            return lineString
        }else if (geometryType == "Polygon"){
            val polygonGmace = kmlGeometry as com.elnono.spatial.geo.mapsutils.kml.KmlPolygon
            val rings: Iterable<List<LatLng>?> = polygonGmace.geometryObject
            val coordinates: MutableList<List<Position>> = ArrayList()
            for (polyRing in rings) {
                val ring: MutableList<Position> = ArrayList()
                for (position in polyRing!!) {
                    // Polygon rings carry no altitude here, so every vertex is flattened to 0.0.
                    ring.add(Position(position.longitude, position.latitude, 0.0))
                }
                coordinates.add(ring)
            }

            val polygon = Polygon.fromCoordinates(coordinates)
            return polygon
        }
        return null
    }


    /**
     * Parse the KML file to a Feature Collection
     */
    fun parseFile(kmlFile: File): FeatureCollection {
        val featureCollection = FeatureCollection()
        try {
            //Parse to kml placemarks
            var inputStream: InputStream = FileInputStream(kmlFile)
            // The stream is closed in finally whether parsing succeeds or throws; a throw then
            // jumps to the outer catch, which returns the still empty collection.
            try {
                var parser = createParser(inputStream)
                kmlParser = KmlParser(parser)
                kmlParser!!.parseKml()
            } finally {
                inputStream.close()
            }

            //Process all placemarks from file, folder, etc to features

            val placemarks = ArrayList<KmlPlacemark>()


            //Root directory
            var it = kmlParser!!.placemarks.entries.iterator()
            // The map's keys are the placemarks, and each one is removed from the parser once
            // copied, leaving that map empty.
            while (it.hasNext()) {
                val entry = it.next()
                placemarks.add(entry.key)
                it.remove()
            }

            val pendingContainers = kmlParser!!.containers.toMutableList()
            var containerIndex = 0
            // pendingContainers works as a breadth-first queue: each visited container appends its
            // children and containerIndex advances until none are left unvisited. As a result,
            // root placemarks come first, then those of top-level containers, then deeper ones.
            while (containerIndex < pendingContainers.size){
                val container = pendingContainers[containerIndex++]
                for (place in container.placemarks){
                    placemarks.add(place)
                }
                // Placemarks are gathered from containers at every nesting depth.
                pendingContainers.addAll(container.containers)
            }

            //Now process all placemarks to features
            for (place in placemarks){
                // Placemarks that convert to null are skipped without error.
                val feature = toFeature(place)
                feature?.let { featureCollection.addFeature(it) }
            }

        }catch (ex: Exception){
            // Errors are only printed, and the collection is returned as it stands, which is empty
            // when reading or parsing failed.
            ex.printStackTrace()
        }
        //Return New FeatureCollection
        return featureCollection
    }

}

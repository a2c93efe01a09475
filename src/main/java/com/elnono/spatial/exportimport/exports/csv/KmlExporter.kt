/*
 * Converts the GeoJSON text held by an ExportObject into a KML file. exportToFile creates the
 * target file and asks buildDocumentSource for a DOM tree, which it then serializes.
 * buildDocumentSource parses the GeoJSON into features and gets a skeleton from createDocument: a
 * Document element with a name, a description, two styles and a style map. It then appends one
 * Placemark for each feature whose geometry is a point, line or polygon type, single or multi.
 * Each Placemark holds a name, a description, its geometry and ExtendedData. The methods keep no
 * state between calls, and every element is created on the Document passed down to them.
 */
package com.elnono.spatial.exportimport.exports.csv

import android.content.Context
import com.elnono.spatial.R
import com.elnono.spatial.exportimport.exports.ExportObject
import com.elnono.spatial.geo.mapsutils.geojson.GeoJsonCoordinate
import com.elnono.spatial.geo.mapsutils.geojson.GeoJsonFeature
import com.elnono.spatial.geo.mapsutils.geojson.GeoJsonLineString
import com.elnono.spatial.geo.mapsutils.geojson.GeoJsonMultiLineString
import com.elnono.spatial.geo.mapsutils.geojson.GeoJsonMultiPoint
import com.elnono.spatial.geo.mapsutils.geojson.GeoJsonMultiPolygon
import com.elnono.spatial.geo.mapsutils.geojson.GeoJsonParser
import com.elnono.spatial.geo.mapsutils.geojson.GeoJsonPoint
import com.elnono.spatial.geo.mapsutils.geojson.GeoJsonPolygon
import com.elnono.spatial.utilities.AppUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import javax.xml.transform.TransformerException
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.json.JSONObject
import org.w3c.dom.Document
import org.w3c.dom.Element

class KmlExporter {

    companion object {

        /**
         * Builds the fixed part of the tree: kml, then Document with name (eo.sourceName) and
         * description (eo.packagePrefix), then Style "red", Style "white" and StyleMap "m_red",
         * appended in that order. The returned Document holds exactly one Document element, which
         * buildDocumentSource relies on.
         */
        @Throws(ParserConfigurationException::class)
        private fun createDocument(eo: ExportObject): Document {
            val dbf = DocumentBuilderFactory.newInstance()
            val db = dbf.newDocumentBuilder()
            val document = db.newDocument()

            val kmlns = "http://www.opengis.net/kml/2.2"

            val kml = document.createElementNS(kmlns, "kml")
            document.appendChild(kml)

            val doc = document.createElement("Document")
            kml.appendChild(doc)

            val docName = document.createElement("name")
            docName.textContent = eo.sourceName
            doc.appendChild(docName)

            val docDescription = document.createElement("description")
            docDescription.textContent = eo.packagePrefix
            doc.appendChild(docDescription)

            val style = document.createElement("Style")
            style.setAttribute("id", "red")
            doc.appendChild(style)

            val lineStyle = document.createElement("LineStyle")
            style.appendChild(lineStyle)

            val width = document.createElement("width")
            // Both styles get the same width rule: geometryType 2 or 5 gives "8", 1 or 4 gives
            // "2". Any other value appends the width element with no text.
            if (eo.geometryType == 2 || eo.geometryType == 5) {
                width.textContent = "8"
            }
            if (eo.geometryType == 1 || eo.geometryType == 4) {
                width.textContent = "2"
            }
            lineStyle.appendChild(width)

            val lineColor = document.createElement("color")
            // KML colors are aabbggrr hex, so this is opaque red. The polygon fill below uses the
            // same red with alpha 0x59 (89 of 255, about 35% opacity).
            lineColor.textContent = "ff0000ff"
            lineStyle.appendChild(lineColor)

            val polyStyle = document.createElement("PolyStyle")
            style.appendChild(polyStyle)

            val polyColor = document.createElement("color")
            polyColor.textContent = "590000ff"
            polyStyle.appendChild(polyColor)

            val style2 = document.createElement("Style")
            style2.setAttribute("id", "white")
            doc.appendChild(style2)

            val lineStyle2 = document.createElement("LineStyle")
            style2.appendChild(lineStyle2)

            val width2 = document.createElement("width")
            if (eo.geometryType == 2 || eo.geometryType == 5) {
                width2.textContent = "8"
            }
            if (eo.geometryType == 1 || eo.geometryType == 4) {
                width2.textContent = "2"
            }
            lineStyle2.appendChild(width2)

            val lineColor2 = document.createElement("color")
            // Opaque white for lines; the fill below is white at the same 0x59 alpha as the red
            // style.
            lineColor2.textContent = "ffffffff"
            lineStyle2.appendChild(lineColor2)

            val polyStyle2 = document.createElement("PolyStyle")
            style2.appendChild(polyStyle2)

            val polyColor2 = document.createElement("color")
            polyColor2.textContent = "59ffffff"
            polyStyle2.appendChild(polyColor2)

            // The map shows #red normally and #white when a placemark is highlighted. Only
            // createLineFeature points placemarks at it through styleUrl; point and polygon
            // placemarks carry no styleUrl.
            val styleMap = document.createElement("StyleMap")
            styleMap.setAttribute("id", "m_red")
            doc.appendChild(styleMap)


            val normalPair = document.createElement("Pair")
            styleMap.appendChild(normalPair)

            val normalKey = document.createElement("key")
            normalKey.textContent = "normal"
            normalPair.appendChild(normalKey)

            val styleURL = document.createElement("styleUrl")
            styleURL.textContent = "#red"
            normalPair.appendChild(styleURL)

            val highlightPair = document.createElement("Pair")
            styleMap.appendChild(highlightPair)

            val highlightKey = document.createElement("key")
            highlightKey.textContent = "highlight"
            highlightPair.appendChild(highlightKey)

            val styleURL2 = document.createElement("styleUrl")
            styleURL2.textContent = "#white"
            highlightPair.appendChild(styleURL2)

            return document
        }


        /**
         * Returns the written file, or null when the GeoJSON cannot be parsed. It also returns
         * null when IOException, TransformerException or ParserConfigurationException is thrown
         * inside the try; these are printed, not rethrown.
         */
        fun exportToFile(eo: ExportObject, context: Context): File? {

            // The job folder is named after eo.outputFolder, and the file is named from eo.layerName with
            // a "kml" extension.
            val jobFolder = AppUtils.createExternalDir(context, eo.outputFolder)
            try {
                val dExport = AppUtils.createImageFile(context, eo.layerName, "kml", jobFolder)
                val xmlSource = buildDocumentSource(eo, context)
                return if (xmlSource != null) {
                    // A Transformer with no settings copies the DOM as is, so output properties
                    // such as indentation stay at their defaults. The use block closes the stream
                    // even if transform throws.
                    val t = TransformerFactory.newInstance().newTransformer()
                    FileOutputStream(dExport).use { fos ->
                        t.transform(xmlSource, StreamResult(fos))
                    }
                    dExport
                } else {
                    null
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: TransformerException) {
                e.printStackTrace()
            } catch (e: ParserConfigurationException) {
                e.printStackTrace()
            }
            return null
        }


        /**
         * eo.geoJson must hold a GeoJSON object. Any failure while parsing it returns null
         * instead of throwing.
         */
        @Throws(ParserConfigurationException::class)
        fun buildDocumentSource(eo: ExportObject, context: Context): DOMSource? {

            val features = try {
                val geoJSON = JSONObject(eo.geoJson)
                val parser = GeoJsonParser(geoJSON, eo.sourceName)
                parser.features
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }

            // Parsing is finished before any DOM work starts, so a parse failure never builds a
            // document. A ParserConfigurationException from here propagates to exportToFile, which
            // catches it.
            val document = createDocument(eo)

            // The cast holds because createDocument appends exactly one element named Document.
            val node = document.getElementsByTagName("Document").item(0)
            val docNode = node as Element

            // An empty feature list still yields a valid file holding only the header, styles and
            // style map.
            if (features.size > 0) {
                features.forEach {
                    // The geometry classes are distinct, so at most one of the three branches
                    // fires per feature. Features without geometry, or with any other geometry
                    // type, add nothing.
                    if (it.hasGeometry() && (it.geometry is GeoJsonPoint || it.geometry is GeoJsonMultiPoint)) {
                        docNode.appendChild(createPointFeature(it, document, context))
                    }
                    if (it.hasGeometry() && (it.geometry is GeoJsonLineString || it.geometry is GeoJsonMultiLineString)) {
                        docNode.appendChild(createLineFeature(it, document, context))
                    }
                    if (it.hasGeometry() && (it.geometry is GeoJsonPolygon || it.geometry is GeoJsonMultiPolygon)) {
                        docNode.appendChild(createPolygonFeature(it, document, context))
                    }


                }
            }

            return DOMSource(document)

        }

        /**
         * Child order in the Placemark is name, description, geometry, then ExtendedData. A
         * MultiPolygon becomes one MultiGeometry holding one Polygon per part.
         */
        private fun createPolygonFeature(feature: GeoJsonFeature, document: Document, context: Context): Element {

            val placemark = createPlacemark(context, document, feature)

            if (feature.geometry is GeoJsonPolygon) {
                val polygon: GeoJsonPolygon = feature.geometry as GeoJsonPolygon
                placemark.appendChild(createPolygon(polygon, document))
            }

            if (feature.geometry is GeoJsonMultiPolygon) {
                val multiPolygon: GeoJsonMultiPolygon = feature.geometry as GeoJsonMultiPolygon
                // Despite its name, this variable is the MultiGeometry container for the parts.
                val altitude = document.createElement("MultiGeometry")

                multiPolygon.polygons.forEach {
                    altitude.appendChild(createPolygon(it, document))
                }
                placemark.appendChild(altitude)
            }

            addExtendedData(placemark, document, feature)

            return placemark
        }

        /**
         * The first ring (index 0) becomes outerBoundaryIs, so coordinates must hold at least one
         * ring. All later rings go as separate LinearRings under a single innerBoundaryIs. For
         * example, three rings give one outer ring and one innerBoundaryIs holding rings 1 and 2.
         */
        private fun createPolygon(polygon: GeoJsonPolygon, document: Document): Element {

            val p = document.createElement("Polygon")

            val extrude = document.createElement("extrude")
            extrude.textContent = "1"

            val tessellate = document.createElement("tessellate")
            // tessellate 1 lets segments follow the terrain. clampToGround below tells KML viewers
            // to drape the shape on the ground and ignore altitude values.
            tessellate.textContent = "1"
            p.appendChild(tessellate)

            val altitudeMode = document.createElement("altitudeMode")
            altitudeMode.textContent = "clampToGround"
            p.appendChild(altitudeMode)

            val outerBoundary = document.createElement("outerBoundaryIs")
            p.appendChild(outerBoundary)

            val linearRing = document.createElement("LinearRing")
            outerBoundary.appendChild(linearRing)

            val coords = document.createElement("coordinates")
            coords.textContent = coordinatesToString(polygon.coordinates[0])
            linearRing.appendChild(coords)

            if (polygon.coordinates.size > 1) {
                val innerBoundary = document.createElement("innerBoundaryIs")
                p.appendChild(innerBoundary)
                // Starts at 1 because ring 0 was already written as the outer boundary.
                for (i in 1 until polygon.coordinates.size) {
                    val linearRing = document.createElement("LinearRing")
                    innerBoundary.appendChild(linearRing)

                    val coords = document.createElement("coordinates")
                    coords.textContent = coordinatesToString(polygon.coordinates[i])
                    linearRing.appendChild(coords)
                }
            }
            return p

        }


        /**
         * Same layout as createPolygonFeature, except that a styleUrl to #m_red sits between
         * description and geometry, so lines get the red/white highlight behaviour.
         */
        private fun createLineFeature(feature: GeoJsonFeature, document: Document, context: Context): Element {

            val placemark = createPlacemark(context, document, feature)

            val styleURL = document.createElement("styleUrl")
            styleURL.textContent = "#m_red"
            placemark.appendChild(styleURL)

            if (feature.geometry is GeoJsonLineString) {
                val linestring: GeoJsonLineString = feature.geometry as GeoJsonLineString
                placemark.appendChild(createLineString(linestring, document))
            }

            if (feature.geometry is GeoJsonMultiLineString) {
                val multiLinestring: GeoJsonMultiLineString = feature.geometry as GeoJsonMultiLineString
                // One MultiGeometry holds a LineString for each part of the multi line.
                val altitude = document.createElement("MultiGeometry")

                multiLinestring.lineStrings.forEach {
                    altitude.appendChild(createLineString(it, document))
                }
                placemark.appendChild(altitude)
            }

            addExtendedData(placemark, document, feature)

            return placemark
        }

        /**
         * Uses the same tessellate and clampToGround settings as createPolygon, but writes a
         * single coordinates element straight under LineString.
         */
        private fun createLineString(geoJsonLinestring: GeoJsonLineString, document: Document): Element {

            val p = document.createElement("LineString")

            val extrude = document.createElement("extrude")
            extrude.textContent = "1"

            val tessellate = document.createElement("tessellate")
            tessellate.textContent = "1"
            p.appendChild(tessellate)

            val altitudeMode = document.createElement("altitudeMode")
            altitudeMode.textContent = "clampToGround"
            p.appendChild(altitudeMode)

            val coords = document.createElement("coordinates")
            coords.textContent = coordinatesToString(geoJsonLinestring.coordinates)
            p.appendChild(coords)
            return p
        }

        /**
         * A MultiPoint becomes one MultiGeometry with a Point per member. No styleUrl is added, so
         * viewers use their default point style.
         */
        private fun createPointFeature(feature: GeoJsonFeature, document: Document, context: Context): Element {
            val placemark = createPlacemark(context, document, feature)

            if (feature.geometry is GeoJsonPoint) {
                val point: GeoJsonPoint = feature.geometry as GeoJsonPoint
                placemark.appendChild(createPoint(point, document))
            }

            if (feature.geometry is GeoJsonMultiPoint) {
                val multiPoint: GeoJsonMultiPoint = feature.geometry as GeoJsonMultiPoint
                val altitude = document.createElement("MultiGeometry")

                multiPoint.points.forEach {
                    altitude.appendChild(createPoint(it, document))
                }
                placemark.appendChild(altitude)
            }

            addExtendedData(placemark, document, feature)

            return placemark
        }

        /**
         * Writes one Data element per property key, with the key as its name attribute. String
         * values are written as they are, null becomes empty text, and other values use
         * toString(). The ExtendedData element is appended even when the feature has no
         * properties.
         */
        private fun addExtendedData(placemark: Element, document: Document, feature: GeoJsonFeature) {

            val extendedData = document.createElement("ExtendedData")

            feature.propertyKeys.forEach { key ->
                val data = document.createElement("Data")
                data.setAttribute("name", key)

                val dataValue = document.createElement("value")
                val property = feature.getProperty(key)

                dataValue.textContent = when (property) {
                    is String -> property
                    null -> ""
                    else -> property.toString()
                }

                data.appendChild(dataValue)
                extendedData.appendChild(data)

            }

            placemark.appendChild(extendedData)

        }


        /**
         * The description defaults to a newline plus feature.tableName. If the feature has any
         * property, that text is replaced, table name included. Example: properties a=1 and b=x
         * give "\n" + the localized exportAttributes label + ":\na:1\nb:x\n".
         */
        private fun createPlacemark(context: Context, document: Document, feature: GeoJsonFeature): Element {
            val placemark = document.createElement("Placemark")

            val placemarkName = document.createElement("name")
            placemarkName.textContent = getPlacemarkName(feature)
            placemark.appendChild(placemarkName)

            var des = "\n" + feature.tableName
            val placemarkDescription = document.createElement("description")

            val desc = buildDescription(feature)
            if (desc.isNotEmpty()) {
                des = "\n" + context.resources.getString(R.string.exportAttributes) + ":\n" + desc
            }

            placemarkDescription.textContent = des
            placemark.appendChild(placemarkDescription)

            return placemark
        }

        /**
         * Writes one tuple with no trailing space. For example, x=2.5, y=41.0, z=0.0 gives
         * "2.5,41.0,0.0".
         */
        private fun createPoint(geoJsonPoint: GeoJsonPoint, document: Document): Element {
            val p = document.createElement("Point")
            val coords = document.createElement("coordinates")
            val coordsStr = geoJsonPoint.coordinates.x.toString() + "," + geoJsonPoint.coordinates.y + "," + geoJsonPoint.coordinates.z
            coords.textContent = coordsStr
            p.appendChild(coords)
            return p
        }


        /**
         * Starts from the feature id, then checks "name", "Name" and "NAME" in that order, so a
         * later spelling wins. If both "name" and "NAME" exist, the NAME value is used. Values
         * under these keys are cast to String.
         */
        private fun getPlacemarkName(feature: GeoJsonFeature): String {
            var name = feature.id.toString()

            if (feature.hasProperty("name")) {
                name = feature.getProperty("name") as String
            }

            if (feature.hasProperty("Name")) {
                name = feature.getProperty("Name") as String
            }

            if (feature.hasProperty("NAME")) {
                name = feature.getProperty("NAME") as String
            }
            // An empty name from a property falls back to the id again, so the Placemark never
            // gets an empty name because of a blank name property.
            if (name.isEmpty()) {
                name = feature.id.toString()
            }
            return name
        }

        /**
         * Each tuple is "x,y,z" followed by a space, leaving a trailing space at the end. For
         * example, (1,2,0) and (3,4,0) give "1.0,2.0,0.0 3.0,4.0,0.0 ". KML accepts tuples
         * separated by whitespace. An empty list returns "".
         */
        private fun coordinatesToString(coordinates: List<GeoJsonCoordinate>): String {
            var coordinatesString = ""
            for (i in coordinates.indices) {
                coordinatesString += "${coordinates[i].x},${coordinates[i].y},${coordinates[i].z} "
            }
            return coordinatesString
        }

        /**
         * Produces one "key:value" line per property, ending in a newline. StringBuilder.append
         * writes "null" for a null value here, whereas addExtendedData writes empty text for it.
         * An empty result tells createPlacemark to keep the table-name description.
         */
        private fun buildDescription(feature: GeoJsonFeature): String {
            val sb = StringBuilder()
            for (key in feature.propertyKeys) {
                sb.append(key)
                sb.append(":")
                sb.append(feature.getProperty(key))
                sb.append("\n")
            }
            return sb.toString()
        }

    }
}

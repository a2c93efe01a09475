/*
 * Writes the features of an export object's GeoJSON into a GPX 1.1 file. export picks a builder by
 * the layer's geometry type, gets a DOM document back, and serialises it with a default
 * transformer into a file created for the layer. buildWaypointDocument turns points and
 * multipoints into wpt elements, and buildTrackDocument turns lines, multilines, polygons and
 * multipolygons into trk elements, each through a private append helper that adds the description,
 * elevation and a timestamp. Both builders parse the GeoJSON themselves and return null when
 * parsing fails or yields no features.
 */
package com.elnono.spatial.exportimport.exports.csv

import android.content.Context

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
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import javax.xml.transform.TransformerException
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

import org.json.JSONObject
import org.w3c.dom.Document
import org.w3c.dom.Element

class GpxExporter {
    companion object {
        /**
         * Returns the written file, or null when creating, building or writing throws; every catch
         * only prints the stack trace before giving up. For example, geometry type 3 goes to
         * buildWaypointDocument, while type 1 goes to buildTrackDocument.
         */
        fun export(eo: ExportObject, c: Context): File? {
            var gpoFile: File? = null
            val extDir = AppUtils.createExternalDir(c, eo.outputFolder)
            try {
                // The file is named after the layer with a "gpx" extension, inside the output
                // folder created just above.
                gpoFile = AppUtils.createImageFile(c, eo.layerName, "gpx", extDir)
                var source: DOMSource? = null
                // layer types 0 and 3 are exported as waypoints, all others as tracks
                source = if (eo.geometryType == 0 || eo.geometryType == 3) {
                    buildWaypointDocument(eo)
                } else {
                    buildTrackDocument(eo)
                }
                val transformerFactory = TransformerFactory.newInstance()
                val transformer = transformerFactory.newTransformer()
                // use closes the stream even when transform throws, and the exception then reaches
                // the catches below.
                FileOutputStream(gpoFile).use { out ->
                    val result = StreamResult(out)
                    transformer.transform(source, result)
                }
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            } catch (e: TransformerException) {
                e.printStackTrace()
                return null
            } catch (e: ParserConfigurationException) {
                e.printStackTrace()
                return null
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
            return gpoFile
        }

        @Throws(ParserConfigurationException::class)
        fun buildTrackDocument(eo: ExportObject): DOMSource? {
            val docBuilderFactory = DocumentBuilderFactory.newInstance()
            val docBuilder = docBuilderFactory.newDocumentBuilder()
            val doc = docBuilder.newDocument()
            val rootElement = doc.createElementNS(
                "http://www.topografix.com/GPX/1/1",
                "gpx"
            )
            // The root carries the GPX version and a creator string, and the metadata name holds
            // the layer name.
            rootElement.setAttribute("version", "1.1")
            rootElement.setAttribute("creator", "Mapit Spatial")
            doc.appendChild(rootElement)
            val metaData = doc.createElement("metadata")
            rootElement.appendChild(metaData)
            val layerName = doc.createElement("name")
            layerName.textContent = eo.layerName
            metaData.appendChild(layerName)
            val geoJsonParser: GeoJsonParser
            val geoJsonFeatures: ArrayList<GeoJsonFeature>?
            try {
                // Any failure in JSON parsing or in the parser is turned into a null result here
                // instead of being thrown to export.
                val geoJson = JSONObject(eo.geoJson)
                geoJsonParser = GeoJsonParser(geoJson, eo.sourceName)
                geoJsonFeatures = geoJsonParser.features
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
            // A null or empty feature list also gives null, so an empty layer produces no document
            // at all.
            if (geoJsonFeatures != null && geoJsonFeatures.size > 0) {
                for (feature in geoJsonFeatures) {
                    if (feature.geometry is GeoJsonLineString) {
                        appendTrack(
                            (feature.geometry as GeoJsonLineString).coordinates,
                            doc, rootElement, feature, eo.sourceName!!
                        )
                    }
                    if (feature.geometry is GeoJsonMultiLineString) {
                        // Each line string of a multi-line becomes its own trk, and all of them
                        // repeat the same feature's description.
                        for (lineString in (feature.geometry as GeoJsonMultiLineString).lineStrings) {
                            appendTrack(lineString.coordinates, doc, rootElement, feature, eo.sourceName!!)
                        }
                    }
                    if (feature.geometry is GeoJsonPolygon) {
                        // Only ring 0, the outer boundary in GeoJSON, is exported; inner rings
                        // (holes) are dropped, so a polygon with two rings yields one trk.
                        appendTrack(
                            (feature.geometry as GeoJsonPolygon).coordinates[0] as List<GeoJsonCoordinate>,
                            doc, rootElement, feature, eo.sourceName!!
                        )
                    }
                    if (feature.geometry is GeoJsonMultiPolygon) {
                        for (polygon in (feature.geometry as GeoJsonMultiPolygon).polygons) {
                            // As with single polygons, only the outer ring of each member polygon
                            // is written, one trk per polygon.
                            appendTrack(polygon.coordinates[0] as List<GeoJsonCoordinate>, doc, rootElement, feature, eo.sourceName!!)
                        }
                    }
                }
            } else return null
            return DOMSource(doc)
        }

        @Throws(ParserConfigurationException::class)
        fun buildWaypointDocument(eo: ExportObject): DOMSource? {
            val docBuilderFactory = DocumentBuilderFactory.newInstance()
            val docBuilder = docBuilderFactory.newDocumentBuilder()
            val doc = docBuilder.newDocument()
            val rootElement = doc.createElementNS(
                "http://www.topografix.com/GPX/1/1",
                "gpx"
            )
            rootElement.setAttribute("version", "1.1")
            rootElement.setAttribute("creator", "Mapit Spatial")
            doc.appendChild(rootElement)
            val metaData = doc.createElement("metadata")
            rootElement.appendChild(metaData)
            val layerName = doc.createElement("name")
            layerName.textContent = eo.layerName
            metaData.appendChild(layerName)
            val geoJsonParser: GeoJsonParser
            val geoJsonFeatures: ArrayList<GeoJsonFeature>?
            try {
                val geoJson = JSONObject(eo.geoJson)
                geoJsonParser = GeoJsonParser(geoJson, eo.sourceName)
                geoJsonFeatures = geoJsonParser.features
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
            if (geoJsonFeatures != null && geoJsonFeatures.size > 0) {
                for (feature in geoJsonFeatures) {
                    if (feature.geometry is GeoJsonPoint) {
                        val point = feature.geometry as GeoJsonPoint
                        appendWaypoint(doc, rootElement, point, feature, eo.sourceName!!)
                    }
                    if (feature.geometry is GeoJsonMultiPoint) {
                        // Each point of a multipoint becomes its own wpt, all sharing the
                        // feature's name and description.
                        for (point in (feature.geometry as GeoJsonMultiPoint).points) {
                            appendWaypoint(doc, rootElement, point, feature, eo.sourceName!!)
                        }
                    }
                }
            } else return null
            return DOMSource(doc)
        }

        private fun appendWaypoint(
            doc: Document,
            rootElement: Element,
            point: GeoJsonPoint,
            feature: GeoJsonFeature,
            sourceName: String
        ) {
            //append point
            val wptElement = doc.createElement("wpt")
            // GeoJSON coordinates hold longitude in x and latitude in y, so they are swapped into
            // GPX's lat and lon attributes.
            wptElement.setAttribute("lat", point.coordinates.y.toString())
            wptElement.setAttribute("lon", point.coordinates.x.toString())
            val elElement = doc.createElement("ele")
            elElement.textContent = point.coordinates.z.toString()
            wptElement.appendChild(elElement)
            val nameElement = doc.createElement("name")
            // The default name is "WPT " plus the feature id, e.g. "WPT 7"; a null id gives "WPT
            // null" through string concatenation.
            var featureName = "WPT " + feature.id
            try {
                // The three spellings are checked in order, so the last present one wins: with
                // both "name" and "NAME" set, "NAME" is used. A non-String value throws
                // ClassCastException, which is caught, leaving the name from an earlier match or
                // the default.
                if (feature.hasProperty("name")) {
                    featureName = feature.getProperty("name") as String
                }
                if (feature.hasProperty("Name")) {
                    featureName = feature.getProperty("Name") as String
                }
                if (feature.hasProperty("NAME")) {
                    featureName = feature.getProperty("NAME") as String
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            nameElement.textContent = featureName
            wptElement.appendChild(nameElement)
            val descElement = doc.createElement("desc")
            // The description starts with the source name and then lists every property as
            // key:value, one per line, e.g. "roads\nAttributes:\nid:4".
            var desc =
                "$sourceName\nAttributes:"
            for (key in feature.propertyKeys) {
                desc = desc + "\n" + key + ":" + feature.getProperty(key)
            }
            descElement.textContent = desc
            wptElement.appendChild(descElement)
            // Formats the export moment in UTC and appends a literal Z, as GPX expects; the time
            // comes from the clock, not from the feature data.
            val dateFormat = SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss",
                Locale.UK
            )
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            val date = Date()
            val dateString = dateFormat.format(date) + "Z"
            val timeElement = doc.createElement("time")
            timeElement.textContent = dateString
            wptElement.appendChild(timeElement)
            rootElement.appendChild(wptElement)
        }

        /**
         * Writes one trk with a single trkseg for the given coordinate list; both builders' track
         * cases funnel every line or ring through here.
         */
        private fun appendTrack(
            latLngList: List<GeoJsonCoordinate>,
            doc: Document,
            rootElement: Element,
            feature: GeoJsonFeature,
            sourceName: String
        ) {
            // The trk is attached to the root before its children are added; DOM keeps the
            // children in append order, so the output order is unchanged.
            val trackElement = doc.createElement("trk")
            rootElement.appendChild(trackElement)
            val descElement = doc.createElement("desc")
            var desc =
                "$sourceName\nAttributes:"
            for (key in feature.propertyKeys) {
                desc = desc + "\n" + key + ":" + feature.getProperty(key)
            }
            descElement.textContent = desc
            trackElement.appendChild(descElement)
            val dateFormat = SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss",
                Locale.UK
            )
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            val date = Date()
            val dateString = dateFormat.format(date) + "Z"
            val timeElement = doc.createElement("time")
            timeElement.textContent = dateString
            trackElement.appendChild(timeElement)
            val numberElement = doc.createElement("number")
            // Every track gets number 1, whatever its position in the document.
            numberElement.textContent = "1"
            trackElement.appendChild(numberElement)
            val trkSeg = doc.createElement("trkseg")
            // Each coordinate becomes a trkpt with the same lat/lon swap as waypoints, and every
            // point reuses the single timestamp computed above, so all points of a track share one
            // time.
            for (x in latLngList.indices) {
                val trkPt = doc.createElement("trkpt")
                trkPt.setAttribute("lat", latLngList[x].y.toString())
                trkPt.setAttribute("lon", latLngList[x].x.toString())
                val elElement = doc.createElement("ele")
                elElement.textContent = latLngList[x].z.toString()
                trkPt.appendChild(elElement)
                val timeElementPt = doc.createElement("time")
                timeElementPt.textContent = dateString
                trkPt.appendChild(timeElementPt)
                trkSeg.appendChild(trkPt)
            }
            // The segment is attached only after it is filled; an empty coordinate list still
            // yields an empty trkseg inside the trk.
            trackElement.appendChild(trkSeg)
        }
    }
}

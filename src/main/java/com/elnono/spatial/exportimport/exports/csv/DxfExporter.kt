/*
 * Turns a GeoJSON FeatureCollection into a minimal DXF text file that holds only an ENTITIES
 * section. exportDxf calls buildDocument, which wraps the string from entitiesFor. entitiesFor
 * decides once per collection whether coordinates are written as stored or projected, takes a
 * single origin from the first geometry it meets, and hands each point, line or polygon to its
 * entity writer. The line and polygon writers share the projectAll and toXyList helpers, so their
 * vertex lists line up index for index with the source positions.
 */
package com.elnono.spatial.exportimport.exports.csv

import android.content.Context
import com.elnono.spatial.exportimport.exports.ExportObject
import com.elnono.spatial.simplegeotools.utils.Vector2D
import com.elnono.spatial.simplegeotools.utils.GeoUtils
import com.elnono.spatial.utilities.AppUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import mil.nga.sf.geojson.Feature
import mil.nga.sf.geojson.FeatureCollection
import mil.nga.sf.geojson.LineString
import mil.nga.sf.geojson.MultiLineString
import mil.nga.sf.geojson.MultiPoint
import mil.nga.sf.geojson.MultiPolygon
import mil.nga.sf.geojson.Point
import mil.nga.sf.geojson.Polygon
import mil.nga.sf.geojson.Position

/// <summary>
/// ImportExport Library DxfExport is for export geographic data to DXF file.
/// Each Document for each feature's geometry type for organise DXF file.
/// </summary>
object DxfExporter {
    /// <summary>
    /// Export Point Entity
    /// </summary>
    private fun pointEntity(
        feature: Feature,
        coord: Position,
        crs: Boolean,
        originY: Double,
        originX: Double
    ): String {
        val sb = StringBuilder()
        val newLine = System.getProperty("line.separator")
        // Each DXF pair is a group-code line followed by a value line: 0 starts the entity, 5 is
        // the handle (here the feature id), 8 the layer name, 62 the colour number, and 10, 20 and
        // 30 the X, Y and Z.
        sb.append("0").append(newLine)
        sb.append("POINT").append(newLine)
        sb.append("5").append(newLine)
        sb.append(feature.id).append(newLine)
        sb.append("8").append(newLine)
        sb.append("POINTS").append(newLine)
        sb.append("62").append(newLine)
        // This line is the value of group 62 (colour 10); the next "10" is the X group code, and
        // its value follows.
        sb.append("10").append(newLine) // X
        sb.append("10").append(newLine) // X
        // When crs is set, the stored x and y are written unchanged; otherwise each axis calls
        // projectPosition, so the projection runs twice per point.
        if (crs) {
            sb.append(coord.x).append(newLine) // X
        } else {
            sb.append(projectPosition(originY, originX, coord).x).append(newLine) // X
        }
        sb.append("20").append(newLine) // Y
        if (crs) {
            sb.append(coord.y).append(newLine) // Y
        } else {
            sb.append(projectPosition(originY, originX, coord).y).append(newLine) // Y
        }
        // A missing Z is written as 0.00, so every point carries a 30 pair.
        if (coord.hasZ()) {
            sb.append("30").append(newLine) // Z
            sb.append(coord.z).append(newLine)
        } else {
            sb.append("30").append(newLine) // Z
            sb.append("0.00").append(newLine)
        }
        return sb.toString()
    }
    /// <summary>
    /// Export Polygon Entity
    /// </summary>
    private fun polygonEntity(
        feature: Feature,
        coord: List<List<Position>>,
        crs: Boolean,
        originY: Double,
        originX: Double
    ): String {

        val sb = StringBuilder()
        val newLine = System.getProperty("line.separator")

        sb.append("0").append(newLine) // POLYLINE
        sb.append("POLYLINE").append(newLine)
        sb.append("5").append(newLine)
        sb.append(feature.id).append(newLine)
        sb.append("8").append(newLine)
        sb.append("POLYGONS").append(newLine)
        // Colour 0 and a placeholder 0,0,0 base point; the real positions come in the VERTEX
        // records below.
        sb.append("62").append(newLine)
        sb.append("0").append(newLine)
        sb.append("10").append(newLine) // X
        sb.append("0").append(newLine)
        sb.append("20").append(newLine) // Y
        sb.append("0").append(newLine)
        sb.append("30").append(newLine) // Z
        sb.append("0").append(newLine)
        // Flag 9 marks the polyline as closed (1) and 3D (8).
        sb.append("70").append(newLine)
        sb.append("9").append(newLine)
        val rawXY: java.util.ArrayList<Vector2D>
        // Only the first ring, coord[0], is converted; any further rings in coord are not written.
        if (crs) {
            rawXY = toXyList(coord[0])
        } else {
            rawXY = projectAll(
                originY, originX,
                coord[0]
            )
        }
        // rawXY holds one entry per position of coord[0], in the same order, so coordCnt indexes
        // both lists to pair the output X and Y with the original Z.
        for (coordCnt in rawXY.indices) {

            sb.append("0").append(newLine) // VERTEX
            sb.append("VERTEX").append(newLine)
            sb.append("8").append(newLine)
            sb.append("POLYGONS").append(newLine)
            sb.append("10").append(newLine) // Vertex coordinates (X, Y, Z)
            sb.append(rawXY[coordCnt].x).append(newLine)
            sb.append("20").append(newLine)
            sb.append(rawXY[coordCnt].y).append(newLine)
            sb.append("30").append(newLine)
            if (coord[0][coordCnt].hasZ())
                sb.append(coord[0][coordCnt].z).append(newLine)
            else sb.append("0.00").append(newLine)
            // Flag 32 marks each vertex as a 3D polyline vertex.
            sb.append("70").append(newLine) // Vertex type flags
            sb.append("32").append(newLine)
        }
        // SEQEND closes the VERTEX sequence opened by this POLYLINE header.
        sb.append("0").append(newLine)
        sb.append("SEQEND").append(newLine)
        return sb.toString()
    }

    /// <summary>
    /// Export Line Entity
    /// </summary>
    private fun lineEntity(
        feature: Feature,
        coord: List<Position>,
        crs: Boolean,
        originY: Double,
        originX: Double
    ): String {
        val sb = StringBuilder()
        val newLine = System.getProperty("line.separator")

        sb.append("0").append(newLine) // POLYLINE
        sb.append("POLYLINE").append(newLine)
        sb.append("5").append(newLine)
        sb.append(feature.id).append(newLine)
        sb.append("8").append(newLine)
        sb.append("LINES").append(newLine)
        sb.append("62").append(newLine)
        // Colour 10, then the 0,0,0 base point; the flag 8 below marks an open 3D polyline, unlike
        // the closed flag 9 used for polygons.
        sb.append("10").append(newLine)
        sb.append("10").append(newLine) // X
        sb.append("0").append(newLine)
        sb.append("20").append(newLine) // Y
        sb.append("0").append(newLine)
        sb.append("30").append(newLine) // Z
        sb.append("0").append(newLine)
        sb.append("70").append(newLine)
        sb.append("8").append(newLine)
        val rawXY: java.util.ArrayList<Vector2D>
        if (crs) {
            rawXY = toXyList(coord)
        } else {
            rawXY = projectAll(
                originY, originX,
                coord
            )
        }
        // Same index pairing as in polygonEntity: rawXY[i] and coord[i] come from the same
        // position.
        for (i in rawXY.indices) {
            sb.append("0").append(newLine) // VERTEX
            sb.append("VERTEX").append(newLine)
            sb.append("8").append(newLine)
            sb.append("LINES").append(newLine)
            sb.append("10").append(newLine) // Vertex coordinates (X, Y, Z)
            sb.append(rawXY[i].x).append(newLine)
            sb.append("20").append(newLine)
            sb.append(rawXY[i].y).append(newLine)
            sb.append("30").append(newLine)
            if (coord[i].hasZ())
                sb.append(coord[i].z).append(newLine)
            else sb.append("0.00").append(newLine)
            sb.append("70").append(newLine) // Vertex type flags
            sb.append("32").append(newLine)
        }
        sb.append("0").append(newLine)
        sb.append("SEQEND").append(newLine)
        return sb.toString()
    }

    /**
     * Walks the features once and appends one entity string per point, line or polygon part. A
     * MultiPoint gives one POINT per position, and MultiLineString and MultiPolygon give one
     * POLYLINE per member, each reusing the feature's id as its handle.
     */
    private fun entitiesFor(doc: FeatureCollection): String {
        val sb = StringBuilder()
        // crs true means raw coordinates are written; false means they are projected around the
        // origin. done makes sure the origin is taken only from the first handled geometry and
        // shared by every later feature.
        var crs = false
        var originX = 0.0
        var originY = 0.0
        var done = false
        // Coordinates in a CRS other than 4326 are written without reprojection
        val crsMember = doc.getForeignMember("crs")
        if (crsMember != null) {
            // Reads crs.properties.name. Any missing key or wrong type throws, is logged, and
            // leaves crs false, so coordinates get projected. Example: a name containing 3857
            // gives true, while one containing 4326 gives false.
            try {
                crs = (((crsMember as Map<*, *>)["properties"] as Map<*, *>)["name"] as String).contains("4326").not()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Each geometry type has its own if, and a geometry matches at most one of them; other
        // geometry types add nothing.
        for (elem in doc.features) {
            if (elem.geometry is Point) {
                val coord = (elem.geometry as Point).coordinates
                if (done == false) {
                    done = true
                    originX = (elem.geometry as Point).coordinates.x
                    originY = (elem.geometry as Point).coordinates.y
                }
                sb.append(pointEntity(elem, coord, crs, originY, originX))
            }
            // The origin comes from the first position. An empty coordinate list here throws
            // IndexOutOfBoundsException, which reaches the catch in exportDxf and makes it return
            // null; the same holds for the indexed lookups below.
            if (elem.geometry is MultiPoint) {
                if (done == false) {
                    done = true
                    originX = (elem.geometry as MultiPoint).coordinates[0].x
                    originY = (elem.geometry as MultiPoint).coordinates[0].y
                }
                for (coord in (elem.geometry as MultiPoint).coordinates) {
                    sb.append(pointEntity(elem, coord, crs, originY, originX))
                }
            }
            if (elem.geometry is LineString) {
                if (done == false) {
                    done = true
                    originX = (elem.geometry as LineString).coordinates[0].x
                    originY = (elem.geometry as LineString).coordinates[0].y
                }
                val coord = (elem.geometry as LineString).coordinates
                sb.append(lineEntity(elem, coord, crs, originY, originX))
            }
            if (elem.geometry is MultiLineString) {
                if (done == false) {
                    done = true
                    originX = (elem.geometry as MultiLineString).coordinates[0][0].x
                    originY = (elem.geometry as MultiLineString).coordinates[0][0].y
                }
                for (ply in (elem.geometry as MultiLineString).coordinates)
                {
                    sb.append(lineEntity(elem, ply, crs, originY, originX))
                }
            }
            if (elem.geometry is Polygon) {
                if (done == false) {
                    done = true
                    originX = (elem.geometry as Polygon).coordinates[0][0].x
                    originY = (elem.geometry as Polygon).coordinates[0][0].y
                }
                val coords = (elem.geometry as Polygon).coordinates
                sb.append(polygonEntity(elem, coords, crs, originY, originX))
            }
            if (elem.geometry is MultiPolygon) {
                if (done == false) {
                    done = true
                    originX = (elem.geometry as MultiPolygon).coordinates[0][0][0].x
                    originY = (elem.geometry as MultiPolygon).coordinates[0][0][0].y
                }
                for (coords in (elem.geometry as MultiPolygon).coordinates) {
                    sb.append(polygonEntity(elem, coords, crs, originY, originX))
                }
            }
        }
        return sb.toString()
    }

    /// <summary>
    /// Build Document
    /// </summary>
    private fun buildDocument(doc: FeatureCollection): String {
        val sb = StringBuilder()
        val newLine = System.getProperty("line.separator")
        // Only an ENTITIES section is written, with no HEADER or TABLES, and the text ends with
        // EOF without a trailing line separator.
        sb.append("0").append(newLine) // SECTION
        sb.append("SECTION").append(newLine)
        sb.append("2").append(newLine) // ENTITIES
        sb.append("ENTITIES").append(newLine)
        sb.append(entitiesFor(doc))
        sb.append("0").append(newLine) // ENDSEC
        sb.append("ENDSEC").append(newLine)
        sb.append("0").append(newLine) // EOF
        sb.append("EOF")
        return sb.toString()
    }

    /// <summary>
    /// Reproject Point to Meter
    /// </summary>
    private fun projectPosition(originY: Double, originX: Double, coord: Position): Vector2D {
        // Passes y before x for both the position and the origin, matching the originY, originX
        // order used by every caller.
        return GeoUtils.lambertProject(coord.y, coord.x, originY, originX)
    }

    /// <summary>
    /// Reproject Points to Meter
    /// </summary>
    private fun projectAll(
        originY: Double,
        originX: Double,
        coordinates: List<Position>
    ): ArrayList<Vector2D> {

        val rawXY = ArrayList<Vector2D>()
        // Produces one output entry per input position, in order; an empty list gives an empty
        // result.
        for (i in coordinates.indices) {
            rawXY.add(
                GeoUtils.lambertProject(
                    coordinates[i].y, coordinates[i].x,
                    originY, originX
                )
            )
        }
        return rawXY
    }

    /// <summary>
    /// Convert Points to XY without reprojection
    /// </summary>
    private fun toXyList(coordinates: List<Position>): ArrayList<Vector2D> {

        val rawXY = ArrayList<Vector2D>()
        for (i in coordinates.indices) {
            // Copies x and y straight into a Vector2D and drops Z, which callers read back from
            // the original positions.
            rawXY.add(Vector2D(coordinates[i].x, coordinates[i].y))
        }
        return rawXY
    }


    /**
     * Returns the written file, or null when the collection is null or empty, or when any
     * exception is raised while creating or writing the file. createExternalDir runs outside the
     * try, so its failures reach the caller.
     */
    fun exportDxf(eo: ExportObject, c: Context): File? {
        var wfile: File? = null
        var resFile: File? = null
        val topDirectory = AppUtils.createExternalDir(c, eo.outputFolder)
        try {
            wfile = AppUtils.createImageFile(c, eo.layerName, "dxf", topDirectory)

            val doc = eo.features

            if (doc != null && doc.features.size > 0) {
                val s = buildDocument(doc)
                // use closes the stream even if write throws; the text is encoded as UTF-8.
                FileOutputStream(wfile).use { fstream ->
                    fstream.write(s.toByteArray(Charsets.UTF_8))
                }
                // resFile is set only after the write finishes, so a failed write leaves it null.
                resFile = wfile
            } else {
                resFile = null
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
        } catch (ex: Exception) {
            ex.printStackTrace()

        }
        return resFile
    }
}

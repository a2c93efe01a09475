package com.elnono.spatial.exportimport.exports

import com.elnono.spatial.geo.models.SpatialRefInfo
import mil.nga.geopackage.features.user.FeatureColumn
import mil.nga.sf.geojson.FeatureCollection
import java.io.File

/**
 * Parameters of one export, filled by the export dialogs and read by ExportTask and the exporters.
 * `srid` holds the destination (one of the formatCode values), `coordType` the file format.
 */
class ExportObject {
    var srid: Int = formatCode0
    var coordType: Int = 0
    var sourceName: String? = null
    var layerName: String? = null
    /** Geometry type of the layer (LayerInfo.geometryType). */
    var layerIndex: Int = 0
    /** Z flag of the layer's geometry column. */
    var sheetIndex: Int = 0
    /** Output folder. */
    var title: String? = null
    /** The features as GeoJSON text. */
    var description: String? = null
    /** Dropbox access token for Dropbox exports. */
    var fileName: String? = null
    var packagePrefix: String = ""
    /** Ready file for the GeoPackage (12) and attribute set (13) formats. */
    var outputFile: File? = null
    var spatialRef: SpatialRefInfo? = null
    var columns: List<FeatureColumn?>? = null
    var features: FeatureCollection? = null
    @get:JvmName("isIncludeAttributes")
    var includeAttributes: Boolean = false
    var includeHeader: Boolean = false

    companion object {
        /** Destinations, as ExportTask delivers them. */
        const val formatCode0 = 0 // local file
        const val formatCode1 = 1 // share intent
        const val formatCode2 = 2 // Dropbox
        const val formatCode3 = 3 // FTP / SFTP
        const val formatCode4 = 4 // no delivery step
        const val formatCode5 = 5 // no delivery step
        const val formatCode6 = 6 // PostGIS, new table
        const val formatCode7 = 7 // PostGIS, append
        const val formatCode8 = 8 // Google Drive

        fun getFormatCode0() = formatCode0
        fun getFormatCode1() = formatCode1
        fun getFormatCode2() = formatCode2
        fun getFormatCode3() = formatCode3
        fun getFormatCode4() = formatCode4
        fun getFormatCode5() = formatCode5
        fun getFormatCode6() = formatCode6
        fun getFormatCode7() = formatCode7
        fun getFormatCode8() = formatCode8

        /** Key that encrypts the PostGIS credentials; the export service's key is not in the repo. */
        fun getPublicKey(): String = "YOUR_PGEXPORT_PUBLIC_KEY"

        /** Secret that signs the export service's JWT (HS512 takes 64 bytes or more); not in the repo. */
        fun getFileName(): String = "YOUR_PGEXPORT_JWT_SECRET (the export service shares it; HS512 takes 64 bytes or more)"

        /**
         * EPSG code of a .prj (WKT) text: the CRS's own AUTHORITY, else the well-known ESRI names,
         * else 4326.
         */
        fun parseEpsgCode(prjText: String): Int {
            val authorities = Regex("AUTHORITY\\s*\\[\\s*\"EPSG\"\\s*,\\s*\"?(\\d+)\"?\\s*]", RegexOption.IGNORE_CASE)
                .findAll(prjText).toList()
            // The CRS's own AUTHORITY closes the outermost element, so it is the last one.
            if (authorities.isNotEmpty()) return authorities.last().groupValues[1].toInt()
            val text = prjText.uppercase()
            if (text.contains("WEB_MERCATOR") || text.contains("PSEUDO-MERCATOR")) return 3857
            if (text.contains("KROVAK")) return 5514
            val utm = Regex("WGS_?1984_UTM_ZONE_(\\d{1,2})([NS])").find(text.replace(" ", "_"))
            if (utm != null) {
                val zone = utm.groupValues[1].toInt()
                return (if (utm.groupValues[2] == "N") 32600 else 32700) + zone
            }
            return 4326
        }
    }
}

package com.elnono.spatial.exportimport.exports

import com.elnono.spatial.geo.models.SpatialRefInfo
import mil.nga.geopackage.features.user.FeatureColumn
import mil.nga.sf.geojson.FeatureCollection
import java.io.File

/**
 * Parameters of one export, filled by the export dialogs and read by ExportTask and the exporters.
 */
class ExportObject {
    /** Where ExportTask delivers the file: one of the DEST_ values. */
    var destination: Int = DEST_LOCAL_FILE
    /** File format. */
    var format: Int = 0
    var sourceName: String? = null
    var layerName: String? = null
    /** Geometry type of the layer (LayerInfo.geometryType). */
    var geometryType: Int = 0
    /** Z flag of the layer's geometry column. */
    var zFlag: Int = 0
    var outputFolder: String? = null
    /** The features as GeoJSON text. */
    var geoJson: String? = null
    /** Dropbox access token for Dropbox exports. */
    var dropboxToken: String? = null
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
        const val DEST_LOCAL_FILE = 0
        const val DEST_SHARE = 1 // share intent
        const val DEST_DROPBOX = 2
        const val DEST_FTP = 3 // FTP / SFTP
        const val DEST_POSTGIS_NEW_TABLE = 6
        const val DEST_POSTGIS_APPEND = 7
        const val DEST_GOOGLE_DRIVE = 8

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

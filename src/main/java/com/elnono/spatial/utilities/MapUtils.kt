/*
 * Static helpers for a map application that shows GeoPackage layers and offline tile maps, handles
 * files on external storage, and formats coordinates in several reference systems. Most members
 * read or change shared state in MapitApp.accessors: featureCache holds drawn features, markers
 * holds label markers keyed "layer|objectId|partId", tileOverlays holds GeoPackage tile overlays,
 * and activeLayer holds the layer being edited. Label markers are added by addLabelMarker and
 * found again by key prefix in removeMarkers and removeOverlappingFeatures, so all three must
 * share that key format. Removing features, overlays or markers must happen on the UI thread;
 * clearMapData posts ClearMapTask for this, and refreshOverlays clears old overlays before adding
 * new ones. The private Runnables at the end do the background work: appending to the log file,
 * filling spatial_ref_sys from a raw resource, and clearing the map caches.
 */
package com.elnono.spatial.utilities

import android.app.Activity
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.Html
import android.text.Spanned
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.TileOverlayOptions
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.config.ConfirmDialog
import com.elnono.spatial.config.SupportConfirmDialog
import com.elnono.spatial.database.SpatialDbProvider
import com.elnono.spatial.geo.Bit
import com.elnono.spatial.geo.models.Geopackage
import com.elnono.spatial.geo.models.LayerInfo
import com.elnono.spatial.geo.models.LocationDisplay
import com.elnono.spatial.geo.models.MapFeature
import com.elnono.spatial.geo.models.SpatialRefInfo
import com.elnono.spatial.geopackages.FeatureLoadTask
import com.elnono.spatial.geopackages.FeatureRowProcessor
import com.elnono.spatial.geopackages.GeoPackageStore
import com.elnono.spatial.gps.GpsLocationController
import com.elnono.spatial.maps.shapes.ShapeConverter
import com.elnono.spatial.mapstyles.StyleAssetCopier
import com.elnono.spatial.mapoverlays.offline.mbtiles.OfflineMap
import com.elnono.spatial.projectpoint.ImageDialog
import com.elnono.spatial.simplegeotools.utils.Datums
import com.elnono.spatial.simplegeotools.utils.LengthUnit
import com.elnono.spatial.simplegeotools.utils.coordinates.CoordinateTransform
import com.elnono.spatial.simplegeotools.utils.coordinates.JTSKConversion
import com.elnono.spatial.simplegeotools.utils.mgrs.Mgrs
import com.elnono.spatial.tiles.MapitTileProvider
import com.elnono.spatial.tiles.ServiceDefinition
import com.elnono.spatial.views.MarkerIcon
import mil.nga.geopackage.BoundingBox
import mil.nga.geopackage.GeoPackage
import mil.nga.geopackage.features.user.FeatureRow
import mil.nga.geopackage.geom.GeoPackageGeometryData
import mil.nga.geopackage.map.tiles.overlay.GeoPackageOverlayFactory
import mil.nga.geopackage.tiles.TileBoundingBoxUtils
import mil.nga.sf.Geometry
import mil.nga.sf.GeometryType
import mil.nga.sf.Point
import mil.nga.proj.Projection
import mil.nga.proj.ProjectionConstants
import mil.nga.proj.ProjectionFactory
import mil.nga.sf.proj.GeometryTransform
import org.json.JSONObject
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.channels.FileChannel
import java.nio.charset.Charset
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds only a companion object and private Runnable helpers, so callers use MapUtils.methodName()
 * without creating an instance.
 */
class MapUtils {

    companion object {

        /**
         * Sets active layer and returns current active layer info
         *
         *
         * this goes through all layers, find active layer and makes it as current one
         */
        fun activateLayer(gp: GeoPackage?): LayerInfo? {
            // A null package clears nothing; the global activeLayer keeps its previous value in
            // this case.
            if (gp == null) {
                return null
            }
            for (layerInfo in GeoPackageStore.loadLayerInfos(gp)) {
                // The first active layer in load order wins, and any later active layers are
                // ignored here.
                if (layerInfo.isActive) {
                    MapitApp.accessors.activeLayer = layerInfo
                    return layerInfo
                }
            }
            //no active layer
            MapitApp.accessors.activeLayer = null
            return null
        }

        fun baseFileName(fileName: String): String {
            var sanitizedFileName = fileName
            // The extension comes back lower-cased and without its dot, so its length plus one
            // gives the number of trailing characters to cut.
            val fileExtension = AppUtils.getFileExtension(fileName)
            // Example: "Report.PDF" gives extension "pdf" (length 3), so substring(0, 10 - 3 - 1 =
            // 6) keeps "Report" before sanitising.
            sanitizedFileName = sanitizedFileName.substring(0, sanitizedFileName.length - fileExtension.length - 1)
            return sanitizeFileName(sanitizedFileName)
        }

        fun getFileExtension(fName: String?): String {
            var fileExtension = ""
            // If fName is an empty string or ends with a separator or a dot, return empty string
            val len = fName!!.length
            // A trailing separator marks a directory and a trailing dot marks an empty extension,
            // so both give "" before any index search.
            if (len == 0 || fName[len - 1] == '/' || fName[len - 1] == '\\' || fName[len - 1] == '.') {
                return ""
            }

            // Find positions of last '.', '/' and '\\' characters
            val dotPosition = fName.lastIndexOf('.')
            val slashPosition = fName.lastIndexOf('/')
            val backslashPosition = fName.lastIndexOf('\\')

            // If '.' character is after '/' and '\\' characters, we got extension
            if (dotPosition > Math.max(slashPosition, backslashPosition)) {
                fileExtension = fName.substring(dotPosition + 1).lowercase(Locale.getDefault())
            }
            // Return extracted extension
            return fileExtension
        }

        @Throws(IOException::class)
        fun getImportFiles(): Array<File>? {
            // Returns null when storage is unreadable, and also when listFiles finds no directory
            // there.
            return if (AppUtils.isExternalStorageReadable()) {
                val file = AppUtils.getExternalDir(MapitApp.accessors.appDirectory + "/Import")
                file?.listFiles()
            } else {
                null
            }
        }

        fun getStorageFiles(): Array<File>? {
            // Any failure, such as a storage error, is only printed and turns into a null result.
            try {
                return if (AppUtils.isExternalStorageReadable()) {
                    val file = AppUtils.getExternalDir(MapitApp.accessors.attributeSetsDir)
                    file?.listFiles()
                } else {
                    null
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return null
        }

        fun getAltitudeWithGeoid(elevation: Double, lat: Double, lon: Double): DoubleArray {

            // Index 0 holds the elevation to report and index 1 holds the geoid offset that was
            // subtracted. Without an RTK helper or a geoid model the input comes back unchanged
            // with offset 0.
            var elevationResult = DoubleArray(2)
            elevationResult[0] = elevation
            elevationResult[1] = 0.0

            try {
                val mApp = MapitApp.accessors
                if (mApp.rtkCommon == null || mApp.geoidModel == null) {
                    //no need for calculating altitude
                } else {
                    //calculate altitude
                    val altitudeCorrection = mApp.rtkCommon?.getAltitudeCorrection(Math.toRadians(lat), Math.toRadians(lon), mApp.geoidModel!!.rtklibId!!)
                    //updated altitude
                    val elevationOffset = altitudeCorrection!!.altitudeCorrection!!

                    // Example: elevation 250.0 with a correction of 45.0 gives [205.0, 45.0].
                    elevationResult[0] = elevation - elevationOffset
                    elevationResult[1] = elevationOffset
                    // Records which geoid produced the correction so that other code can display
                    // its name; this needs mapActivity to be set.
                    mApp.geoidName = mApp.mapActivity!!.getString(altitudeCorrection.geoidUsed)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return elevationResult
        }

        /**
         * Gathers files ending in "gpkg" from two places: the user's chosen save location and the
         * app's geopackages folder on external storage. Only type 107 collects anything, so any
         * other type returns null. The same file can appear twice if both places resolve to one
         * directory.
         */
        fun collectGeopackageFiles(fileSaveLocation: FileUtils.Item?, type: Int): ArrayList<File>? {
            val files = ArrayList<File>()

            if (fileSaveLocation != null) {
                try {
                    // getStorageDirectory returns null when fileSaveLocation.selected is true, and
                    // in that case this first source adds nothing.
                    val appDir = getStorageDirectory(MapitApp.accessors.geopackagesDir, fileSaveLocation)
                    val directoryFiles = appDir?.listFiles()
                    if (directoryFiles != null && directoryFiles.isNotEmpty()) {
                        for (f in directoryFiles) {
                            if (type == 107 && f.name.endsWith("gpkg")) {
                                files.add(f)
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            if (isExternalStorageAvailable()) {
                val appDir = createExternalDirectory(MapitApp.accessors.geopackagesDir)
                val directoryFiles = appDir?.listFiles()
                if (directoryFiles != null && directoryFiles.isNotEmpty()) {
                    for (f in directoryFiles) {
                        if (type == 107 && f.name.endsWith("gpkg")) {
                            files.add(f)
                        }
                    }
                }
            }

            // An empty result is reported as null rather than as an empty list, so callers must
            // check for null.
            return if (files.size > 0) files else null
        }

        fun findSpinnerPosition(catSpinner: Spinner, catName: String): Int {
            var spinnerPosition = 0
            // Compares each spinner item with catName by equals, so the adapter's items must be
            // the category strings themselves.
            for (i in 0 until catSpinner.count) {
                if (catSpinner.getItemAtPosition(i) == catName) {
                    spinnerPosition = i
                    break
                }
            }

            // No match falls back to 0, which looks the same as a match on the first item.
            return spinnerPosition
        }

        fun findActiveGeopackage(): Geopackage? {
            val geopackages = loadGeopackages()
            var activeGeopackage : Geopackage? = null

            if (geopackages.size > 0){
                // The loop does not break, so if several packages are flagged active, the last one
                // in the stored list is returned.
                for (geopackage in geopackages) {
                    if (geopackage.isActive) {
                        activeGeopackage = geopackage
                    }
                }
            }

            return activeGeopackage
        }

        fun readJsonFile(file: File): JSONObject? {

            var jobj: JSONObject? = null

            var inputStream: FileInputStream? = null
            try {
                inputStream = FileInputStream(file)
                val channel = inputStream.channel
                // Maps the whole file into memory read-only and decodes it with the platform
                // default charset, so files in another encoding can garble non-ASCII text.
                val buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size())
                val jStr = Charset.defaultCharset().decode(buffer).toString()
                inputStream.close()
                // Invalid JSON throws here; the catch below closes the stream and the method
                // returns null.
                jobj = JSONObject(jStr)
            } catch (e: Exception) {
                e.printStackTrace()
                try {
                    if (inputStream != null) {
                        inputStream.close()
                    }
                } catch (ex: Exception) {

                    ex.printStackTrace()
                }

            }

            return jobj
        }

        fun findMapFeature(objectId: Long, layerName: String, partId: Int, multipart: Boolean): MapFeature? {
            //find cached version of layer shape
            for (feat in MapitApp.accessors.featureCache.values) {
                val layerInfo = feat.layerInfo
                val ln = layerInfo?.tableName!!
                // For a single-part feature with a positive partId, the part must also match. For
                // multipart features, or when partId is 0 or less, the first cached feature with
                // the same table and object id is returned.
                if (partId > 0 && !multipart) {
                    if (ln == layerName && feat.objectId == objectId && feat.partId == partId) {

                        return feat
                    }
                } else {
                    if (ln == layerName && feat.objectId == objectId) {

                        return feat
                    }
                }
            }

            return null
        }

        fun buildPicturePaths(internalPhotos : Array<String>, sdCardPhotos: Array<String>?,
                              appFolderName: String, storageFolderName: String): ArrayList<String> {
            val photoPaths = ArrayList<String>()

            try {
                //first collect photos from internal storage
                if (internalPhotos.isNotEmpty()) {
                    for (item in internalPhotos) {
                        val externalStorage = Environment.getExternalStorageDirectory()
                        val path = externalStorage.path + appFolderName + "/" + item

                        photoPaths.add(path)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                //begin processing photos from files stored on external storage (sdcard)
                if (sdCardPhotos != null && sdCardPhotos.isNotEmpty()) {
                    for (item in sdCardPhotos) {
                        val path = storageFolderName + appFolderName + "/" + item
                        photoPaths.add(path)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return photoPaths
        }

        fun getProjection(srid: Long): Projection? {
            // All four Krovak codes return the same projection, created under code 5513 with its
            // axis order changed; any other srid goes to ProjectionFactory as is.
            if (srid == 5514L || srid == 5513L || srid == 2065L || srid  == 8353L){
                if (srid == 5514L || srid == 5513L || srid == 2065L|| srid  == 8353L) {
                    //Krovak variants use a fixed proj4 definition with west-south axis order

                    val crs = ProjectionFactory.getProjection("EPSG", 5513L, "+proj=krovak  +lat_0=49.5 +lon_0=24.83333333333333 +alpha=30.28813972222222 +k=0.9999 +x_0=0 +y_0=0 +ellps=bessel +towgs84=589,76,480,0,0,0,0 +pm=greenwich +units=m +no_defs',5513,'EPSG','5513',0,0")
                    // Changes the axis order on the projection object itself, so every later user
                    // of this returned instance sees the same ordering.
                    crs.crs.projection.setAxisOrder("wsu")

                    return crs
                }else {
                    return null
                }
            }else {
                return ProjectionFactory.getProjection(srid)
            }

        }


        fun getSpatialRefInfo(context: Context, srid: Int): SpatialRefInfo {

            val fallback = "GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563,AUTHORITY[\"EPSG\",\"7030\"]],AUTHORITY[\"EPSG\",\"6326\"]],PRIMEM[\"Greenwich\",0,AUTHORITY[\"EPSG\",\"8901\"]],UNIT[\"degree\",0.0174532925199433,AUTHORITY[\"EPSG\",\"9122\"]],AUTHORITY[\"EPSG\",\"4326\"]]"

            // The WGS 84 entry is built first so that it is the result whenever no other branch
            // replaces it.
            var spatialRefInfo = SpatialRefInfo(4326, "epsg", 4326, "WGS 84", "+proj=longlat +datum=WGS84 +no_defs")
            spatialRefInfo.srText = fallback

            if (srid == 4326){
                return spatialRefInfo
            }else if (srid == 5514){
                // The four Krovak systems are answered from JTSKConversion constants without
                // touching the database.
                spatialRefInfo = SpatialRefInfo(5514, "epsg", 5514, "S-JTSK / Krovak East North", JTSKConversion.JTSK_5514_WKT_PRJ4)
                val kWktEastNorth =  JTSKConversion.JTSK_5514_WKT
                spatialRefInfo.srText = kWktEastNorth
                return spatialRefInfo
            }else if (srid == 5513){
                spatialRefInfo = SpatialRefInfo(5513, "epsg", 5513, "S-JTSK / Krovak", JTSKConversion.JTSK_5513_WKT_PRJ4)
                val kWktWestSouth = JTSKConversion.JTSK_5513_WKT
                spatialRefInfo.srText = kWktWestSouth

                return spatialRefInfo
            }else if (srid == 2065){
                spatialRefInfo = SpatialRefInfo(2065, "epsg", 2065, "S-JTSK (Ferro) / Krovak", JTSKConversion.JTSK_2065_WKT_PRJ4)
                val kWktFerro = JTSKConversion.JTSK_2065_WKT
                spatialRefInfo.srText = kWktFerro

                return spatialRefInfo
            }else if (srid == 8353){
                spatialRefInfo = SpatialRefInfo(8353, "epsg", 8353, "S-JTSK03 / Krovak East North", JTSKConversion.JTSK_8353_WKT_PRJ4)
                val kWktJtsk03 = JTSKConversion.JTSK_8353_WKT
                spatialRefInfo.srText = kWktJtsk03

                return spatialRefInfo
            }else {
                var cursor: Cursor? = null
                try {
                    val proj = arrayOf("srid", "auth_name", "auth_srid", "srtext", "proj4text")

                    // The srid is an Int, so putting it straight into the selection string cannot
                    // inject text.
                    val where = "srid=$srid"
                    cursor = context.contentResolver.query(SpatialDbProvider.SPATIAL_REF_URI, proj, where, null, null)

                    // If no row matches, spatialRefInfo stays at the WGS 84 defaults, except that
                    // nothing here resets srid, so callers can tell the result apart only by
                    // inspecting it.
                    if (cursor != null && cursor.moveToFirst()) {
                        spatialRefInfo.srid = cursor.getInt(cursor.getColumnIndex("srid"))
                        spatialRefInfo.authName = cursor.getString(cursor.getColumnIndex("auth_name"))!!
                        spatialRefInfo.authSrid = cursor.getInt(cursor.getColumnIndex("auth_srid"))
                        spatialRefInfo.srText = cursor.getString(cursor.getColumnIndex("srtext"))!!
                        spatialRefInfo.proj4Text = cursor.getString(cursor.getColumnIndex("proj4text"))!!
                    }
                } catch (e: Exception) {
                    // Any query or column failure also resets to WGS 84, so a partial copy from
                    // the cursor is never returned.
                    spatialRefInfo = SpatialRefInfo(4326, "epsg", 4326, "WGS 84", "+proj=longlat +datum=WGS84 +no_defs")
                    spatialRefInfo.srText = "GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563,AUTHORITY[\"EPSG\",\"7030\"]],AUTHORITY[\"EPSG\",\"6326\"]],PRIMEM[\"Greenwich\",0,AUTHORITY[\"EPSG\",\"8901\"]],UNIT[\"degree\",0.0174532925199433,AUTHORITY[\"EPSG\",\"9122\"]],AUTHORITY[\"EPSG\",\"4326\"]]"
                    e.printStackTrace()
                }

                // Closed after the try in both the success and the failure case.
                if (cursor != null) cursor.close()

                return spatialRefInfo
            }

        }

        fun loadGeopackages(): ArrayList<Geopackage> {
            //retrieve previously saved list of geopackages
            //if we don't have the list, return empty list
            return try {
                // The stored list must have been written by ObjectStringCodec.serialize, or the
                // catch returns an empty list.
                ObjectStringCodec.deserialize(PreferenceStore.getStringPref(R.string.geopackagesList,
                        ObjectStringCodec.serialize(ArrayList<Geopackage>()))) as ArrayList<Geopackage>
            } catch (e: Exception) {
                e.printStackTrace()
                ArrayList()
            }
        }

        fun formatSpeed(speedValue: Double, displaySpeedUnit: LengthUnit): String {
            var speed = speedValue

            // The factors assume speedValue is in metres per second. M and KM give km/h, NMILE
            // gives knots, and every other unit gives mph.
            if (displaySpeedUnit === LengthUnit.M || displaySpeedUnit === LengthUnit.KM || displaySpeedUnit === LengthUnit.NMILE) {
                if (displaySpeedUnit === LengthUnit.M || displaySpeedUnit === LengthUnit.KM) {
                    // Example: 10 m/s gives 10 × 3600 / 1000 = 36.0 km/h.
                    speed = roundTo(speed * 3600 / 1000, 1)
                    return "$speed km/h"
                } else {
                    // Example: 10 m/s gives 10 × 1.94384449 = 19.44, rounded to 19.4 knots.
                    speed = roundTo(speed * 1.94384449, 1)
                    return "$speed knots"
                }
            } else {
                // Example: 10 m/s gives 36000 / 1609.344 = 22.37, rounded to 22.4 mph.
                speed = roundTo(speed * 3600 / 1609.344, 1)
                return "$speed mph"
            }
        }


        fun isServiceRunning(context: Context, serviceClass: ComponentName): Boolean {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Matches on class name only, so a service of the same class name in another package
            // also counts. The platform's getRunningServices may list only the caller's own
            // services.
            for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.className == service.service.className) {
                    return true
                }
            }
            return false
        }

        fun initSpatialRefSys(context: Context, db: SQLiteDatabase?) {
            //initialize spatial system table
            AsyncTask.execute(SpatialRefInitializer(db, context))
        }

        fun isExternalStorageAvailable(): Boolean {
            val state = Environment.getExternalStorageState()

            // A read-only mount still counts as available here; writers should use
            // isExternalStorageWritable instead.
            return if (Environment.MEDIA_MOUNTED == state || Environment.MEDIA_MOUNTED_READ_ONLY == state) {
                true
            } else {
                false
            }
        }

        fun isExternalStorageWritable(): Boolean {
            val state = Environment.getExternalStorageState()
            return if (Environment.MEDIA_MOUNTED == state) {
                true
            } else {
                false
            }
        }

        /**
         * Check if a package is installed
         *
         * @param pkgName The package name to check
         * @param context The context to use
         * @return true if the package is installed
         */
        fun isPackageInstalled(pkgName: String, context: Context): Boolean {
            val pm = context.packageManager
            var found = true
            try {
                // Only the lookup matters; NameNotFoundException is the sole signal for a missing
                // package.
                pm.getPackageInfo(pkgName, PackageManager.GET_META_DATA)
            } catch (e: PackageManager.NameNotFoundException) {
                found = false
            }

            return found
        }

        fun openMarkerInBrowser(context: Context, marker: Marker) {
            try {
                val position = marker.getPosition()
                // The URL carries longitude before latitude, at zoom level 21.
                val url = "https://zbgis.skgeodesy.sk/mkzbgis/sk/kataster?bm=zbgis&z=21&c=" + position.longitude + "," + position.latitude + "#"
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        }

        fun refreshOverlays(map: GoogleMap, geopackage: GeoPackage?) {

            // Old tile overlays are removed first even when geopackage is null, so passing null
            // simply empties the map of GeoPackage tiles.
            clearOverlays()


            if (geopackage == null) {
                return
            }

            //load all layers
            val layers = GeoPackageStore.loadLayerInfos(geopackage)

            // activeLayer is reset before the loop; unlike activateLayer, the last active layer in
            // the list wins here.
            MapitApp.accessors.activeLayer = null
            //load layers and add all tile overlays to the map
            for (info in layers) {

                // An active layer is still processed when hidden, so that it can become
                // activeLayer.
                if (!info.isVisible && !info.isActive) {
                    //do not process not visible features
                    continue
                }

                // Only layers of type 10 get a tile overlay; other layer types only take part in
                // the active-layer check below.
                if (info.type == 10) {
                    // Create tile provider
                    val tileProvider = GeoPackageOverlayFactory.getTileProvider(geopackage.getTileDao(info.tableName))
                    // Add tile overlay to the map
                    val options = TileOverlayOptions()
                    options.tileProvider(tileProvider)
                    // GeoPackage tiles all sit at z-index 21, below the offline maps added by
                    // addMbtilesOverlays at 100 and above.
                    val order = 1 + 20
                    options.zIndex(order.toFloat())

                    val overlay = map.addTileOverlay(options)
                    // Kept in tileOverlays so that the next clearOverlays call can remove it.
                    MapitApp.accessors.tileOverlays.add(overlay)
                }

                if (info.isActive) {
                    MapitApp.accessors.activeLayer = info
                }
            }
        }

        fun hasMapFeature(objectId: Long, layerName: String): Boolean {

            //find cached version of layer shape
            for (feat in MapitApp.accessors.featureCache.values) {

                // A cached feature without layerInfo makes the !! throw, and the exception is not
                // caught here.
                val ln = feat.layerInfo?.tableName!!
                if (ln == layerName && feat.objectId == objectId) {
                    return true
                }
            }

            return false
        }

        fun createMapFeature(layer: LayerInfo, featureRow: FeatureRow): MapFeature {
            //convert geopackage geometry to shape
            val projection = ProjectionFactory.getProjection(featureRow.geometry.srsId.toLong())

            val shapeConverter = ShapeConverter(projection)
            val shape = shapeConverter.toShape(featureRow.geometry.geometry)
            //process shape and create feature for google maps
            val styleMap = FeatureLoadTask.buildStyleMap(layer)
            val mapFeature = FeatureRowProcessor.createMapFeature(shape, layer, featureRow, styleMap)

            //cache feature
            FeatureLoadTask.addToMap(mapFeature)

            return mapFeature
        }

        fun moveFile(inputFilePath: String, outputFilePath: String, parentOutputFolder: String) {

            var `in`: InputStream? = null
            var out: OutputStream? = null
            // Copies the file and then deletes the source, so a failure during the copy leaves the
            // original in place. Errors are only logged.
            try {

                //create output directory if it doesn't exist
                val dir = File(parentOutputFolder)
                if (!dir.exists())
                {
                    dir.mkdirs();
                }


                `in` = FileInputStream(inputFilePath)
                out = FileOutputStream(outputFilePath)

                val buffer = ByteArray(1024)
                // read returns -1 at end of stream; each block of up to 1024 bytes is written with
                // its true length.
                var read = `in`!!.read(buffer)
                while (read != -1) {
                    out!!.write(buffer, 0, read)
                    read = `in`.read(buffer)
                }
                `in`.close()

                // write the output file
                out!!.flush()
                out.close()

                // delete the original file
                File(inputFilePath).delete()
            } catch (fnfe1: FileNotFoundException) {
                Log.e("tag", fnfe1.message.toString())
            } catch (e: Exception) {
                Log.e("tag", e.message.toString())
            } finally {
                // The finally block closes the streams again whether or not the copy failed;
                // closing an already closed stream is harmless.
                try { `in`?.close() } catch (e: IOException) { e.printStackTrace() }
                try { out?.close() } catch (e: IOException) { e.printStackTrace() }
            }

        }

        fun addLabelMarker(position : LatLng, label: String, objectId: Long, layerName: String, partId: Int){
            try {
                val mApp = MapitApp.accessors
                val textSizePx = dpToPx(12f, mApp.mapActivity!!)
                val shape = Bit.MarkerShapeType.labelShape()

                // The text size and padding are converted from dp so that labels scale with screen
                // density.
                val markerIcon = MarkerIcon(0,textSizePx,shape,label, dpToPx(2f, mApp.mapActivity!!),15)

                val bmp = markerIcon.createBitmap()

                val options = MarkerOptions()
                options.draggable(false)
                options.position(position)
                // The snippet tags the marker as a label of one object part, for example
                // "roads_LABEL_42_PARTID_0".
                options.snippet(layerName + "_LABEL_"+ objectId + "_PARTID_" + partId)
                val icon = BitmapDescriptorFactory.fromBitmap(bmp)
                options.icon(icon)
                // An anchor of (0.5, 0.75) centres the bitmap horizontally and places the position
                // three quarters of the way down it.
                options.anchor(0.5f, 0.75f)

                var marker = mApp.mapActivity?.googleMap?.addMarker(options)
                // Key format "layer|objectId|partId", e.g. "roads|42|0". removeMarkers and
                // removeOverlappingFeatures match by the prefix "layer|objectId|", and the
                // trailing bar keeps object 4 from matching object 42.
                val key = layerName + "|" + objectId +"|" + partId
                // If the map is missing, marker is null and the !! throws; the catch below then
                // skips the label.
                mApp.markers.put(key, marker!!)


            }catch (e: Exception){
                e.printStackTrace()
            }
        }

        fun openWaze(context: Context, coordinate: LatLng) {
            try {
                // Starts two intents in turn: a map view at zoom 10, then a navigation request.
                // Each falls back to the app's store page if nothing handles the custom URI
                // scheme.
                try {
                    val url = "waze://?ll=${coordinate.latitude}" + ",${coordinate.longitude}&z=10"
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (ex: ActivityNotFoundException) {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze")))
                }

                try {
                    val url = "waze://?ll=" + coordinate.latitude + "," + coordinate.longitude + "&" + "navigate=yes"
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (ex: ActivityNotFoundException) {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze")))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun showMessageDialog(activity: Activity, message: String) {
            try {
                val builder = AlertDialog.Builder(activity)
                // Set the message show for the Alert time
                builder.setMessage(message)
                // A null click listener just closes the dialog when OK is pressed.
                builder.setPositiveButton(activity.getString(android.R.string.ok), null)
                builder.create().show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun removeMarkers(layerName: String, objectId: Long) {
            // Removes the matching markers from the map but leaves their entries in markers; the
            // caller must drop those entries if it needs to.
            for ((key, value) in MapitApp.accessors.markers) {
                if (key.startsWith(layerName + "|" + objectId + "|")) {
                    value.remove()
                }
            }
        }

        fun createMessageDialog(activity: Activity, message: String, title: String): AlertDialog? {
            // Returns null if building fails; the dialog is created but not shown, so the caller
            // must call show().
            var dialog: AlertDialog? = null
            try {
                val builder = AlertDialog.Builder(activity)
                // Set the message show for the Alert time
                builder.setMessage(message)
                // Set Alert Title
                builder.setTitle(title)

                //Set button label from string resources
                builder.setPositiveButton(activity.getString(android.R.string.ok), null)
                // Create the Alert dialog
                dialog = builder.create()

            } catch (e: Exception) {
                e.printStackTrace()
            }

            return dialog
        }

        fun restoreCameraPosition(map: GoogleMap?, gpsController: GpsLocationController) {

            try {
                // Defaults apply on first run: latitude 0, longitude 0, zoom 10 and map type 1.
                val lat = PreferenceStore.getFloatPref(R.string.pref_LastLat, 0f).toDouble()
                val lon = PreferenceStore.getFloatPref(R.string.pref_LastLon, 0f).toDouble()
                // Zoom is stored as a float but truncated here, so 15.7 restores as 15.
                val zoom = PreferenceStore.getFloatPref(R.string.pref_LastZoom, 10f).toInt()
                val selectedMapType = PreferenceStore.getIntPref(R.string.pref_selectedMapType, 1)

                if (map != null) {
                    map.setMapType(selectedMapType)
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lon), zoom.toFloat()))
                    // Seeds the GPS controller with the restored centre so that it has a position
                    // before the first fix.
                    gpsController.currentLatLng = LatLng(lat, lon)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        fun writeLog(message: String) {
            //resolve log file in application log folder
            val logDir = createExternalDirectory(MapitApp.accessors.appDirectory + "/Logs")
            // If the directory could not be created, logDir is null and the path turns into
            // "null/log.txt".
            val logFile = File(logDir?.path + "/log.txt")
            //create file if it does not exist
            if (!logFile.exists()) {
                try {
                    logFile.createNewFile()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
            //append message to log file on background thread
            val logWriter = LogWriter(logFile, message)
            // Each call starts its own thread, so lines from calls made close together may be
            // appended in any order.
            Thread(logWriter).start()
        }

        fun roundTo(value: Double, decimals: Int): Double {
            // BigDecimal(value) uses the exact binary value of the double. HALF_EVEN then rounds
            // ties to the even digit, so 0.125 to 2 decimals gives 0.12.
            return BigDecimal(value).setScale(decimals, RoundingMode.HALF_EVEN).toDouble()
        }


        /**
         * Replaces possibly problematic characters from filename with underline characters
         * @param fName input filename
         * @return new filename with replaced invalid characters
         */
        fun sanitizeFileName(fName: String): String {
            // Path separators and characters that are reserved on common file systems become "_",
            // while quotes are dropped. Example: "a/b:c?\"x\".txt" gives "a_b_c_x.txt". Spaces
            // survive here; sanitizeFileNameWithSpaces is the variant that changes them.
            val mAttributeName = fName.replace("/", "_")
                    .replace("\\", "_")
                    .replace("\'", "")
                    .replace(":", "_")
                    .replace("*", "_")
                    .replace("?", "_")
                    .replace("\"", "")
                    .replace("|", "_")
                    .replace("<", "_")
                    .replace(">", "_")
                    .replace("\\s+", "_")

            return mAttributeName
        }

        fun saveCameraPosition(position: CameraPosition, selectedMapType: Int) {
            try {
                // Saved as floats, so latitude and longitude lose precision beyond roughly seven
                // significant digits.
                PreferenceStore.putFloatPref(R.string.pref_LastLat, position.target.latitude.toFloat())
                PreferenceStore.putFloatPref(R.string.pref_LastLon, position.target.longitude.toFloat())
                PreferenceStore.putFloatPref(R.string.pref_LastZoom, position.zoom)
                PreferenceStore.putIntPref(R.string.lastUsedMapId, selectedMapType)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        fun sanitizeFileNameWithSpaces(fName: String): String {
            // Same replacements as sanitizeFileName, plus each single space becomes "_", so "my
            // file.txt" gives "my_file.txt".
            val mAttributeName = fName.replace("/", "_")
                    .replace("\\", "_")
                    .replace("\'", "")
                    .replace(":", "_")
                    .replace("*", "_")
                    .replace("?", "_")
                    .replace("\"", "")
                    .replace("|", "_")
                    .replace("<", "_")
                    .replace(">", "_")
                    .replace("\\s+", "_")
                    .replace(" ", "_")

            return mAttributeName
        }

        fun addToMediaStore(mContext: Context, filePath: String) {
            try {
                val imagesUri = MediaStore.Files.getContentUri("external")
                val values = ContentValues()
                // Registers the path in the MediaStore Files collection so that it shows up to
                // other apps and connected computers.
                values.put(MediaStore.Images.Media.DATA, filePath)
                values.put(MediaStore.Files.FileColumns.FORMAT, 12289)
                // DATE_MODIFIED is measured in seconds, hence the division of the millisecond
                // clock by 1000.
                values.put(MediaStore.Files.FileColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000)
                mContext.contentResolver.insert(imagesUri, values)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        fun clearOverlays() {
            for (overlay in MapitApp.accessors.tileOverlays) {
                overlay.remove()
            }

            // Emptied only after every overlay has been removed from the map, so no overlay is
            // left drawn without a reference.
            MapitApp.accessors.tileOverlays.clear()
        }

        fun updateLayerInfoView(layerInfoView: LinearLayout) {

            layerInfoView.visibility = View.VISIBLE
            val textView = layerInfoView.findViewById(R.id.tv_layerInfo) as TextView


            if (MapitApp.accessors.activeLayer != null) {
                val activeLayer = MapitApp.accessors.activeLayer
                layerInfoView.visibility = View.VISIBLE
                textView.text = "" + MapitApp.accessors.mapActivity?.getText(R.string.activeLayer) +": " + activeLayer?.tableName
                textView.setTextColor(Color.WHITE)
                val layerType = activeLayer?.geometryType
                // Geometry type codes come in pairs per icon: 3 and 0 are points, 4 and 1 lines, 5
                // and 2 polygons. Any other type keeps whatever drawable the view already showed.
                if (layerType != null && layerType == 3 || layerType != null && layerType == 0) {
                    //point geometry
                    textView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(MapitApp.accessors.mapActivity!!, R.drawable.point_objects_32_white), null, null, null)
                    textView.setCompoundDrawablePadding(25)
                } else if (layerType != null && layerType == 4 ||layerType != null && layerType == 1) {
                    //line geometry
                    textView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(MapitApp.accessors.mapActivity!!, R.drawable.polyline_32_white), null, null, null)
                    textView.setCompoundDrawablePadding(25)
                } else if (layerType != null && layerType == 5 || layerType != null && layerType == 2) {
                    //polygon geometry
                    textView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(MapitApp.accessors.mapActivity!!, R.drawable.polygon_32_white), null, null, null)
                    textView.setCompoundDrawablePadding(25)
                }

            } else {
                textView.visibility = View.VISIBLE
                // With no active layer the text turns cyan and uses a 1×1 drawable with no
                // padding, which clears the icon from an earlier call.
                textView.text = "" + MapitApp.accessors.mapActivity?.getString(R.string.activeLayer) +": " + MapitApp.accessors.mapActivity?.getString(R.string.none)
                textView.setTextColor(Color.CYAN)
                textView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(MapitApp.accessors.mapActivity!!, R.drawable.one_x_one), null, null, null)
                textView.setCompoundDrawablePadding(0)
            }
        }

        fun clearMapData() {
            // Google Maps shapes must be removed on the UI thread; if no map activity is set,
            // nothing is cleared.
            MapitApp.accessors.mapActivity?.runOnUiThread(ClearMapTask)
        }


        fun addMbtilesOverlays(oms: ArrayList<OfflineMap>) {
            try {
                // Each offline map becomes its own tile overlay; an exception on one map stops the
                // remaining ones.
                if (oms.size > 0) {
                    //add every offline map to the map as tile overlay
                    for (offlineMap in oms) {

                        val url = offlineMap.url
                        val file = File(url)
                        val serviceDefinition =  ServiceDefinition()
                        // Service type 104 selects how MapitTileProvider reads the file found at
                        // the map's url path.
                        serviceDefinition.setType(104)
                        serviceDefinition.setPath(file.absolutePath)
                        serviceDefinition.setAlpha(offlineMap.alpha)
                        val mTileProvider = MapitTileProvider(MapitApp.accessors.mapActivity!!, serviceDefinition)


                        // A z-index of 100 + order places offline maps above the GeoPackage tiles
                        // (z-index 21) and stacks them by their order value.
                        val options = TileOverlayOptions().tileProvider(mTileProvider).zIndex(100f + offlineMap.order)
                        val offlineTileOverlay = MapitApp.accessors.mapActivity?.googleMap?.addTileOverlay(options)
                        // Offline overlays go into visibleOverlays, not tileOverlays, so
                        // clearOverlays does not remove them.
                        MapitApp.accessors.visibleOverlays.add(offlineTileOverlay!!)
                    }

                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        /**
         * Remove cached features that do not overlap provided boundary,
         * stopping at the first feature that overlaps it
         *
         * @param boundingBox boundary to check
         * @return number of removed label markers
         */
        fun removeOverlappingFeatures(boundingBox: BoundingBox): Int {
            val featureKeysToRemove = HashSet<String>()
            val markersToRemove = HashSet<String>()
            val featuresToRemove = HashSet<MapFeature>()

            var removedMarkers = 0
            // Walks featureCache in its iteration order, so which features are dropped depends on
            // that order.
            for ((key, value) in MapitApp.accessors.featureCache) {
                //check if feature overlaps boundary
                val gmShape = value.googleMapShape
                val geomBbox = gmShape?.boundingBox()
                val singlePointFeature = gmShape?.getGeometryType() == GeometryType.POINT || gmShape?.getGeometryType() == GeometryType.MULTIPOINT
                // Point features are flagged so the overlap test can handle zero-size boxes, and
                // the half-world width lets boxes that cross the antimeridian wrap.
                val overlap = TileBoundingBoxUtils.overlap(geomBbox, boundingBox, ProjectionConstants.WGS84_HALF_WORLD_LON_WIDTH, singlePointFeature)

                if (overlap != null) {
                    break
                }

                featuresToRemove.add(value)
                val layerInfo = value.layerInfo
                val layerName = layerInfo?.tableName
                val objId = value.objectId

                //find associated label markers and remove them
                for ((key1, value1) in MapitApp.accessors.markers) {
                    if (key1.startsWith(layerName + "|" + objId + "|")) {
                        markersToRemove.add(key1)
                        value1.remove()
                        removedMarkers++
                    }
                }

                featureKeysToRemove.add(key)
            }

            // Shapes are removed from the map before their cache entries are dropped, so no shape
            // is left drawn without a reference.
            for (feature in featuresToRemove) {
                val googleMapShape = feature.googleMapShape
                googleMapShape?.remove()
            }
            MapitApp.accessors.featureCache.keys.removeAll(featureKeysToRemove)
            MapitApp.accessors.markers.keys.removeAll(markersToRemove)

            // The count covers label markers only, not the removed features.
            return removedMarkers
        }

        /**
         * Takes the title as a string resource id; createTitledProgressDialog is the same dialog
         * with a literal title.
         */
        fun createProgressDialog(activity: Activity, titleId: Int, message: String, cancellable: Boolean): AlertDialog {

            val alertDialogBuilder = AlertDialog.Builder(activity)
            val view = View.inflate(activity, R.layout.progress, null)

            alertDialogBuilder.setView(view)
            alertDialogBuilder.setTitle(titleId)
            alertDialogBuilder.setCancelable(cancellable)

            // Set progressbar message
            view.findViewById<TextView>(R.id.loading_msg).text = message

            return alertDialogBuilder.create()
        }

        fun stripQuotes(input: String): String {
            var input = input
            // Removes one pair of surrounding double quotes: "\"abc\"" gives "abc", while "abc\""
            // is returned unchanged.
            if (input.startsWith("\"") && input.endsWith("\"")) {
                input = input.substring(1, input.length - 1)
            }

            return input
        }

        fun createTitledProgressDialog(activity: Activity, titleId: String, message: String, cancellable: Boolean): AlertDialog {

            val alertDialogBuilder = AlertDialog.Builder(activity)
            val view = View.inflate(activity, R.layout.progress, null)

            alertDialogBuilder.setView(view)
            alertDialogBuilder.setTitle(titleId)
            alertDialogBuilder.setCancelable(cancellable)

            view.findViewById<TextView>(R.id.loading_msg).text = message

            return alertDialogBuilder.create()
        }

        fun formatLocation(location: LatLng): LocationDisplay {
            var mapDisplay: String
            val locationDisplay = LocationDisplay()
            // The srid setting chooses the display. The plain values 43261–43264 select
            // degree-minute, degree-minute-second, UTM and MGRS views of WGS 84 coordinates, and
            // other codes are real projections.
            val projectionCode = MapitApp.accessors.srid


            /***********************
             * DECIMAL DEGREES 4326 (default display)
             */
            mapDisplay = String.format(Locale.UK, "%1$.8f", location.latitude)
            locationDisplay.yLat = mapDisplay

            mapDisplay = String.format(Locale.UK, "%1$.8f", location.longitude)
            locationDisplay.xLon = mapDisplay
            //set numeric values
            locationDisplay.xLonNumeric = location.longitude
            locationDisplay.yLatNumeric = location.latitude
            locationDisplay.mapDisplay = locationDisplay.getyLat() + ", " + locationDisplay.getxLon()
            locationDisplay.oneLineDisplay = locationDisplay.mapDisplay
            locationDisplay.projectionName = "EPSG:4326"
            locationDisplay.projectionCode = "4326"

            /***************************
             * DEGREES, MINUTES 4326
             */
            val degMinResult = BigDecimal(projectionCode.toString()).compareTo(BigDecimal(43261))
            //projection = 4326
            //integers parts of lat/lon and calculate minutes
            if (degMinResult == 0) {
                //DG IN MINUTES
                val latInt = Math.abs(location.latitude).toInt()
                val lonInt = Math.abs(location.longitude).toInt()
                // Splits degrees into a whole part and a fraction. Example: 48.1234 gives 48,
                // fraction 0.1234, and 7.404 minutes, shown as "48° 07.40400' N".
                val latGrad = Math.abs(location.latitude) - Math.abs(location.latitude).toInt()
                val lonGrad = Math.abs(location.longitude) - Math.abs(location.longitude).toInt()
                val latMin = 60 * latGrad
                val lonMin = 60 * lonGrad


                //create formatter instance
                val df = DecimalFormat("00.00000")
                var latRes = latInt.toString() + "° " + df.format(latMin)
                var lonRes = lonInt.toString() + "° " + df.format(lonMin)
                // Hemisphere letters replace the sign, since the degree values above were taken as
                // absolute values.
                if (location.latitude < 0)
                    latRes = "$latRes' S"
                else
                    latRes = "$latRes' N"

                if (location.longitude < 0)
                    lonRes = "$lonRes' W"
                else
                    lonRes = "$lonRes' E"

                locationDisplay.yLat = latRes
                locationDisplay.xLon = lonRes
                locationDisplay.mapDisplay = "$latRes\n$lonRes"
                locationDisplay.oneLineDisplay = "$latRes  $lonRes"
                locationDisplay.projectionName = "EPSG:4326"
                locationDisplay.projectionCode = "4326"
            }


            //projection = 4326
            //integers parts of lat/lon and calculate minutes + seconds
            val degMinSecResult = BigDecimal(projectionCode.toString()).compareTo(BigDecimal(43262))
            if (degMinSecResult == 0) {
                //DG IN MINUTES+SECONDS
                val latInt = Math.abs(location.latitude).toInt()
                val lonInt = Math.abs(location.longitude).toInt()
                val latGrad = Math.abs(location.latitude) - Math.abs(location.latitude).toInt()
                val lonGrad = Math.abs(location.longitude) - Math.abs(location.longitude).toInt()
                var latMin = 60 * latGrad
                var lonMin = 60 * lonGrad
                val latMinInt = latMin.toInt()
                val lonMinInt = lonMin.toInt()
                // Example: 48.1234 gives 7.404 minutes, whole minutes 7, and 0.404 × 60 = 24.24
                // seconds, shown as "48° 07' 24.240'' N".
                var latSec = 60 * (latMin - latMinInt)
                var lonSec = 60 * (lonMin - lonMinInt)

                //round seconds to 4 desimal places
                latSec = roundTo(latSec, 4)
                // latMin is reset to the whole minutes, so only the seconds keep a fraction.
                latMin = roundTo(latMinInt.toDouble(), 4)

                lonSec = roundTo(lonSec, 4)
                lonMin = roundTo(lonMinInt.toDouble(), 4)

                //create formatter instance
                val df = DecimalFormat("00.000")
                val textLatMin = String.format("%02d", latMin.toInt()) + "' " + df.format(latSec)
                val textLonMin = String.format("%02d", lonMin.toInt()) + "' " + df.format(lonSec)
                var latRes = latInt.toString() + "° " + textLatMin
                var lonRes = lonInt.toString() + "° " + textLonMin
                if (location.latitude < 0)
                    latRes = "$latRes'' S"
                else
                    latRes = "$latRes'' N"
                if (location.longitude < 0)
                    lonRes = "$lonRes'' W"
                else
                    lonRes = "$lonRes'' E"

                locationDisplay.yLat = latRes
                locationDisplay.xLon = lonRes
                locationDisplay.mapDisplay = "$latRes\n$lonRes"
                locationDisplay.oneLineDisplay = "$latRes  $lonRes"
                locationDisplay.projectionName = "EPSG:4326"
                locationDisplay.projectionCode = "4326"
            }

            //epsg:43263 - UTM, check if projection code = EPSG:43263
            if (projectionCode == 43263L) {

                // UTM from the WGS84 ellipsoid; if the conversion gives null, the decimal degree
                // display set above stays.
                val utm = Mgrs.toUtm(location, Datums.WGS84.ellipsoid)
                if (utm != null) {
                    mapDisplay = String.format(Locale.UK, "%1$.2f", utm.latitude)
                    locationDisplay.setxLon(mapDisplay)

                    mapDisplay = String.format(Locale.UK, "%1$.2f", utm.longitude)
                    locationDisplay.setyLat(mapDisplay)

                    locationDisplay.utmZone = utm.label!!

                    // The zone label is followed by the two UTM components, each formatted to 2
                    // decimals.
                    locationDisplay.mapDisplay = utm.label + " " + locationDisplay.getxLon() + ", " + locationDisplay.getyLat()
                    locationDisplay.oneLineDisplay = locationDisplay.mapDisplay

                    locationDisplay.projectionName = "UTM"

                }
            }

            //epsg:43264 - MGRS, check if projection code = EPSG:43264
            if (projectionCode == 43264L) {
                mapDisplay = Mgrs.toMgrs(location, Datums.WGS84.ellipsoid)

                locationDisplay.mapDisplay = mapDisplay
                locationDisplay.oneLineDisplay = locationDisplay.mapDisplay
                //MGRS reference has only one line of display
                locationDisplay.isOnlyOneLine = true
                //set projection name
                locationDisplay.projectionName = "MGRS"

            }


            /*******************************
             * ALL NATIVE PROJECTIONS
             */
            //process all native projections except 4326 variants, UTM and MGRS (handled above)
            if (projectionCode != 4326L && degMinResult != 0 && degMinSecResult != 0 && projectionCode != 43263L && projectionCode != 43264L) {

                //check if projection code = 5514, Krovak
                try {
                    if (projectionCode == 5514L || projectionCode == 5513L || projectionCode == 2065L || projectionCode  == 8353L) {
                        val transformResult = CoordinateTransform
                                .transformGeometry(projectionCode, Point(location.longitude, location.latitude), 4326L) as Point
                        // The x value is written into yLat and the y value into xLon, so
                        // mapDisplay lists x first.
                        mapDisplay = String.format(Locale.UK, "%1$.2f", transformResult.x)
                        locationDisplay.yLat = mapDisplay

                        mapDisplay = String.format(Locale.UK, "%1$.2f", transformResult.y)
                        locationDisplay.xLon = mapDisplay

                        //set numeric values
                        locationDisplay.xLonNumeric = transformResult.x
                        locationDisplay.yLatNumeric = transformResult.y
                        locationDisplay.mapDisplay = locationDisplay.yLat + ", " + locationDisplay.xLon
                        locationDisplay.oneLineDisplay = locationDisplay.mapDisplay

                        locationDisplay.projectionCode = projectionCode.toString()

                        var projectionName = "EPSG:$projectionCode"
                        if (projectionCode == 8353L){
                            projectionName = "JTSK03 (Slovensko)"
                        }else if (projectionCode == 5514L){
                            projectionName = "JTSK (Slovensko)"
                        }

                        locationDisplay.projectionName = projectionName
                    } else {
                        // If getProjection returns null, the !! throws; the catch then leaves the
                        // decimal degree display.
                        val projectionNative = getProjection(projectionCode)

                        //proceed further if native projection code is other than 0
                        if (projectionNative!!.code != "0") {
                            val projectionWGS84WebMercator = ProjectionFactory.getProjection(4326L)
                            //transform location to selected native projection coordinates
                            val transformResult = GeometryTransform.create(projectionWGS84WebMercator,
                                            projectionNative.authority,
                                            java.lang.Long.parseLong(projectionNative.code))
                                    .transform(Point(location.longitude, location.latitude))

                            //now set the result to display
                            mapDisplay = String.format(Locale.UK, "%1$.3f", transformResult.x)
                            locationDisplay.yLat = mapDisplay

                            mapDisplay = String.format(Locale.UK, "%1$.3f", transformResult.y)
                            locationDisplay.xLon = mapDisplay

                            //set numeric values
                            locationDisplay.xLonNumeric = transformResult.x
                            locationDisplay.yLatNumeric = transformResult.y
                            locationDisplay.mapDisplay = locationDisplay.yLat + ", " + locationDisplay.xLon
                            locationDisplay.oneLineDisplay = locationDisplay.mapDisplay

                            //set also projection code and name
                            locationDisplay.projectionCode = projectionNative.code
                            locationDisplay.projectionName = projectionNative.authority + ":" + projectionNative.code
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            return locationDisplay
        }

        fun showDialogFragment(fragmentManager: FragmentManager, photoType: Int, activeId: Int, server: Int, tag: String) {
            try {
                ImageDialog.newInstance(photoType, activeId, server).show(fragmentManager, tag)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        fun dpToPx(dp: Float, context: Context): Float {
            val resources = context.resources
            val metrics = resources.displayMetrics
            // Example: 12 dp on a screen with density 2.0 gives 24.0 px.
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics)
        }

        fun createLabelBitmap(imageID: Int, text: String, textColor: Int, textSize: Int): Bitmap {
            val context = MapitApp.accessors.mapActivity
            var bitmap = BitmapFactory.decodeResource(context?.resources, imageID)
            // Decoded resource bitmaps can be immutable, so a mutable ARGB_8888 copy is made for
            // the Canvas.
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)

            val typeface = Typeface.create("Helvetica", Typeface.NORMAL)
            val paintText = Paint()
            paintText.style = Paint.Style.FILL
            paintText.color = textColor
            paintText.typeface = typeface
            paintText.textAlign = Paint.Align.CENTER
            paintText.textSize = textSize.toFloat()

            val textBounds = Rect()
            paintText.getTextBounds(text, 0, text.length, textBounds)

            val canvas = Canvas(bitmap)
            // Scale the text down so it fits within the image's width.
            if (textBounds.width() >= canvas.width - 4)
                paintText.textSize = (textSize - 3).toFloat()
            // Draw the text
            canvas.drawText(text,
                    (canvas.width / 2 - 2).toFloat(),
                    (canvas.height / 2 - (paintText.descent() + paintText.ascent()) / 2 + textSize / 6).toInt().toFloat(), paintText)

            return bitmap
        }

        fun gridReferenceToLatLng(gridRef: String): LatLng? {
            try {
                // Letters are indexed from A = 0. Indexes above 7 are reduced by one because the
                // grid letters skip one letter after H.
                var letterOne = gridRef.uppercase(Locale.UK).codePointAt(0) - Character.codePointAt("A", 0)
                var letterTwo = gridRef.uppercase(Locale.UK).codePointAt(1) - Character.codePointAt("A", 0)

                if (letterOne > 7) {
                    letterOne--
                }

                if (letterTwo > 7) {
                    letterTwo--
                }

                // Out-of-range letters and badly formed digit groups are only logged here, and
                // processing goes on.
                if (letterOne < 8 || letterOne > 18) {

                    Log.e("ZOOM TO GRID REF", "Grid reference cannot be converted")
                }

                // Example "TQ 123 456": T gives 18 and Q gives 15, so e = (16 % 5) × 5 + 15 % 5 =
                // 5 and n = 19 − 3 × 5 − 3 = 1.
                val e = (letterOne - 2) % 5 * 5 + letterTwo % 5
                val n = (19 - Math.floor((letterOne / 5).toDouble()) * 5).toInt() - Math.floor((letterTwo / 5).toDouble()).toInt()

                val nonCleanNumbers = gridRef.substring(2)

                val numbers = nonCleanNumbers.trim().split(" ")

                if (numbers.size == 1) {
                    Log.e("ZOOM TO GRID REF", "Grid reference must be separated by spaces")
                }

                // A reference with a single digit group makes numbers[1] throw here, and the catch
                // turns that into a null result.
                if (numbers[0].length != numbers[1].length) {
                    Log.e("ZOOM TO GRID REF", "Grid reference is invalid")
                }

                // Digits are padded on the right to metres, so "123" becomes "12300"; the square
                // digit is then prefixed, giving e = 512300 and n = 145600 in the example.
                var eStr = numbers[0].padEnd(5, '0')
                var nStr = numbers[1].padEnd(5, '0')


                eStr = e.toString() + eStr
                nStr = n.toString() + nStr
                val projectionWGS84WebMercator = ProjectionFactory.getProjection(4326L)
                val projectionNative = ProjectionFactory.getProjection(27700L)

                val tramsformResult = GeometryTransform.create(projectionNative,
                                projectionWGS84WebMercator.authority,
                                java.lang.Long.parseLong(projectionWGS84WebMercator.code))
                        .transform(Point(eStr.toDouble(), nStr.toDouble()))
                // Transformed points are (x = longitude, y = latitude), so the LatLng takes them
                // in swapped order.
                return LatLng(tramsformResult.y, tramsformResult.x)

            } catch (e: Exception) {
                e.printStackTrace()
            }

            return null
        }

        fun transformToLatLng(x : Double, y: Double): LatLng? {
            try {
                val projectionWGS84WebMercator = ProjectionFactory.getProjection(4326L)
                // Converts a coordinate from the current srid back to WGS 84; any projection or
                // transform failure returns null.
                val projectionNative = ProjectionFactory.getProjection(MapitApp.accessors.srid)

                val tramsformResult = GeometryTransform.create(projectionNative,
                                projectionWGS84WebMercator.authority,
                                projectionWGS84WebMercator.code.toLong())
                        .transform(Point(x, y))

                return LatLng(tramsformResult.y, tramsformResult.x)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return null
        }

        fun copyDatabaseFromAssets(context: Context, databaseName: String?) : Boolean{

            var result = false
            try {

                val dbPath = context.getDatabasePath(databaseName)
                //copy database from assets only if it does not exist yet
                if (!dbPath.exists()) {
                    Log.v("COPYING DB", "File Not Exist")
                    context.getAssets().open(databaseName!!).use { myInput ->
                    val outputFileName = dbPath.path
                    FileOutputStream(outputFileName).use { myOutput ->
                    val buffer = ByteArray(1024)
                    var length: Int = myInput.read(buffer)
                    // read returns -1 at end of stream, which ends the loop; a read of 0 bytes
                    // would also end it.
                    while (length > 0) {
                        myOutput.write(buffer, 0, length)
                        length = myInput.read(buffer)
                    }
                    myInput.close()
                    myOutput.close()
                    }
                    }
                }

                // True means the database exists now, whether it was just copied or was already
                // there.
                result = true
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                Log.v("TAG", "ioexeption")
                e.printStackTrace()
            }

            return result

        }

        fun createExternalDirectory(path: String): File? {
            var appDir: File? = null

             try {
                 if (isExternalStorageWritable()) {

                     // Relative to the external storage root, so path should not already be
                     // absolute.
                     appDir = File(Environment.getExternalStorageDirectory(), path)
                     if (!appDir.exists()) {
                         // A failed mkdirs is only logged, and the File is still returned.
                         if (!appDir.mkdirs()) {
                             Log.e("CREATE DIRECTORY", "Problem creating folder: $path")
                         }
                     }
                 }

                 //add to media store
                 addToMediaStore(MapitApp.accessors.mapActivity!!, appDir!!.path)
             }catch (e: Exception) {
                 e.printStackTrace()
             }

            return appDir
        }

        fun getStorageDirectory(dirName: String, fileSaveLocation: FileUtils.Item) : File? {

            var appDir: File? = null
            // A selected location means no custom folder, so null is returned; otherwise dirName
            // is created inside the chosen volume path.
            if (!fileSaveLocation.selected) {
                //files will be saved in the given folder on the storage volume
                appDir = File(fileSaveLocation.text, dirName)
                if (!appDir.exists()) {
                    appDir.mkdirs()
                }
            }

            return  appDir
        }

        /**
         * Returns file with date as part of file name, located in attribute sets or export folder
         *
         * @param fileName - name of file (without extension)
         * @param extension - file extension
         * @param temp - true for attribute sets folder, false for export folder
         * @return file named 'fileName_date.extension', or null if external storage is not writable
         */
        fun createDatedFile(fileName: String, extension: String, temp :Boolean): File? {


            // Files share a name per day: each call on the same day with the same name returns the
            // same File, named fileName_yyyy-MM-dd.extension.
            if (AppUtils.isExternalStorageWritable()) {
                val c = Date()
                val df = SimpleDateFormat("yyyy-MM-dd", Locale.UK)
                val formattedDate = df.format(c)

                val appDir: File?

                if (temp){
                    //temp attribute sets
                    appDir = AppUtils.getExternalDir(MapitApp.accessors.attributeSetsDir)
                }else {
                    appDir = AppUtils.getExternalDir(MapitApp.accessors.exportDir)
                }

                // Makes sure the target folder exists; the file itself is not created.
                appDir!!.mkdirs()

                val datedFileName = "${fileName}_$formattedDate.$extension"
                return File(appDir, datedFileName)
            }
            return null

        }

        fun createAppDirectories() {
            //create application directories
            createExternalDirectory(MapitApp.accessors.appDirectory)
            createExternalDirectory(MapitApp.accessors.importDir)
            createExternalDirectory(MapitApp.accessors.exportDir)
            createExternalDirectory(MapitApp.accessors.attributeSetsDir)
            createExternalDirectory(MapitApp.accessors.offlineMapsDir)
            createExternalDirectory(MapitApp.accessors.attachmentsDir)
            createExternalDirectory(MapitApp.accessors.resourcesDir)
            createExternalDirectory(MapitApp.accessors.screenshotsDir)
            createExternalDirectory(MapitApp.accessors.geopackagesDir)
            createExternalDirectory(MapitApp.accessors.tempDir)
            // The styles folder is the only one whose result is checked, because its contents are
            // seeded below.
            val styleDir = createExternalDirectory(MapitApp.accessors.googleStylesDir)


            if (styleDir != null && styleDir.isDirectory) {
                if (styleDir.listFiles() != null) {
                    // Bundled styles are copied in only when the folder is empty, so files the
                    // user has added or edited there are never replaced.
                    if (styleDir.listFiles().size == 0) {
                        val copier = StyleAssetCopier(MapitApp.accessors.mapActivity!!, styleDir)
                        copier.execute()
                    }
                }
            }
        }

        fun getGeopackageFile(fileName: String): File? {
            if (AppUtils.isExternalStorageWritable()) {
                val appDir = AppUtils.getExternalDir(MapitApp.accessors.appDirectory + "/Geopackages")
                // The directory is created on demand; the returned File itself is not created.
                appDir.mkdirs()
                return File(appDir, fileName)
            }

            return null
        }

        /**
         * The file system path behind a file: uri, or the MediaStore DATA column of a content:
         * uri; the uri's own path when neither gives one.
         */
        fun getPathFromUri(context: Context, uri: Uri): String {
            // Anything other than a file: URI is first asked for its MediaStore DATA column;
            // providers without that column fall back to uri.path.
            if (!"file".equals(uri.scheme, true)) {
                try {
                    context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { c ->
                        if (c.moveToFirst() && !c.isNull(0)) return c.getString(0)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Gives "" only when the URI has no path at all.
            return uri.path ?: ""
        }

        fun getTempFile(tempFileName: String): File? {
            if (AppUtils.isExternalStorageWritable()) {
                val appDir = AppUtils.getExternalDir(MapitApp.accessors.appDirectory + "/Temp")
                // The directory is created on demand; the returned File itself is not created.
                appDir.mkdirs()
                return File(appDir, tempFileName)
            }
            return null
        }

        fun showSubscriptionDialog(fragmentManager: FragmentManager) {
            //display subscription dialog
            val hstDialog = SupportConfirmDialog.newInstance(R.string.spatialSubscription, R.string.spatialSubscriptionInfo, R.drawable.logo_round, 15051981, "")
            hstDialog.show(fragmentManager, "Mapit Spatial Subscription")
        }

        fun showSubscriptionDialogLegacy(fragmentManager: android.app.FragmentManager) {
            //display subscription dialog
            val hstDialog = ConfirmDialog.newInstance(R.string.spatialSubscription, R.string.spatialSubscriptionInfo, R.drawable.logo_round, 15051981, "")
            hstDialog.show(fragmentManager, "Mapit Spatial Subscription")
        }

        fun fromHtmlText(text: String): Spanned {
            val result: Spanned
            // FROM_HTML_MODE_LEGACY matches what the single-argument call does on older platforms,
            // so both branches render the same.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                result = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)

            } else {
                result = Html.fromHtml(text)
            }

            return result
        }

        fun getGeometryWgs84(geomData: GeoPackageGeometryData): Geometry {
            var geometry: Geometry
            // Geometries already stored in 4326 are returned as they are, without any transform.
            if (geomData.srsId != 4326) {
                val projectionWGS84WebMercator = ProjectionFactory.getProjection(4326L)
                val projectionNative = ProjectionFactory.getProjection(geomData.srsId.toLong())
                //transform geometry definition to wgs84 projection
                geometry = GeometryTransform.create(projectionNative, projectionWGS84WebMercator)
                        .transform(geomData.getGeometry())
            } else {
                geometry = geomData.getGeometry()
            }

            return geometry
        }

        fun getPublicKey(): String {
            return "YOUR_LICENSE_PUBLIC_KEY"
        }

        // password of the service credentials kept in the GeoPackage: made at random once per
        // installation and stored in the app's preferences
        fun getEncryptionKey(): String {
            // A missing preference reads back as empty, which triggers one-time creation; later
            // calls return the stored value.
            var key = PreferenceStore.getStringPref(R.string.pref_encryption_key, "")
            if (key.isEmpty()) {
                key = java.util.UUID.randomUUID().toString()
                PreferenceStore.putStringPref(R.string.pref_encryption_key, key)
            }
            return key
        }

        /**
         * Fills spatial_ref_sys of a newly created MapitSpatial.db (SpatialDbHelper.onCreate) from
         * res/raw/spatial_ref_sys, on the caller's connection and within its transaction. The
         * extra reference keeps that connection open when SpatialRefInitializer closes its handle.
         */
        fun initializeDatabase(context: Context, db: SQLiteDatabase) {
            // SpatialRefInitializer.run ends with db.close(), which only releases this extra
            // reference, so the caller's connection stays open.
            db.acquireReference()
            // Runs synchronously on the caller's thread, unlike initSpatialRefSys, so the rows are
            // in place when onCreate returns.
            SpatialRefInitializer(db, context).run()
        }


    }

    /**
     * Appends one line to the log file on a background thread.
     */
    private class LogWriter(private val file: File, private val text: String) : Runnable {

        override fun run() {
            try {
                // FileWriter in append mode keeps earlier log lines.
                val buf = BufferedWriter(FileWriter(file, true))
                buf.append(text)
                // Ends the line with the platform line separator, so each call writes exactly one
                // line.
                buf.newLine()
                buf.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }

    }

    /**
     * Fills spatial_ref_sys from the raw resource when the table is empty, then closes the cursor
     * and the database.
     */
    private class SpatialRefInitializer(val db: SQLiteDatabase?, val context: Context) : Runnable {

        override fun run() {
            //check if spatial_ref_sys table was filled with projection definitions

            val c = db!!.rawQuery("SELECT count(*) FROM spatial_ref_sys", null)
            c.moveToFirst()
            val projectionsCount = c.getInt(0)
            //if spatial_ref_sys table is empty, fill it with projections definition
            if (projectionsCount == 0) {
                try {
                    //open stream where resource is located within app
                    val inputStream = context.resources.openRawResource(R.raw.spatial_ref_sys)
                    //open input stream
                    val `in` = BufferedReader(InputStreamReader(inputStream))
                    `in`.use {
                    //read line
                    var statement = `in`.readLine()

                    //keep on reading lines until end of file is reached
                    while (statement != null) {
                        //run statement
                        db.execSQL(statement)
                        //read next line
                        statement = `in`.readLine()
                    }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    //clean up cursor
                    c.close()
                }

            }
            //clean up cursor
            c.close()

            // Closes db at the end, which is why initializeDatabase takes an extra reference
            // before calling run.
            db.close()
        }
    }

    private object ClearMapTask : Runnable {
        override fun run() {
            // Must run on the UI thread, since it removes Google Maps shapes; clearMapData posts
            // it there.
            for ((_, value) in MapitApp.accessors.featureCache) {
                val mapFeature = value.googleMapShape
                mapFeature?.remove()
            }

            //finally remove all label markers from the map
            for ((_, value) in MapitApp.accessors.markers) {
                value.remove()
            }

            // The caches are cleared only after everything has been removed from the map, so no
            // shape or marker is left drawn without a reference.
            MapitApp.accessors.apply {
                featureCache.clear()
                markers.clear()
            }
        }
    }

}

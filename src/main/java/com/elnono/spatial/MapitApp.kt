package com.elnono.spatial

import android.content.res.Resources
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.ArrayMap
import android.util.Log

import androidx.multidex.MultiDexApplication

import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.TileOverlay
import com.joanzapata.iconify.Iconify
import com.joanzapata.iconify.fonts.FontAwesomeModule
import com.elnono.nativebridge.rtklib.RtkCommon
import com.elnono.nativebridge.rtklib.constants.GeoidModel
import com.elnono.spatial.communication.MapitExternalSockets
import com.elnono.spatial.communication.MapitExternalSocketsBinder
import com.elnono.spatial.config.BillingHelper
import com.elnono.spatial.database.GridDatabaseHelper
import com.elnono.spatial.geo.WFS.WFSLayerInfo
import com.elnono.spatial.geo.models.Geopackage
import com.elnono.spatial.geo.models.LayerInfo
import com.elnono.spatial.geo.models.MapFeature
import com.elnono.spatial.geopackages.GeoPackageStore
import com.elnono.spatial.sync.model.DriveServiceHelper
import com.elnono.spatial.sessions.SpeechInput
import com.elnono.spatial.simplegeotools.utils.AreaUnit
import com.elnono.spatial.simplegeotools.utils.LengthUnit
import com.elnono.spatial.simplegeotools.utils.coordinates.GridCell
import com.elnono.spatial.utilities.MapSettings

import java.io.File
import java.util.concurrent.locks.ReentrantLock

import mil.nga.geopackage.BoundingBox
import mil.nga.geopackage.GeoPackage
import mil.nga.geopackage.GeoPackageFactory
import mil.nga.geopackage.extension.nga.index.FeatureTableCoreIndex
import mil.nga.geopackage.extension.nga.index.FeatureTableIndex
import mil.nga.geopackage.extension.rtree.RTreeIndexCoreExtension
import mil.nga.geopackage.extension.rtree.RTreeIndexExtension

import org.json.JSONObject

// the class MapitApp provides the access to the global properties of the application;
// additionally, it provides some basic operations frequently used in other classes
class MapitApp : MultiDexApplication() {

    // global properties and their default values

    companion object Accessors {

        // the name under which Java and Kotlin callers reach this companion
        @JvmField val accessors = this

        @get:JvmName("isReady") var ready = false

        var mapsLoaded = false

        // MapSettings object created in onCreate()
        var mapSettings: MapSettings? = null

        var debugEnabled = false

        var networkAvailable = false

        @get:JvmName("isWfsEnabled") var wfsEnabled = false

        var socketsActive = false

        // set to true when the JTSK grid is loaded into memory
        var gridLoaded = false

        // GeoPackage currently opened by openGeoPackage()
        var geoPackage: GeoPackage? = null

        // active MapActivity used by the application
        var mapActivity: MapActivity? = null
        val selectedRow get() = mapActivity
        val currentActivity get() = mapActivity

        var config: JSONObject? = null

        var rtkCommon: RtkCommon? = null

        var geoidModel: GeoidModel? = null

        @get:JvmName("isTilesCached") var tilesCached = false

        var externalSockets: MapitExternalSockets? = null

        // when set, onCreate() binds the external sockets only if they are not bound yet
        @get:JvmName("isSocketsEnabled") var socketsEnabled = false

        var offlineMode = false

        var selectedFeature: MapFeature? = null

        var tileOverlays = ArrayList<TileOverlay>()

        var visibleOverlays = ArrayList<TileOverlay>()

        var cachedOverlays = ArrayList<TileOverlay>()

        var featureCache = HashMap<String, MapFeature>()

        var lock = ReentrantLock()

        @get:JvmName("isLocationTracking") var locationTracking = false

        var speechInput: SpeechInput? = null

        var extent: BoundingBox? = null

        var layerCache: BillingHelper? = null
        var billingHelper: BillingHelper?
            get() = layerCache
            set(value) { layerCache = value }

        var driveServiceHelper: DriveServiceHelper? = null

        // Android resources from the MapitApp context
        lateinit var appResources: Resources

        var activeLayerName: String? = ""

        var wfsLayers = ArrayList<WFSLayerInfo>()

        // global application directories used within the MapitApp project;
        // all items, except of appDirectory and googleDriveFolder,
        // are built on top of appDirectory in onCreate()
        lateinit var appDirectory: String
        lateinit var googleDriveFolder: String
        var screenshotsDir  = "/Mapit-Spatial/Screenshots"
        var attachmentsDir  = "/Mapit-Spatial/Attachments"
        var attributeSetsDir = "/Mapit-Spatial/AttributeSets"
        var resourcesDir    = "/Mapit-Spatial/Resources"
        var exportDir       = "/Mapit-Spatial/Export"
        var importDir       = "/Mapit-Spatial/Import"
        var geopackagesDir  = "/Mapit-Spatial/Geopackages"
        var offlineMapsDir  = "/Mapit-Spatial/OfflineMaps"
        var googleStylesDir = "/Mapit-Spatial/GoogleMaps/Styles"
        val stylesFolder get() = googleStylesDir
        var tempDir         = "/Mapit-Spatial/Temp"
        var tiandituToken   = ""

        @get:JvmName("isAutoSave") var autoSave = true

        var geoidName = ""

        // global markers used in the MapFragment activity
        var markers = HashMap<String, Marker>()

        var activeLayer: LayerInfo? = null

        var srid = 4326L
        // the free edition: the licence is not active (the NTRIP client switch is hidden)
        val isLiteVersion get() = !com.elnono.spatial.config.Config.enabled
        // receiver of the locations parsed from an external (Bluetooth or TCP) NMEA stream: the bound
        // external sockets, whose service hands them to the GPS controller and rebroadcasts them
        val locationReceiver get() = externalSockets
        // measurement samples are taken only when they reach the target accuracy (Survey settings)
        @get:JvmName("isTargetAccuracyEnabled") val targetAccuracyEnabled
            get() = com.elnono.spatial.utilities.PreferenceStore.getBooleanPref(R.string.use_min_accuracy, false)
        // the S-JTSK grid shift applies once the grid is loaded
        val isShiftEnabled get() = gridLoaded
        // EPSG code of the spatial reference chosen in the Units settings (the custom code when that entry is chosen)
        val crsCode: Long get() = try {
            val code = com.elnono.spatial.utilities.PreferenceStore.getStringPref(R.string.pref_spatial_reference, srid.toString()).toLong()
            if (code == (Int.MAX_VALUE - 1).toLong())
                com.elnono.spatial.utilities.PreferenceStore.getStringPref(R.string.customEPSGCode, srid.toString()).toLong()
            else code
        } catch (e: Exception) { srid }
        var areaUnit = AreaUnit.HA
        var lengthUnit = LengthUnit.M

        // S-JTSK grid cells keyed by the first column, then by the second column of sjtsk_grid
        var gridCells = ArrayMap<Double, ArrayMap<Double, GridCell>>()

        // opens the given GeoPackage as the active one, after clearing the selection of the map activity;
        // missing mapit tables are created and feature indexes are rebuilt in the background
        fun openGeoPackage(geopackage: Geopackage?) {

            // The selection is cleared on every call, including a repeat call for the package that
            // is already open and returns just below.
            if (mapActivity != null) {
                mapActivity?.selectedFeature = null
                mapActivity?.infoMarker = null
            }

            // Reopening the path that is already open is a no-op, so the open database is not
            // reopened and its indexes are not rebuilt.
            val cachedName = if (geoPackage != null) geoPackage!!.getPath() else null
            if (cachedName != null && cachedName == geopackage?.path) return
            val previous = geoPackage

            if (geopackage != null) {
                val manager = GeoPackageFactory.getManager(mapActivity)
                val name = File(geopackage.path)
                if (!name.exists()) {
                    // file does not exist
                    geoPackage = null
                }
                else {
                    val exists = manager.existsAtExternalFile(name)
                    if (exists) {
                        val dbName = manager.getDatabaseAtExternalFile(name)
                        // An empty database name counts as a failed open and leaves no active
                        // package.
                        if (dbName.isNotEmpty()) {
                            // if opening fails while the previous database is still open,
                            // close it and try again
                            try { geoPackage = manager.open(dbName) } catch (ex: Exception) {
                                ex.printStackTrace()
                                try {
                                    // When nothing was open before, this throws, and the catch
                                    // below leaves geoPackage null.
                                    val opened = geoPackage?.connection?.db?.db?.isOpen()!!
                                    if (opened) {
                                        geoPackage?.connection?.db?.db?.close()
                                        geoPackage = manager.open(dbName)
                                    }
                                } catch (exc: Exception) {
                                    exc.printStackTrace()
                                    geoPackage = null
                                }
                            }
                        }
                        else geoPackage = null
                    }
                    else {
                        // A file not yet known to the manager is linked in place under its file
                        // name without overriding an existing entry, then checked again before
                        // opening.
                        manager.importGeoPackageAsExternalLink(name, name.name, false)
                        geoPackage = if (manager.existsAtExternalFile(name)) {
                            val dbName = manager.getDatabaseAtExternalFile(name)
                            if (dbName.isNotEmpty()) manager.open(dbName) else null
                        }
                        else null
                    }
                }
            }
            else {
                geoPackage = null
                activeLayer = null
            }

            // the previously open package is released once another one has replaced it
            if (previous != null && previous !== geoPackage) {
                try { previous.close() } catch (ex: Exception) { ex.printStackTrace() }
            }

            // Each mapit table is created only when it is missing, while ensureAttributesTables
            // runs on every successful open.
            if (geoPackage != null) {
                try {
                    if (!geoPackage?.attributesTables?.contains("mapit_layer_info")!!) GeoPackageStore.ensureLayerInfoTable(geoPackage)
                    if (!geoPackage?.attributesTables?.contains("mapit_offline_maps")!!) GeoPackageStore.ensureOfflineMapsTable(geoPackage)
                    if (!geoPackage?.attributesTables?.contains("mapit_online_services")!!) GeoPackageStore.ensureOnlineServicesTable(geoPackage)
                    if (!geoPackage?.attributesTables?.contains("mapit_wfs_layers")!!) GeoPackageStore.ensureWfsLayersTable(geoPackage)
                    if (!geoPackage?.featureTables?.contains("mapit_point_details")!!) GeoPackageStore.ensurePointDetailsTable()
                    if (!geoPackage?.featureTables?.contains("mapit_base_points")!!) GeoPackageStore.addBasePointsLayer()
                    GeoPackageStore.ensureAttributesTables(geoPackage)

                    // The thread reads geoPackage when it runs rather than when it starts, so it
                    // indexes whichever package is active at that moment.
                    val rebuildThread = IndexRebuildThread()
                    rebuildThread.start()
                } catch (ex: Exception) { ex.printStackTrace() }
            }
        }

        // starts loading the grid in a background thread when it is empty;
        // marks it ready when it is already loaded
        fun loadGridIfNeeded() {
            // An empty map starts a load. A map with 1 to 200 cells neither reloads nor sets
            // gridLoaded.
            if (gridCells.size == 0) {

                // The grouping in GridLoadTask needs rows with the same first-column value to
                // arrive next to each other; otherwise a later group would replace an earlier
                // sub-map under the same key.
                val select = "SELECT * FROM sjtsk_grid ORDER BY northing"
                val gridLoadThread = Thread (GridLoadTask(select))
                gridLoadThread.start()
            }
            else if (gridCells.size > 200) {
                gridLoaded = true
                Log.e("JTSK GRID", "GRID IS READY TO USE (1)")
            }
        }

        // rebuilds the feature indexes of the active GeoPackage off the calling thread
        private class IndexRebuildThread : Thread() {
            override fun run() {
                val gp = geoPackage ?: return
                buildRTreeIndexes(gp)
            }
        }

        // drops the RTree indexes of all feature tables, builds NGA feature table indexes
        // where missing and removes the RTree extension entries
        private fun buildRTreeIndexes(gp: GeoPackage) {
            // Any exception stops the loop, so the remaining tables keep their current indexes and
            // the extension rows are not deleted.
            try {
                val rtreeIndexExtension: RTreeIndexCoreExtension = RTreeIndexExtension(gp)
                val tables = gp.featureTables
                for (tableName in tables) {

                    val dao = gp.getFeatureDao(tableName)
                    val table = dao.table
                    // Per table, the RTree index is dropped first and an NGA feature table index
                    // is then built if it is absent.
                    if (rtreeIndexExtension.has(table))
                        rtreeIndexExtension.drop(table)

                    val rtreeIndex: FeatureTableCoreIndex = FeatureTableIndex(gp, dao)
                    if (!rtreeIndex.isIndexed)
                        rtreeIndex.index()
                }

                // Extension rows are removed once, after every table has been handled.
                gp.extensionsDao.deleteByExtension("gpkg_rtree_index")
            } catch (ex: Exception) { ex.printStackTrace() }
        }

        /**
         * Builds gridCells from sjtsk_grid, using columns 0 to 3 as the two cell coordinate pairs;
         * the inner key is column 1.
         */
        private class GridLoadTask(private val sql: String) : Runnable {
            override fun run() {
                var cursor: Cursor? = null
                var dbHelper: SQLiteOpenHelper? = null
                var db: SQLiteDatabase? = null

                try {
                    dbHelper = GridDatabaseHelper(mapActivity)
                    db = dbHelper.readableDatabase
                    cursor = db.rawQuery(sql, null)

                    var lastNS = 0.0
                    var subMap = ArrayMap<Double, GridCell>()

                    while (cursor.moveToNext()) {
                        val NS50 = cursor.getDouble(0)
                        val EW50 = cursor.getDouble(1)
                        val NS250 = cursor.getDouble(2)
                        val EW250 = cursor.getDouble(3)
                        val grid = GridCell(NS50, EW50, NS250, EW250)
                        // 0.0 serves as the "no group yet" marker. For first-column values 100,
                        // 100, 200, row 3 stores the two 100 cells under 100 and starts a new
                        // sub-map, and the final group is stored after the loop. A row whose first
                        // column is 0.0 is never stored under its own key; it stays in the sub-map
                        // and is filed with the next group.
                        if (NS50 != lastNS && lastNS != 0.0) {
                            gridCells[lastNS] = subMap
                            subMap = ArrayMap()
                            subMap[EW50] = grid
                        }
                        else subMap[EW50] = grid

                        lastNS = NS50
                    }
                    // store the last row group as well
                    if (lastNS != 0.0) gridCells[lastNS] = subMap

                    gridLoaded = true
                    Log.e("JTSK GRID", "GRID IS READY TO USE")

                    cursor.close()
                    db.close()
                    dbHelper.close()

                } catch (ex: Exception) {
                    ex.printStackTrace()
                    // Partial results are dropped so that the size check in loadGridIfNeeded sees
                    // 0 and starts a fresh load.
                    gridCells.clear()

                    cursor?.close()
                    db?.close()
                    dbHelper?.close()
                }
            }
        }
    }

    // here, we initialize the paths within the root directory of the project
    // and we initialize the MapSettings object
    override fun onCreate() {

        super.onCreate()

        // Each path below is rebuilt from appDirectory and replaces the declared default, e.g.
        // tempDir becomes "/Mapit-Spatial/Temp".
        appDirectory = "/Mapit-Spatial"
        googleDriveFolder = "ElnoNo"

        attachmentsDir  = appDirectory + "/Attachments"
        attributeSetsDir = appDirectory + "/AttributeSets"
        screenshotsDir  = appDirectory + "/Screenshots"
        resourcesDir    = appDirectory + "/Resources"
        exportDir       = appDirectory + "/Export"
        importDir       = appDirectory + "/Import"
        geopackagesDir  = appDirectory + "/Geopackages"
        offlineMapsDir  = appDirectory + "/OfflineMaps"
        googleStylesDir = appDirectory + "/GoogleMaps/Styles"
        tempDir         = appDirectory + "/Temp"

        // install font library for iconic glyphs
        Iconify.with(FontAwesomeModule())

        mapSettings = MapSettings()
        // appResources is lateinit, so reading it before this assignment throws
        // UninitializedPropertyAccessException.
        appResources = resources

        // bind external sockets unless they are enabled and already bound
        try {
            // When socketsEnabled is false, binding happens on every onCreate regardless of
            // externalSockets.
            if (socketsEnabled) {
                if (externalSockets == null) {
                    MapitExternalSocketsBinder.bindMapitExternalSockets(this)
                }
            }
            else
                MapitExternalSocketsBinder.bindMapitExternalSockets(this)

        } catch (ex: Exception) { ex.printStackTrace() }
    }
}

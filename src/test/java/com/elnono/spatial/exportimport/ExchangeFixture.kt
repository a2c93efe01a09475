package com.elnono.spatial.exportimport

import android.os.Environment
import android.os.Looper
import androidx.core.content.FileProvider
import com.elnono.spatial.MapActivity
import com.elnono.spatial.MapitApp
import com.elnono.spatial.geo.models.Geopackage
import com.elnono.spatial.geo.models.LayerInfo
import com.elnono.spatial.geopackages.GeoPackageStore
import mil.nga.geopackage.GeoPackageFactory
import mil.nga.geopackage.db.GeoPackageDataType
import mil.nga.geopackage.features.user.FeatureColumn
import mil.nga.geopackage.features.user.FeatureRow
import mil.nga.geopackage.geom.GeoPackageGeometryData
import mil.nga.sf.Geometry
import mil.nga.sf.LineString
import mil.nga.sf.Point
import mil.nga.sf.Polygon
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File

/**
 * A GeoPackage in the test's temp dir, made the active one the way the app does it
 * (MapitApp.openGeoPackage with the map activity set), and layers of known features.
 * AsyncTasks run on the calling thread; [idle] then runs their posted onPostExecute.
 */
object ExchangeFixture {

    fun open(dir: File, name: String = "exchange"): MapActivity {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        // FileProvider caches its roots statically: drop those of an earlier test's storage
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        val activity = Robolectric.buildActivity(MapActivity::class.java).get()
        MapitApp.mapActivity = activity
        GeoPackageFactory.getManager(activity).createAtPath(name, dir)
        MapitApp.openGeoPackage(Geopackage().also { it.name = name; it.path = File(dir, "$name.gpkg").path })
        // openGeoPackage rebuilds the indexes on a thread of its own: let it finish first
        Thread.getAllStackTraces().keys.filter { it.javaClass.simpleName == "IndexRebuildThread" }.forEach { it.join(20000) }
        assertTrue(MapitApp.geoPackage!!.path.startsWith(dir.path))
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A layer as AddLayerDialog makes it, with the attribute columns name, count, height. */
    fun addLayer(name: String, geometryType: Int, z: Int = 0): LayerInfo {
        val layer = LayerInfo().apply { tableName = name; this.geometryType = geometryType; Z = z }
        val columns = mutableListOf(
            FeatureColumn.createColumn("name", GeoPackageDataType.TEXT),
            FeatureColumn.createColumn("count", GeoPackageDataType.INTEGER),
            FeatureColumn.createColumn("height", GeoPackageDataType.DOUBLE)
        )
        assertTrue(GeoPackageStore.createFeatureLayer(layer, false, columns))
        GeoPackageStore.insertSequenceRow(name)
        return layer
    }

    fun addFeature(layer: LayerInfo, geometry: Geometry, name: String, count: Int, height: Double) {
        val dao = MapitApp.geoPackage!!.getFeatureDao(layer.tableName)
        val row = dao.newRow()
        row.geometry = GeoPackageGeometryData(4326L).apply { setGeometry(geometry) }
        row.setValue("name", name)
        row.setValue("count", count)
        row.setValue("height", height)
        dao.insert(row)
    }

    fun line(vararg xy: Double) = LineString().apply { for (i in xy.indices step 2) addPoint(Point(xy[i], xy[i + 1])) }

    fun polygon(vararg xy: Double) = Polygon().apply { addRing(line(*xy)) }

    /** Points (with Z), lines and polygons, two features each. */
    fun pointLayer() = addLayer("sites", 0, 1).also {
        addFeature(it, Point(17.1, 48.1, 120.5), "well", 3, 1.5)
        addFeature(it, Point(17.2, 48.2, 130.25), "gate \"A\"", 7, 2.25)
    }

    fun lineLayer() = addLayer("roads", 1).also {
        addFeature(it, line(17.0, 48.0, 17.01, 48.0, 17.01, 48.01), "main", 1, 10.0)
        addFeature(it, line(17.1, 48.1, 17.2, 48.2), "side", 2, 4.5)
    }

    fun polygonLayer() = addLayer("fields", 2).also {
        addFeature(it, polygon(17.0, 48.0, 17.01, 48.0, 17.01, 48.01, 17.0, 48.01, 17.0, 48.0), "north", 5, 0.5)
        addFeature(it, polygon(17.1, 48.1, 17.12, 48.1, 17.12, 48.12, 17.1, 48.1), "south", 6, 0.75)
    }

    fun rows(tableName: String): List<FeatureRow> {
        val cursor = MapitApp.geoPackage!!.getFeatureDao(tableName).queryForAll()
        val rows = ArrayList<FeatureRow>()
        while (cursor.moveToNext()) rows.add(cursor.row)
        cursor.close()
        return rows
    }
}

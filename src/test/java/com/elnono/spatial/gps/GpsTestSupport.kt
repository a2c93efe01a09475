package com.elnono.spatial.gps

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.elnono.spatial.MapActivity
import com.elnono.spatial.MapitApp
import com.elnono.spatial.communication.MapitExternalSocketsBinder
import com.elnono.spatial.communication.MapitExternalSocketsService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import com.elnono.spatial.geo.models.LayerInfo
import mil.nga.geopackage.BoundingBox
import mil.nga.geopackage.GeoPackageFactory
import mil.nga.geopackage.db.TableColumnKey
import mil.nga.geopackage.features.columns.GeometryColumns
import mil.nga.geopackage.features.user.FeatureDao
import mil.nga.geopackage.features.user.FeatureTableMetadata
import mil.nga.proj.ProjectionConstants
import mil.nga.sf.GeometryType

/** Shared steps of the GPS job tests: the map screen, the location shadow, NMEA text. */
object GpsTestSupport {

    /** An NMEA sentence with its checksum: nmea("GPGGA,...") gives "$GPGGA,...*hh". */
    fun nmea(body: String): String {
        var sum = 0
        for (c in body) sum = sum xor c.code
        return "$" + body + "*" + String.format("%02X", sum)
    }

    val app get() = RuntimeEnvironment.getApplication()

    val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** Starts the map screen with location permission and the GPS provider on. */
    fun startMap(): ActivityController<MapActivity> {
        grantPermissions()
        shadowOf(locationManager).setLocationEnabled(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val controller = Robolectric.buildActivity(MapActivity::class.java).setup()
        idleMain()
        return controller
    }

    /** Location and Bluetooth permissions, as the user would grant them. */
    fun grantPermissions() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH
    )

    /** Binds the app to its external sockets service, the way external receivers' fixes reach the map. */
    fun bindExternalSockets() {
        val service = Robolectric.buildService(MapitExternalSocketsService::class.java).create().get()
        val name = ComponentName(app.packageName, MapitExternalSocketsService::class.java.name)
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(Intent()))
        MapitApp.externalSockets = null
        MapitApp.socketsEnabled = false
        MapitExternalSocketsBinder.bindMapitExternalSockets(app)
        idleMain()
    }

    fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs the UI thread's due tasks (the receiver threads post to it) until [done] holds; waits
     * in real time for more up to [timeoutMs]. The clock is not moved on: a receiver's idle
     * timeout does not fire while the test waits.
     */
    fun runUiUntil(timeoutMs: Long = 10000, done: () -> Boolean): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (System.nanoTime() < end) {
            looper.idle()
            if (done()) return true
            Thread.sleep(5)
        }
        return done()
    }

    /** A fix of the GPS provider, as the platform would deliver it (its clock follows [time]). */
    fun gpsLocation(lat: Double, lon: Double, accuracy: Float, altitude: Double = 200.0, time: Long = System.currentTimeMillis()): Location {
        val l = Location(LocationManager.GPS_PROVIDER)
        l.latitude = lat
        l.longitude = lon
        l.accuracy = accuracy
        l.altitude = altitude
        l.time = time
        l.elapsedRealtimeNanos = time * 1_000_000
        return l
    }

    /**
     * A GeoPackage layer in WGS84 made the active layer: [geometryType] is the layer code the
     * edit session uses (1 line, 2 polygon).
     */
    fun activeLayer(table: String, type: GeometryType, geometryType: Int): FeatureDao {
        val manager = GeoPackageFactory.getManager(app)
        if (!manager.exists("gpstest")) manager.create("gpstest")
        val gp = manager.open("gpstest")
        val gc = GeometryColumns()
        gc.id = TableColumnKey(table, "geom")
        gc.geometryType = type
        gc.z = 0.toByte()
        gc.m = 0.toByte()
        gc.srsId = ProjectionConstants.EPSG_WORLD_GEODETIC_SYSTEM.toLong()
        gp.createFeatureTable(FeatureTableMetadata.create(gc, BoundingBox(-180.0, -90.0, 180.0, 90.0)))
        MapitApp.geoPackage = gp
        val layer = LayerInfo()
        layer.tableName = table
        layer.geometryType = geometryType
        MapitApp.activeLayer = layer
        return gp.getFeatureDao(table)
    }
}

package com.elnono.spatial

import android.content.Intent
import android.util.TypedValue
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.elnono.spatial.geo.models.LayerInfo
import com.elnono.spatial.database.GridDatabaseHelper
import com.elnono.spatial.geopackages.GeoPackageStore
import com.elnono.spatial.sessions.GeometryEditSession
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import mil.nga.sf.geojson.Feature
import mil.nga.sf.geojson.Position
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

// The map-screen jobs, each started from the launcher's MapActivity
@RunWith(RobolectricTestRunner::class)
class MapScreenTest {

    // the active GeoPackage opens with the mapit_* tables, the default services and the demo WFS layer
    @Test
    fun opensActiveGeoPackage() {
        val file = MapScreen.activeGeoPackage("opened")
        MapScreen.start()
        val gp = MapitApp.geoPackage!!
        assertEquals(file.path, gp.path)
        assertTrue(gp.attributesTables.containsAll(listOf("mapit_layer_info", "mapit_offline_maps", "mapit_online_services", "mapit_wfs_layers")))
        assertTrue(gp.featureTables.containsAll(listOf("mapit_point_details", "mapit_base_points")))
        val services = gp.rawQuery("SELECT count(*) FROM mapit_online_services", null).use { it.moveToFirst(); it.getInt(0) }
        assertEquals(8, services)
        assertEquals(listOf("World Major Roads"), GeoPackageStore.getWfsLayers(false).map { it.layerId })
    }

    // an S-JTSK coordinate system loads the shift grid, grouped by northing
    @Test
    fun loadsGridForSjtsk() {
        val db = GridDatabaseHelper(RuntimeEnvironment.getApplication()).writableDatabase
        for (n in 1..3) for (e in 1..2) {
            db.execSQL("INSERT INTO sjtsk_grid VALUES (?, ?, ?, ?)", arrayOf(1000.0 * n, 500.0 * e, 0.1 * n, 0.2 * e))
        }
        db.close()
        MapitApp.gridCells.clear()
        MapitApp.gridLoaded = false
        MapScreen.putPref(R.string.pref_spatial_reference, "5514")
        MapScreen.start()
        assertEquals(5514L, MapitApp.srid)
        MapScreen.waitFor("grid") { MapitApp.gridLoaded }
        assertEquals(setOf(1000.0, 2000.0, 3000.0), MapitApp.gridCells.keys)
        assertEquals(2, MapitApp.gridCells[2000.0]!!.size)
    }

    // the base map menu switches between Google map types and the OSM tile overlay
    @Test
    fun switchesBaseMap() {
        val activity = MapScreen.start()
        val map = activity.googleMap!!
        shadowOf(activity).clickMenuItem(R.id.base_osm)
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.mapType)
        assertEquals(listOf(10f), map.tileOverlays.map { it.zIndex })
        assertEquals(4, MapActivity.getMapId())
        shadowOf(activity).clickMenuItem(R.id.base_google_satellite)
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.mapType)
        assertTrue(map.tileOverlays.isEmpty())
        assertEquals(1, MapActivity.getMapId())
        // dark controls over a road map, light ones over imagery
        activity.layerController.selectMapSource(5, map)
        assertFalse(activity.layerController.whiteTheme)
        activity.layerController.selectMapSource(7, map)
        assertTrue(activity.layerController.whiteTheme)
    }

    // the features of a visible layer are drawn as map shapes
    @Test
    fun drawsLayerFeatures() {
        MapScreen.activeGeoPackage("trees")
        val activity = MapScreen.start()
        val layer = LayerInfo().apply { tableName = "trees"; geometryType = 0; type = 11; isVisible = true }
        GeoPackageStore.createFeatureLayer(layer, true, null)
        // as the Layers screen does: list the new table, then store its settings (visible)
        GeoPackageStore.syncLayerInfo(MapitApp.geoPackage!!)
        GeoPackageStore.saveLayerInfo(MapitApp.geoPackage!!, layer)
        for (lon in listOf(17.1, 17.2)) {
            GeometryEditSession.insertFeature("trees", Feature(mil.nga.sf.geojson.Point(Position(lon, 48.1))), 4326L, true, null)
        }
        val map = activity.googleMap!!
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(48.1, 17.15), 10f))
        activity.updateBoundingBox(true)
        MapScreen.waitFor("markers") { map.markers.size >= 2 }
        assertEquals(setOf(17.1, 17.2), map.markers.map { it.position.longitude }.toSet())
    }

    // the coordinates panel shows the map centre in the chosen coordinate system (Web Mercator here)
    @Test
    fun showsCoordinatesInChosenSrs() {
        MapScreen.putPref(R.string.pref_spatial_reference, "3857")
        val activity = MapScreen.start()
        activity.googleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(48.15, 17.11), 12f))
        MapScreen.idle()
        assertTrue(activity.findViewById<TextView>(R.id.tv_sr).text.contains("3857"))
        val numbers = Regex("-?\\d+\\.\\d+").findAll(activity.findViewById<TextView>(R.id.tv_cords).text).map { it.value.toDouble() }.toList()
        // x = R * lon, y = R * ln(tan(pi/4 + lat/2)) on the sphere of radius 6378137 m
        val x = 6378137.0 * Math.toRadians(17.11)
        val y = 6378137.0 * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(48.15) / 2))
        assertTrue(numbers.toString(), numbers.any { Math.abs(it - x) < 1 } && numbers.any { Math.abs(it - y) < 1 })
    }

    // back from the Layers tab and the settings, a hidden layer is no longer drawn, the edit
    // tools follow the layer made active and the coordinates panel shows the system chosen meanwhile
    @Test
    fun returnShowsWhatOtherScreensChanged() {
        MapScreen.activeGeoPackage("back")
        val activity = MapScreen.start()
        val gp = MapitApp.geoPackage!!
        val trees = LayerInfo().apply { tableName = "trees"; geometryType = 0; type = 11; isVisible = true }
        val roads = LayerInfo().apply { tableName = "roads"; geometryType = 1; type = 11; isVisible = true }
        for (layer in listOf(trees, roads)) GeoPackageStore.createFeatureLayer(layer, true, null)
        GeoPackageStore.syncLayerInfo(gp)
        GeoPackageStore.saveLayerInfo(gp, trees)
        GeometryEditSession.insertFeature("trees", Feature(mil.nga.sf.geojson.Point(Position(17.1, 48.1))), 4326L, true, null)
        val map = activity.googleMap!!
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(48.1, 17.1), 10f))
        MapScreen.controller.pause().resume()
        MapScreen.waitFor("the tree") { map.markers.size == 1 }

        trees.isVisible = false
        roads.isActive = true
        GeoPackageStore.saveLayerInfo(gp, trees)
        GeoPackageStore.saveLayerInfo(gp, roads)
        MapScreen.putPref(R.string.pref_spatial_reference, "3857")
        MapScreen.controller.pause().resume()
        MapScreen.idle()
        assertTrue(map.markers.isEmpty())
        val tools = activity.findViewById<Toolbar>(R.id.maptoolbar).menu
        assertTrue(tools.findItem(R.id.add_line).isVisible && !tools.findItem(R.id.add_point).isVisible)
        assertTrue(activity.findViewById<TextView>(R.id.tv_sr).text.contains("3857"))
    }

    // the map style and the theme chosen in the General settings, at start and back from the settings
    @Test
    fun appliesGeneralSettings() {
        val styles = File(android.os.Environment.getExternalStorageDirectory(), MapitApp.stylesFolder).apply { mkdirs() }
        styles.resolve("gstyle-night.json").writeText("[{\"stylers\":[{\"lightness\":-60}]}]")
        styles.resolve("gstyle-retro.json").writeText("[{\"stylers\":[{\"hue\":\"#a07030\"}]}]")
        MapScreen.putPref(R.string.gstyle, "gstyle-night.json")
        MapScreen.putPref(R.string.pref_theme_type, true)
        val activity = MapScreen.start()
        fun style() = ReflectionHelpers.getField<MapStyleOptions>(activity.googleMap!!, "mapStyle").json
        assertTrue(style().contains("lightness"))
        val light = TypedValue()
        activity.theme.resolveAttribute(androidx.appcompat.R.attr.isLightTheme, light, true)
        assertEquals(0, light.data)

        MapScreen.putPref(R.string.gstyle, "gstyle-retro.json")
        MapScreen.controller.pause().resume()
        assertTrue(style().contains("hue"))
    }

    // the screenshot action writes a PNG and offers it to share
    @Test
    fun savesAndSharesScreenshot() {
        val activity = MapScreen.start()
        shadowOf(activity).clickMenuItem(R.id.map_screenshot)
        MapScreen.idle()
        val share = shadowOf(activity).nextStartedActivity
        val send = if (share.action == Intent.ACTION_CHOOSER) share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!! else share
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        val shots = File(android.os.Environment.getExternalStorageDirectory(), "MapIt/Screenshots").listFiles()!!
        assertTrue(shots.any { it.name.endsWith(".png") && it.length() > 0 })
    }

    // a selected point opens in Waze; a line selected on the map opens in the ZBGIS cadastre in the browser
    @Test
    fun opensPointInWazeAndLineInBrowser() {
        MapScreen.activeGeoPackage("shared")
        val activity = MapScreen.start()
        val map = activity.googleMap!!
        activity.infoMarker = map.addMarker(MarkerOptions().position(LatLng(48.1, 17.1)))
        val toolbar = activity.findViewById<Toolbar>(R.id.maptoolbar)
        toolbar.menu.performIdentifierAction(R.id.navigateToWaze, 0)
        // the last started comes first
        assertEquals("waze://?ll=48.1,17.1&navigate=yes", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals("waze://?ll=48.1,17.1&z=10", shadowOf(activity).nextStartedActivity.dataString)

        val road = Feature(mil.nga.sf.geojson.LineString(listOf(Position(17.1, 48.1), Position(17.11, 48.1), Position(17.12, 48.11)).map { mil.nga.sf.geojson.Point(it) }))
        MapScreen.showLayer(activity, LayerInfo().apply { tableName = "roads"; geometryType = 1 }, LatLng(48.1, 17.11), road)
        MapScreen.waitFor("the road") { map.polylines.isNotEmpty() }
        map.performPolylineClick(map.polylines.single())
        assertTrue(toolbar.menu.findItem(R.id.parcelaLink).isVisible)
        toolbar.menu.performIdentifierAction(R.id.parcelaLink, 0)
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertTrue(browser.dataString!!.startsWith("https://zbgis.skgeodesy.sk/"))
        // at the info marker on the line's middle vertex
        val c = Regex("c=([-0-9.]+),([-0-9.]+)").find(browser.dataString!!)!!.groupValues
        assertEquals(17.11, c[1].toDouble(), 1e-7)
        assertEquals(48.1, c[2].toDouble(), 1e-7)
    }
}

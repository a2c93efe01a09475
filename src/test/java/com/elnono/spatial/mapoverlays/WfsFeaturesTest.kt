/*
 * One test puts two points on the local WFS server, one inside and one outside the requested
 * bounds. WFSLayerManager.showLayers fetches the layer for those bounds and draws markers on a map
 * that mapIn adds to the activity. The test then checks the markers and the GetFeature request the
 * server recorded.
 */
package com.elnono.spatial.mapoverlays

import android.content.Intent
import com.elnono.spatial.geo.WFS.WFSLayerInfo
import com.elnono.spatial.geo.WFS.WFSLayerManager
import com.elnono.spatial.mapoverlays.online.ManageOnlineServicesActivity
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// the WFS features of the visible area are fetched and drawn on the map
@RunWith(RobolectricTestRunner::class)
class WfsFeaturesTest : OverlayTestCase() {

    @Test
    fun featuresOfVisibleAreaAreFetchedAndDrawn() {
        server.addFeatureType("shops", "Point")
        server.addPoint("shops", "inside", 14.42, 50.08)
        // Latitude 49.19 and longitude 16.60 lie outside the bounds' latitude 50–51 and longitude
        // 14–15.
        server.addPoint("shops", "outside", 16.60, 49.19)
        val layer = WFSLayerInfo(server.baseUrl() + "/wfs", "shops").apply { layerId = "Shops" }
        val activity = Robolectric.buildActivity(ManageOnlineServicesActivity::class.java,
            Intent(app, ManageOnlineServicesActivity::class.java)).setup().get()
        val map = mapIn(activity)

        WFSLayerManager(activity, map).showLayers(arrayListOf(layer), LatLngBounds(LatLng(50.0, 14.0), LatLng(51.0, 15.0)))

        // Features arrive in the background, so the looper runs until a marker appears.
        waitFor("the WFS features on the map") { map.markers.isNotEmpty() }
        // The outside point must not be drawn, leaving one marker.
        assertEquals(1, map.markers.size)
        assertEquals(50.08, map.markers[0].position.latitude, 1e-9)
        val request = server.lastRequest("/wfs")!!
        assertEquals("shops", request.param("typeNames"))
        // The request asks for at most 250 features.
        assertEquals("250", request.param("count"))
        // LatLngBounds(southwest (50, 14), northeast (51, 15)) is sent as south, west, north, east
        // in latitude-first order, tagged with the EPSG:4326 URN.
        assertEquals("50.0,14.0,51.0,15.0,urn:ogc:def:crs:EPSG:4326", request.param("bbox"))
    }
}

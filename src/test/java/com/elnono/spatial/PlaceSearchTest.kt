package com.elnono.spatial

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.sun.net.httpserver.HttpHandler
import loopback.LoopbackHttps
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import javax.net.ssl.HttpsURLConnection

// place search asks the Nominatim address of R.string.mapquest_nominatim (its host mapped to this
// machine in src/test/resources/loopback/hosts, the surefire argLine's -Djdk.net.hosts.file) and moves the map to the box found
@RunWith(RobolectricTestRunner::class)
class PlaceSearchTest {

    @Test
    fun searchMovesMapToFoundPlace() {
        val activity = MapScreen.start()
        var query: String? = null
        // Kept so that the finally block can restore the process-wide default factory, however the
        // test ends.
        val oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        val server = LoopbackHttps.start("/" to HttpHandler { exchange ->
            query = exchange.requestURI.rawQuery
            // The Nominatim box order is south, north, west, east, so the expected centre
            // longitude is (16.9 + 17.3) / 2 = 17.1.
            val body = """[{"display_name":"Bratislava","boundingbox":["48.0","48.3","16.9","17.3"]}]""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        })
        try {
            val search = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.map_search).actionView as SearchView
            search.setQuery("Hlavné námestie", true)
            val map = activity.googleMap!!
            MapScreen.waitFor("camera move") { map.cameraPosition.target.longitude > 16 }
            // Form encoding turns each non-ASCII letter into its UTF-8 bytes as percent escapes (é
            // becomes %C3%A9) and the space into +.
            assertEquals("format=json&limit=1&q=Hlavn%C3%A9+n%C3%A1mestie", query)
            val visible = map.projection.visibleRegion.latLngBounds
            assertEquals(17.1, visible.center.longitude, 0.01)
            assertEquals(true, visible.contains(com.google.android.gms.maps.model.LatLng(48.0, 16.9)))
        } finally {
            server.stop(0)
            HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory)
        }
    }
}

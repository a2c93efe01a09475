/*
 * Checks how TileProviderFactory turns a ServiceDefinition into a tile provider for each service
 * type number, and that the WMS and WFS add screens report a failed capabilities request without
 * saving anything. provider sets the type first and then applies the test's own fields, and urlOf
 * reads a tile address without fetching it. The server, app, waitFor and servicesOnServer come
 * from OverlayTestCase. The Tianditu token is a global on MapitApp, so clearToken resets it after
 * every test.
 */
package com.elnono.spatial.tiles

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.geopackages.GeoPackageStore
import com.elnono.spatial.mapoverlays.OverlayTestCase
import com.elnono.spatial.mapoverlays.online.wfs.AddWFSService
import com.elnono.spatial.mapoverlays.online.wms.AddWMSService
import com.elnono.spatial.utilities.AesCrypto
import com.elnono.spatial.utilities.MapUtils
import com.google.android.gms.maps.model.TileProvider
import com.google.android.gms.maps.model.UrlTileProvider
import mapservices.MapServicesServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// Rules and failure paths the overlay jobs rest on
@RunWith(RobolectricTestRunner::class)
class TileProviderRulesTest : OverlayTestCase() {

    private fun provider(type: Int, configure: ServiceDefinition.() -> Unit) =
        TileProviderFactory(app, ServiceDefinition().apply { serviceType = type; configure() }).createProvider()

    /**
     * Any other provider, or null from an unknown type, fails the cast and with it the test.
     */
    private fun urlOf(provider: TileProvider?, x: Int, y: Int, zoom: Int) = (provider as UrlTileProvider).getTileUrl(x, y, zoom).toString()

    @After
    fun clearToken() {
        // Only tileUrlsFollowEachServiceKindsRules sets it; clearing it keeps later tests from
        // building Tianditu URLs with a token they did not set.
        MapitApp.tiandituToken = ""
    }

    // Secured XYZ tiles send the stored (encrypted) credentials; without the right ones there is no tile
    @Test
    fun securedTilesNeedTheStoredCredentials() {
        server.setCredentials("ann", "secret")
        val key = MapUtils.getPublicKey()
        fun secured(password: String) = provider(102) {
            baseUrl = server.baseUrl() + "/secure/xyz"
            // User and password are each encrypted with the app's public key and joined by three
            // dollar signs, which are escaped so Kotlin does not read them as a template.
            securityKey = AesCrypto.encryptString("ann", key) + "\$\$\$" + AesCrypto.encryptString(password, key)
        }!!

        // The bytes must match exactly; here zoom 3 comes first, while getTile takes it last.
        assertArrayEquals(MapServicesServer.tilePng(3, 1, 2), secured("secret").getTile(1, 2, 3)!!.data)
        assertTrue(server.lastRequest("/secure")!!.authorization!!.startsWith("Basic "))
        // A refused request gives the NO_TILE sentinel itself, not null and not an exception;
        // assertSame checks that exact instance.
        assertSame(TileProvider.NO_TILE, secured("wrong").getTile(1, 2, 3))
        // Without a securityKey nothing valid is sent, so this also gives NO_TILE.
        assertSame(TileProvider.NO_TILE, provider(102) { baseUrl = server.baseUrl() + "/secure/xyz" }!!.getTile(1, 2, 3))
    }

    // Bing quadkeys with the key, Tianditu layers with the stored token, TMS rows of the NZ topo
    // host; an unknown type gives no provider
    @Test
    fun tileUrlsFollowEachServiceKindsRules() {
        // The quadkey for x=1, y=2, zoom=3 is built from zoom 3 down to 1, each digit being x's
        // bit plus twice y's bit: mask 4 gives 0, mask 2 gives 0+2=2, mask 1 gives 1+0=1, so 021
        // follows the layer id a.
        assertEquals("https://ecn.t1.tiles.virtualearth.net/tiles/a021.jpeg?g=1&mkt=en-US&key=k1",
            urlOf(provider(99) { securityKey = "k1"; layerId = "a" }, 1, 2, 3))

        MapitApp.tiandituToken = "tok"
        // TILEMATRIX is the zoom (3), TILEROW the y (2) and TILECOL the x (1); layer type VECTOR
        // becomes layer vec.
        assertEquals("http://t0.tianditu.gov.cn/vec_w/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=vec&STYLE=default"
            + "&TILEMATRIXSET=w&FORMAT=tiles&TILEMATRIX=3&TILEROW=2&TILECOL=1&tk=tok", urlOf(provider(109) { layerType = "VECTOR" }, 1, 2, 3))
        assertEquals("https://t1.tianditu.gov.cn/DataServer?T=ter_w&x=1&y=2&l=3&tk=tok",
            urlOf(provider(109) { layerType = "TERRAIN" }, 1, 2, 3))

        // The row is flipped as in TMS: 2^3 - 1 - 2 = 5, while x stays 1.
        assertEquals("https://nz1.nztopomaps.com/3/1/5.png", urlOf(provider(103) { baseUrl = "https://nz1.nztopomaps.com" }, 1, 2, 3))
        assertNull(provider(42) {})
    }

    // A capabilities request that fails shows the connection error and stores nothing
    @Test
    fun failedCapabilitiesShowConnectionErrorAndStoreNothing() {
        // The base URL points at a path the server does not serve, so the capabilities request
        // fails.
        val wms = Robolectric.buildActivity(AddWMSService::class.java, Intent(app, AddWMSService::class.java).putExtra("ADD_WMS",
            Bundle().apply { putString("SERVICE_DEFINITION", ServiceDefinition().apply { baseUrl = server.baseUrl() + "/missing" }.definition) }))
            .setup().get()
        val wmsError = wms.findViewById<TextView>(R.id.wms_error)
        waitFor("the WMS error") { wmsError.visibility == View.VISIBLE && wmsError.text.isNotEmpty() }
        assertEquals(app.getString(R.string.connect_error), wmsError.text.toString())

        val wfs = Robolectric.buildActivity(AddWFSService::class.java, Intent(app, AddWFSService::class.java)
            .putExtra("WFS_SERVICE_URL", server.baseUrl() + "/missing").putExtra("WFS_LAYER_NAME", "x")).setup().get()
        // The WFS screen shows its error in a view with the same id as the WMS one.
        val wfsError = wfs.findViewById<TextView>(R.id.wms_error)
        waitFor("the WFS error") { wfsError.visibility == View.VISIBLE && wfsError.text.isNotEmpty() }
        assertEquals(app.getString(R.string.connect_error), wfsError.text.toString())

        // Both failures must leave nothing behind: no saved service of type 100 and no WFS layer
        // whose URL starts with the server address.
        assertTrue(servicesOnServer(100).isEmpty())
        assertTrue(GeoPackageStore.getWfsLayers(false).none { it.url.startsWith(server.baseUrl()) })
    }
}

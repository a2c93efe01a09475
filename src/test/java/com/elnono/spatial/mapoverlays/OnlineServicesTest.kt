/*
 * Drives the tab pages of ManageOnlineServicesActivity, whose services are stored in the
 * GeoPackage opened by OverlayTestCase. Tests add services through the pages' add dialog, or
 * insert them directly, pointing them at the local MapServicesServer. They then read back what was
 * stored with servicesOnServer. Each stored service is turned into a provider by
 * TileProviderFactory. The test compares the request the server recorded, its path and parameters,
 * and the returned bytes with the PNGs the server's tilePng and mapPng produce. Services that need
 * an add screen go through started(), which builds the activity the screen launched from its
 * intent.
 */
package com.elnono.spatial.mapoverlays

import android.content.Intent
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.elnono.spatial.R
import com.elnono.spatial.geopackages.GeoPackageStore
import com.elnono.spatial.mapoverlays.online.ManageOnlineServicesActivity
import com.elnono.spatial.mapoverlays.online.services.OnlineServicesFragment
import com.elnono.spatial.mapoverlays.online.wfs.AddWFSService
import com.elnono.spatial.mapoverlays.online.wfs.WfsFragment
import com.elnono.spatial.mapoverlays.online.wms.AddWMSService
import com.elnono.spatial.mapoverlays.online.wms.WmsFragment
import com.elnono.spatial.mapoverlays.online.wms.WmsInfoDialog
import com.elnono.spatial.mapoverlays.online.wmts.AddWMTSService
import com.elnono.spatial.mapoverlays.online.wmts.WmtsListFragment
import com.elnono.spatial.mapoverlays.online.xyz.XyzServicesFragment
import com.elnono.spatial.tiles.ServiceDefinition
import com.elnono.spatial.tiles.TileProviderFactory
import com.elnono.spatial.utilities.MapHelper
import mapservices.MapServicesServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// the online services screen as the map's menu starts it, services added against
// the local map services server, and the tiles their providers fetch
@RunWith(RobolectricTestRunner::class)
class OnlineServicesTest : OverlayTestCase() {

    /**
     * Built on first use and reused for every call within one test. JUnit makes a new test
     * instance per test, so each test gets its own screen.
     */
    private val screen by lazy {
        Robolectric.buildActivity(ManageOnlineServicesActivity::class.java, Intent(app, ManageOnlineServicesActivity::class.java)).setup()
    }

    /**
     * requireView throws until the page's view exists, which is why pages are shown through page()
     * first.
     */
    private fun rows(page: Fragment) = page.requireView().findViewById<ListView>(R.id.item_list)

    /**
     * Lists the names in adapter order; every item must be a ServiceDefinition or the cast fails.
     */
    private fun names(list: ListView) = (0 until list.adapter.count).map { (list.adapter.getItem(it) as ServiceDefinition).name }

    /**
     * Services are visible unless a test turns that off, as the "Hidden" one does.
     */
    private fun service(type: Int, name: String, url: String, parameters: String = "") = ServiceDefinition().apply {
        serviceType = type; this.name = name; baseUrl = url; urlParameters = parameters; isVisible = true
    }

    /** The activity the screen started last, built from its intent and shown. */
    private inline fun <reified T : FragmentActivity> started(): T {
        // nextStartedActivity takes the next queued intent from the screen. The class check makes
        // sure the screen launched T before T is built with that same intent and its extras.
        val intent = shadowOf(screen.get()).nextStartedActivity
        assertEquals(T::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    // five tabs; each lists the stored services of its type; visibility toggles and delete are stored
    @Test
    fun screenListsServicesPerTypeAndTogglesAndDeletes() {
        // These are inserted before screen.get(), so the first build of the screen lists them.
        GeoPackageStore.insertOnlineService(service(100, "Roads WMS", server.baseUrl() + "/wms"))
        GeoPackageStore.insertOnlineService(service(103, "Topo XYZ", server.baseUrl() + "/xyz"))
        val activity = screen.get()
        val pager = activity.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewpager)
        assertEquals(5, pager.adapter!!.count)
        assertEquals("WMTS", pager.adapter!!.getPageTitle(1))

        assertTrue("Roads WMS" in names(rows(page<WmsFragment>(activity, 0))))
        assertTrue("Topo XYZ" in names(rows(page<XyzServicesFragment>(activity, 2))))

        // The list may hold other services besides the inserted one, so the row is found by name.
        val wmsList = rows(page<WmsFragment>(activity, 0))
        shadowOf(wmsList).performItemClick(names(wmsList).indexOf("Roads WMS"))
        clickActionItem(activity, R.id.toggleVisible)
        // The toggle is written to the store; the stored WMS service now reads as hidden.
        assertFalse(servicesOnServer(100).single().isVisible)

        // The list and the row are looked up afresh before deleting.
        val list = rows(fragment<WmsFragment>(activity))
        shadowOf(list).performItemClick(names(list).indexOf("Roads WMS"))
        clickActionItem(activity, R.id.delete)
        // Delete asks first; confirm presses the positive button and runs the looper so the
        // removal happens.
        confirm(ShadowDialog.getLatestDialog())
        assertTrue(servicesOnServer(100).isEmpty())
    }

    // a WMS added through its capabilities; the stored GetMap service draws the chosen layer
    @Test
    fun wmsAddedFromCapabilitiesFetchesMapOfChosenLayer() {
        // The name is left empty; the stored name "Local WMS" asserted later comes from the
        // server.
        addService(screen.get(), page<WmsFragment>(screen.get(), 0), "", server.baseUrl() + "/wms")
        val add = started<AddWMSService>()
        val layers = add.findViewById<ListView>(R.id.layerslistView)
        // The layers load in the background, so the looper runs until both entries are listed.
        waitFor("the WMS layers") { layers.adapter?.count == 2 }
        assertEquals("Roads", layers.adapter.getItem(0))
        assertEquals("GetCapabilities", server.lastRequest("/wms")!!.param("REQUEST"))
        // The entry is listed as "Roads", but the GetMap request below asks for LAYERS=roads.
        layers.setItemChecked(0, true)
        add.findViewById<android.view.View>(R.id.wms_save).performClick()

        val stored = servicesOnServer(100).single()
        assertEquals("Local WMS", stored.name)
        assertEquals(3857, stored.srsId)
        val tile = TileProviderFactory(app, stored).createProvider()!!.getTile(1, 1, 2)
        val request = server.lastRequest("/wms")!!
        assertEquals("GetMap", request.param("REQUEST"))
        assertEquals("roads", request.param("LAYERS"))
        val bbox = request.param("bbox")!!.split(",").map { it.toDouble() }
        // The bbox is in minx, miny, maxx, maxy order, checked to within 1 m.
        assertArrayEquals(doubleArrayOf(-10018754.17, 0.0, 0.0, 10018754.17), bbox.toDoubleArray(), 1.0)
        assertArrayEquals(MapServicesServer.mapPng("roads", 256, 256), tile!!.data)

        // Pausing and resuming the screen must list the newly added service.
        screen.pause().resume()
        assertTrue("Local WMS" in names(rows(fragment<WmsFragment>(screen.get()))))
    }

    // the service info dialog still shows the service title after the add screen is recreated
    @Test
    fun wmsInfoDialogShowsServiceTitleAfterRecreation() {
        addService(screen.get(), page<WmsFragment>(screen.get(), 0), "", server.baseUrl() + "/wms")
        // The controller is kept rather than only the activity, so the activity can be recreated
        // below.
        val add = Robolectric.buildActivity(AddWMSService::class.java, shadowOf(screen.get()).nextStartedActivity).setup()
        waitFor("the WMS layers") { add.get().findViewById<ListView>(R.id.layerslistView).adapter?.count == 2 }
        add.get().findViewById<android.view.View>(R.id.wms_info).performClick()
        // Runs the looper so the info dialog is actually shown before recreation.
        idle()

        // Recreation destroys and rebuilds the activity. The dialog must come back from saved
        // state under its tag.
        add.recreate()
        idle()
        // The dialog is looked up through the activity's platform fragment manager, not the
        // support one.
        val dialog = add.get().fragmentManager.findFragmentByTag("WMS_INFO") as WmsInfoDialog
        // The title must survive recreation, not only the first showing.
        assertEquals("Local WMS", dialog.view.findViewById<TextView>(R.id.InfoTextTitle).text.toString())
    }

    // a WMTS layer of the Google Maps compatible matrix set; its template fetches z/row/col
    @Test
    fun wmtsLayerAddedFromCapabilitiesFetchesTemplateTiles() {
        // Page 1 is WMTS; the url already carries the GetCapabilities query.
        addService(screen.get(), page<WmtsListFragment>(screen.get(), 1), "Ortho",
            server.baseUrl() + "/wmts?SERVICE=WMTS&REQUEST=GetCapabilities")
        val add = started<AddWMTSService>()
        val layers = add.findViewById<ListView>(R.id.layerslistView)
        waitFor("the WMTS layers") { layers.adapter?.count == 1 }
        assertEquals("Orthophoto", layers.adapter.getItem(0))
        // Clicking the row, rather than setItemChecked, chooses the layer here.
        shadowOf(layers).performItemClick(0)
        add.findViewById<android.view.View>(R.id.wms_save).performClick()

        val stored = servicesOnServer(108).single()
        assertEquals("Orthophoto", stored.name)
        // getTile(x = 5, y = 6, zoom = 4) must request the path zoom/row/col = 4/6/5. The body
        // must be tilePng(4, 5, 6), which takes zoom, column, row.
        val tile = TileProviderFactory(app, stored).createProvider()!!.getTile(5, 6, 4)
        assertEquals("/wmts/tile/GoogleMapsCompatible/4/6/5.png", server.lastRequest("/wmts/tile")!!.path)
        assertArrayEquals(MapServicesServer.tilePng(4, 5, 6), tile!!.data)
    }

    // an XYZ service is stored at once (query kept apart) and listed; tiles carry the query
    @Test
    fun xyzServiceStoredAndListedAndFetchesTilesWithItsQuery() {
        val page = page<XyzServicesFragment>(screen.get(), 2)
        // No add activity is involved: confirming the dialog stores the service at once, with the
        // query split off.
        addService(screen.get(), page, "Topo", server.baseUrl() + "/xyz?style=plain")

        val stored = servicesOnServer(103).single()
        assertEquals(server.baseUrl() + "/xyz", stored.baseUrl)
        assertEquals("style=plain", stored.urlParameters)
        assertTrue("Topo" in names(rows(page)))
        // getTile(3, 4, 5) is requested as zoom/x/y = 5/3/4, with style=plain carried over from
        // the stored parameters.
        val tile = TileProviderFactory(app, stored).createProvider()!!.getTile(3, 4, 5)
        val request = server.lastRequest("/xyz")!!
        assertEquals("/xyz/5/3/4.png", request.path)
        assertEquals("plain", request.param("style"))
        assertArrayEquals(MapServicesServer.tilePng(5, 3, 4), tile!!.data)
    }

    // an ArcGIS tiled service is stored and listed at once, and fetches tile/z/y/x
    @Test
    fun esriServiceStoredAndFetchesRowBeforeColumn() {
        val url = server.baseUrl() + "/arcgis/rest/services/World/MapServer"
        val page = page<OnlineServicesFragment>(screen.get(), 3)
        // Like XYZ, confirming the dialog stores the service with no further screen.
        addService(screen.get(), page, "World", url)
        assertTrue("World" in names(rows(page)))

        val stored = servicesOnServer(101).single()
        assertEquals("World", stored.name)
        // The same x = 3, y = 4, zoom = 5 as the XYZ case is requested as tile/5/4/3, row before
        // column. It returns the same bytes, tilePng(5, 3, 4).
        val tile = TileProviderFactory(app, stored).createProvider()!!.getTile(3, 4, 5)
        assertEquals("/arcgis/rest/services/World/MapServer/tile/5/4/3.png", server.lastRequest("/arcgis")!!.path)
        assertArrayEquals(MapServicesServer.tilePng(5, 3, 4), tile!!.data)
    }

    // a WFS layer chosen from the capabilities is stored with the geometry type its first feature has
    @Test
    fun wfsLayerAddedWithProbedGeometryType() {
        // The server only knows the layer's geometry from its features, so one polygon is added to
        // be probed.
        server.addFeatureType("parcels", "Polygon")
        server.addPolygon("parcels", "P1", 14.0, 50.0, 14.1, 50.0, 14.1, 50.1)
        addService(screen.get(), page<WfsFragment>(screen.get(), 4), "Parcels", server.baseUrl() + "/wfs")
        val add = started<AddWFSService>()
        val layers = add.findViewById<ListView>(R.id.layerslistView)
        waitFor("the WFS layers") { layers.adapter?.count == 1 }
        assertEquals("parcels features", layers.adapter.getItem(0))
        shadowOf(layers).performItemClick(0)
        add.findViewById<android.view.View>(R.id.wms_save).performClick()
        // Saving probes the layer in the background and finishes the activity when done, so
        // waiting on isFinishing means the probe ran.
        waitFor("the geometry probe") { add.isFinishing }

        val probe = server.lastRequest("/wfs")!!
        assertEquals("GetFeature", probe.param("REQUEST"))
        // The probe asks for a single feature; its geometry decides the stored type.
        assertEquals("1", probe.param("COUNT"))
        val layer = GeoPackageStore.getWfsLayers(false).single { it.url.startsWith(server.baseUrl()) }
        assertEquals("parcels", layer.typeName)
        // The stored type for the polygon layer is expected to be 2.
        assertEquals(2, layer.geometryType)
        assertEquals(server.baseUrl() + "/wfs", layer.url)
    }

    // the map gets one overlay per visible online service; each tile is made of the four
    // tiles one zoom level deeper that its provider fetched
    @Test
    fun visibleServicesBecomeMapOverlaysThatFetchChildTiles() {
        GeoPackageStore.insertOnlineService(service(103, "Topo", server.baseUrl() + "/xyz"))
        GeoPackageStore.insertOnlineService(service(101, "World", server.baseUrl() + "/arcgis/rest/services/World/MapServer"))
        GeoPackageStore.insertOnlineService(service(103, "Hidden", server.baseUrl() + "/xyz").apply { isVisible = false })
        // A bare FragmentActivity only hosts the map fragment that mapIn adds.
        val map = mapIn(Robolectric.buildActivity(FragmentActivity::class.java).setup().get())

        MapHelper.addTileOverlays(app, map)

        // Only the two visible services get overlays; "Hidden" is skipped.
        assertEquals(2, map.tileOverlays.size)
        for (overlay in map.tileOverlays) {
            // Tile (1, 2) at zoom 2 has children at zoom 3 with columns 2–3 and rows 4–5. Each
            // child is 256 pixels, so the joined tile is 512 wide.
            assertEquals(512, overlay.getTile(1, 2, 2)!!.width)
        }
        // Paths are compared as sets, since the four children may be fetched in any order.
        val paths = server.requests().map { it.path }.toSet()
        assertEquals(setOf("/xyz/3/2/4.png", "/xyz/3/2/5.png", "/xyz/3/3/4.png", "/xyz/3/3/5.png"),
            paths.filter { it.startsWith("/xyz") }.toSet())
        val esri = "/arcgis/rest/services/World/MapServer/tile/3/"
        // The ArcGIS paths list row before column, so the same four children appear as 4/2, 5/2,
        // 4/3 and 5/3.
        assertEquals(setOf(esri + "4/2.png", esri + "5/2.png", esri + "4/3.png", esri + "5/3.png"),
            paths.filter { it.startsWith("/arcgis") }.toSet())
    }
}

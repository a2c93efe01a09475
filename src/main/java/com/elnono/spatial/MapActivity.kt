/*
 * Runs the map screen. onCreate sets the theme, wires the drawer, the map toolbar, the GPS panels
 * and the edit and measurement sessions, and registers MapEventHub listeners. It then adds
 * SpatialMapFragment and waits for onMapReady. Once the GoogleMap arrives, taps go to measuring
 * first, then vertex editing, then feature selection. Camera idle refreshes the coordinates,
 * reloads features through FeatureLoadTask and updates WFS layers. Zooms asked for while the map
 * is away are held in companion fields and applied by applyPendingAction from onResume or
 * onMapReady. Selection, the active GeoPackage and layer, srid, feature cache and overlays are
 * shared through MapitApp.
 */
package com.elnono.spatial

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import com.elnono.spatial.basemap.MapLayerController
import com.elnono.spatial.binding.MapActivityBinding
import com.elnono.spatial.geo.Point
import com.elnono.spatial.geo.WFS.WFSLayerManager
import com.elnono.spatial.geo.models.MapFeature
import com.elnono.spatial.geopackages.FeatureLoadTask
import com.elnono.spatial.geopackages.GeoPackageStore
import com.elnono.spatial.geopackages.ManageGeopackagesActivity
import com.elnono.spatial.geopackages.attributes.ManageAttributesActivity
import com.elnono.spatial.geopackages.styles.ManageStylesActivity
import com.elnono.spatial.gps.GpsLocationController
import com.elnono.spatial.gps.geometry.NavigationPanel
import com.elnono.spatial.gps.tracking.GPSTrackerReceiver
import com.elnono.spatial.gps.tracking.GPSTrackerService
import com.elnono.spatial.gps.tracking.TrackUpdate
import com.elnono.spatial.mapoverlays.offline.mbtiles.ManageOfflineMapsActivity
import com.elnono.spatial.mapoverlays.online.ManageOnlineServicesActivity
import com.elnono.spatial.mapstyles.GeocodeTask
import com.elnono.spatial.projectpoint.ProjectPointDialog
import com.elnono.spatial.sensors.SensorsActivity
import com.elnono.spatial.session.MapEventHub
import com.elnono.spatial.sessions.EditFeatureActivity
import com.elnono.spatial.sessions.EditPointGeometryDialog
import com.elnono.spatial.sessions.GeometryEditSession
import com.elnono.spatial.sessions.MeasurementSession
import com.elnono.spatial.settings.SettingsActivity
import com.elnono.spatial.utilities.AppUtils
import com.elnono.spatial.utilities.MapHelper
import com.elnono.spatial.utilities.MapUtils
import com.elnono.spatial.utilities.PreferenceStore
import com.elnono.spatial.externalrangefinder.RangeFinderDialogs
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.navigation.NavigationView
import mil.nga.geopackage.BoundingBox
import mil.nga.geopackage.features.user.FeatureRow
import mil.nga.geopackage.tiles.TileBoundingBoxUtils

/**
 * The start of the program and the map screen. It holds the map, the GPS controller and the
 * edit/measure/navigation sessions, and hands every action to the class that does it.
 */
class MapActivity : AppCompatActivity(), OnMapReadyCallback,
    NavigationView.OnNavigationItemSelectedListener, EditPointGeometryDialog.EditGeometryListener,
    ProjectPointDialog.PointSelectListener, ProjectPointDialog.FeatureSaveListener {

    /**
     * Set once in onCreate. updateEditToolbar dereferences it with !!, so that method must not run
     * before onCreate.
     */
    var binding: MapActivityBinding? = null
        private set
    /**
     * Null until onMapReady delivers the map. Most map methods below return early while it is
     * null.
     */
    var googleMap: GoogleMap? = null
        private set
    /**
     * Created in onCreate before the map exists. onMapReady reads it with !!, relying on that
     * order.
     */
    var gpsManager: GpsLocationController? = null
        private set
    /**
     * Shares measureLayout with measurementSession. Map taps reach it only when measuring is not
     * active.
     */
    var editSession: GeometryEditSession? = null
    private var rangeFinderDialogs: RangeFinderDialogs? = null
        private set
    /**
     * While active, it takes every map tap before editing or selection see it.
     */
    var measurementSession: MeasurementSession? = null
        private set
    /**
     * A press confirms the edits of editSession.
     */
    var actionButton: View? = null
        private set
    /**
     * Either the tapped point marker or shapeInfoMarker. The navigate and parcel-link toolbar
     * actions read its position.
     */
    var infoMarker: Marker? = null
    // the info marker made for a selected line or polygon
    private var shapeInfoMarker: Marker? = null
    /**
     * Cleared whenever a pending zoom or an external point moves the camera. The follow menu item
     * flips it and shows its state.
     */
    var centerOnGps = false

    // the feature selected on the map (also the target of navigation)
    var selectedFeature: MapFeature?
        get() = MapitApp.selectedFeature
        set(value) {
            // Kept in MapitApp, so the selection outlives this activity instance, and other code
            // reading MapitApp sees the same feature.
            MapitApp.selectedFeature = value
        }

    // the running track recording service, null when none runs
    var gpsServiceIntent: Intent? = null
        /**
         * Only toggleTrackRecording, setTrackingIntent and stopGpsService write it. While it is
         * non-null, the record button stops the service instead of starting one.
         */
        private set

    /**
     * Holds the cross layout, position button and logo image that onCreate hands it. It also
     * selects the base map source.
     */
    val layerController = MapLayerController()
    /**
     * Non-null from startNavigation until stopNavigation, while the panel receives GPS positions.
     */
    var navigationPanel: NavigationPanel? = null
        private set
    private var mapToolbar: Toolbar? = null
    /**
     * The latest feature load. A new load cancels it without interrupting (cancel(false));
     * onDestroy cancels it with interruption.
     */
    private var featureLoadTask: FeatureLoadTask? = null
    private var wfsLayerManager: WFSLayerManager? = null
    /**
     * The visible region the WFS layers were last shown or checked for. onCameraIdle compares the
     * new region against it.
     */
    private var wfsBounds: LatLngBounds? = null
    /**
     * Starts true, so the coordinates panel is shown until the menu item turns it off.
     */
    private var coordinatesShown = true
    /**
     * Index into styleNames. It starts at 0, so the first style press applies "silver" (index 1).
     */
    private var styleIndex = 0
    private var darkTheme = false

    /**
     * Companion state is static: it survives activity recreation, and other screens set zooms here
     * before the map shows again.
     */
    companion object {
        /**
         * Passed first to FeatureLoadTask.execute with each load.
         */
        private const val FEATURE_LIMIT = 1000
        // WFS layers reload when the view moves or grows by more than this many metres
        private const val WFS_UPDATE_METRES = 100
        /**
         * A chosen srid in this list makes loadCoordinateSystem load the shift grid.
         */
        private val jtskSrids = longArrayOf(5513, 5514, 2065, 8353)
        /**
         * Each name becomes the file name "gstyle-<name>.json" when the style menu item cycles.
         */
        private val styleNames = arrayOf("standard", "silver", "retro", "dark", "night", "aubergine")

        // base map source id (MapLayerController ids 0 to 14)
        private var mapSource = -1
        /**
         * Applied by applyPendingAction only when no pendingFeature is waiting.
         */
        private var pendingBounds: LatLngBounds? = null
        /**
         * Wins over pendingBounds: when both are set, only the feature zoom runs and the bounds
         * are dropped.
         */
        private var pendingFeature: FeatureRow? = null

        /**
         * onCameraIdle saves the camera position with this id. It stays -1 until some caller sets
         * it.
         */
        fun setMapSource(id: Int) {
            mapSource = id
        }

        fun getMapId(): Int = mapSource

        /**
         * Same as setMapSource; setActiveMapId below is a third name for it.
         */
        fun setMapId(id: Int) = setMapSource(id)

        fun setActiveMapId(id: Int) = setMapSource(id)

        /** The map zooms to these bounds when it shows again. */
        fun setBounds(bounds: LatLngBounds) {
            // Only stores the bounds. The zoom happens on the next onResume or onMapReady through
            // applyPendingAction.
            pendingBounds = bounds
        }

        /**
         * Same as setBounds.
         */
        fun setZoomBounds(bounds: LatLngBounds) = setBounds(bounds)

        /** The map zooms to this feature when it shows again. */
        fun zoomToFeature(row: FeatureRow) {
            // Stored only; applyPendingAction zooms to the row later.
            pendingFeature = row
        }

        /** The zoom waiting for the map to show again, or null. */
        fun pendingAction(): Any? = pendingFeature ?: pendingBounds
    }

    /**
     * The theme must be set before super.onCreate for the activity to use it. darkTheme is
     * remembered so onResume can recreate when the setting changes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        darkTheme = isDarkThemeChosen()
        setTheme(if (darkTheme) R.style.AppTheme_NoActionBar_Dark else R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
        // Other code reaches the map screen through MapitApp.mapActivity. onResume sets it again,
        // and onDestroy clears it only while it still points here.
        MapitApp.mapActivity = this

        val b = MapActivityBinding.inflate(layoutInflater)
        binding = b
        setContentView(b.root)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // app_name serves as both the open and close description of the drawer toggle.
        val toggle = ActionBarDrawerToggle(this, b.drawerLayout, toolbar, R.string.app_name, R.string.app_name)
        b.drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        b.navigationView.setNavigationItemSelectedListener(this)

        // The map toolbar's items go to onMapToolbarItem, apart from the options menu.
        mapToolbar = findViewById<Toolbar>(R.id.maptoolbar).also {
            it.inflateMenu(R.menu.map_toolbar_menu)
            it.setOnMenuItemClickListener { item -> onMapToolbarItem(item) }
        }
        actionButton = findViewById(R.id.actionButton)
        actionButton?.setOnClickListener { editSession?.confirmEdits() }

        // The layer controller gets its views now, before the map exists, so selectMapSource in
        // onMapReady can use them.
        layerController.crossLayout = findViewById<RelativeLayout>(R.id.crossLayout)
        layerController.positionButton = findViewById(R.id.gps_follow_on_off)
        layerController.setOverlayImage(findViewById<ImageView>(R.id.bingmaplogo))

        // Runs before the GeoPackage opens below.
        MapUtils.createAppDirectories()
        // unlicensed, the map's start makes the billing helper the later screens reuse and starts it:
        // the purchases are queried and the subscription prompts' OK reaches billing
        if (!com.elnono.spatial.config.Config.enabled && MapitApp.layerCache == null) {
            // The null check keeps a single helper across recreations of this activity, and
            // startBilling runs only when it is created.
            MapitApp.layerCache = com.elnono.spatial.config.BillingHelper.factory.getOrCreate(application).also { it.startBilling() }
        }

        // The controller is bound to its panels here. It gets the map later, in onMapReady.
        val gps = GpsLocationController(0)
        gpsManager = gps
        gps.bindRootView(findViewById(R.id.slidingPanel))
        gps.bindCoordsLayout(findViewById(R.id.layout_cords))
        gps.bindQualityLayout(findViewById(R.id.GNSSInfoOnMap))
        gps.bindSpeedAltitudeLayout(findViewById(R.id.layout_speed))
        gps.setStatusIcon(findViewById(R.id.bluetoothConnected))

        // One layout serves both sessions. The measurement session also gets the layer info text
        // view.
        val measureLayout = findViewById<LinearLayout>(R.id.layout_measure)
        editSession = GeometryEditSession(measureLayout)
        measurementSession = MeasurementSession(measureLayout, findViewById<TextView>(R.id.tv_layerInfo))

        // the active GeoPackage, its layer and (for S-JTSK) the shift grid
        MapitApp.openGeoPackage(MapUtils.findActiveGeopackage())
        // The layer info view is filled from the GeoPackage just opened.
        MapUtils.updateLayerInfoView(findViewById(R.id.layer_info))

        // The record button starts the tracking service, or stops it when one runs.
        b.recordOnOff.setOnClickListener { toggleTrackRecording() }
        // The position button flips the GPS on or off, judged by whether the detail panel is
        // visible.
        findViewById<View>(R.id.gps_follow_on_off).setOnClickListener {
            setGpsEnabled(gpsManager?.isDetailPanelVisible != true)
        }
        // The measure button toggles line measuring, because area is passed as false.
        findViewById<View>(R.id.measureMode).setOnClickListener { setMeasureMode(measurementSession?.isActive != true, false) }
        findViewById<View>(R.id.stopNavigateButton).setOnClickListener { stopNavigation() }

        // map events from the other screens
        val hub = MapEventHub.accessor.instance
        // The bounds event only stores pending bounds. It takes effect on the next onResume, or at
        // once if onMapReady has not yet run.
        hub.setBoundsListener(object : MapEventHub.BoundsListener {
            override fun onBounds(bounds: LatLngBounds) = setBounds(bounds)
        })
        // Showing the buttons container also drops the current selection; hiding it keeps the
        // selection.
        hub.setToggleListener(object : MapEventHub.ToggleListener {
            override fun onToggle(toggleView: Boolean) {
                findViewById<View>(R.id.buttonsContainer).visibility = if (toggleView) View.VISIBLE else View.GONE
                if (toggleView) clearSelection()
            }
        })
        // Any feature event reloads the visible features, clearing those drawn first. The feature
        // itself is not used.
        hub.setFeatureListener(object : MapEventHub.FeatureListener {
            override fun onFeature(feature: mil.nga.sf.geojson.Feature) = updateBoundingBox(true)
        })
        // The action event redraws all overlays of the active GeoPackage.
        hub.setActionListener(object : MapEventHub.ActionListener {
            override fun onAction() = refreshMapOverlays()
        })

        val fragment = SpatialMapFragment()
        // commitNow attaches the fragment synchronously, so getMapAsync is called on an attached
        // fragment.
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commitNow()
        fragment.getMapAsync(this)

        // Only on a fresh start. After a recreation the intent was already handled, and
        // onNewIntent handles later intents.
        if (savedInstanceState == null) handleExternalPoint(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The activity is reused, so the new intent's point is handled here instead of in
        // onCreate.
        handleExternalPoint(intent)
    }

    override fun onResume() {
        super.onResume()
        // Set again here, since another instance may have replaced or cleared it while this one
        // was in the background.
        MapitApp.mapActivity = this
        // Units and srid are read before anything is drawn, so coordinates and measurements use
        // the latest settings.
        loadCoordinateSystem()
        if (googleMap != null) refreshMapOverlays()
        // A changed theme recreates the activity and skips the redraw. Otherwise, with a map, the
        // features, toolbar, coordinates and style are refreshed.
        if (darkTheme != isDarkThemeChosen()) recreate() else if (googleMap != null) showCurrentState()
        // Without a map it returns at once, and the pending zoom waits for onMapReady.
        applyPendingAction()
    }

    /**
     * Back from another screen: the features are drawn again, the edit tools follow the active
     * layer, the coordinates panel shows the chosen system and the chosen map style applies.
     */
    private fun showCurrentState() {
        // Runs before the features reload, like in onMapReady.
        applyMapStyle()
        updateBoundingBox(true)
        updateEditToolbar()
        // Reached only with a non-null googleMap, because onResume checks it first.
        if (coordinatesShown) showCoordinates(googleMap!!.cameraPosition.target)
    }

    /** The theme switch of the General settings: the map screen takes the dark AppCompat theme. */
    private fun isDarkThemeChosen() = android.preference.PreferenceManager.getDefaultSharedPreferences(this)
        .getBoolean(getString(R.string.pref_theme_type), false)

    /** The Google map style chosen in the General settings, when one is. */
    private fun applyMapStyle() {
        // An empty value leaves the current style on the map.
        val style = PreferenceStore.getStringPref(R.string.gstyle, "")
        if (style.isNotEmpty()) MapitApp.mapSettings?.setStyleFileName(googleMap, style)
    }

    /**
     * The coordinate system chosen in the settings (its list value, or the custom EPSG code) for
     * the coordinates shown, and the length and area units of the measurements; the S-JTSK
     * systems load the shift grid.
     */
    private fun loadCoordinateSystem() {
        MapitApp.lengthUnit = com.elnono.spatial.simplegeotools.utils.LengthUnit.fromCode(
            PreferenceStore.getStringPref(R.string.pref_default_lengthUnit, "0").toInt())
        MapitApp.areaUnit = com.elnono.spatial.simplegeotools.utils.AreaUnit.fromCode(
            PreferenceStore.getStringPref(R.string.pref_default_area_unit, "1").toInt())
        // A non-numeric value parses to 0, which falls back to 4326 below. The value Int.MAX_VALUE
        // - 1 selects the custom code: stored 2147483646 with customEPSGCode "5514" gives srid
        // 5514, which is in jtskSrids, so the grid loads.
        var srid = PreferenceStore.getStringPref(R.string.pref_spatial_reference, "4326").toLongOrNull() ?: 0L
        if (srid == (Int.MAX_VALUE - 1).toLong()) {
            srid = PreferenceStore.getStringPref(R.string.customEPSGCode, "4326").toLongOrNull() ?: 0L
        }
        // Zero or negative codes become 4326.
        MapitApp.srid = if (srid > 0) srid else 4326L
        if (MapitApp.srid in jtskSrids) MapitApp.loadGridIfNeeded()
    }

    /**
     * Redraws the overlays of the active GeoPackage: its tile layers, the visible offline maps,
     * the online services and the visible WFS layers.
     */
    fun refreshMapOverlays() {
        // Does nothing before onMapReady.
        val map = googleMap ?: return
        val gp = MapitApp.geoPackage
        MapUtils.refreshOverlays(map, gp)
        MapUtils.updateLayerInfoView(findViewById(R.id.layer_info))
        // Old overlays are removed and the list emptied before new ones are added, so repeated
        // refreshes never stack tiles.
        for (overlay in MapitApp.visibleOverlays) overlay.remove()
        MapitApp.visibleOverlays.clear()
        if (gp != null) {
            MapUtils.addMbtilesOverlays(GeoPackageStore.getVisibleOfflineMaps(gp))
            MapHelper.addTileOverlays(this, map)
            // Replaces the shared WFS list. With no GeoPackage open the list is emptied, so
            // showLayers draws nothing.
            MapitApp.wfsLayers = GeoPackageStore.getWfsLayers(true)
        } else {
            MapitApp.wfsLayers.clear()
        }
        // Resets the comparison region, so the next camera idle measures movement from here.
        wfsBounds = map.projection.visibleRegion.latLngBounds
        // onMapReady creates the manager before calling this method, so the first refresh already
        // shows WFS layers.
        wfsLayerManager?.showLayers(MapitApp.wfsLayers, wfsBounds)
    }

    override fun onDestroy() {
        // Interrupts a load still running, so it does not touch a destroyed screen.
        featureLoadTask?.cancel(true)
        rangeFinderDialogs?.hide()
        // A newer instance, such as one after recreate, may already own the reference, so it is
        // cleared only if it is still this one.
        if (MapitApp.mapActivity === this) MapitApp.mapActivity = null
        super.onDestroy()
    }

    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        val gps = gpsManager!!
        gps.setMap(map)
        // The saved camera is restored before the base map and overlays are chosen.
        MapUtils.restoreCameraPosition(map, gps)
        // The stored base map id, defaulting to 0, which is the Google normal map in the menu
        // below.
        layerController.selectMapSource(PreferenceStore.getIntPref(R.string.lastUsedMapId, 0), map)
        // Must exist before refreshMapOverlays calls showLayers on it.
        wfsLayerManager = WFSLayerManager(this, map)
        refreshMapOverlays()
        updateEditToolbar()
        applyMapStyle()

        map.setOnCameraIdleListener { onCameraIdle() }
        map.setOnMapClickListener { onMapClick(it) }
        map.setOnMapLongClickListener { onMapLongClick(it) }
        // A vertex of the edited shape is tried first. If the marker is neither a vertex nor a
        // cached feature, false lets the map do its default marker handling.
        map.setOnMarkerClickListener { selectVertex(it) || selectFeature(MapitApp.featureCache[it.id], it) }
        // Lines get their info marker at the midpoint of their points, and polygons at their
        // centre.
        map.setOnPolylineClickListener { selectFeature(MapitApp.featureCache[it.id], null, MapHelper.midpointOf(it.points)) }
        map.setOnPolygonClickListener { selectFeature(MapitApp.featureCache[it.id], null, MapHelper.centerOf(it.points)) }
        map.setOnMarkerDragListener(vertexDragListener)
        // Opens the attribute form only for markers found in the feature cache.
        map.setOnInfoWindowClickListener { marker -> MapitApp.featureCache[marker.id]?.let { openFeatureForm(it) } }

        // Set before the pending zoom and the first feature load.
        MapitApp.mapsLoaded = true
        applyPendingAction()
        updateBoundingBox(true)
    }

    private fun onCameraIdle() {
        val map = googleMap ?: return
        val position = map.cameraPosition
        // Saved under the companion's mapSource id.
        MapUtils.saveCameraPosition(position, mapSource)
        // The scale bar is drawn from the zoom and the latitude of the centre.
        binding?.mapScaleView?.update(position.zoom, position.target.latitude)
        if (coordinatesShown) showCoordinates(position.target)
        // Without reload, the drawn features stay, and only those overlapping the new box are
        // handled.
        updateBoundingBox(false)
        val bounds = map.projection.visibleRegion.latLngBounds
        val old = wfsBounds
        val wfs = wfsLayerManager
        // WFS is checked only with an earlier region, a manager and at least one layer;
        // updateIfChanged compares it with the WFS_UPDATE_METRES threshold.
        if (old != null && wfs != null && MapitApp.wfsLayers.isNotEmpty()) {
            MapHelper.updateIfChanged(wfs, old, bounds, WFS_UPDATE_METRES)
        }
        // Recorded even when no update ran, so the next check starts from this region.
        wfsBounds = bounds
    }

    private fun showCoordinates(location: LatLng) {
        val display = MapUtils.formatLocation(location)
        findViewById<TextView>(R.id.tv_sr).text = display.projectionName
        findViewById<TextView>(R.id.tv_cords).text = display.oneLineDisplay
    }

    /**
     * A tap goes to measuring if active, else to editing if active, else clears the selection.
     */
    private fun onMapClick(point: LatLng) {
        val measure = measurementSession
        if (measure != null && measure.isActive) {
            // size - 1 is the new point's index: the third tap gets index 2.
            measure.points.add(point)
            measure.addVertexMarker(point, measure.points.size - 1)
            if (measure.isAreaMode) measure.drawPolygon() else measure.drawPolyline()
            return
        }
        val edit = editSession
        if (edit != null && edit.isEditing) {
            // Uses the same -1 index that addPoint and addPointAtPosition pass.
            edit.addVertex(Point(point.latitude, point.longitude), -1)
            updateEditToolbar()
            return
        }
        clearSelection()
    }

    private fun onMapLongClick(point: LatLng) {
        // Adds a vertex only while editing; otherwise a long press does nothing.
        if (editSession?.isEditing == true) {
            editSession?.addVertex(Point(point.latitude, point.longitude), -1)
        }
    }

    private fun selectFeature(feature: MapFeature?, marker: Marker?, at: LatLng? = null): Boolean {
        // A shape missing from the feature cache gives false, so a marker tap falls to the map's
        // default handling.
        if (feature == null) return false
        selectedFeature = feature
        // The previous shape info marker is removed each time, so at most one exists.
        shapeInfoMarker?.remove()
        // a tapped line or polygon gets an info marker with its label where the label goes
        shapeInfoMarker = if (marker == null && at != null) googleMap?.addMarker(MarkerOptions().position(at).title(feature.label)) else null
        // For a point, the tapped marker itself. For a shape, the marker just added, or null
        // without a map.
        infoMarker = marker ?: shapeInfoMarker
        // mapToolbar is set in onCreate before any map click can arrive.
        MapHelper.updateToolbarForFeature(mapToolbar!!, true, editSession?.isEditing == true, feature)
        infoMarker?.showInfoWindow()
        return true
    }

    /** Drops the selected feature and its info marker, and resets the action toolbar. */
    fun clearSelection() {
        selectedFeature = null
        infoMarker?.hideInfoWindow()
        infoMarker = null
        shapeInfoMarker?.remove()
        shapeInfoMarker = null
        // Still reflects whether editing is on, so the edit items stay correct after deselecting.
        mapToolbar?.let { MapHelper.updateToolbarForFeature(it, false, editSession?.isEditing == true, null) }
    }

    // ----- vertex editing -----

    /** A tap on a vertex of the edited shape selects it and offers Remove vertex. */
    private fun selectVertex(marker: Marker): Boolean {
        // False when the marker is not a vertex of the edited shape, letting the click listener
        // try selectFeature.
        if (editSession?.selectVertex(marker) != true) return false
        updateEditToolbar()
        return true
    }

    /** A dragged vertex of the edited shape moves where it is let go. */
    private val vertexDragListener = object : GoogleMap.OnMarkerDragListener {
        override fun onMarkerDragStart(marker: Marker) {
            // Selecting at drag start makes the check in onMarkerDragEnd pass for this marker.
            editSession?.selectVertex(marker)
        }

        override fun onMarkerDrag(marker: Marker) {}

        override fun onMarkerDragEnd(marker: Marker) {
            val edit = editSession ?: return
            // Other markers that are dragged do not move any vertex.
            if (edit.lastSelectedVertex != marker) return
            edit.moveVertex(marker)
            updateEditToolbar()
        }
    }

    /**
     * Loads the features of the visible layers inside the visible region; with reload the
     * features already drawn are cleared first.
     */
    fun updateBoundingBox(reload: Boolean) {
        val map = googleMap ?: return
        // The clear happens even with no GeoPackage open, so closing one empties the map.
        if (reload) MapUtils.clearMapData()
        if (MapitApp.geoPackage == null) return
        val bounds = map.projection.visibleRegion.latLngBounds
        // BoundingBox takes min longitude, min latitude, max longitude, max latitude, from the
        // south-west and north-east corners.
        val box = BoundingBox(bounds.southwest.longitude, bounds.southwest.latitude,
            bounds.northeast.longitude, bounds.northeast.latitude)
        // The visible box is shared through MapitApp.extent.
        MapitApp.extent = box
        gpsManager?.setVisibleBounds(bounds)
        if (!reload) MapUtils.removeOverlappingFeatures(box)
        // Before layout the container width is 0, so the screen width is used instead.
        val width = findViewById<View>(R.id.container).width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
        // The zoom is truncated to a whole level, so 14.7 gives the tolerance of zoom 14.
        val tolerance = TileBoundingBoxUtils.toleranceDistance(map.cameraPosition.zoom.toLong(), width)
        featureLoadTask?.cancel(false)
        // Loads up to FEATURE_LIMIT features of the box, simplified with the tolerance.
        featureLoadTask = FeatureLoadTask().also { it.execute(FEATURE_LIMIT, box, tolerance, true) }
    }

    private fun centerOn(latLng: LatLng) {
        // Moves without animation and keeps the current zoom.
        googleMap?.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(latLng))
    }

    private fun applyPendingAction() {
        // Without a map the requests stay stored until onMapReady.
        val map = googleMap ?: return
        val feature = pendingFeature
        val bounds = pendingBounds
        // Both are cleared before trying, so each request runs once, and bounds set alongside a
        // feature are dropped.
        pendingFeature = null
        pendingBounds = null
        try {
            if (feature != null) {
                centerOnGps = false
                MapHelper.zoomToRow(map, feature)
            } else if (bounds != null) {
                centerOnGps = false
                // 20 pixels of padding around the bounds.
                map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds, 20))
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            // the map is not laid out yet: the zoom waits until it has loaded
            pendingFeature = feature
            pendingBounds = bounds
            map.setOnMapLoadedCallback { applyPendingAction() }
        } catch (e: Exception) {
            // Any other failure drops the request.
            e.printStackTrace()
        }
    }

    // ----- GPS and track recording -----

    /** Switches the GPS panel and location updates on or off (the position button shows which). */
    fun setGpsEnabled(enabled: Boolean) {
        val gps = gpsManager ?: return
        gps.setDetailPanelVisible(enabled)
        findViewById<View>(R.id.slidingPanel).visibility = if (enabled) View.VISIBLE else View.GONE
        // Turning on applies the stored location source. Turning off stops the location sources.
        if (enabled) gps.setGpsMode(storedGpsMode()) else gps.updateLocationSources(false)
        // The white theme picks the white variants of the button drawables.
        val white = layerController.whiteTheme
        findViewById<View>(R.id.gps_follow_on_off).setBackgroundResource(
            if (enabled) {
                if (white) R.drawable.position_button_on_white else R.drawable.position_button_on
            } else {
                if (white) R.drawable.position_button_off_white else R.drawable.position_button_off
            }
        )
    }

    /**
     * The location source of the External GNSS settings: 1 Bluetooth with a receiver picked, 5 TCP,
     * 2 EOS, 3 Zeno, 4 Trimble, 6 SXblue, 7 external GNSS, 100 the NTRIP client, else 0 internal.
     */
    private fun storedGpsMode(): Int = when {
        // The first true branch wins. Bluetooth enabled with no receiver picked, and TCP on, gives
        // 5. Bluetooth and EOS both on with a receiver gives 1.
        PreferenceStore.getBooleanPref(R.string.bluetoothGPSEnabled, false) &&
            PreferenceStore.getStringPref(R.string.selectedExternalBluetoothGPS, "").isNotEmpty() -> 1
        PreferenceStore.getBooleanPref(R.string.bluetoothGPSTCPEnabled, false) -> 5
        PreferenceStore.getBooleanPref(R.string.useEOSConnect, false) -> 2
        PreferenceStore.getBooleanPref(R.string.useZenoConnect, false) -> 3
        PreferenceStore.getBooleanPref(R.string.useTrimbleTMM, false) -> 4
        PreferenceStore.getBooleanPref(R.string.useSXBlue, false) -> 6
        PreferenceStore.getBooleanPref(R.string.externalGNSS_SPace, false) -> 7
        PreferenceStore.getBooleanPref(R.string.mapitNTRIPClient, false) -> 100
        else -> 0
    }

    /** Keeps the map centred on the GPS position (auto-pan) or lets it rest. */
    private fun setFollowGps(follow: Boolean) {
        centerOnGps = follow
        MapitApp.mapSettings?.autoPanEnabled = follow
        // Centres at once only when a position is already known.
        if (follow) gpsManager?.currentLatLng?.let { centerOn(it) }
    }

    private fun toggleTrackRecording() {
        if (gpsServiceIntent != null) {
            stopGpsService()
            return
        }
        val intent = Intent(this, GPSTrackerService::class.java)
        // Track updates come back on the main looper through TrackUpdate.
        intent.putExtra("receiver", GPSTrackerReceiver(Handler(Looper.getMainLooper()), TrackUpdate(this)))
        // Stored so the next press stops this service.
        gpsServiceIntent = intent
        startService(intent)
        binding?.recordOnOff?.setBackgroundResource(R.drawable.record_r)
    }

    fun setTrackingIntent(intent: Intent?) {
        // Only the field changes. No service is started or stopped, and the record button keeps
        // its drawable.
        gpsServiceIntent = intent
    }

    /** Stops the track recording service. */
    fun stopGpsService() {
        // Does nothing to services if no intent is stored, but still resets the field and the
        // button.
        gpsServiceIntent?.let { stopService(it) }
        gpsServiceIntent = null
        binding?.recordOnOff?.setBackgroundResource(R.drawable.record_button_off)
    }

    /** A recorded track point: it becomes the next vertex of the feature being edited. */
    fun addPoint(point: Point) {
        val edit = editSession ?: return
        // Track points are ignored while no feature is being edited.
        if (edit.isEditing) edit.addVertex(point, -1)
    }

    // ----- measuring and navigation -----

    private fun setMeasureMode(active: Boolean, area: Boolean) {
        val measure = measurementSession ?: return
        // The mode is set before activation, so the session starts in the right mode.
        measure.isAreaMode = area
        measure.setActive(active)
    }

    /** Starts navigating from the current position to the selected feature. */
    fun startNavigation() {
        val map = googleMap ?: return
        // Needs a map and a selected feature; otherwise nothing starts.
        val target = selectedFeature ?: return
        // Any earlier panel is dismissed, so only one navigation runs.
        navigationPanel?.dismiss()
        val panel = NavigationPanel(this, map, target, gpsManager?.currentPoint)
        navigationPanel = panel
        // The panel receives GPS positions until stopNavigation passes null.
        gpsManager?.setPositionRecorder(panel)
        panel.startNavigation()
    }

    private fun stopNavigation() {
        navigationPanel?.dismiss()
        navigationPanel = null
        gpsManager?.setPositionRecorder(null)
    }

    // ----- external point (sockets service) -----

    private fun handleExternalPoint(intent: Intent?) {
        if (intent == null || !intent.getBooleanExtra("EXTERNAL_POINT", false)) return
        // Missing coordinates default to 0.0.
        val point = LatLng(intent.getDoubleExtra("LAT", 0.0), intent.getDoubleExtra("LON", 0.0))
        centerOnGps = false
        // Bounds of the single point centre the camera on it.
        pendingBounds = LatLngBounds(point, point)
        // From onCreate the map is not ready yet, so the bounds wait for onMapReady.
        applyPendingAction()
        // the point joins the active point layer as Add point adds one; its altitude and accuracy
        // go with the point details
        val layer = MapitApp.activeLayer ?: MapUtils.activateLayer(MapitApp.geoPackage) ?: return
        // Only layers of geometry type 0 take the point, as in addPointAtPosition.
        if (layer.geometryType != 0) return
        val measured = Point(point.latitude, point.longitude, intent.getDoubleExtra("ALT", 0.0))
        // A missing accuracy extra gives 0.0.
        measured.accuracyHorizontal = intent.getDoubleExtra("ACCURACY", 0.0)
        storePoint(layer.tableName, point, measured)
    }

    // ----- menus -----

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.map_menu, menu)
        val searchView = menu.findItem(R.id.map_search).actionView as SearchView?
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // The submitted text is geocoded with the search view passed to the task.
                GeocodeTask(searchView).start<Unit>(query)
                return true
            }

            // false leaves the default handling of typing unchanged.
            override fun onQueryTextChange(newText: String): Boolean = false
        })
        // The coordinates item shows the panel state kept across menu rebuilds.
        menu.findItem(R.id.map_coordinates).isChecked = coordinatesShown
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Runs each time the menu opens, so the checks reflect the current GPS, follow and measure
        // states.
        menu.findItem(R.id.map_gps)?.isChecked = gpsManager?.isDetailPanelVisible == true
        menu.findItem(R.id.map_follow)?.isChecked = centerOnGps
        menu.findItem(R.id.map_measure)?.isChecked = measurementSession?.isActive == true && measurementSession?.isAreaMode != true
        menu.findItem(R.id.map_measure_area)?.isChecked = measurementSession?.isActive == true && measurementSession?.isAreaMode == true
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val map = googleMap
        when (item.itemId) {
            R.id.map_gps -> setGpsEnabled(gpsManager?.isDetailPanelVisible != true)
            R.id.map_follow -> setFollowGps(!centerOnGps)
            // Becomes active unless line measuring is already on. Area mode on switches to line
            // measuring; line mode on turns measuring off.
            R.id.map_measure -> setMeasureMode(measurementSession?.isActive != true || measurementSession?.isAreaMode == true, false)
            // The area counterpart: line mode on switches to area, and area mode on turns
            // measuring off.
            R.id.map_measure_area -> setMeasureMode(measurementSession?.isActive != true || measurementSession?.isAreaMode != true, true)
            R.id.map_project_point -> {
                // from the GPS position while the GPS is on, else from the map centre
                val gps = gpsManager?.takeIf { it.isDetailPanelVisible }
                // With no GPS position and no map, the item is consumed without a dialog.
                val from = gps?.currentLatLng ?: map?.cameraPosition?.target ?: return true
                // with a rangefinder chosen in the Survey settings, its readings fill the dialog
                val dialog = if (PreferenceStore.getStringPref(R.string.selectedRangeFinder, "").isNotEmpty()) {
                    // Created on first use, then reused. onDestroy hides it.
                    val rangeFinder = rangeFinderDialogs ?: RangeFinderDialogs(this).also { rangeFinderDialogs = it }
                    rangeFinder.show()
                    ProjectPointDialog.createWithHandler(from.latitude, from.longitude, 0.0, "", 0, rangeFinder.handler!!)
                } else ProjectPointDialog.createWithCoordinates(from.latitude, from.longitude, 0.0, "", 0)
                dialog.show(supportFragmentManager, "projectPoint")
            }
            R.id.map_coordinates -> {
                coordinatesShown = !coordinatesShown
                item.isChecked = coordinatesShown
                findViewById<View>(R.id.layout_cords).visibility = if (coordinatesShown) View.VISIBLE else View.GONE
                if (coordinatesShown && map != null) showCoordinates(map.cameraPosition.target)
            }
            R.id.map_screenshot -> if (map != null) AppUtils.saveMapSnapshot(map)
            // Base map ids 0 to 4 and 14, the same ids selectMapSource takes in onMapReady.
            R.id.base_google_normal -> selectBaseMap(0)
            R.id.base_google_satellite -> selectBaseMap(1)
            R.id.base_google_hybrid -> selectBaseMap(2)
            R.id.base_google_terrain -> selectBaseMap(3)
            R.id.base_osm -> selectBaseMap(4)
            R.id.base_blank -> selectBaseMap(14)
            R.id.map_style -> {
                // Wraps around: index 5 goes back to 0, "standard".
                styleIndex = (styleIndex + 1) % styleNames.size
                MapitApp.mapSettings?.setStyleFileName(map, "gstyle-" + styleNames[styleIndex] + ".json")
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun selectBaseMap(id: Int) {
        val map = googleMap ?: return
        layerController.selectMapSource(id, map)
        // The camera is saved under the newly chosen id.
        MapUtils.saveCameraPosition(map.cameraPosition, id)
    }

    private fun onMapToolbarItem(item: MenuItem): Boolean {
        val feature = selectedFeature
        when (item.itemId) {
            R.id.back, R.id.removeVertex -> {
                // back removes the last vertex, and removeVertex removes the selected one; both
                // then refresh the toolbar.
                if (item.itemId == R.id.back) editSession?.removeLastVertex() else editSession?.removeSelectedVertex()
                updateEditToolbar()
            }
            R.id.stopEditing -> {
                editSession?.confirmEdits()
                updateEditToolbar()
            }
            R.id.editFeature -> if (feature != null) {
                // Points are edited in a dialog, while lines and polygons are edited on the map
                // through editSession.
                if (feature.googleMapShape?.shape is Marker) {
                    EditPointGeometryDialog.newInstance(feature).show(supportFragmentManager, "editPoint")
                } else {
                    editSession?.startEditing(feature)
                    updateEditToolbar()
                }
            }
            R.id.add_point -> addPointAtPosition()
            // add_poly starts a polygon, and add_line starts a line.
            R.id.add_line, R.id.add_poly -> startNewFeature(item.itemId == R.id.add_poly)
            R.id.navigateToFeature -> startNavigation()
            R.id.navigateToWaze -> infoMarker?.let { MapUtils.openWaze(this, it.position) }
            R.id.parcelaLink -> infoMarker?.let { MapUtils.openMarkerInBrowser(this, it) }
            else -> return false
        }
        return true
    }

    /** The action toolbar for the active layer's geometry type and the edit state. */
    private fun updateEditToolbar() {
        val toolbar = mapToolbar ?: return
        val layer = MapitApp.activeLayer
        val editing = editSession?.isEditing == true
        // A geometry type of -1 stands for no active layer. Remove vertex is offered only while
        // editing with a vertex selected.
        MapHelper.updateToolbarForMode(layer?.geometryType ?: -1, toolbar, binding!!.recordOnOff, editing, false, editing && editSession?.lastSelectedVertex != null)
    }

    /**
     * The GPS position when the GPS is on, else the map centre (the cross): a new vertex of the
     * edited feature, or a new point of the active point layer.
     */
    private fun addPointAtPosition() {
        val map = googleMap ?: return
        val gps = gpsManager
        // The GPS counts only with its panel visible and a known position.
        val gpsOn = gps != null && gps.isDetailPanelVisible && gps.currentLatLng != null
        val at = if (gpsOn) gps!!.currentLatLng else map.cameraPosition.target
        val edit = editSession
        // While editing, the position becomes a vertex and nothing is stored.
        if (edit != null && edit.isEditing) {
            edit.addVertex(Point(at.latitude, at.longitude), -1)
            return
        }
        val layer = MapitApp.activeLayer ?: return
        // Only geometry type 0 layers get a new point.
        if (layer.geometryType != 0) return
        // Averaging applies only to GPS positions, never to the map centre.
        if (gpsOn && PreferenceStore.getBooleanPref(R.string.isAveraging, false)) return averagePosition(gps!!, layer.tableName)
        // The measured point's details go with the point only when it comes from the GPS.
        storePoint(layer.tableName, at, if (gpsOn) gps!!.currentPoint else null)
    }

    /** A new point of a point layer at [at], with the measured point's details when there is one, drawn at once. */
    private fun storePoint(table: String, at: LatLng, measured: Point?) {
        // The GeoJSON position takes longitude first, then latitude.
        val feature = mil.nga.sf.geojson.Feature(mil.nga.sf.geojson.Point(mil.nga.sf.geojson.Position(at.longitude, at.latitude)))
        // Coordinates are given in srid 4326.
        GeometryEditSession.insertFeature(table, feature, 4326L, true, measured)
        // Reloads the visible features so the new point is drawn at once.
        updateBoundingBox(true)
    }

    /**
     * Averaging on in the Survey settings: the measuring dialog averages the chosen number of
     * fixes that reach the minimum accuracy (when one is set), and the averaged point is stored.
     */
    private fun averagePosition(gps: GpsLocationController, table: String) {
        // 10 samples and 5 for the accuracy when the settings are unset.
        gps.setMeasureSamples(PreferenceStore.getIntPref(R.string.averagingPointsNo, 10))
        // Unit "1" divides by 100, so 5 becomes 0.05; any other unit keeps 5.0.
        val perMetre = if (PreferenceStore.getStringPref(R.string.minAccuracyUnit, "0") == "1") 100.0 else 1.0
        gps.setTargetAccuracy(PreferenceStore.getIntPref(R.string.minAccuracyAllowed, 5) / perMetre)
        gps.setMeasureEnabled(true)
        val notifier = com.elnono.spatial.gps.capture.PositionNotifier.getInstance()
        // The listener removes itself on the first averaged fix, so only one point is stored.
        notifier.setListener { p ->
            notifier.setListener(null)
            // Dialog and map work are moved to the UI thread.
            runOnUiThread {
                gps.clearMeasureTask()
                gps.measureDialog?.dismiss()
                storePoint(table, LatLng(p.latitude, p.longitude), p)
            }
        }
        // The dialog is created after the listener is set, so no fix can arrive unheard.
        gps.createMeasureDialog()
    }

    /** The projected point: the map centres on it. */
    override fun onPointChosen(point: Point?) {
        if (point != null) centerOn(LatLng(point.latitude, point.longitude))
    }

    /** The projected point kept as a base point: stored in the base points layer and drawn. */
    override fun onFeatureSaved(feature: mil.nga.sf.geojson.Feature?, point: Point?) {
        if (feature == null) return
        // Stored in the "mapit_base_points" table, then drawn by a reload.
        GeometryEditSession.insertFeature("mapit_base_points", feature, 4326L, true, point)
        updateBoundingBox(true)
    }

    /** Starts drawing a new line or polygon of the active layer. */
    private fun startNewFeature(area: Boolean) {
        // Does nothing without an active layer.
        if (MapitApp.activeLayer == null) return
        val geometry: mil.nga.sf.geojson.Geometry = if (area) mil.nga.sf.geojson.Polygon() else mil.nga.sf.geojson.LineString()
        editSession?.startNewFeature(mil.nga.sf.geojson.Feature(geometry))
        updateEditToolbar()
    }

    private fun openFeatureForm(feature: MapFeature) {
        val intent = Intent(this, EditFeatureActivity::class.java)
        val b = Bundle()
        // The form gets the feature's id and table inside a bundle under the key "bundle".
        b.putLong("FEATUREID", feature.objectId)
        b.putString("FEATURETABLE", feature.layerInfo?.tableName)
        intent.putExtra("bundle", b)
        startActivity(intent)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val intent = when (item.itemId) {
            // TABID picks the tab: 0 for GeoPackages, 1 for layers.
            R.id.drawer_geopackages -> Intent(this, ManageGeopackagesActivity::class.java).putExtra("TABID", 0)
            R.id.drawer_layers -> Intent(this, ManageGeopackagesActivity::class.java).putExtra("TABID", 1)
            R.id.drawer_attributes -> Intent(this, ManageAttributesActivity::class.java)
            R.id.drawer_styles -> Intent(this, ManageStylesActivity::class.java)
            R.id.drawer_online_services -> Intent(this, ManageOnlineServicesActivity::class.java)
            R.id.drawer_offline_maps -> Intent(this, ManageOfflineMapsActivity::class.java)
            R.id.drawer_settings -> Intent(this, SettingsActivity::class.java)
            R.id.drawer_sensors -> Intent(this, SensorsActivity::class.java)
            else -> return false
        }
        // The drawer closes before the chosen screen starts.
        binding?.drawerLayout?.closeDrawer(GravityCompat.START)
        startActivity(intent)
        return true
    }
}

/*
 * Switches a Google map between its built-in map types and tile layers served through
 * MapitTileProvider, selected by an integer source id. selectMapSource passes the id to
 * MapActivity, then each branch clears overlays left by the previous source, picks a base map
 * type, adds up to three tile overlays ordered by zIndex, sets a zoom ceiling, shows or hides a
 * logo and applies a light or dark control theme. Afterwards it applies the type, loads a style
 * file for id 0 and zooms out to 18 when an overlay is active. overlayImage must be set first;
 * theme helpers swallow their own failures.
 */
package com.elnono.spatial.basemap

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import com.elnono.spatial.MapActivity
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.tiles.MapitTileProvider
import com.elnono.spatial.tiles.ServiceDefinition
import com.elnono.spatial.tiles.TileSources
import com.elnono.spatial.utilities.MapHelper

/**
 * Holds state across calls (the overlays added for the current source, the last chosen map type
 * and the control theme) so each selectMapSource call can undo what the previous one added.
 */
class MapLayerController {
    /**
     * Host views supplied by the caller; only the theme helpers change their backgrounds.
     */
    var crossLayout: RelativeLayout? = null
    var positionButton: Button? = null

    /**
     * One overlay per slot; clearOverlays removes each from the map and nulls it, so the zoom
     * check at the end only sees overlays of the current source.
     */
    private var extraOverlay: TileOverlay? = null
    private var baseOverlay: TileOverlay? = null
    private var labelOverlay: TileOverlay? = null
    private var vectorOverlay: TileOverlay? = null

    /**
     * True after the light theme was last applied, false after the dark one; only the theme
     * helpers change it.
     */
    var whiteTheme = false
        private set
    private var overlayImage: ImageView? = null
    /**
     * Kept across calls, so an id with no branch reapplies whatever type was set before.
     */
    private var mapTypeId = GoogleMap.MAP_TYPE_NORMAL

    fun setOverlayImage(image: ImageView?) {
        overlayImage = image
    }

    /**
     * Sets whiteTheme first, so the flag changes even when a null view, activity or gpsManager
     * makes the later lines throw; any such exception is printed and swallowed rather than
     * rethrown.
     */
    private fun applyDarkTheme(activity: MapActivity?) {
        try {
            whiteTheme = false
            crossLayout!!.setBackgroundResource(R.drawable.cross_b)

            // The position button shows an on or off drawable depending on whether the GPS manager
            // reports its detail panel visible.
            val gpsManager = activity!!.gpsManager!!
            if (gpsManager.isDetailPanelVisible) {
                positionButton!!.setBackgroundResource(R.drawable.position_button_on)
            } else {
                positionButton!!.setBackgroundResource(R.drawable.position_button_off)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Mirror of applyDarkTheme using the white drawables and setting whiteTheme true; chosen for
     * ids 1, 2, 6, 7 and 12.
     */
    private fun applyLightTheme(activity: MapActivity?) {
        try {
            whiteTheme = true
            crossLayout!!.setBackgroundResource(R.drawable.cross_w)

            val gpsManager = activity!!.gpsManager!!
            if (gpsManager.isDetailPanelVisible) {
                positionButton!!.setBackgroundResource(R.drawable.position_button_on_white)
            } else {
                positionButton!!.setBackgroundResource(R.drawable.position_button_off_white)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Called at the start of every branch so overlays from the previous source never stay stacked
     * under the new ones.
     */
    private fun clearOverlays() {
        baseOverlay?.remove()
        baseOverlay = null

        extraOverlay?.remove()
        extraOverlay = null

        labelOverlay?.remove()
        labelOverlay = null

        vectorOverlay?.remove()
        vectorOverlay = null
        // Dereferenced outside any try, so overlayImage must be set before selecting ids 0 to 14;
        // branches that show a logo make it visible again.
        overlayImage!!.visibility = View.GONE
    }

    /**
     * Rebuilds the map for the given source id in one pass; for ids 4 to 13 MapitApp.mapActivity
     * must be non-null, since activity is dereferenced with !! outside any try.
     */
    fun selectMapSource(id: Int, mMap: GoogleMap) {
        val accessors = MapitApp
        val activity = accessors.mapActivity

        // Runs before the branch, so the id is passed on even when no branch matches it.
        MapActivity.setMapSource(id)

        // 0-3 and 14 use Google's own map types, the rest add tile overlays on top
        when (id) {
            // Google base types add no overlays and keep a zoom ceiling of 24; road and terrain
            // get dark controls, satellite and hybrid light ones.
            0 -> {
                clearOverlays()
                mapTypeId = GoogleMap.MAP_TYPE_NORMAL

                applyDarkTheme(activity)
                mMap.setMaxZoomPreference(24f)
            }
            1 -> {
                clearOverlays()
                mapTypeId = GoogleMap.MAP_TYPE_SATELLITE

                applyLightTheme(activity)
                mMap.setMaxZoomPreference(24f)
            }
            2 -> {
                clearOverlays()
                mapTypeId = GoogleMap.MAP_TYPE_HYBRID

                applyLightTheme(activity)
                mMap.setMaxZoomPreference(24f)
            }
            3 -> {
                clearOverlays()
                mapTypeId = GoogleMap.MAP_TYPE_TERRAIN

                applyDarkTheme(activity)
                mMap.setMaxZoomPreference(24f)
            }
            // Tile sources switch the Google base to NONE and draw a single overlay at zIndex 10
            // with a lower zoom ceiling: 18 here, 19 for ids 5 to 8 and 10.
            4 -> {
                clearOverlays()
                mapTypeId = GoogleMap.MAP_TYPE_NONE

                // The application context, not the activity itself, is given to MapitTileProvider
                // and used to load the logo drawable.
                var context = activity!!.applicationContext
                val definition = TileSources.definitions.openStreetMap()
                val provider = MapitTileProvider(context, definition)

                val overlayOptions: TileOverlayOptions = TileOverlayOptions().tileProvider(provider).zIndex(10f)
                baseOverlay = mMap.addTileOverlay(overlayOptions)
                mMap.setMaxZoomPreference(18f)
                overlayImage!!.visibility = View.VISIBLE
                overlayImage!!.setImageDrawable(
                    ContextCompat.getDrawable(
                        activity.applicationContext,
                        R.drawable.osm_con
                    )
                )

                applyDarkTheme(activity)
            }
            5 -> {
                clearOverlays()
                mapTypeId = GoogleMap.MAP_TYPE_NONE

                var context = activity!!.applicationContext
                val definition = TileSources.definitions.bingRoad()
                val provider = MapitTileProvider(context, definition)

                val overlayOptions: TileOverlayOptions = TileOverlayOptions().tileProvider(provider).zIndex(10f)
                baseOverlay = mMap.addTileOverlay(overlayOptions)
                mMap.setMaxZoomPreference(19f)
                // The logo is shown only after the overlay is added, and stays visible until the
                // next clearOverlays.
                overlayImage!!.visibility = View.VISIBLE
                overlayImage!!.setImageDrawable(
                    ContextCompat.getDrawable(
                        activity.applicationContext,
                        R.drawable.bing_logo
                    )
                )

                applyDarkTheme(activity)
            }
            // Ids 6 and 7 repeat the id 5 steps with other definitions and the light theme.
            6 -> {
                clearOverlays()
                mapTypeId = GoogleMap.MAP_TYPE_NONE

                var context = activity!!.applicationContext
                val definition = TileSources.definitions.bingSatellite()
                val provider = MapitTileProvider(context, definition)

                val overlayOptions: TileOverlayOptions = TileOverlayOptions().tileProvider(provider).zIndex(10f)
                baseOverlay = mMap.addTileOverlay(overlayOptions)
                mMap.setMaxZoomPreference(19f)
                overlayImage!!.visibility = View.VISIBLE
                overlayImage!!.setImageDrawable(
                    ContextCompat.getDrawable(
                        activity.applicationContext,
                        R.drawable.bing_logo
                    )
                )

                applyLightTheme(activity)
            }
            7 -> {
                clearOverlays()
                mapTypeId = GoogleMap.MAP_TYPE_NONE

                var context = activity!!.applicationContext
                val definition = TileSources.definitions.bingHybrid()
                val provider = MapitTileProvider(context, definition)

                val overlayOptions: TileOverlayOptions = TileOverlayOptions().tileProvider(provider).zIndex(10f)
                baseOverlay = mMap.addTileOverlay(overlayOptions)
                mMap.setMaxZoomPreference(19f)

                overlayImage!!.visibility = View.VISIBLE
                overlayImage!!.setImageDrawable(
                    ContextCompat.getDrawable(
                        activity.applicationContext,
                        R.drawable.bing_logo
                    )
                )

                applyLightTheme(activity)
            }
            8 -> {
                clearOverlays()
                mapTypeId = GoogleMap.MAP_TYPE_NONE

                var context = activity!!.applicationContext
                val definition = TileSources.definitions.openStreetMapCon()
                val provider = MapitTileProvider(context, definition)

                val overlayOptions: TileOverlayOptions = TileOverlayOptions().tileProvider(provider).zIndex(10f)
                baseOverlay = mMap.addTileOverlay(overlayOptions)

                mMap.setMaxZoomPreference(19f)

                overlayImage!!.visibility = View.VISIBLE
                overlayImage!!.setImageDrawable(
                    ContextCompat.getDrawable(
                        activity.applicationContext,
                        R.drawable.osm_con
                    )
                )

                applyDarkTheme(activity)
            }
            // Unlike the other tile sources, keeps the NORMAL base type under the overlay and
            // shows no logo, since clearOverlays already hid the image.
            9 -> {
                clearOverlays()
                mapTypeId = GoogleMap.MAP_TYPE_NORMAL

                var context = activity!!.applicationContext
                val definition = TileSources.definitions.openStreetMapCycle()
                val provider = MapitTileProvider(context, definition)

                val overlayOptions: TileOverlayOptions = TileOverlayOptions().tileProvider(provider).zIndex(10f)
                baseOverlay = mMap.addTileOverlay(overlayOptions)

                mMap.setMaxZoomPreference(19f)

                applyDarkTheme(activity)
            }
            10 -> {
                clearOverlays()
                mapTypeId = GoogleMap.MAP_TYPE_NONE

                var context = activity!!.applicationContext
                val definition = TileSources.definitions.openStreetMapMapnik()
                val provider = MapitTileProvider(context, definition)

                val overlayOptions: TileOverlayOptions = TileOverlayOptions().tileProvider(provider).zIndex(10f)
                baseOverlay = mMap.addTileOverlay(overlayOptions)
                mMap.setMaxZoomPreference(19f)
                overlayImage!!.visibility = View.VISIBLE
                overlayImage!!.setImageDrawable(
                    ContextCompat.getDrawable(
                        activity.applicationContext,
                        R.drawable.osm_con
                    )
                )

                applyDarkTheme(activity)
            }
            // Builds two stacked overlays from ServiceDefinition objects with srid 109: the VECTOR
            // layer at zIndex 10 and the TEXT layer at 11, so labels draw above the base; zoom is
            // capped at 17.
            11 -> {
                clearOverlays()
                mapTypeId = GoogleMap.MAP_TYPE_NONE

                var definition = ServiceDefinition()
                definition.setSrid(109)
                definition.setLayerType("VECTOR")

                var context = activity!!.applicationContext
                var provider = MapitTileProvider(context, definition)
                var overlayOptions: TileOverlayOptions = TileOverlayOptions().tileProvider(provider).zIndex(10f)
                // baseOverlay holds the vector layer here, so the zoom check after the branch
                // still sees an active overlay.
                baseOverlay = mMap.addTileOverlay(overlayOptions)

                definition = ServiceDefinition()
                definition.setSrid(109)
                definition.setLayerType("TEXT")

                context = activity.applicationContext
                provider = MapitTileProvider(context, definition)
                overlayOptions = TileOverlayOptions().tileProvider(provider).zIndex(11f)
                labelOverlay = mMap.addTileOverlay(overlayOptions)

                mMap.setMaxZoomPreference(17f)
                overlayImage!!.visibility = View.VISIBLE
                overlayImage!!.setImageDrawable(
                    ContextCompat.getDrawable(
                        activity.applicationContext,
                        R.drawable.tianditu_logo
                    )
                )

                applyDarkTheme(activity)
            }
            // Three overlays: AERIAL base at 10, VECTOR_LAYERS at 11 kept in vectorOverlay, TEXT
            // labels at 12, each in its own slot so clearOverlays can later remove all three.
            12 -> {
                clearOverlays()
                mapTypeId = GoogleMap.MAP_TYPE_NONE

                var definition = ServiceDefinition()
                definition.setSrid(109)
                definition.setLayerType("AERIAL")

                var context = activity!!.applicationContext
                var provider = MapitTileProvider(context, definition)
                var overlayOptions: TileOverlayOptions = TileOverlayOptions().tileProvider(provider).zIndex(10f)
                baseOverlay = mMap.addTileOverlay(overlayOptions)

                definition = ServiceDefinition()
                definition.setSrid(109)
                definition.setLayerType("VECTOR_LAYERS")

                context = activity.applicationContext
                provider = MapitTileProvider(context, definition)
                overlayOptions = TileOverlayOptions().tileProvider(provider).zIndex(11f)
                vectorOverlay = mMap.addTileOverlay(overlayOptions)

                definition = ServiceDefinition()
                definition.setSrid(109)
                definition.setLayerType("TEXT")

                context = activity.applicationContext
                provider = MapitTileProvider(context, definition)
                overlayOptions = TileOverlayOptions().tileProvider(provider).zIndex(12f)
                labelOverlay = mMap.addTileOverlay(overlayOptions)

                mMap.setMaxZoomPreference(17f)
                overlayImage!!.visibility = View.VISIBLE
                overlayImage!!.setImageDrawable(
                    ContextCompat.getDrawable(
                        activity.applicationContext,
                        R.drawable.tianditu_logo
                    )
                )

                applyLightTheme(activity)
            }
            // Same three-layer stack as id 12, with a TERRAIN base and dark controls.
            13 -> {
                clearOverlays()
                mapTypeId = GoogleMap.MAP_TYPE_NONE

                var definition = ServiceDefinition()
                definition.setSrid(109)
                definition.setLayerType("TERRAIN")

                var context = activity!!.applicationContext
                var provider = MapitTileProvider(context, definition)
                var overlayOptions: TileOverlayOptions = TileOverlayOptions().tileProvider(provider).zIndex(10f)
                baseOverlay = mMap.addTileOverlay(overlayOptions)

                definition = ServiceDefinition()
                definition.setSrid(109)
                definition.setLayerType("VECTOR_LAYERS")

                context = activity.applicationContext
                provider = MapitTileProvider(context, definition)
                overlayOptions = TileOverlayOptions().tileProvider(provider).zIndex(11f)
                vectorOverlay = mMap.addTileOverlay(overlayOptions)

                definition = ServiceDefinition()
                definition.setSrid(109)
                definition.setLayerType("TEXT")

                context = activity.applicationContext
                provider = MapitTileProvider(context, definition)
                overlayOptions = TileOverlayOptions().tileProvider(provider).zIndex(12f)
                labelOverlay = mMap.addTileOverlay(overlayOptions)

                mMap.setMaxZoomPreference(17f)
                overlayImage!!.visibility = View.VISIBLE
                overlayImage!!.setImageDrawable(
                    ContextCompat.getDrawable(
                        activity.applicationContext,
                        R.drawable.tianditu_logo
                    )
                )

                applyDarkTheme(activity)
            }
            // Sets type NONE with no overlay and no logo, so neither Google base tiles nor any
            // tile layer is drawn.
            14 -> {
                clearOverlays()
                mapTypeId = GoogleMap.MAP_TYPE_NONE

                applyDarkTheme(activity)
                mMap.setMaxZoomPreference(24f)
            }
        }
        // Applied once after the branch; for ids with no branch, mapTypeId and the overlays stay
        // as they were.
        mMap.setMapType(mapTypeId)

        // The style file from mapSettings is loaded only for id 0, after the type is set;
        // mapSettings must then be non-null.
        if (id == 0) {
            MapHelper.loadStyleFromFile(mMap, accessors.mapSettings!!.styleFileName)
        }

        try {
            // Pulls the camera back when a tile overlay is active, as those sources cap zoom at 19
            // or lower; toInt truncates, so zoom 18.9 stays put while 19.2 animates to 18.
            // Failures here are printed and ignored.
            if (((extraOverlay != null) || (baseOverlay != null)) && (mMap.cameraPosition.zoom.toInt() > 18)) {
                mMap.animateCamera(CameraUpdateFactory.zoomTo(18f))
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}

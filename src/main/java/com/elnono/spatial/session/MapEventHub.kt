/*
 * Lazily created singleton that relays map events, such as refresh, toggle, feature, feature
 * location, layer change, bounds, action and field info, from senders to one listener per kind.
 * Each setter replaces any earlier listener of that kind. Callers reach the hub through
 * accessor.instance, which builds it on first use. The receiving component must register before
 * events are sent, because every notify method except notifyFieldInfo asserts that its listener is
 * non-null.
 */
package com.elnono.spatial.session

import com.google.android.gms.maps.model.LatLngBounds
import com.elnono.spatial.geo.Point
import com.elnono.spatial.geo.models.FieldInfo
import mil.nga.sf.geojson.Feature

class MapEventHub private constructor() {
    private var refreshListener: RefreshListener? = null
    private var fieldInfoListener: FieldInfoListener? = null
    private var featureLocationListener: FeatureLocationListener? = null
    private var featureListener: FeatureListener? = null
    private var selectionListener: SelectionListener? = null
    private var actionListener: ActionListener? = null
    private var layerListener: LayerListener? = null
    private var boundsListener: BoundsListener? = null
    private var toggleListener: ToggleListener? = null

    fun notifyFieldInfo(fieldInfo: FieldInfo) {
        // Field info is the only event dropped quietly when no listener is set; the other dispatch
        // methods throw in that case.
        if (fieldInfoListener != null)
            fieldInfoListener!!.onFieldInfo(fieldInfo)
    }

    fun refresh() {
        // Throws if no RefreshListener has been registered.
        refreshListener!!.onRefresh()
    }

    fun toggle(toggle: Boolean) {
        toggleListener!!.onToggle(toggle)
    }

    fun notifyFeatureLocation(feature: Feature, location: Point) {
        featureLocationListener!!.onFeatureLocation(feature, location)
    }

    fun notifyFeature(feature: Feature) {
        featureListener!!.onFeature(feature)
    }

    fun performAction() {
        actionListener!!.onAction()
    }

    /**
     * The layer name is passed through unchanged as onLayer's argument.
     */
    fun changeLayer(layerName: String) {
        layerListener!!.onLayer(layerName)
    }

    /**
     * Only one toggle listener is kept, so the latest registration receives every toggle.
     */
    fun setToggleListener(listener: ToggleListener) {
        this.toggleListener = listener
    }

    fun setFeatureLocationListener(listener: FeatureLocationListener) {
        featureLocationListener = listener
    }

    fun setSelectionListener(listener: SelectionListener) {
        selectionListener = listener
    }

    fun setFeatureListener(listener: FeatureListener) {
        featureListener = listener
    }

    fun setFieldInfoListener(listener: FieldInfoListener) {
        fieldInfoListener = listener
    }

    fun setRefreshListener(listener: RefreshListener) {
        refreshListener = listener
    }

    fun setActionListener(listener: ActionListener) {
        actionListener = listener
    }

    fun setLayerListener(listener: LayerListener) {
        layerListener = listener
    }

    fun setBoundsListener(listener: BoundsListener) {
        boundsListener = listener
    }

    fun notifyBounds(bounds: LatLngBounds) {
        // Throws if no BoundsListener has been registered; the bounds object is passed on as is.
        boundsListener!!.onBounds(bounds)
    }

    interface RefreshListener {
        fun onRefresh()
    }

    interface FieldInfoListener {
        fun onFieldInfo(feature: FieldInfo)
    }

    interface FeatureLocationListener {
        fun onFeatureLocation(feature: Feature, location: Point)
    }

    interface FeatureListener {
        fun onFeature(feature: Feature)
    }

    interface SelectionListener

    interface ActionListener {
        fun onAction()
    }

    interface LayerListener {
        fun onLayer(path: String)
    }

    interface BoundsListener {
        fun onBounds(bounds: LatLngBounds)
    }

    interface ToggleListener {
        fun onToggle(toggleView: Boolean)
    }

    class MapEventHubAccessor {
        val instance: MapEventHub
            get() {
                // The first access creates the hub, and every later call returns that same object.
                if (sInstance == null) {
                    sInstance = MapEventHub()
                }
                return sInstance!!
            }
    }

    companion object {
        private var sInstance: MapEventHub? = null

        @JvmField
        val accessor = MapEventHubAccessor()
    }
}

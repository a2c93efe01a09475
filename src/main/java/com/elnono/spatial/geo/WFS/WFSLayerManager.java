/*
 * Draws WFS layers on a Google Map through the activity's support loaders. showLayers saves the
 * layer list and bounds, removes what the last call drew and destroys its loaders, then restarts
 * one loader per layer with the list index as its ID. onCreateLoader builds each WFSLoader from
 * the saved bounds. onLoadFinished turns the fetched GeoJSON into a styled GeoJsonLayer on the map
 * and records it and its loader, so the next clearLayers can undo them.
 */
package com.elnono.spatial.geo.WFS;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.elnono.spatial.geo.mapsutils.geojson.GeoJsonLayer;
import com.elnono.spatial.geo.mapsutils.geojson.GeoJsonLineStringStyle;
import com.elnono.spatial.geo.mapsutils.geojson.GeoJsonPointStyle;
import com.elnono.spatial.geo.mapsutils.geojson.GeoJsonPolygonStyle;
import com.elnono.spatial.utilities.AppUtils;
import com.elnono.spatial.views.MarkerIcon;

import java.util.ArrayList;

/**
 * Helper class for loading and showing WFS layers
 */
public class WFSLayerManager {
    private AppCompatActivity activity;
    private GoogleMap map;
    /**
     * Layers drawn so far, which clearLayers removes from the map.
     */
    private ArrayList<GeoJsonLayer> layers = new ArrayList<>();
    /**
     * Loaders that delivered a result; only these are destroyed by clearLayers.
     */
    private ArrayList<Loader<ServiceInfo>> loaders=new ArrayList<>();
    private ArrayList<WFSLayerInfo> layerInfos;
    /**
     * Read by onCreateLoader, so it must be set before the loaders are restarted.
     */
    private LatLngBounds bounds;
    public WFSLayerManager(AppCompatActivity activity, GoogleMap map){
        this.activity = activity;
        this.map = map;
    }
    private void styleLayer(Context context,GeoJsonLayer layer,WFSLayerInfo layerInfo){
        // The dp sizes, the layer's icon size and 2.0, are converted to pixels for the current
        // screen, and the label is empty.
        MarkerIcon markerIcon = new MarkerIcon(layerInfo.getStrokeColor(),AppUtils.dpToPx(layerInfo.getIconSize(),context), layerInfo.getShape(),"",AppUtils.dpToPx(2.0F,context),7);
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(markerIcon.getBitmap());
        GeoJsonPointStyle geoJsonPointStyle = layer.getDefaultPointStyle();
        geoJsonPointStyle.setIcon(bitmapDescriptor);
        // An anchor of 0.5,0.5 puts the icon's centre, not its bottom edge, on the point.
        geoJsonPointStyle.setAnchor(0.5F,0.5F);
        GeoJsonLineStringStyle geoJsonLineStringStyle = layer.getDefaultLineStringStyle();
        geoJsonLineStringStyle.setColor(layerInfo.getStrokeColor());
        geoJsonLineStringStyle.setWidth(layerInfo.getStrokeWidth());
        GeoJsonPolygonStyle geoJsonPolygonStyle = layer.getDefaultPolygonStyle();
        geoJsonPolygonStyle.setFillColor(layerInfo.getFillColor());
        geoJsonPolygonStyle.setStrokeColor(layerInfo.getStrokeColor());
        geoJsonPolygonStyle.setStrokeWidth(layerInfo.getStrokeWidth());
    }
    private void clearLayers(){
        if(layers!=null && layers.size()>0){
            for(GeoJsonLayer layer:layers){
                layer.removeLayerFromMap();
            }
            layers.clear();
        }
        // Loader IDs are the list indexes used in showLayers, so destroying by ID stops each
        // earlier fetch.
        if(loaders!=null && loaders.size()>0){
            for(Loader<ServiceInfo> l:loaders){
                activity.getSupportLoaderManager().destroyLoader(l.getId());
            }
            loaders.clear();
        }
    }

    /**
     * Shows layers associated with layerInfos on the google map,
     * removing the previously shown layers first.
     * @param layerInfos array of {@link WFSLayerInfo} references
     * @param bounds extent to query in decimal degrees
     */
    public void showLayers(ArrayList<WFSLayerInfo> layerInfos, LatLngBounds bounds){
        this.layerInfos = layerInfos;
        this.bounds = bounds;
        // Runs before the loaders are started so that the previously shown layers are removed
        // first; restartLoader creates each loader again with the current bounds.
        clearLayers();
        int i=0;
        for(WFSLayerInfo layerInfo:this.layerInfos){
            try {
                Bundle bundle = new Bundle();
                bundle.putParcelable("LayerInfo", layerInfo);
                // restartLoader replaces any existing loader with this ID, so each layer is
                // fetched again with the new bounds.
                activity.getSupportLoaderManager().restartLoader(i, bundle, loaderCallbacks);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            i++;
        }
    }

    LoaderManager.LoaderCallbacks<ServiceInfo> loaderCallbacks = new LoaderManager.LoaderCallbacks<ServiceInfo>() {
        @Override
        public void onLoadFinished(@NonNull Loader<ServiceInfo> loader, ServiceInfo data) {
            // A null result, which WFSLoader returns when no fetch was made, draws nothing.
            if(data!=null){
                try {
                    // The loader is recorded before the layer is built, so it is destroyed on the
                    // next clear even if parsing or styling fails.
                    loaders.add(loader);
                    GeoJsonLayer geoJsonLayer = new GeoJsonLayer(map, data.getGeoJson(),data.getLayerInfo().getLayerId());
                    styleLayer(loader.getContext(),geoJsonLayer,data.getLayerInfo());
                    geoJsonLayer.addLayerToMap(data.getLayerInfo().getZIndex());
                    layers.add(geoJsonLayer);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<ServiceInfo> loader) {}

        @NonNull
        @Override
        public Loader<ServiceInfo> onCreateLoader(int id, @Nullable Bundle args) {
            // args is the bundle built in showLayers; the params map passed on is null, so
            // WFSClient builds its own.
            WFSLayerInfo layerInfo = args.getParcelable("LayerInfo");
            LatLngBounds bounds = WFSLayerManager.this.bounds;
            return new WFSLoader(WFSLayerManager.this.activity, layerInfo,null,bounds);
        }
    };
}

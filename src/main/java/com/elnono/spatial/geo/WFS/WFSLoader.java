/*
 * Runs one WFS fetch off the main thread as an AsyncTaskLoader and caches the result.
 * onStartLoading hands back the cached ServiceInfo and fetches only when none exists or the
 * content has changed. onStopLoading cancels a running load, and onReset drops the cache.
 */
package com.elnono.spatial.geo.WFS;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.google.android.gms.maps.model.LatLngBounds;

import java.util.HashMap;

import org.json.JSONObject;

public class WFSLoader extends AsyncTaskLoader<ServiceInfo> {
    private ServiceInfo result;
    WFSLayerInfo layerInfo;
    HashMap<String,String> params;
    public LatLngBounds bounds;

    /**
     * The params argument is not stored, so params stays null and fetchFeatures builds its own
     * map.
     */
    public WFSLoader(@NonNull Context context,WFSLayerInfo layerInfo,HashMap<String,String> params,LatLngBounds bounds) {
        super(context);
        this.layerInfo = layerInfo;
        this.bounds = bounds;
    }
    private void clearResult(ServiceInfo result){
        this.result = null;
    }
    @Nullable
    @Override
    public ServiceInfo loadInBackground() {
        WFSClient client = new WFSClient();
        // When the layer id is null no fetch is made and the previous result, possibly null, is
        // returned.
        if(this.layerInfo.getLayerId()!=null) {
            JSONObject jsonObject = client.fetchFeatures(this.layerInfo, this.params, this.bounds);
            this.result = new ServiceInfo(jsonObject, this.layerInfo);
        }
        return this.result;
    }

    @Override
    public void onCanceled(@Nullable ServiceInfo data) {
        super.onCanceled(data);
        clearResult(data);
    }

    @Override
    protected void onReset() {
        onStopLoading();
        if (this.result != null) {
            clearResult(this.result);
            this.result = null;
        }
    }

    @Override
    protected void onStartLoading() {
        if (this.result != null) {
            deliverResult(this.result);
        }
        if (takeContentChanged() || this.result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}

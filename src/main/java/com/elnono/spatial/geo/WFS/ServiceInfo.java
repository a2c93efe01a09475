/*
 * Pairs the GeoJSON that a WFS fetch returned with the layer settings used for it, so one loader
 * result carries both.
 */
package com.elnono.spatial.geo.WFS;

import org.json.JSONObject;

public class ServiceInfo {
    private JSONObject geoJson;
    private WFSLayerInfo layerInfo;
    public ServiceInfo(JSONObject geoJson, WFSLayerInfo layerInfo){
        this.layerInfo = layerInfo;
        this.geoJson = geoJson;
    }
    public JSONObject getGeoJson() {
        return geoJson;
    }

    public WFSLayerInfo getLayerInfo() {
        return layerInfo;
    }
}

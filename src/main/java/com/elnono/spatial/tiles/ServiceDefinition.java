/*
 * Holds one map service's settings as fields with defaults, which several accessor names share.
 * Settings round-trip through JSON: getDefinition writes each field under a snake_case key. The
 * JSONObject constructor reads the same keys back and keeps a field's default when its key is
 * absent. Code such as TileSources builds definitions directly with the no-argument constructor
 * and setters.
 */
package com.elnono.spatial.tiles;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One online (or offline) map service row of mapit_online_services. Callers reach the same
 * field under several names: url/baseUrl/serviceName/path, urlParameters/parameters/params,
 * serviceVersion/version, serviceType/type, srsId/srid/epsgCode, transparency/opacity/alpha
 * (0..255, 255 opaque), zIndex/order/position, visible/available, name/layerTitle,
 * layerName/layerType/layerId. Defaults follow the columns of mapit_online_services.
 */
public class ServiceDefinition {
    /**
     * Stays 0 unless set or read from JSON.
     */
    private long id;
    private String name = "";
    private String baseUrl = "";
    private String urlParameters = "";
    private String serviceVersion = "";
    /**
     * Defaults to -1, outside the type numbers TileSources sets (103 and 99).
     */
    private int serviceType = -1;
    /**
     * 3857 is the EPSG code of Web Mercator, the projection of XYZ and quadkey tile grids.
     */
    private int srsId = 3857;
    private boolean visible;
    private String imageryType = "";
    private String securityKey = "";
    /**
     * Defaults to 255, so a definition without a transparency key is fully opaque.
     */
    private int transparency = 255;
    private int zIndex;
    private String layerName = "";
    private String sourceName = "";

    public ServiceDefinition() {
    }

    /** Reads the object written by {@link #getDefinition()}. */
    public ServiceDefinition(JSONObject json) {
        // Each opt call falls back to the field's current value. A missing key, or a value that
        // cannot be read as the field's type, leaves the initializer default.
        id = json.optLong("id", id);
        name = json.optString("name", name);
        baseUrl = json.optString("base_url", baseUrl);
        urlParameters = json.optString("url_parameters", urlParameters);
        serviceVersion = json.optString("service_version", serviceVersion);
        serviceType = json.optInt("service_type", serviceType);
        srsId = json.optInt("srs_id", srsId);
        // Defaults to false, so a definition without a visible key starts hidden.
        visible = json.optBoolean("visible", visible);
        imageryType = json.optString("imagery_type", imageryType);
        securityKey = json.optString("security_key", securityKey);
        transparency = json.optInt("transparency", transparency);
        zIndex = json.optInt("zindex", zIndex);
        layerName = json.optString("layer_name", layerName);
        sourceName = json.optString("source_name", sourceName);
    }

    /** The whole definition as a JSON string (see the JSONObject constructor). */
    public String getDefinition() {
        JSONObject json = new JSONObject();
        // put with a null value removes the key, so a string field set to null is left out and
        // reads back as its default.
        try {
            json.put("id", id);
            json.put("name", name);
            json.put("base_url", baseUrl);
            json.put("url_parameters", urlParameters);
            json.put("service_version", serviceVersion);
            json.put("service_type", serviceType);
            json.put("srs_id", srsId);
            json.put("visible", visible);
            json.put("imagery_type", imageryType);
            json.put("security_key", securityKey);
            json.put("transparency", transparency);
            json.put("zindex", zIndex);
            json.put("layer_name", layerName);
            json.put("source_name", sourceName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    /**
     * An alias of name, so writing through either setter changes both getters.
     */
    public String getLayerTitle() { return name; }
    public void setLayerTitle(String title) { this.name = title; }

    public String getBaseUrl() { return baseUrl; }
    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }
    /**
     * url, serviceName and path all read or write baseUrl; setPath has no matching getter.
     */
    public String getUrl() { return baseUrl; }
    public void setUrl(String url) { this.baseUrl = url; }
    public String getServiceName() { return baseUrl; }
    public void setServiceName(String serviceName) { this.baseUrl = serviceName; }
    public void setPath(String path) { this.baseUrl = path; }

    public String getUrlParameters() { return urlParameters; }
    public void setUrlParameters(String urlParameters) { this.urlParameters = urlParameters; }
    /**
     * getParameters and setParams pair up over urlParameters.
     */
    public String getParameters() { return urlParameters; }
    public void setParams(String params) { this.urlParameters = params; }

    public String getServiceVersion() { return serviceVersion; }
    public void setServiceVersion(String serviceVersion) { this.serviceVersion = serviceVersion; }
    public String getVersion() { return serviceVersion; }
    public void setVersion(String version) { this.serviceVersion = version; }

    public int getServiceType() { return serviceType; }
    public void setServiceType(int serviceType) { this.serviceType = serviceType; }
    /**
     * setType has no getter of its own; read the value with getServiceType.
     */
    public void setType(int type) { this.serviceType = type; }

    public int getSrsId() { return srsId; }
    public void setSrsId(int srsId) { this.srsId = srsId; }
    public void setSrid(int srid) { this.srsId = srid; }
    /**
     * A read-only alias; set the value through setSrsId or setSrid.
     */
    public int getEpsgCode() { return srsId; }

    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    /**
     * Reads the visible flag; no setAvailable exists, so it changes through setVisible.
     */
    public boolean isAvailable() { return visible; }

    public String getImageryType() { return imageryType; }
    public void setImageryType(String imageryType) { this.imageryType = imageryType; }

    public String getSecurityKey() { return securityKey; }
    public void setSecurityKey(String securityKey) { this.securityKey = securityKey; }

    public int getTransparency() { return transparency; }
    public void setTransparency(int transparency) { this.transparency = transparency; }
    /**
     * opacity and alpha are this one field: setAlpha(128) makes getOpacity and getTransparency
     * both return 128.
     */
    public int getOpacity() { return transparency; }
    public void setAlpha(int alpha) { this.transparency = alpha; }

    public int getZIndex() { return zIndex; }
    public void setZIndex(int zIndex) { this.zIndex = zIndex; }
    /**
     * order and position both write zIndex, and getPosition reads it.
     */
    public void setOrder(int order) { this.zIndex = order; }
    public int getPosition() { return zIndex; }
    public void setPosition(int position) { this.zIndex = position; }

    public String getLayerName() { return layerName; }
    /**
     * layerType and layerId are this field; TileSources writes r, a or h into it through
     * setLayerId for its Bing sources.
     */
    public String getLayerType() { return layerName; }
    public void setLayerType(String layerType) { this.layerName = layerType; }
    public String getLayerId() { return layerName; }
    public void setLayerId(String layerId) { this.layerName = layerId; }

    public String getSourceName() { return sourceName; }
    public void setSourceName(String sourceName) { this.sourceName = sourceName; }
}

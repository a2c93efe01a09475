/*
 * Holds a WFS service's title, URL, name, description and layer list as plain mutable fields, each
 * starting as an empty string or an empty list rather than null.
 */
package com.elnono.spatial.geo.WFS;

import java.util.ArrayList;

/**
 * Data object which encapsulates WFS catalog/service info
 */
public class WFSCatalog {
    private String title = "";
    private String serviceUrl = "";
    private String serviceName = "";
    private ArrayList<WFSLayerInfo> layers = new ArrayList<>();
    private String description = "";

    public String getDescription() {
        return description;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it show up in this catalog.
     */
    public ArrayList<WFSLayerInfo> getLayers() {
        return layers;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getTitle() {
        return title;
    }

    public void setLayers(ArrayList<WFSLayerInfo> layers) {
        this.layers = layers;
    }
    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    /**
     * Writes the description field, the value that getDescription returns.
     */
    public void setLegacyValue(String value) {
        this.description = value;
    }
}

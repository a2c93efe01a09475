package com.elnono.spatial.geo.mapsutils.kml;

import com.elnono.spatial.geo.mapsutils.Geometry;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A KML Placemark: its geometry (null when it has none) and its properties (name, description and
 * ExtendedData values), in document order.
 */
public class KmlPlacemark {
    private final Geometry geometry;
    private final Map<String, String> properties;

    public KmlPlacemark(Geometry geometry, Map<String, String> properties) {
        this.geometry = geometry;
        this.properties = properties != null ? properties : new LinkedHashMap<String, String>();
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public boolean hasGeometry() {
        return geometry != null;
    }

    public Iterable<String> getPropertyKeys() {
        return properties.keySet();
    }

    public String getProperty(String keyValue) {
        return properties.get(keyValue);
    }

    public boolean hasProperty(String keyValue) {
        return properties.containsKey(keyValue);
    }

    public boolean hasProperties() {
        return !properties.isEmpty();
    }
}

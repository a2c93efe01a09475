/*
 * Holds one parsed feature: a geometry that can be replaced after construction, plus an id,
 * properties and table name fixed at construction. The property map is kept as given, not copied.
 */
package com.elnono.spatial.geo.mapsutils.geojson;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A GeoJSON feature: a geometry (may be null), an id, properties in document order and the name of
 * the table or layer it was read for.
 */
public class GeoJsonFeature {
    private GeoJsonGeometry geometry;
    private final String id;
    private final Map<String, Object> properties;
    private final String tableName;

    public GeoJsonFeature(GeoJsonGeometry geometry, String id, Map<String, Object> properties, String tableName) {
        this.geometry = geometry;
        this.id = id;
        // A null map becomes an empty one, so property lookups never fail on null.
        this.properties = properties != null ? properties : new LinkedHashMap<String, Object>();
        this.tableName = tableName;
    }

    public GeoJsonGeometry getGeometry() {
        return geometry;
    }

    public void setGeometry(GeoJsonGeometry geometry) {
        this.geometry = geometry;
    }

    public boolean hasGeometry() {
        return geometry != null;
    }

    public String getId() {
        return id;
    }

    public String getTableName() {
        return tableName;
    }

    public Iterable<String> getPropertyKeys() {
        return properties.keySet();
    }

    public Object getProperty(String property) {
        // Returns null both for a missing key and for a key stored with null; hasProperty tells
        // them apart.
        return properties.get(property);
    }

    public boolean hasProperty(String property) {
        return properties.containsKey(property);
    }

    public boolean hasProperties() {
        return !properties.isEmpty();
    }
}

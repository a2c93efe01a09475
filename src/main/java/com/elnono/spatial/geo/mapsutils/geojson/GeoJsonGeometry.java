package com.elnono.spatial.geo.mapsutils.geojson;

import com.elnono.spatial.geo.mapsutils.Geometry;

/**
 * A GeoJSON geometry; its type is the GeoJSON type name, e.g. "Point" or "MultiPolygon".
 */
public interface GeoJsonGeometry<T> extends Geometry<T> {
    default String getType() {
        return getGeometryType();
    }
}

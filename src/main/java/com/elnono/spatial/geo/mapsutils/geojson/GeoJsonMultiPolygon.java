/*
 * MultiPolygon geometry: an ordered list of polygons, stored as given without copying. Null is
 * rejected and an empty list is accepted; GeoJsonLayer draws each polygon separately.
 */
package com.elnono.spatial.geo.mapsutils.geojson;

import java.util.List;

public class GeoJsonMultiPolygon implements GeoJsonGeometry<List<GeoJsonPolygon>> {
    private final List<GeoJsonPolygon> polygons;

    public GeoJsonMultiPolygon(List<GeoJsonPolygon> polygons) {
        if (polygons == null) {
            throw new IllegalArgumentException("Polygons cannot be null");
        }
        this.polygons = polygons;
    }

    @Override
    public String getGeometryType() {
        return "MultiPolygon";
    }

    public List<GeoJsonPolygon> getPolygons() {
        return polygons;
    }
}

/*
 * MultiPoint geometry: an ordered list of points, stored as given without copying. Null is
 * rejected and an empty list is accepted; GeoJsonLayer draws one marker per point.
 */
package com.elnono.spatial.geo.mapsutils.geojson;

import java.util.List;

public class GeoJsonMultiPoint implements GeoJsonGeometry<List<GeoJsonPoint>> {
    private final List<GeoJsonPoint> points;

    public GeoJsonMultiPoint(List<GeoJsonPoint> points) {
        if (points == null) {
            throw new IllegalArgumentException("Points cannot be null");
        }
        this.points = points;
    }

    @Override
    public String getGeometryType() {
        return "MultiPoint";
    }

    public List<GeoJsonPoint> getPoints() {
        return points;
    }
}

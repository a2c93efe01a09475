/*
 * LineString geometry: an ordered list of positions, stored as given without copying. Null is
 * rejected but an empty list is accepted; GeoJsonLayer draws it as one polyline.
 */
package com.elnono.spatial.geo.mapsutils.geojson;

import java.util.List;

public class GeoJsonLineString implements GeoJsonGeometry<List<GeoJsonCoordinate>> {
    private final List<GeoJsonCoordinate> coordinates;

    public GeoJsonLineString(List<GeoJsonCoordinate> coordinates) {
        if (coordinates == null) {
            throw new IllegalArgumentException("Coordinates cannot be null");
        }
        this.coordinates = coordinates;
    }

    @Override
    public String getGeometryType() {
        return "LineString";
    }

    public List<GeoJsonCoordinate> getCoordinates() {
        return coordinates;
    }
}

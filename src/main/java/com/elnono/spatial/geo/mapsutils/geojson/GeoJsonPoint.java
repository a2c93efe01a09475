/*
 * Point geometry around one coordinate, which must not be null and is kept as given. GeoJsonLayer
 * places a marker at it, reading x as longitude and y as latitude.
 */
package com.elnono.spatial.geo.mapsutils.geojson;

public class GeoJsonPoint implements GeoJsonGeometry<GeoJsonCoordinate> {
    private final GeoJsonCoordinate coordinates;

    public GeoJsonPoint(GeoJsonCoordinate coordinates) {
        if (coordinates == null) {
            throw new IllegalArgumentException("Coordinates cannot be null");
        }
        this.coordinates = coordinates;
    }

    @Override
    public String getGeometryType() {
        return "Point";
    }

    public GeoJsonCoordinate getCoordinates() {
        return coordinates;
    }
}

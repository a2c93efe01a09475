/*
 * Adapts a GeoJSON polygon's rings of GeoJsonCoordinate to the LatLng lists that DataPolygon asks
 * for. The ring list is kept as given; getOuterBoundaryCoordinates converts ring 0 and
 * getInnerBoundaryCoordinates converts rings 1 onward, both building new lists through toLatLngs
 * on every call.
 */
package com.elnono.spatial.geo.mapsutils.geojson;

import com.elnono.spatial.geo.mapsutils.DataPolygon;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Rings of a polygon: the first is the outer boundary, the others are holes.
 */
public class GeoJsonPolygon implements GeoJsonGeometry,
        DataPolygon<List<List<GeoJsonCoordinate>>> {
    private final List<List<GeoJsonCoordinate>> coordinates;

    public GeoJsonPolygon(List<List<GeoJsonCoordinate>> coordinates) {
        if (coordinates == null) {
            throw new IllegalArgumentException("Coordinates cannot be null");
        }
        this.coordinates = coordinates;
    }

    @Override
    public String getGeometryType() {
        return "Polygon";
    }

    public List<List<GeoJsonCoordinate>> getCoordinates() {
        return coordinates;
    }

    @Override
    public List<LatLng> getOuterBoundaryCoordinates() {
        // No rings gives an empty outer boundary rather than an index error.
        if (coordinates.isEmpty()) {
            return new ArrayList<>();
        }
        return toLatLngs(coordinates.get(0));
    }

    @Override
    public List<List<LatLng>> getInnerBoundaryCoordinates() {
        List<List<LatLng>> holes = new ArrayList<>();
        // Starting at 1 skips the outer ring; with zero or one ring the result is empty.
        for (int i = 1; i < coordinates.size(); i++) {
            holes.add(toLatLngs(coordinates.get(i)));
        }
        return holes;
    }

    /** x is the longitude and y the latitude. */
    static List<LatLng> toLatLngs(List<GeoJsonCoordinate> ring) {
        List<LatLng> latLngs = new ArrayList<>();
        for (GeoJsonCoordinate c : ring) {
            // LatLng takes latitude first, so y and x swap: x 13.4, y 52.5 becomes LatLng(52.5,
            // 13.4).
            latLngs.add(new LatLng(c.getY(), c.getX()));
        }
        return latLngs;
    }
}

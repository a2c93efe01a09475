/*
 * Wraps one KML point for the geometry interface: getGeometryObject hands out the LatLng, and the
 * altitude travels beside it, outside the LatLng.
 */
package com.elnono.spatial.geo.mapsutils.kml;

import com.elnono.spatial.geo.mapsutils.Geometry;
import com.google.android.gms.maps.model.LatLng;

/**
 * A KML Point; the altitude is null when the coordinates have none.
 */
public class KmlPoint implements Geometry<LatLng> {
    private final LatLng coordinates;
    private final Double altitude;

    public KmlPoint(LatLng coordinates, Double altitude) {
        // Fails fast, so getGeometryObject can never return null to its callers.
        if (coordinates == null) {
            throw new IllegalArgumentException("Coordinates cannot be null");
        }
        this.coordinates = coordinates;
        this.altitude = altitude;
    }

    @Override
    public String getGeometryType() {
        return "Point";
    }

    public LatLng getGeometryObject() {
        return coordinates;
    }

    public Double getAltitude() {
        return altitude;
    }
}

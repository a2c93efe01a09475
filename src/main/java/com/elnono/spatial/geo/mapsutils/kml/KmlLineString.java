/*
 * Wraps the vertices of a KML LineString as LatLng values together with their altitudes; KmlParser
 * adds one altitude for each coordinate tuple that has a third value.
 */
package com.elnono.spatial.geo.mapsutils.kml;

import com.elnono.spatial.geo.mapsutils.Geometry;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A KML LineString; altitudes hold one value per vertex, or none when the coordinates have none.
 */
public class KmlLineString implements Geometry<List<LatLng>> {
    private final List<LatLng> coordinates;
    private final List<Double> altitudes;

    public KmlLineString(List<LatLng> coordinates, List<Double> altitudes) {
        if (coordinates == null) {
            throw new IllegalArgumentException("Coordinates cannot be null");
        }
        this.coordinates = coordinates;
        // A null altitude list becomes an empty one, so getAltitudes never returns null.
        this.altitudes = altitudes != null ? altitudes : new ArrayList<Double>();
    }

    @Override
    public String getGeometryType() {
        return "LineString";
    }

    public List<LatLng> getGeometryObject() {
        return coordinates;
    }

    public List<Double> getAltitudes() {
        return altitudes;
    }
}

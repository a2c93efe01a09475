/*
 * Keeps a polygon's rings as given and exposes them in two ways: separately through the
 * DataPolygon getters, or as one ring list from getGeometryObject, where index 0 is always the
 * outer boundary.
 */
package com.elnono.spatial.geo.mapsutils.kml;

import com.elnono.spatial.geo.mapsutils.DataPolygon;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A KML Polygon: one outer boundary and any number of inner boundaries.
 */
public class KmlPolygon implements DataPolygon<ArrayList<ArrayList<LatLng>>> {
    private final List<LatLng> outerBoundaryCoordinates;
    private final List<List<LatLng>> innerBoundaryCoordinates;

    public KmlPolygon(List<LatLng> outerBoundaryCoordinates, List<List<LatLng>> innerBoundaryCoordinates) {
        // A polygon needs its outer ring, but missing inner rings become an empty list, so neither
        // getter returns null.
        if (outerBoundaryCoordinates == null) {
            throw new IllegalArgumentException("Outer boundary coordinates cannot be null");
        }
        this.outerBoundaryCoordinates = outerBoundaryCoordinates;
        this.innerBoundaryCoordinates = innerBoundaryCoordinates != null
                ? innerBoundaryCoordinates : new ArrayList<List<LatLng>>();
    }

    @Override
    public String getGeometryType() {
        return "Polygon";
    }

    /** The outer boundary first, then the inner ones. */
    public List<List<LatLng>> getGeometryObject() {
        // A new list is built on each call, so adding rings to it leaves the polygon unchanged;
        // the ring lists themselves are the stored ones.
        List<List<LatLng>> rings = new ArrayList<>();
        rings.add(outerBoundaryCoordinates);
        rings.addAll(innerBoundaryCoordinates);
        return rings;
    }

    @Override
    public List<LatLng> getOuterBoundaryCoordinates() {
        return outerBoundaryCoordinates;
    }

    @Override
    public List<List<LatLng>> getInnerBoundaryCoordinates() {
        return innerBoundaryCoordinates;
    }
}

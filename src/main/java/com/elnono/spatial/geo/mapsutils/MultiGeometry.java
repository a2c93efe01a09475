/*
 * Groups geometries of mixed types as one Geometry. The constructor copies the given list, so
 * later changes to the caller's list do not show here, while getGeometryObject returns the
 * internal copy itself.
 */
package com.elnono.spatial.geo.mapsutils;

import java.util.List;

/**
 * A collection of geometries of any type, e.g. a KML MultiGeometry.
 */
public class MultiGeometry implements Geometry<List<Geometry>> {
    private final List<Geometry> geometries;

    public MultiGeometry(List<? extends Geometry> geometries) {
        if (geometries == null) {
            throw new IllegalArgumentException("Geometries cannot be null");
        }
        this.geometries = new java.util.ArrayList<Geometry>(geometries);
    }

    @Override
    public String getGeometryType() {
        return "MultiGeometry";
    }

    public List<Geometry> getGeometryObject() {
        return geometries;
    }
}

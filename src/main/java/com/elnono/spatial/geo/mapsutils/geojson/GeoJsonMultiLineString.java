/*
 * MultiLineString geometry: an ordered list of line strings, stored as given without copying. Null
 * is rejected, an empty list is accepted, and GeoJsonLayer draws each member as its own polyline.
 */
package com.elnono.spatial.geo.mapsutils.geojson;

import java.util.List;

public class GeoJsonMultiLineString implements GeoJsonGeometry<List<GeoJsonLineString>> {
    private final List<GeoJsonLineString> lineStrings;

    public GeoJsonMultiLineString(List<GeoJsonLineString> lineStrings) {
        if (lineStrings == null) {
            throw new IllegalArgumentException("Line strings cannot be null");
        }
        this.lineStrings = lineStrings;
    }

    @Override
    public String getGeometryType() {
        return "MultiLineString";
    }

    public List<GeoJsonLineString> getLineStrings() {
        return lineStrings;
    }
}

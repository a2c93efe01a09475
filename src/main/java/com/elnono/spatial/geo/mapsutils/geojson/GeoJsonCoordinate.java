package com.elnono.spatial.geo.mapsutils.geojson;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One GeoJSON position: x (longitude or easting), y (latitude or northing) and z, which is 0 when
 * the position has no third value.
 */
public class GeoJsonCoordinate {
    private final double x;
    private final double y;
    private final double z;

    public GeoJsonCoordinate(double x, double y) {
        this(x, y, 0.0);
    }

    public GeoJsonCoordinate(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /**
     * The position as a GeoJSON array [x, y, z].
     */
    public JSONArray getJSONPosition() throws JSONException {
        JSONArray position = new JSONArray();
        position.put(x);
        position.put(y);
        position.put(z);
        return position;
    }

    @Override
    public String toString() {
        return "GeoJsonCoordinate{" + x + ", " + y + ", " + z + "}";
    }
}

/*
 * Parses in the constructor, so getFeatures just returns the filled list itself. parseGeoJson
 * dispatches on the top-level type, and parseFeature reads the id, geometry and properties.
 * parseGeometry builds the geometry classes from nested coordinate arrays through parseCoordinate,
 * parseCoordinates and parseRings. No exception escapes: a bad top-level object leaves the list
 * empty, a bad feature is dropped and a bad geometry becomes null.
 */
package com.elnono.spatial.geo.mapsutils.geojson;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a GeoJSON object (FeatureCollection, Feature or bare geometry) into GeoJsonFeatures. Each
 * feature is tagged with the given table name. Features that cannot be read are skipped.
 */
public class GeoJsonParser {
    private static final String LOG_TAG = "GeoJsonParser";

    private final JSONObject geoJsonFile;
    private final String tableName;
    private final ArrayList<GeoJsonFeature> features = new ArrayList<>();

    public GeoJsonParser(JSONObject geoJsonFile, String tableName) {
        this.geoJsonFile = geoJsonFile;
        this.tableName = tableName;
        // Runs last, after both fields are set, since parsing reads them.
        parseGeoJson();
    }

    public ArrayList<GeoJsonFeature> getFeatures() {
        return features;
    }

    private void parseGeoJson() {
        try {
            // A missing type throws and is caught below, leaving no features.
            String type = geoJsonFile.getString("type");
            if (type.equals("FeatureCollection")) {
                JSONArray array = geoJsonFile.getJSONArray("features");
                for (int i = 0; i < array.length(); i++) {
                    // Entries that are not objects are skipped without a warning.
                    JSONObject object = array.optJSONObject(i);
                    if (object == null) continue;
                    GeoJsonFeature feature = parseFeature(object);
                    if (feature != null) {
                        features.add(feature);
                    } else {
                        Log.w(LOG_TAG, "Feature " + i + " could not be read");
                    }
                }
            } else if (type.equals("Feature")) {
                GeoJsonFeature feature = parseFeature(geoJsonFile);
                if (feature != null) features.add(feature);
            } else {
                // Any other type is tried as a bare geometry and wrapped in a feature with no id
                // and no properties; an unknown type gives no feature.
                GeoJsonGeometry geometry = parseGeometry(geoJsonFile);
                if (geometry != null) {
                    features.add(new GeoJsonFeature(geometry, null, null, tableName));
                }
            }
        } catch (JSONException e) {
            Log.w(LOG_TAG, "GeoJSON file could not be parsed: " + e.getMessage());
        }
    }

    private GeoJsonFeature parseFeature(JSONObject object) {
        try {
            // optString gives "" for a missing type, so an object without type "Feature" is
            // rejected.
            if (!"Feature".equals(object.optString("type"))) return null;
            // Any JSON id is kept as its string form, so 7 becomes "7"; a JSON null id becomes
            // null.
            String id = object.has("id") && !object.isNull("id") ? object.get("id").toString() : null;
            GeoJsonGeometry geometry = null;
            if (object.has("geometry") && !object.isNull("geometry")) {
                // An unreadable geometry comes back null and the feature is kept without one. A
                // geometry value that is not an object throws and drops the whole feature.
                geometry = parseGeometry(object.getJSONObject("geometry"));
            }
            Map<String, Object> properties = new LinkedHashMap<>();
            if (object.has("properties") && !object.isNull("properties")) {
                JSONObject props = object.getJSONObject("properties");
                Iterator<String> keys = props.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = props.get(key);
                    // JSON null becomes Java null, so getProperty cannot tell it from a missing
                    // key; nested objects and arrays stay org.json values. Keys keep the order
                    // keys() yields them in.
                    properties.put(key, value == JSONObject.NULL ? null : value);
                }
            }
            return new GeoJsonFeature(geometry, id, properties, tableName);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns null for an unknown or malformed geometry (GeometryCollection is not read).
     */
    static GeoJsonGeometry parseGeometry(JSONObject object) {
        try {
            String type = object.getString("type");
            // Every supported type needs a coordinates array; without one the geometry is null.
            JSONArray coordinates = object.getJSONArray("coordinates");
            switch (type) {
                case "Point":
                    return new GeoJsonPoint(parseCoordinate(coordinates));
                case "MultiPoint": {
                    List<GeoJsonPoint> points = new ArrayList<>();
                    for (GeoJsonCoordinate c : parseCoordinates(coordinates)) {
                        points.add(new GeoJsonPoint(c));
                    }
                    return new GeoJsonMultiPoint(points);
                }
                case "LineString":
                    return new GeoJsonLineString(parseCoordinates(coordinates));
                case "MultiLineString": {
                    List<GeoJsonLineString> lines = new ArrayList<>();
                    // Each element is a list of positions for one line.
                    for (int i = 0; i < coordinates.length(); i++) {
                        lines.add(new GeoJsonLineString(parseCoordinates(coordinates.getJSONArray(i))));
                    }
                    return new GeoJsonMultiLineString(lines);
                }
                case "Polygon":
                    return new GeoJsonPolygon(parseRings(coordinates));
                case "MultiPolygon": {
                    List<GeoJsonPolygon> polygons = new ArrayList<>();
                    for (int i = 0; i < coordinates.length(); i++) {
                        // Each element is the ring list of one polygon.
                        polygons.add(new GeoJsonPolygon(parseRings(coordinates.getJSONArray(i))));
                    }
                    return new GeoJsonMultiPolygon(polygons);
                }
                default:
                    return null;
            }
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    private static GeoJsonCoordinate parseCoordinate(JSONArray position) throws JSONException {
        // [13.4] throws; [13.4, 52.5] gives z 0; [13.4, 52.5, 34] gives z 34; any value beyond the
        // third is ignored.
        if (position.length() < 2) {
            throw new JSONException("A position needs at least 2 values");
        }
        double z = position.length() > 2 ? position.getDouble(2) : 0.0;
        return new GeoJsonCoordinate(position.getDouble(0), position.getDouble(1), z);
    }

    private static List<GeoJsonCoordinate> parseCoordinates(JSONArray positions) throws JSONException {
        List<GeoJsonCoordinate> coordinates = new ArrayList<>();
        for (int i = 0; i < positions.length(); i++) {
            coordinates.add(parseCoordinate(positions.getJSONArray(i)));
        }
        return coordinates;
    }

    /**
     * Rings are read in order and not checked for closure or count, so a polygon may have no rings
     * at all.
     */
    private static List<List<GeoJsonCoordinate>> parseRings(JSONArray rings) throws JSONException {
        List<List<GeoJsonCoordinate>> coordinates = new ArrayList<>();
        for (int i = 0; i < rings.length(); i++) {
            coordinates.add(parseCoordinates(rings.getJSONArray(i)));
        }
        return coordinates;
    }
}

/*
 * Turns the events of a caller-supplied XML pull parser into KML placemarks and containers.
 * parseKml walks the top-level events, handing each Document or Folder to readContainer, which
 * recurses for nested containers, and each Placemark to readPlacemark, which gathers properties
 * through readText and readExtendedData and geometry through readGeometry and parseCoordinates.
 * Every reader consumes events through its own end tag, so a placemark inside a container never
 * reaches the top-level loop. Results stay in the two fields, so getPlacemarks and getContainers
 * hold nothing until parseKml has run.
 */
package com.elnono.spatial.geo.mapsutils.kml;

import com.elnono.spatial.geo.mapsutils.Geometry;
import com.elnono.spatial.geo.mapsutils.MultiGeometry;
import com.google.android.gms.maps.model.LatLng;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a KML document from a pull parser (namespace aware, so element names come without
 * prefix). Placemarks outside any Document or Folder go to getPlacemarks(); top-level Documents and
 * Folders, with their nested ones, go to getContainers(). Point, LineString, Polygon and
 * MultiGeometry are read; other geometries leave the placemark without geometry.
 */
public class KmlParser {
    private final XmlPullParser parser;
    /**
     * Used as an ordered set: the LinkedHashMap keeps insertion order and every value put is null.
     */
    private final HashMap<KmlPlacemark, Object> placemarks = new LinkedHashMap<>();
    private final ArrayList<KmlContainer> containers = new ArrayList<>();

    public KmlParser(XmlPullParser parser) {
        this.parser = parser;
    }

    public void parseKml() throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (isContainer(name)) {
                    // A top-level container is read whole here, including its placemarks, which
                    // therefore never reach the placemarks map.
                    containers.add(readContainer(name));
                } else if (name.equals("Placemark")) {
                    placemarks.put(readPlacemark(), null);
                }
            }
            eventType = parser.next();
        }
    }

    /** Placemarks that are in no container, in document order. */
    public HashMap<KmlPlacemark, Object> getPlacemarks() {
        return placemarks;
    }

    public ArrayList<KmlContainer> getContainers() {
        return containers;
    }

    private static boolean isContainer(String name) {
        return name.equals("Document") || name.equals("Folder");
    }

    private KmlContainer readContainer(String tag) throws XmlPullParserException, IOException {
        KmlContainer container = new KmlContainer();
        int eventType = parser.next();
        // Ends on the end tag of the same name; a Folder nested in a Folder is consumed by the
        // recursive call, so its end tag cannot end this one early.
        while (!(eventType == XmlPullParser.END_TAG && parser.getName().equals(tag))) {
            if (eventType == XmlPullParser.END_DOCUMENT) break;
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (isContainer(name)) {
                    container.getContainers().add(readContainer(name));
                } else if (name.equals("Placemark")) {
                    container.getPlacemarks().add(readPlacemark());
                }
            }
            eventType = parser.next();
        }
        return container;
    }

    private KmlPlacemark readPlacemark() throws XmlPullParserException, IOException {
        Geometry geometry = null;
        Map<String, String> properties = new LinkedHashMap<>();
        int eventType = parser.next();
        while (!(eventType == XmlPullParser.END_TAG && parser.getName().equals("Placemark"))) {
            if (eventType == XmlPullParser.END_DOCUMENT) break;
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // Properties are keyed by element name; an ExtendedData entry called name or
                // description read later replaces these values.
                if (name.equals("name") || name.equals("description")) {
                    properties.put(name, readText(name));
                } else if (name.equals("ExtendedData")) {
                    readExtendedData(properties);
                } else if (isGeometry(name)) {
                    // A later geometry replaces an earlier one, and an unusable one leaves null.
                    geometry = readGeometry(name);
                }
            }
            eventType = parser.next();
        }
        return new KmlPlacemark(geometry, properties);
    }

    /** Data/value pairs and SchemaData/SimpleData values, by their name attribute. */
    private void readExtendedData(Map<String, String> properties) throws XmlPullParserException, IOException {
        // Remembers the name of the last Data element so that the value child after it is stored
        // under that name; example: a Data named pop with value 42 stores pop=42.
        String dataName = null;
        int eventType = parser.next();
        while (!(eventType == XmlPullParser.END_TAG && parser.getName().equals("ExtendedData"))) {
            if (eventType == XmlPullParser.END_DOCUMENT) break;
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("Data")) {
                    dataName = parser.getAttributeValue(null, "name");
                } else if (name.equals("value") && dataName != null) {
                    properties.put(dataName, readText(name));
                } else if (name.equals("SimpleData")) {
                    String key = parser.getAttributeValue(null, "name");
                    String value = readText(name);
                    // A SimpleData without a name attribute is still read, so the parser moves
                    // past its text, but it is not stored.
                    if (key != null) properties.put(key, value);
                }
            }
            eventType = parser.next();
        }
    }

    private static boolean isGeometry(String name) {
        return name.equals("Point") || name.equals("LineString") || name.equals("Polygon")
                || name.equals("MultiGeometry");
    }

    /**
     * Reads the geometry element the parser is on, up to its end tag. Returns null when it has no
     * usable coordinates.
     */
    private Geometry readGeometry(String tag) throws XmlPullParserException, IOException {
        // members collects child geometries of a MultiGeometry, coordinates holds the tuples of a
        // Point or LineString, and outer and inner hold Polygon rings, routed by the two flags
        // below.
        List<Geometry> members = new ArrayList<>();
        List<double[]> coordinates = null;
        List<double[]> outer = null;
        List<List<double[]>> inner = new ArrayList<>();
        // The flags mark whether the parser is inside outerBoundaryIs or innerBoundaryIs, so a
        // coordinates element in the LinearRing they wrap is routed without tracking LinearRing
        // itself.
        boolean inOuter = false;
        boolean inInner = false;
        int eventType = parser.next();
        while (!(eventType == XmlPullParser.END_TAG && parser.getName().equals(tag))) {
            if (eventType == XmlPullParser.END_DOCUMENT) break;
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (tag.equals("MultiGeometry") && isGeometry(name)) {
                    // Recursing consumes the member through its end tag, so its coordinates never
                    // land in this call's lists.
                    Geometry member = readGeometry(name);
                    if (member != null) members.add(member);
                } else if (name.equals("outerBoundaryIs")) {
                    inOuter = true;
                } else if (name.equals("innerBoundaryIs")) {
                    inInner = true;
                } else if (name.equals("coordinates")) {
                    List<double[]> read = parseCoordinates(readText(name));
                    if (inOuter) {
                        // Several outer coordinates overwrite each other, so the last is used;
                        // each inner coordinates element adds a hole.
                        outer = read;
                    } else if (inInner) {
                        inner.add(read);
                    } else {
                        coordinates = read;
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Clearing on the end tag sends a following innerBoundaryIs or a later bare
                // coordinates element to the right list.
                if (parser.getName().equals("outerBoundaryIs")) inOuter = false;
                if (parser.getName().equals("innerBoundaryIs")) inInner = false;
            }
            eventType = parser.next();
        }
        switch (tag) {
            case "Point":
                if (coordinates == null || coordinates.isEmpty()) return null;
                double[] c = coordinates.get(0);
                // KML tuples are lon,lat[,alt] and LatLng takes latitude first, so "13.4,52.5,34"
                // gives LatLng(52.5, 13.4) with altitude 34; only the first tuple is used.
                return new KmlPoint(new LatLng(c[1], c[0]), c.length > 2 ? c[2] : null);
            case "LineString": {
                if (coordinates == null || coordinates.isEmpty()) return null;
                List<LatLng> latLngs = new ArrayList<>();
                List<Double> altitudes = new ArrayList<>();
                for (double[] p : coordinates) {
                    latLngs.add(new LatLng(p[1], p[0]));
                    // Tuples without an altitude add none, so the altitude list can be shorter
                    // than the vertex list.
                    if (p.length > 2) altitudes.add(p[2]);
                }
                return new KmlLineString(latLngs, altitudes);
            }
            case "Polygon": {
                // Holes are only built once a non-empty outer ring exists; inner rings without an
                // outer ring yield null.
                if (outer == null || outer.isEmpty()) return null;
                List<List<LatLng>> holes = new ArrayList<>();
                for (List<double[]> ring : inner) {
                    holes.add(toLatLngs(ring));
                }
                return new KmlPolygon(toLatLngs(outer), holes);
            }
            default:
                // Only MultiGeometry reaches here, since isGeometry limits tag to four names;
                // members that came back null were already left out.
                return members.isEmpty() ? null : new MultiGeometry(members);
        }
    }

    private static List<LatLng> toLatLngs(List<double[]> ring) {
        List<LatLng> latLngs = new ArrayList<>();
        for (double[] p : ring) {
            latLngs.add(new LatLng(p[1], p[0]));
        }
        return latLngs;
    }

    /**
     * KML tuples "lon,lat[,alt]" separated by whitespace. Tuples that do not parse are skipped.
     */
    static List<double[]> parseCoordinates(String text) {
        List<double[]> result = new ArrayList<>();
        // Removing whitespace around commas first keeps "1 , 2" as the single tuple "1,2" before
        // splitting on whitespace.
        String normalized = text.trim().replaceAll("\\s*,\\s*", ",");
        if (normalized.isEmpty()) return result;
        // Example: "-122.1,37.4,10 -122.2,37.5 5" yields [-122.1, 37.4, 10] and [-122.2, 37.5];
        // "5" has one part and is skipped.
        for (String tuple : normalized.split("\\s+")) {
            String[] parts = tuple.split(",");
            if (parts.length < 2) continue;
            try {
                // More than three parts are cut to three, so a fourth value is ignored rather than
                // failing the tuple.
                double[] values = new double[Math.min(parts.length, 3)];
                for (int i = 0; i < values.length; i++) {
                    values[i] = Double.parseDouble(parts[i]);
                }
                result.add(values);
            } catch (NumberFormatException e) {
                // skip the malformed tuple
            }
        }
        return result;
    }

    /**
     * The text content of the element the parser is on (nested markup is dropped); the parser ends
     * on its end tag.
     */
    private String readText(String tag) throws XmlPullParserException, IOException {
        StringBuilder sb = new StringBuilder();
        int eventType = parser.next();
        while (!(eventType == XmlPullParser.END_TAG && parser.getName().equals(tag))) {
            if (eventType == XmlPullParser.END_DOCUMENT) break;
            if (eventType == XmlPullParser.TEXT) {
                sb.append(parser.getText());
            }
            eventType = parser.next();
        }
        // Text spread over several TEXT events is joined, then trimmed; an empty element yields
        // "".
        return sb.toString().trim();
    }
}

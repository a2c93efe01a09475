/*
 * Turns a GPX stream into a Gpx of waypoints and tracks with an XML pull parser. parse creates the
 * parser, keeps it in a field that every private reader advances, and walks the top-level events,
 * handing each wpt or trk start tag to readWayPoint or readTrack, which in turn use readSegment,
 * readText and readDouble. Each reader consumes events up to its own end tag, so the calling loop
 * resumes after the element and never sees its children. The readers therefore only work while
 * parse is running.
 */
package com.elnono.spatial.geo.mapsutils.gpx;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the waypoints (wpt) and tracks (trk/trkseg/trkpt) of a GPX 1.0 or 1.1 file with the
 * platform's pull parser. Points without a readable lat/lon are skipped.
 */
public class GPXParser {
    /**
     * Set anew by each parse call; its position is the only state passed between the readers.
     */
    private XmlPullParser parser;

    /**
     * Returns the parsed file; the stream is closed afterwards.
     */
    public Gpx parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            parser = Xml.newPullParser();
            // With namespaces on, getName returns local names, so wpt and trk match whatever
            // prefix the file uses.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser detect the encoding from the stream.
            parser.setInput(in, null);
            List<WayPoint> wayPoints = new ArrayList<>();
            List<Track> tracks = new ArrayList<>();
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("wpt")) {
                        WayPoint wpt = readWayPoint();
                        // readWayPoint returns null for a point without usable lat or lon, and
                        // such a point is dropped here.
                        if (wpt != null) wayPoints.add(wpt);
                    } else if (parser.getName().equals("trk")) {
                        tracks.add(readTrack());
                    }
                }
                eventType = parser.next();
            }
            return new Gpx(wayPoints, tracks);
        } finally {
            // Runs also when parsing throws, so the stream is closed on every path out of parse.
            in.close();
        }
    }

    private WayPoint readWayPoint() throws XmlPullParserException, IOException {
        // Attributes are read before next(), while the parser still sits on the wpt start tag.
        Double lat = readDouble(parser.getAttributeValue(null, "lat"));
        Double lon = readDouble(parser.getAttributeValue(null, "lon"));
        Double ele = null;
        String name = null;
        String desc = null;
        int eventType = parser.next();
        while (!(eventType == XmlPullParser.END_TAG && parser.getName().equals("wpt"))) {
            // Truncated input stops the scan instead of running past the end.
            if (eventType == XmlPullParser.END_DOCUMENT) break;
            if (eventType == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if (tag.equals("ele")) ele = readDouble(readText(tag));
                else if (tag.equals("name")) name = readText(tag);
                else if (tag.equals("desc")) desc = readText(tag);
            }
            eventType = parser.next();
        }
        // The children are consumed even for an invalid point, so the caller resumes after the wpt
        // end tag.
        if (lat == null || lon == null) return null;
        return new WayPoint(lat, lon, ele, name, desc);
    }

    private Track readTrack() throws XmlPullParserException, IOException {
        String name = null;
        String desc = null;
        List<TrackSegment> segments = new ArrayList<>();
        int eventType = parser.next();
        while (!(eventType == XmlPullParser.END_TAG && parser.getName().equals("trk"))) {
            if (eventType == XmlPullParser.END_DOCUMENT) break;
            if (eventType == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if (tag.equals("name")) name = readText(tag);
                else if (tag.equals("desc")) desc = readText(tag);
                else if (tag.equals("trkseg")) segments.add(readSegment());
            }
            eventType = parser.next();
        }
        // A track is returned even when it has no segments, name or description.
        return new Track(name, desc, segments);
    }

    private TrackSegment readSegment() throws XmlPullParserException, IOException {
        List<TrackPoint> points = new ArrayList<>();
        int eventType = parser.next();
        while (!(eventType == XmlPullParser.END_TAG && parser.getName().equals("trkseg"))) {
            if (eventType == XmlPullParser.END_DOCUMENT) break;
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("trkpt")) {
                Double lat = readDouble(parser.getAttributeValue(null, "lat"));
                Double lon = readDouble(parser.getAttributeValue(null, "lon"));
                Double ele = null;
                int inner = parser.next();
                while (!(inner == XmlPullParser.END_TAG && parser.getName().equals("trkpt"))) {
                    if (inner == XmlPullParser.END_DOCUMENT) break;
                    if (inner == XmlPullParser.START_TAG && parser.getName().equals("ele")) {
                        ele = readDouble(readText("ele"));
                    }
                    inner = parser.next();
                }
                // A trkpt is kept only when both attributes parse; children other than ele are
                // passed over.
                if (lat != null && lon != null) points.add(new TrackPoint(lat, lon, ele));
            }
            eventType = parser.next();
        }
        return new TrackSegment(points);
    }

    private String readText(String tag) throws XmlPullParserException, IOException {
        StringBuilder sb = new StringBuilder();
        int eventType = parser.next();
        while (!(eventType == XmlPullParser.END_TAG && parser.getName().equals(tag))) {
            if (eventType == XmlPullParser.END_DOCUMENT) break;
            if (eventType == XmlPullParser.TEXT) sb.append(parser.getText());
            eventType = parser.next();
        }
        // Text spread over several TEXT events is joined and trimmed; an empty element gives ""
        // rather than null.
        return sb.toString().trim();
    }

    private static Double readDouble(String text) {
        if (text == null) return null;
        try {
            // Example: " 12.5 " gives 12.5, while "abc" or a missing attribute gives null.
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

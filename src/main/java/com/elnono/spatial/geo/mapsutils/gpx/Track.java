/*
 * Holds one GPX track as read by GPXParser: its name and description, null when the trk has no
 * such child and "" when the child is empty, and its segments in file order, kept as the list
 * passed in.
 */
package com.elnono.spatial.geo.mapsutils.gpx;

import java.util.List;

/** A GPX trk; name and description are null when the file has none. */
public class Track {
    private final String trackName;
    private final String trackDesc;
    private final List<TrackSegment> trackSegments;

    public Track(String trackName, String trackDesc, List<TrackSegment> trackSegments) {
        this.trackName = trackName;
        this.trackDesc = trackDesc;
        this.trackSegments = trackSegments;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackDesc() {
        return trackDesc;
    }

    public List<TrackSegment> getTrackSegments() {
        return trackSegments;
    }
}

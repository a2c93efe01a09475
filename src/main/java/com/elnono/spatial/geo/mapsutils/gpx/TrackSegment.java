/*
 * Holds the points of one GPX track segment in file order, as the list passed in.
 */
package com.elnono.spatial.geo.mapsutils.gpx;

import java.util.List;

/** A GPX trkseg. */
public class TrackSegment {
    private final List<TrackPoint> trackPoints;

    public TrackSegment(List<TrackPoint> trackPoints) {
        this.trackPoints = trackPoints;
    }

    public List<TrackPoint> getTrackPoints() {
        return trackPoints;
    }
}

package com.elnono.spatial.geo.mapsutils.gpx;

import java.util.List;

/** The waypoints and tracks of a GPX file, in file order. */
public class Gpx {
    private final List<WayPoint> wayPoints;
    private final List<Track> tracks;

    public Gpx(List<WayPoint> wayPoints, List<Track> tracks) {
        this.wayPoints = wayPoints;
        this.tracks = tracks;
    }

    public List<WayPoint> getWayPoints() {
        return wayPoints;
    }

    public List<Track> getTracks() {
        return tracks;
    }
}

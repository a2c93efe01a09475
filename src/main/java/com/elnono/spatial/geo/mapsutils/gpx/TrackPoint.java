/*
 * Holds one GPX track point as parsed by GPXParser: latitude and longitude in degrees from the
 * trkpt attributes, and the ele child as an elevation that may be null.
 */
package com.elnono.spatial.geo.mapsutils.gpx;

/**
 * A GPX trkpt; elevation is null when the file has none.
 */
public class TrackPoint {
    private final double latitude;
    private final double longitude;
    private final Double elevation;

    public TrackPoint(double latitude, double longitude, Double elevation) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.elevation = elevation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Double getElevation() {
        return elevation;
    }
}

/*
 * Holds one GPX waypoint as read by GPXParser: latitude and longitude in degrees from the wpt
 * attributes, which must both parse for a WayPoint to be built, plus the optional ele, name and
 * desc children, null when absent.
 */
package com.elnono.spatial.geo.mapsutils.gpx;

/**
 * A GPX wpt; elevation, name and description are null when the file has none.
 */
public class WayPoint {
    private final double latitude;
    private final double longitude;
    private final Double elevation;
    private final String name;
    private final String desc;

    public WayPoint(double latitude, double longitude, Double elevation, String name, String desc) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.elevation = elevation;
        this.name = name;
        this.desc = desc;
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

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }
}

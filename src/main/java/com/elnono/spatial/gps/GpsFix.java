/*
 * Mutable value holder for one position fix, where every field has a plain getter and setter that
 * store and return values unchanged, with no checks, conversion or locking. The constructor gives
 * each field a starting value, so none starts as null. Position, altitude, speed, the two
 * accuracies and heading start at -1. Counts, quality, fix type, geoid height and PDOP start at
 * zero, and time and sentence type start as empty strings.
 */
package com.elnono.spatial.gps;

public class GpsFix {
    /**
     * Kept as the exact text it was set with; nothing here parses or checks its format.
     */
    private String time;
    private double altitude,
            latitude,
            longitude,
            speed,
            accuracy,
            verticalAccuracy,
            geoidHeight,
            pdop;
    /**
     * Single precision, unlike the double measurements, so a double value must be cast before it
     * is passed to setHeading.
     */
    private float heading;
    /**
     * Integer codes stored as given; their meaning is fixed by whoever calls the setters.
     */
    private int quality,
            satelliteCount,
            fixType;

    private String sentenceType;

    public GpsFix() {
        super();
        satelliteCount = 0;
        // Chained assignment: the int literal -1 is widened to double and stored in all five
        // fields.
        altitude = latitude = longitude = speed = accuracy = -1;
        time = "";
        heading = -1;
        fixType = quality = 0;
        geoidHeight = 0;
        pdop = 0;
        sentenceType = "";
        verticalAccuracy = -1;
    }

    public int getSatelliteCount() {
        return satelliteCount;
    }

    public void setSatelliteCount(int satelliteCount) {
        this.satelliteCount = satelliteCount;
    }

    public void setHeading(float heading) {
        this.heading = heading;
    }

    public float getHeading() {
        return heading;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTime() {
        return time;
    }

    public void setGeoidHeight(double geoidHeight) {
        this.geoidHeight = geoidHeight;
    }

    public double getGeoidHeight() {
        return geoidHeight;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setPdop(double pdop) {
        this.pdop = pdop;
    }

    public double getPdop() {
        return pdop;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setVerticalAccuracy(double verticalAccuracy) {
        this.verticalAccuracy = verticalAccuracy;
    }

    public double getVerticalAccuracy() {
        return verticalAccuracy;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public double getSpeed() {
        return speed;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public int getQuality() {
        return quality;
    }

    public void setFixType(int fixType) {
        this.fixType = fixType;
    }

    public int getFixType() {
        return fixType;
    }

    public void setSentenceType(String sentenceType) {
        this.sentenceType = sentenceType;
    }

    public String getSentenceType() {
        return sentenceType;
    }

}

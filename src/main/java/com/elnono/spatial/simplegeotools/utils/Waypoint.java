package com.elnono.spatial.simplegeotools.utils;

/**
 * An angle given as degrees, minutes and seconds (the start or end of a {@link Segment}).
 */
public class Waypoint {

    private double degrees;
    private double minutes;
    private double seconds;

    public double getDegrees() {
        return degrees;
    }

    public void setDegrees(double degrees) {
        this.degrees = degrees;
    }

    public double getMinutes() {
        return minutes;
    }

    public void setMinutes(double minutes) {
        this.minutes = minutes;
    }

    public double getSeconds() {
        return seconds;
    }

    public void setSeconds(double seconds) {
        this.seconds = seconds;
    }
}

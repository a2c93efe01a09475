package com.elnono.spatial.simplegeotools.utils;

/**
 * An angle given as degrees and decimal minutes (the min or max of a {@link Bounds}).
 */
public class Corner {

    private double degrees;
    private double minutes;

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
}

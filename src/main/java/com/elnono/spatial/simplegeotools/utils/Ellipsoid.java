/*
 * Holds one reference ellipsoid's semi-axes in meters with its flattening and eccentricity values,
 * all stored exactly as passed rather than derived from the axes, so callers must supply
 * consistent numbers.
 */
package com.elnono.spatial.simplegeotools.utils;

public class Ellipsoid {
    private   double  semiMajorAxis, semiMinorAxis, flattening,  eccentricity, eccentricitySquared;
    public double getSemiMajorAxis() {
        return semiMajorAxis;
    }
    public double getSemiMinorAxis() {
        return semiMinorAxis;
    }
    public double getEccentricity() {
        return eccentricity;
    }
    public double getEccentricitySquared() {
        return eccentricitySquared;
    }
    public double getFlattening() {
        return flattening;
    }
    public void setEccentricity(double eccentricity) {
        this.eccentricity = eccentricity;
    }
    public void setEccentricitySquared(double eccentricitySquared) {
        this.eccentricitySquared = eccentricitySquared;
    }
    /**
     * Consistent inputs satisfy f = (a − b) / a, e² = 2f − f² and e = √e², where a and b are the
     * semi-major and semi-minor axes.
     */
    public Ellipsoid(String authCode, String code, double semiMajorAxis, double semiMinorAxis, double flatteningA, double eccentricity, double eccentricitySquared) {
        this.semiMajorAxis  = semiMajorAxis;
        this.semiMinorAxis  = semiMinorAxis;
        this.flattening = flatteningA;
        this.setEccentricity(eccentricity);
        this.setEccentricitySquared(eccentricitySquared);
    }
}

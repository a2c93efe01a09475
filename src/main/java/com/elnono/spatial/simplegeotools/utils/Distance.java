/*
 * Mutable holder for a measured distance with its uncertainty, tolerance and chosen unit; nothing
 * is computed here.
 */
package com.elnono.spatial.simplegeotools.utils;

public class Distance {

    /**
     * Held in meters whatever unit is set; converting to that unit is up to the caller, for
     * example with the UnitConstants factors.
     */
    private   double meters;

    private double uncertainty;
    private double tolerance;
    private LengthUnit unit;
    public double getMeters() {
        return meters;
    }
    public double getTolerance() {
        return tolerance;
    }
    public double getUncertainty() {
        return uncertainty;
    }
    public LengthUnit getUnit() {
        return unit;
    }

    public void setMeters(double meters){
        this.meters = meters;
    }
    public void setTolerance(double tolerance){
        this.tolerance = tolerance;
    }
    public void setUncertainty(double uncertainty){
        this.uncertainty = uncertainty;
    }
    public void setUnit(LengthUnit unit){
        this.unit = unit;
    }
}

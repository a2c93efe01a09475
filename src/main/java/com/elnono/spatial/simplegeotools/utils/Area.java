package com.elnono.spatial.simplegeotools.utils;

/**
 * Pairs an area number with its unit. Setting the unit does not convert the value.
 */
public class Area {
    /*
     * Private attributes
     * */
    private double value;
    private AreaUnit unit;

    /*
     * The area calculated
     * */
    public double getValue() {
        return value;
    }
    public AreaUnit getUnit() {
        return unit;
    }

    /*
     * Methods to set the values
     * */
    public void setValue(double value) {
        this.value = value;
    }
    public void setUnit(AreaUnit unit) {
        this.unit = unit;
    }
}

package com.elnono.spatial.externalrangefinder;

/**
 * The type of measure recognised by this library
 */
public enum MeasureType {    
    /*
     * this refers to the linear measure such as distance between two points
     */
    distance,
    /**
     * this refers to slope or rise over run
     */
    slope,
    /**
     * this refers to an angular component
     */
    angle
}

package com.elnono.spatial.externalrangefinder;

/**
 * The units of measurement recognised by this library
 */
public enum MeasureUnit {

    /**
     * linear measurement is in meters
     */
    meters,

    /**
     * this is a degree of measure to use in angles
     */
    degrees,

    /**
     * this is a grads ( in fact these are also called gons) to use in angles
     */
    grads
}

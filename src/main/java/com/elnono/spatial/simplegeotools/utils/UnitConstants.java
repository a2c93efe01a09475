/*
 * Conversion factors between metric and other units: multiply a metric value by an X_PER_METER
 * factor to get X, and multiply a value in X by METERS_PER_X to get meters.
 */
package com.elnono.spatial.simplegeotools.utils;

public class UnitConstants {

    /*
     *  Conversion factors from a meter
     */
    public static double YARDS_PER_METER = 1.0936133;
    public static double KM_PER_METER = 0.001;
    public static double MILES_PER_METER = 0.000621371192;
    public static double FEET_PER_METER = 3.2808399;
    public static double NAUTICAL_MILES_PER_METER = 0.000539956803;
    /**
     * Reciprocal of SAZHEN_METERS: 1 / 2.1336 ≈ 0.46869.
     */
    public static double SAZHENS_PER_METER = 0.4686914135733;

    /*
     * Conversion factors from a square meter
     */
    public static double HECTARES_PER_SQ_METER = 0.0001;
    public static double METERS_PER_CENTIMETER = 0.01;
    public static double SQ_KM_PER_SQ_METER = Math.pow(10, -6);
    /**
     * Equals 3.86102159e-7, so 2,589,988 m² × this factor ≈ 1 square mile.
     */
    public static double SQ_MILES_PER_SQ_METER = Math.pow(10, -7) * 3.86102159;
    public static double ACRES_PER_SQ_METER = 0.000247105381;
    public static double SQ_FEET_PER_SQ_METER = 10.7639104;
    public static double SQ_NAUTICAL_MILES_PER_SQ_METER = Math.pow(10, -7) * 2.9155335;
    /**
     * Square of the sazhen factor: 1 / 2.1336² ≈ 0.21967.
     */
    public static double SQ_SAZHENS_PER_SQ_METER = 0.219671641;
    public static double MU_PER_SQ_METER = 0.0015;

    /*
     * Meters per unit of length
     */
    public static double METERS_PER_YARD = 0.9144;
    /**
     * For example, 5 km × METERS_PER_KILOMETER = 5000 m.
     */
    public static double METERS_PER_KILOMETER = 1e3;
    public static double METERS_PER_MILE = 1609.344;
    public static double METERS_PER_FOOT = 0.3048; // exact
    public static double METERS_PER_NAUTICAL_MILE = 1852.0;

    public static double SAZHEN_METERS = 2.1336;
}

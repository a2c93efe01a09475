package com.elnono.spatial.simplegeotools.utils;

/**
 * A datum here gives access only to its ellipsoid.
 */
public class  Datum{

    private Ellipsoid ellipsoid;

    public Datum(String name, String code, Ellipsoid ellipsoid, String description, int bursaWolfCode, String bursaWolfProjection, double heightCorrection){

        this.ellipsoid = ellipsoid;

    }
    public Ellipsoid getEllipsoid() {
        return ellipsoid;
    }
}

package com.elnono.spatial.simplegeotools.utils;

/**
 * A named datum gives access to its ellipsoid; a shift datum holds the seven Helmert parameters
 * (translations in meters, rotations in radians, coordinate frame convention, scale in ppm).
 */
public class  Datum{

    private Ellipsoid ellipsoid;
    private double dx, dy, dz, rx, ry, rz, scale;

    public Datum(double dx, double dy, double dz, double rx, double ry, double rz, double scale) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
        this.rx = rx;
        this.ry = ry;
        this.rz = rz;
        this.scale = scale;
    }

    public Datum(String name, String code, Ellipsoid ellipsoid, String description, int bursaWolfCode, String bursaWolfProjection, double heightCorrection){

        this.ellipsoid = ellipsoid;

    }
    public Ellipsoid getEllipsoid() {
        return ellipsoid;
    }

    public double getDx() { return dx; }
    public double getDy() { return dy; }
    public double getDz() { return dz; }
    public double getRx() { return rx; }
    public double getRy() { return ry; }
    public double getRz() { return rz; }
    public double getScale() { return scale; }
}

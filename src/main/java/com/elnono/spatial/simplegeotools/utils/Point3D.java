/*
 * Mutable point with x, y and z coordinates, where z is 0 unless the three-argument constructor or
 * setZ supplies it.
 */
package com.elnono.spatial.simplegeotools.utils;

public class Point3D {

    private double x, y, z = 0;

    public double getZ() {
        return z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public Point3D(double x, double y, double z){
        this.setX(x);
        this.setY(y);
        this.setZ(z);
    }
    /**
     * A point built from x and y alone lies in the z = 0 plane.
     */
    public Point3D(double x, double y){
        this.setX(x);
        this.setY(y);
    }
}

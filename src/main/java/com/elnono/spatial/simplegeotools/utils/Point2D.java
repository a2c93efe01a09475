/*
 * Mutable planar point; the constructor takes boxed Doubles, so a null argument throws
 * NullPointerException when unboxed into the double fields.
 */
package com.elnono.spatial.simplegeotools.utils;

public class Point2D {

    private double x, y;

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public Point2D(Double x, Double y){
        this.setX(x);
        this.setY(y);
    }
}

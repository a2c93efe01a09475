/*
 * Mutable two-component vector; like Point2D, its constructor unboxes Double arguments, so passing
 * null throws NullPointerException.
 */
package com.elnono.spatial.simplegeotools.utils;

public class Vector2D {
    private double x,y;

    public Vector2D(Double x, Double y){
        this.setX(x);
        this.setY(y);
    }

    /*
    * Getters
    * */
    public double getX() {
        return x;
    }
    public double getY() {
        return y;
    }

    /*
    * Set the vector values
    * */
    public void setX(double x) {
        this.x = x;
    }
    public void setY(double y) {
        this.y = y;
    }
}

/*
 * Holds the min and max corners of a box; each is set and read on its own with no check between
 * them.
 */
package com.elnono.spatial.simplegeotools.utils;

public class Bounds {

    private Corner min;
    private Corner max;

    public Corner getMin() {
        return min;
    }

    public Corner getMax() {
        return max;
    }

    public void setMin(Corner min) {
        this.min = min;
    }

    public void setMax(Corner max) {
        this.max = max;
    }
}

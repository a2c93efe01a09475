/*
 * Holds a start and an end Waypoint, each set on its own; nothing orders them, and either is null
 * until set.
 */
package com.elnono.spatial.simplegeotools.utils;

public class Segment {
    public Waypoint getStart() {
        return start;
    }

    public Waypoint getEnd() {
        return end;
    }

    public void setStart(Waypoint start) {
        this.start = start;
    }

    public void setEnd(Waypoint end) {
        this.end = end;
    }

    private   Waypoint start;
    private  Waypoint end;
}

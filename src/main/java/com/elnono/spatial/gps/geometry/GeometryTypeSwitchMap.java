/*
 * Static table from a mil.nga.sf GeometryType ordinal to a small case number, so geometry kinds
 * can be switched on by integer. Point through multipolygon get 1 to 6 in the order set below, and
 * every other type keeps the array default of 0.
 */
package com.elnono.spatial.gps.geometry;

import mil.nga.sf.GeometryType;

public final class GeometryTypeSwitchMap {
    public static final int[] $SwitchMap$mil$nga$sf$GeometryType = new int[GeometryType.values().length];

    static {
        GeometryTypeSwitchMap.$SwitchMap$mil$nga$sf$GeometryType[GeometryType.POINT.ordinal()] = 1;
        GeometryTypeSwitchMap.$SwitchMap$mil$nga$sf$GeometryType[GeometryType.MULTIPOINT.ordinal()] = 2;
        GeometryTypeSwitchMap.$SwitchMap$mil$nga$sf$GeometryType[GeometryType.LINESTRING.ordinal()] = 3;
        GeometryTypeSwitchMap.$SwitchMap$mil$nga$sf$GeometryType[GeometryType.MULTILINESTRING.ordinal()] = 4;
        GeometryTypeSwitchMap.$SwitchMap$mil$nga$sf$GeometryType[GeometryType.POLYGON.ordinal()] = 5;
        GeometryTypeSwitchMap.$SwitchMap$mil$nga$sf$GeometryType[GeometryType.MULTIPOLYGON.ordinal()] = 6;
    }
}

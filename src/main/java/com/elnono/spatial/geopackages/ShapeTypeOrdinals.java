/*
 * Gives each Google map shape type a small case number, so that a switch can branch on a plain int
 * instead of the enum. A type's ordinal is the index into the array, and the number stored there
 * picks the case.
 */
package com.elnono.spatial.geopackages;

import mil.nga.geopackage.map.geom.GoogleMapShapeType;

/**
 * Lookup table for switches over the Google map shape types
 */
public final class ShapeTypeOrdinals {
    /**
     * Sized to hold every enum value, so any ordinal is a valid index; a type not set below keeps
     * 0 and falls to a switch's default.
     */
    public static final int[] $SwitchMap$mil$nga$geopackage$map$geom$GoogleMapShapeType = new int[GoogleMapShapeType.values().length];

    static {
        // Case numbers run 1 to 6 in the order assigned, never 0, so they differ from unset slots.
        $SwitchMap$mil$nga$geopackage$map$geom$GoogleMapShapeType[GoogleMapShapeType.LAT_LNG.ordinal()] = 1;
        $SwitchMap$mil$nga$geopackage$map$geom$GoogleMapShapeType[GoogleMapShapeType.MULTI_LAT_LNG.ordinal()] = 2;
        $SwitchMap$mil$nga$geopackage$map$geom$GoogleMapShapeType[GoogleMapShapeType.POLYLINE_OPTIONS.ordinal()] = 3;
        $SwitchMap$mil$nga$geopackage$map$geom$GoogleMapShapeType[GoogleMapShapeType.MULTI_POLYLINE_OPTIONS.ordinal()] = 4;
        $SwitchMap$mil$nga$geopackage$map$geom$GoogleMapShapeType[GoogleMapShapeType.POLYGON_OPTIONS.ordinal()] = 5;
        $SwitchMap$mil$nga$geopackage$map$geom$GoogleMapShapeType[GoogleMapShapeType.MULTI_POLYGON_OPTIONS.ordinal()] = 6;
    }
}

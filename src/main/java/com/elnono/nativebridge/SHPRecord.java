/*
 * Mutable holder for one shapefile record: shape id, geometry type, ring count, coordinates, part
 * start offsets and attributes.
 */
package com.elnono.nativebridge;

import com.elnono.spatial.geo.mapsutils.geojson.GeoJsonCoordinate;

import java.util.ArrayList;

public class SHPRecord {

    int shapeID;
    int geometryType;
    int nRings;
    ArrayList<GeoJsonCoordinate> coordinates;
    ArrayList<Integer> anPartStarts;
    ArrayList<ShpField> attributes;
    public int getShapeID()
    {
        return shapeID;
    }
    public void setShapeId(int shapeID)
    {
        this.shapeID = shapeID;
    }
    public void setGeometryType(int geometryType)
    {
        this.geometryType = geometryType;
    }
    public void setNRings(int nRings)
    {
        this.nRings = nRings;
    }
    public int getNRings()
    {
        return nRings;
    }
    /**
     * The cast checks only for ArrayList. A non-list throws ClassCastException here at once, but a
     * list of the wrong element type fails only when an element is later read.
     */
    public void setCoordinates(Object coordinates)
    {
        this.coordinates = (ArrayList<GeoJsonCoordinate>) coordinates;
    }
    public void setAnPartStarts(Object anPartStarts)
    {
        this.anPartStarts = (ArrayList<Integer>) anPartStarts;
    }

    public ArrayList<Integer> getAnPartStarts()
    {
        return anPartStarts;
    }

    public void setAttributes(Object attributes)
    {
        this.attributes = ( ArrayList<ShpField>) attributes;
    }




}

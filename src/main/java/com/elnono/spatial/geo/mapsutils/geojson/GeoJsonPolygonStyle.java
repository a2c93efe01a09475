/*
 * Holds the drawing settings for polygons and turns them into PolygonOptions for the map; until a
 * setter is called they are a transparent fill, a black outline and a 10 pixel outline width.
 */
package com.elnono.spatial.geo.mapsutils.geojson;

import android.graphics.Color;

import com.google.android.gms.maps.model.PolygonOptions;

/**
 * How a GeoJsonLayer draws polygons: fill colour, outline colour and outline width in pixels.
 */
public class GeoJsonPolygonStyle {
    private int fillColor = Color.TRANSPARENT;
    private int strokeColor = Color.BLACK;
    private float strokeWidth = 10.0f;

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public PolygonOptions toPolygonOptions() {
        // Builds new options from the current values on each call, so setters called afterwards do
        // not change options already returned.
        return new PolygonOptions().fillColor(fillColor).strokeColor(strokeColor).strokeWidth(strokeWidth);
    }
}

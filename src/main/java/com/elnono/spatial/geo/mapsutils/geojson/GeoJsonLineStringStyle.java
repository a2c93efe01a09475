/*
 * Mutable line style shared by all lines of a GeoJsonLayer. toPolylineOptions builds new options
 * from the current colour and width on each call, so changes apply to lines drawn afterwards, not
 * to ones already on the map.
 */
package com.elnono.spatial.geo.mapsutils.geojson;

import android.graphics.Color;

import com.google.android.gms.maps.model.PolylineOptions;

/**
 * How a GeoJsonLayer draws lines: colour and width in pixels.
 */
public class GeoJsonLineStringStyle {
    private int color = Color.BLACK;
    private float width = 10.0f;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getWidth() {
        return width;
    }

    public PolylineOptions toPolylineOptions() {
        return new PolylineOptions().color(color).width(width);
    }
}

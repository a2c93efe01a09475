/*
 * Mutable marker style shared by the points of a GeoJsonLayer; toMarkerOptions builds new options
 * from the current icon and anchor on each call. The default anchor 0.5, 1.0 puts the bottom
 * centre of the icon on the position.
 */
package com.elnono.spatial.geo.mapsutils.geojson;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * How a GeoJsonLayer draws points: icon and anchor of the marker (map default icon when unset).
 */
public class GeoJsonPointStyle {
    private BitmapDescriptor icon;
    private float anchorU = 0.5f;
    private float anchorV = 1.0f;

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
    }

    public MarkerOptions toMarkerOptions() {
        MarkerOptions options = new MarkerOptions();
        // Without an icon the options keep the map's default marker.
        if (icon != null) {
            options.icon(icon);
        }
        options.anchor(anchorU, anchorV);
        return options;
    }
}

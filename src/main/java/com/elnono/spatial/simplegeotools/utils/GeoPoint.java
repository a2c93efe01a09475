/*
 * Latitude and longitude pair fixed at construction, with an optional label that may be null and
 * can be changed later.
 */
package com.elnono.spatial.simplegeotools.utils;

import org.jetbrains.annotations.Nullable;

public final class GeoPoint{
    private double latitude;
    @Nullable
    private String label;
    private double longitude;

    public final double getLatitude() {
        return this.latitude;
    }

    @Nullable
    public final String getLabel() {
        return this.label;
    }

    public final double getLongitude() {
        return this.longitude;
    }

    public final void setLabel(@Nullable String label) {
        this.label = label;
    }

    public final void setTag(@Nullable String tag) {
    }

    public final void setPrecision(int precision) {
    }

    /**
     * Values are kept as given with no range check, so a latitude of 91 or a longitude of -200 is
     * stored unchanged.
     */
    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}

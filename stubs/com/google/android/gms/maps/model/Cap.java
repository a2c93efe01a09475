/* Stand-in for the Google Maps renderer (Google Play services maps), which no machine here has: keeps state in memory, draws nothing. */
package com.google.android.gms.maps.model;

public class Cap {
    final BitmapDescriptor bitmapDescriptor;
    final Float refWidth;

    Cap(BitmapDescriptor bitmapDescriptor, Float refWidth) {
        this.bitmapDescriptor = bitmapDescriptor;
        this.refWidth = refWidth;
    }
}

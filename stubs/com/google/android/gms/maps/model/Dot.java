/* Stand-in for the Google Maps renderer (Google Play services maps), which no machine here has: keeps state in memory, draws nothing. */
package com.google.android.gms.maps.model;

public final class Dot extends PatternItem {
    public Dot() {
        super(1, null);
    }
}

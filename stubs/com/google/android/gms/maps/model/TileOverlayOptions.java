/* Stand-in for the Google Maps renderer (Google Play services maps), which no machine here has: keeps state in memory, draws nothing. */
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    TileProvider tileProvider;
    float zIndex;
    boolean visible = true;
    boolean fadeIn = true;
    float transparency;

    public TileOverlayOptions tileProvider(TileProvider provider) { tileProvider = provider; return this; }
    public TileOverlayOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
    public TileOverlayOptions visible(boolean visible) { this.visible = visible; return this; }
    public TileOverlayOptions fadeIn(boolean fadeIn) { this.fadeIn = fadeIn; return this; }
    public TileOverlayOptions transparency(float transparency) {
        if (transparency < 0f || transparency > 1f) {
            throw new IllegalArgumentException("Transparency must be in the range [0..1]");
        }
        this.transparency = transparency;
        return this;
    }

    public TileProvider getTileProvider() { return tileProvider; }
    public float getZIndex() { return zIndex; }
    public boolean isVisible() { return visible; }
    public boolean getFadeIn() { return fadeIn; }
    public float getTransparency() { return transparency; }
}

/* Stand-in for the Google Maps renderer (Google Play services maps), which no machine here has: keeps state in memory, draws nothing. */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title;
    String snippet;
    BitmapDescriptor icon;
    float anchorU = 0.5f;
    float anchorV = 1f;
    boolean draggable;
    boolean visible = true;
    float rotation;
    float zIndex;

    /**
     * The real MarkerOptions throws IllegalArgumentException for a null position, but this stub
     * stores the null.
     */
    public MarkerOptions position(LatLng latLng) { position = latLng; return this; }
    public MarkerOptions title(String title) { this.title = title; return this; }
    public MarkerOptions snippet(String snippet) { this.snippet = snippet; return this; }
    public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }
    public MarkerOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }
    public MarkerOptions draggable(boolean draggable) { this.draggable = draggable; return this; }
    public MarkerOptions visible(boolean visible) { this.visible = visible; return this; }
    public MarkerOptions rotation(float rotation) { this.rotation = rotation; return this; }
    public MarkerOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }

    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public BitmapDescriptor getIcon() { return icon; }
    public boolean isDraggable() { return draggable; }
    public boolean isVisible() { return visible; }
    public float getRotation() { return rotation; }
    public float getZIndex() { return zIndex; }
}

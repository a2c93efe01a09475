/* Stand-in for the Google Maps renderer (Google Play services maps), which no machine here has: keeps state in memory, draws nothing. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A polygon kept by the map stand-in; remove() takes it off the map. */
public final class Polygon {
    private final String id;
    private final Runnable remover;
    private List<LatLng> points;
    private List<List<LatLng>> holes;
    private float strokeWidth;
    private int strokeColor;
    private int fillColor;
    private float zIndex;
    private boolean visible;
    private boolean geodesic;
    private boolean clickable;
    private Object tag;
    private boolean removed;

    /** Made by GoogleMap.addPolygon; remover takes it out of the map's list. */
    public Polygon(String id, PolygonOptions o, Runnable remover) {
        this.id = id;
        this.remover = remover;
        points = closed(o.points);
        holes = new ArrayList<>(o.holes);
        strokeWidth = o.strokeWidth;
        strokeColor = o.strokeColor;
        fillColor = o.fillColor;
        zIndex = o.zIndex;
        visible = o.visible;
        geodesic = o.geodesic;
        clickable = o.clickable;
    }

    public String getId() { return id; }

    public void remove() {
        if (!removed) {
            removed = true;
            remover.run();
        }
    }

    public List<LatLng> getPoints() { return new ArrayList<>(points); }
    public void setPoints(List<LatLng> points) { this.points = closed(points); }

    /** The outline as the renderer keeps it: closed by repeating the first point when the last differs. */
    private static List<LatLng> closed(List<LatLng> outline) {
        List<LatLng> ring = new ArrayList<>(outline);
        if (!ring.isEmpty() && !ring.get(0).equals(ring.get(ring.size() - 1))) ring.add(ring.get(0));
        return ring;
    }
    public List<List<LatLng>> getHoles() { return new ArrayList<>(holes); }
    public void setHoles(List<? extends List<LatLng>> holes) { this.holes = new ArrayList<>(holes); }
    public float getStrokeWidth() { return strokeWidth; }
    public void setStrokeWidth(float width) { strokeWidth = width; }
    public int getStrokeColor() { return strokeColor; }
    public void setStrokeColor(int color) { strokeColor = color; }
    public int getFillColor() { return fillColor; }
    public void setFillColor(int color) { fillColor = color; }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isGeodesic() { return geodesic; }
    public void setGeodesic(boolean geodesic) { this.geodesic = geodesic; }
    public boolean isClickable() { return clickable; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Polygon && ((Polygon) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}

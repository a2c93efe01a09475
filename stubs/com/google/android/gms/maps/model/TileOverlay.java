/* Stand-in for the Google Maps renderer (Google Play services maps), which no machine here has: keeps state in memory, draws nothing. */
package com.google.android.gms.maps.model;

import java.util.HashMap;
import java.util.Map;

/** A tile layer kept by the map stand-in; tiles are asked from the provider and cached until cleared. */
public final class TileOverlay {
    private final String id;
    private final Runnable remover;
    private final TileProvider tileProvider;
    private final Map<String, Tile> cache = new HashMap<>();
    private float zIndex;
    private boolean visible;
    private boolean fadeIn;
    private float transparency;
    private boolean removed;

    /** Made by GoogleMap.addTileOverlay; remover takes it out of the map's list. */
    public TileOverlay(String id, TileOverlayOptions o, Runnable remover) {
        this.id = id;
        this.remover = remover;
        tileProvider = o.tileProvider;
        zIndex = o.zIndex;
        visible = o.visible;
        fadeIn = o.fadeIn;
        transparency = o.transparency;
    }

    public String getId() { return id; }

    public void remove() {
        if (!removed) {
            removed = true;
            cache.clear();
            remover.run();
        }
    }

    public void clearTileCache() {
        cache.clear();
    }

    /** Stand-in hook: the tile at x/y/zoom from this overlay's provider, asked once until the cache is cleared. */
    public Tile getTile(int x, int y, int zoom) {
        String key = zoom + "/" + x + "/" + y;
        if (!cache.containsKey(key)) {
            cache.put(key, tileProvider == null ? TileProvider.NO_TILE : tileProvider.getTile(x, y, zoom));
        }
        return cache.get(key);
    }

    public TileProvider getTileProvider() { return tileProvider; }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean getFadeIn() { return fadeIn; }
    public void setFadeIn(boolean fadeIn) { this.fadeIn = fadeIn; }
    public float getTransparency() { return transparency; }
    public void setTransparency(float transparency) { this.transparency = transparency; }

    @Override
    public boolean equals(Object o) {
        return o instanceof TileOverlay && ((TileOverlay) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}

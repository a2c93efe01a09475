package com.elnono.spatial.tiles.quadkey;

/**
 * A tile address: zoom level, column x and row y (rows counted from the north edge).
 */
public class TileCoord {
  private final int zoom;
  private final int x;
  private final int y;

  public TileCoord(int zoom, int x, int y) {
    this.zoom = zoom;
    this.x = x;
    this.y = y;
  }

  public int getZoom() {
    return zoom;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }
}

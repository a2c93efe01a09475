/*
 * Turns tile coordinates into quadkey strings, one digit per zoom level.
 */
package com.elnono.spatial.tiles.quadkey;

public class QuadKeyBuilder {

  public QuadKeyBuilder(String cacheKey, int minZoom, int maxZoom, int tileSize,
                        String version, String[] servers) {

    this.setMinZoom(minZoom);
    this.setMaxZoom(maxZoom);
    this.setTileSize(tileSize);
  }

  public void setMinZoom(int minZoom) {
  }

  public void setMaxZoom(int maxZoom) {
  }

  public void setTileSize(int tileSize) {
  }

  /**
   * Convert tile coordinates into a quadkey
   *
   * @param tc tile coordinates
   * @return a quadkey string
   */
  protected String toQuadKey(TileCoord tc) {
    StringBuilder quadKey = new StringBuilder();
    // Digits run from the most significant bit down, and zoom 0 yields an empty string. For
    // example, zoom 3, x=3 (011), y=5 (101) gives digits 2 then 1 then 3, so the quadkey is "213".
    for (int i = tc.getZoom(); i > 0; i--) {
      int digit = 0;
      // A set x bit adds 1 and a set y bit adds 2, so each digit is 0 to 3.
      int mask = 1 << (i - 1);
      if ((tc.getX() & mask) != 0) {
        digit = 1;
      }
      if ((tc.getY() & mask) != 0) {
        digit += 2;
      }

      quadKey.append("" + digit);
    }

    return quadKey.toString();
  }


}

package com.elnono.spatial.tiles.quadkey;

import android.content.Context;

import java.util.Locale;

/**
 * Builds quadkey tile URLs of the Bing tile servers: layer "r" (road, png), "a" (aerial, jpeg)
 * or "h" (aerial with labels, jpeg). The key set by {@link #setup} is sent with every tile.
 */
public class TileService extends QuadKeyBuilder {

  private static final String[] SERVERS = {"0", "1", "2", "3"};
  private static String key = "";

  private final String culture;
  private String layer = "r";

  public TileService(String culture) {
    super("bing", 1, 21, 256, "1", SERVERS);
    this.culture = culture;
  }

  public static void setup(Context context, String mapKey) {
    key = mapKey == null ? "" : mapKey;
  }

  public void setLayer(String layer) {
    this.layer = layer;
  }

  public String toUrl(TileCoord tc) {
    String quadKey = toQuadKey(tc);
    // the last quadkey digit spreads the requests over the four servers
    String server = quadKey.isEmpty() ? SERVERS[0] : SERVERS[quadKey.charAt(quadKey.length() - 1) - '0'];
    String extension = "r".equals(layer) ? "png" : "jpeg";
    String url = String.format(Locale.ROOT, "http://ecn.t%s.tiles.virtualearth.net/tiles/%s%s.%s?g=1&mkt=%s",
        server, layer, quadKey, extension, culture);
    if (key.length() > 0) {
      url += "&key=" + key;
    }
    return url;
  }
}

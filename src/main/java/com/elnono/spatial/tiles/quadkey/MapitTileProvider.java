/*
 * Supplies Google Maps tiles by turning x, y and zoom into a URL through a TileService set up for
 * one layer, and forces https. The constructor must call the static TileService.setup before
 * creating the instance.
 */
package com.elnono.spatial.tiles.quadkey;

import android.content.Context;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

public class MapitTileProvider extends UrlTileProvider {

  private String mapKey = "";
  private String layerName;
  private TileService urlService;
  private Context context;

  public MapitTileProvider(int width, int height, String mapKey, String lnLayer, Context context) {
    super(width, height);
    this.mapKey = mapKey;
    this.layerName = lnLayer;
    this.context = context;

    // A null mapKey throws here. Otherwise the key is passed through, with an empty key passed as
    // an empty string.
    if (mapKey.length() > 0) {
      TileService.setup(this.context, this.mapKey);
    } else {
      TileService.setup(this.context, "");
    }
    this.urlService = new TileService("en-US");
    this.urlService.setLayer(lnLayer);
  }

  @Override
  public URL getTileUrl(int x, int y, int z) {
    URL url;
    try {
      // TileCoord takes zoom first, so the x, y, z arguments are reordered here.
      TileCoord tc = new TileCoord(z, x, y);
      String tile = urlService.toUrl(tc);

      String url_tile = tile;
      if (!tile.startsWith("https")) {
        // replace swaps every occurrence of "http" in the string, not only the scheme.
        url_tile = tile.replace("http", "https"); // force use https
      }
      url = new URL(url_tile);
    } catch (MalformedURLException e) {
      // A null URL makes UrlTileProvider report that no tile exists for this coordinate.
      url = null;
    }
    return url;
  }
}

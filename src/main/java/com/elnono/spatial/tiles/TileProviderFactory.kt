/*
 * Turns a ServiceDefinition into a Google Maps TileProvider chosen by its numeric service type.
 * Most types become anonymous BoundingBoxTileProvider subclasses whose getTileUrl fills the tile's
 * zoom, x and y, or for type 100 its projected bounds, into a URL string. Types 102, 104 and 99
 * construct dedicated provider classes instead. Each type is tested in its own if, so
 * createProvider returns the provider for the matching type, or null when none matches.
 */
package com.elnono.spatial.tiles

import android.content.Context
import android.util.Log
import com.google.android.gms.maps.model.TileProvider
import com.elnono.spatial.MapitApp
import com.elnono.spatial.basemap.TiandituLayerType
import com.elnono.spatial.tiles.quadkey.MapitTileProvider as KeyedTileProvider
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale

class TileProviderFactory(
    private val context: Context,
    private val serviceDefinition: ServiceDefinition
) {
    fun createProvider(): TileProvider? {
        var tileprovider: TileProvider? = null
        // URL template with {TileMatrix}, {TileRow} and {TileCol} placeholders
        if (serviceDefinition.getServiceType() == 108) {
            tileprovider = object : BoundingBoxTileProvider(256, 256) {
                // Synchronized on the provider object, so concurrent tile requests on it build
                // their URLs one at a time; a null return makes the map treat the tile as absent.
                @Synchronized
                override fun getTileUrl(x: Int, y: Int, zoom: Int): URL? {
                    var url: URL? = null
                    try {
                        // urlParameters holds the complete template and must not be null. For
                        // example, zoom 5, x 12, y 7 sets {TileMatrix} to 5, {TileRow} to 7 and
                        // {TileCol} to 12; a placeholder missing from the template is simply not
                        // replaced.
                        var newURLString = serviceDefinition.urlParameters!!
                        newURLString =
                            newURLString.replace("{TileMatrix}", zoom.toString())
                        newURLString =
                            newURLString.replace("{TileRow}", y.toString())
                        newURLString =
                            newURLString.replace("{TileCol}", x.toString())
                        url = URL(newURLString)
                    } catch (e: MalformedURLException) {
                        // an invalid URL yields no tile
                    }
                    return url
                }
            }
        }
        if (serviceDefinition.getServiceType() == 109) {
            tileprovider = object : BoundingBoxTileProvider(256, 256) {
                @Synchronized
                override fun getTileUrl(x: Int, y: Int, zoom: Int): URL? {
                    var url: URL? = null
                    try {
                        var newURLString = ""
                        // This literal is used unless tiandituToken is non-empty, in which case
                        // that value becomes the token.
                        var tk = "YOUR_TIANDITU_TOKEN"
                        // Read on every URL build, so a token set in the app applies from the next
                        // tile request on.
                        val userAccessors =
                            MapitApp.accessors
                        if (userAccessors.tiandituToken.length > 0) {
                            tk = userAccessors.tiandituToken
                        }
                        if (serviceDefinition.layerName.equals("VECTOR") || serviceDefinition.layerName.equals("AERIAL")) {
                            // The enclosing check guarantees one of the two names, so this default
                            // is always overwritten just below.
                            var layerType = TiandituLayerType.VECTOR
                            if (serviceDefinition.layerName.equals("VECTOR")) {
                                layerType = TiandituLayerType.VECTOR
                            }
                            if (serviceDefinition.layerName.equals("AERIAL")) {
                                layerType = TiandituLayerType.AERIAL
                            }
                            // Slots in order are a fixed host, layerType.servicePath, LAYER from
                            // layerType.format, TILEMATRIXSET from layerType.matrixSet, then
                            // TILEMATRIX zoom, TILEROW y, TILECOL x and the token.
                            val format = "%s/%s/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=%s&STYLE=default&TILEMATRIXSET=%s&FORMAT=tiles&TILEMATRIX=%d&TILEROW=%d&TILECOL=%d&tk=%s"
                            newURLString = String.format(
                                Locale.ROOT, format,
                                "http://t0.tianditu.gov.cn",
                                layerType.servicePath,
                                layerType.format,
                                layerType.matrixSet,
                                zoom,
                                y,
                                x,
                                tk
                            )
                        }
                        // These three branches differ only in the T value; x, y and zoom are
                        // appended as decimal integers.
                        if (serviceDefinition.layerName.equals("TERRAIN")) {
                            newURLString =
                                "https://t1.tianditu.gov.cn/DataServer?T=ter_w&x=" + x + "&y=" + y + "&l=" + zoom + "&tk=" + tk
                        }
                        if (serviceDefinition.layerName.equals("TEXT")) {
                            newURLString =
                                "https://t1.tianditu.gov.cn/DataServer?T=cva_w&x=" + x + "&y=" + y + "&l=" + zoom + "&tk=" + tk
                        }
                        if (serviceDefinition.layerName.equals("VECTOR_LAYERS")) {
                            newURLString =
                                "https://t1.tianditu.gov.cn/DataServer?T=cia_w&x=" + x + "&y=" + y + "&l=" + zoom + "&tk=" + tk
                        }
                        url = URL(newURLString)
                    } catch (e: MalformedURLException) {
                        // an invalid URL yields no tile
                    }
                    return url
                }
            }
        }
        // WMS: the URL parameters carry the bounding box placeholders
        if (serviceDefinition.getServiceType() == 100) {
            tileprovider = object : BoundingBoxTileProvider(256, 256) {
                @Synchronized
                override fun getTileUrl(x: Int, y: Int, zoom: Int): URL? {
                    var url: URL? = null
                    try {
                        // The parameters must hold four format specifiers that accept doubles,
                        // filled with bounds[0], [2], [1], [3], that is minx, miny, maxx, maxy. In
                        // EPSG:3857 at zoom 1, x 1, y 0 these are 0, 0, 20037508.34, 20037508.34.
                        // For a WMS 1.3.0 geographic CRS, the swap in computeBounds makes the same
                        // order put latitude first.
                        val bounds = computeBounds(x, y, zoom, serviceDefinition)
                        var newURLString = serviceDefinition.getBaseUrl()
                        // Adds the query separator only when the base URL has none.
                        if (!serviceDefinition.getBaseUrl()
                                .contains("?")
                        ) {
                            newURLString += "?"
                        }
                        newURLString += serviceDefinition.getUrlParameters()
                        // Locale.US keeps a dot as the decimal separator whatever the device
                        // locale. The whole URL is the format pattern, so formatting errors also
                        // reach the general catch below.
                        newURLString = String.format(
                            Locale.US,
                            newURLString,
                            bounds[0],
                            bounds[2],
                            bounds[1],
                            bounds[3]
                        )
                        Log.i("REQUEST", newURLString)
                        url = URL(newURLString)
                    } catch (e: MalformedURLException) {
                        e.printStackTrace()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return url
                }
            }
        }
        if (serviceDefinition.getServiceType() == 101) {
            tileprovider = object : BoundingBoxTileProvider(256, 256) {
                @Synchronized
                override fun getTileUrl(x: Int, y: Int, zoom: Int): URL? {
                    var url: URL? = null
                    try {
                        // Row comes before column here: zoom 3, x 2, y 5 gives
                        // base/tile/3/5/2.png.
                        var newURLString = String.format(
                            Locale.US,
                            "%s/tile/%d/%d/%d.png",
                            serviceDefinition.getBaseUrl(),
                            zoom,
                            y,
                            x
                        )
                        url = URL(newURLString)
                    } catch (e: MalformedURLException) {
                        // an invalid URL yields no tile
                    }
                    return url
                }
            }
        }
        if (serviceDefinition.getServiceType() == 103) {
            tileprovider = object : BoundingBoxTileProvider(256, 256) {
                @Synchronized
                override fun getTileUrl(x: Int, y: Int, zoom: Int): URL? {
                    var url: URL? = null
                    try {
                        var newURLString: String? = ""
                        // Only a base URL containing this host gets the flipped row. With 2^zoom
                        // rows, row y becomes 2^zoom - y - 1, so zoom 3, y 1 gives 6. URL
                        // parameters are not appended in this branch.
                        if (serviceDefinition.getBaseUrl().contains("nz1.nztopomaps.com")) {
                            // this server counts rows from the bottom (TMS order)
                            val newY = (Math.pow(2.0, zoom.toDouble()) - y - 1).toInt()
                            newURLString = String.format(
                                Locale.US,
                                "%s/%d/%d/%d.png",
                                serviceDefinition.getBaseUrl(),
                                zoom,
                                x,
                                newY
                            )
                        } else {
                            newURLString = String.format(
                                Locale.US,
                                "%s/%d/%d/%d.png",
                                serviceDefinition.getBaseUrl(),
                                zoom,
                                x,
                                y
                            )
                            // Here the parameters must not be null, and a non-empty value is
                            // appended after "?". For example, zoom 3, x 2, y 5 gives
                            // base/3/2/5.png.
                            if (serviceDefinition.getUrlParameters()!!.length > 0) {
                                newURLString += "?" + serviceDefinition.getUrlParameters()
                            }
                        }
                        Log.i("REQUEST", newURLString)
                        url = URL(newURLString)
                    } catch (e: MalformedURLException) {
                        // an invalid URL yields no tile
                    }
                    return url
                }
            }
        }
        if (serviceDefinition.getServiceType() == 102) {
            tileprovider = SecureTileProvider(serviceDefinition.getBaseUrl(), serviceDefinition.getSecurityKey())
        }
        if (serviceDefinition.getServiceType() == 104) {
            // The opacity goes to this provider itself, so MapitTileProvider leaves its own alpha
            // at 255 for this type.
            tileprovider = LayerTileProvider(serviceDefinition.getBaseUrl(), serviceDefinition.getOpacity())
        }
        if (serviceDefinition.getServiceType() == 99) {
            // The security key replaces this literal whenever it is non-empty.
            var token = "YOUR_API_KEY"
            if (serviceDefinition.getSecurityKey().length > 0) {
                token = serviceDefinition.getSecurityKey()
            }
            // The quadkey package's MapitTileProvider, imported as KeyedTileProvider, is created
            // as an empty anonymous subclass with 256-pixel tiles, the token, the layer id and the
            // context.
            tileprovider = object : KeyedTileProvider(
                256,
                256,
                token,
                serviceDefinition.getLayerId(),
                context
            ) {}
        }
        return tileprovider
    }
}

package com.elnono.spatial.basemap

/**
 * Tianditu WMTS layers in the web-mercator matrix set "w": the service path, the LAYER value and
 * the TILEMATRIXSET value of a GetTile request.
 */
enum class TiandituLayerType(val servicePath: String, val format: String, val matrixSet: String) {
    VECTOR("vec_w", "vec", "w"),
    AERIAL("img_w", "img", "w")
}

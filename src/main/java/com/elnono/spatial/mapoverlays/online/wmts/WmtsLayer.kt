/*
 * Holds one capabilities layer's parsed values, each empty until filled.
 */
package com.elnono.spatial.mapoverlays.online.wmts

class WmtsLayer {
    var title: String = ""
    var identifier: String = ""
    var resourceTemplate: String = ""
    var defaultStyle: String = ""
    var boundingBox: String = ""
}

/*
 * Plain holder for a service's name, version, URL and layers.
 */
package com.elnono.spatial.mapoverlays.online.wmts

class ServiceInfo {
    var name: String = ""
    var version: String = "1.0.0"
    var url: String = ""
    var layers: java.util.ArrayList<WmtsLayer> = java.util.ArrayList()
}

package com.elnono.spatial.tiles

/**
 * Built-in base map services. XYZ sources are type 103 (base/zoom/x/y.png), the Bing sources
 * type 99 (quadkey tiles through the keyed provider, layer id r/a/h).
 */
object TileSources {
    val definitions = Definitions()

    class Definitions {
        private fun xyz(name: String, baseUrl: String): ServiceDefinition {
            val definition = ServiceDefinition()
            definition.name = name
            definition.serviceType = 103
            definition.baseUrl = baseUrl
            return definition
        }

        private fun bing(name: String, layerId: String): ServiceDefinition {
            val definition = ServiceDefinition()
            definition.name = name
            definition.serviceType = 99
            definition.layerId = layerId
            return definition
        }

        fun openStreetMap(): ServiceDefinition {
            val definition = xyz("OpenStreetMap", "https://tile.openstreetmap.org")
            // MapitTileProvider fetches the children of an "OSM" source itself
            definition.sourceName = "OSM"
            return definition
        }

        fun openStreetMapCon(): ServiceDefinition = xyz("OpenTopoMap", "https://tile.opentopomap.org")

        fun openStreetMapCycle(): ServiceDefinition = xyz("CyclOSM", "https://a.tile-cyclosm.openstreetmap.fr/cyclosm")

        fun openStreetMapMapnik(): ServiceDefinition = xyz("OpenStreetMap Mapnik", "https://tile.openstreetmap.org")

        fun bingRoad(): ServiceDefinition = bing("Bing Road", "r")

        fun bingSatellite(): ServiceDefinition = bing("Bing Satellite", "a")

        fun bingHybrid(): ServiceDefinition = bing("Bing Hybrid", "h")
    }
}

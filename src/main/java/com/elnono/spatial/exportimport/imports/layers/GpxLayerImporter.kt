/*
 * Reads a GPX file with GPXParser and converts its waypoints to Point features and its tracks to
 * LineString features, all in one FeatureCollection. Each feature gets Name and Description
 * properties. A missing name falls back to a numbered default whose prefix is taken from
 * preferences. Waypoints are added before tracks, and an element that fails to convert is skipped
 * without stopping the rest.
 */
package com.elnono.spatial.exportimport.imports.layers

import com.elnono.spatial.R
import com.elnono.spatial.geo.mapsutils.gpx.GPXParser
import com.elnono.spatial.geo.mapsutils.gpx.Gpx
import com.elnono.spatial.geo.mapsutils.gpx.Track
import com.elnono.spatial.geo.mapsutils.gpx.WayPoint
import com.elnono.spatial.utilities.PreferenceStore
import mil.nga.sf.geojson.Feature
import mil.nga.sf.geojson.FeatureCollection
import mil.nga.sf.geojson.LineString
import mil.nga.sf.geojson.Point
import mil.nga.sf.geojson.Position
import java.io.File
import java.io.FileInputStream

object GpxLayerImporter {
    /**
     * Replaced by a new parser on each readGpx call.
     */
    private var gpxParser: GPXParser? = null

    /**
     * Returns null on any caught exception or when the track has no points.
     */
    private fun trackToFeature(track: Track, trackCount: Int): Feature? {
        try {
            val feature = Feature()

            feature.properties = LinkedHashMap()

            val trackName = track.trackName
            if (trackName != null && !trackName.isEmpty())
                feature.properties["Name"] = trackName
            else
                feature.properties["Name"] = PreferenceStore.getStringPref(R.string.defaultLineFeaturePrefix, "LINE") + " " + trackCount.toString()

            val trackDesc = track.trackDesc
            if (trackDesc != null && !trackDesc.isEmpty())
                feature.properties["Description"] = trackDesc
            else
                feature.properties["Description"] = ""

            val pntAry = ArrayList<Position>()

            // Points from all segments go into one list, so separate segments become a single
            // connected line.
            for (segment in track.trackSegments) {
                for (point in segment.trackPoints) {
                    val emptyArray = arrayOf<Double>()
                    // The empty array fills Position's trailing vararg, giving a position with
                    // only longitude, latitude and elevation.
                    pntAry.add(Position(point.longitude, point.latitude, point.elevation, *emptyArray))
                }
            }

            val gridGeometry = LineString.fromCoordinates(pntAry)

            // A track with no points leaves geometry null, so the check below falls through to
            // return null.
            if (gridGeometry.coordinates.size > 0)
                feature.geometry = gridGeometry

            if (feature.geometry != null)
                return feature

        } catch (ex: Exception) {
        }

        return null
    }

    /**
     * Uses the same property rules as trackToFeature. The geometry is always set here, so null
     * comes back only when an exception is caught.
     */
    private fun wayPointToFeature(wpt: WayPoint, wayPointCount: Int): Feature? {
        try {
            val feature = Feature()

            feature.properties = LinkedHashMap()

            val name = wpt.name
            if (name != null && !name.isEmpty())
                feature.properties["Name"] = name
            else
                feature.properties["Name"] = PreferenceStore.getStringPref(R.string.defaultPointFeaturePrefix, "WPT") + " " + wayPointCount.toString()

            val desc = wpt.desc
            if (desc != null && !desc.isEmpty())
                feature.properties["Description"] = desc
            else
                feature.properties["Description"] = ""

            val geometry = Point(Position(wpt.longitude, wpt.latitude, wpt.elevation))

            feature.geometry = geometry

            if (feature.geometry != null)
                return feature

        } catch (ex: Exception) {
        }

        return null
    }

     /**
      * Never returns null. A parse or read failure is printed, and whatever features were already
      * added are returned, possibly none.
      */
     fun readGpx(file: File): FeatureCollection {
        val collection = FeatureCollection()
        var wayPointCount = 1
        var trackCount = 1
        var wayPoints: MutableList<WayPoint>? = null
        var tracks: MutableList<Track>? = null
        val `is`: FileInputStream
        try {
            `is` = FileInputStream(file)
            gpxParser = GPXParser()
            val parsedGpx: Gpx? = gpxParser!!.parse(`is`)

            if (parsedGpx != null) {
                wayPoints = parsedGpx.wayPoints
                tracks = parsedGpx.tracks

            }

            if (wayPoints != null && wayPoints.size > 0) {
                for (wpt in wayPoints) {
                    val feature = wayPointToFeature(wpt, wayPointCount)

                    if (feature != null)
                        collection.addFeature(feature)

                    // The counter advances even when conversion fails, so default names follow
                    // each waypoint's position in the file: if the second fails, the third is
                    // still named WPT 3.
                    wayPointCount++
                }

            }

            if (tracks != null && tracks.size > 0) {
                for (trk in tracks) {
                    val feature = trackToFeature(trk, trackCount)
                    if (feature != null)
                        collection.addFeature(feature)

                    trackCount++
                }
            }


        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return collection
    }

}

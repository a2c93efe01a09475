/*
 * Exercises polygon editing on the map: drawing a new feature by tapping, undoing the last tap,
 * removing a vertex through the menu, dragging another, and keeping other layers drawn while a new
 * line is edited. Each test reads the geometry back from the GeoPackage, not from the map, so what
 * gets checked is what was persisted. The first test uses startMap with an active layer. The other
 * two build the screen with MapScreen helpers: they pick the GeoPackage, show a layer with a
 * seeded feature, and set MapitApp.activeLayer before editing starts.
 */
package com.elnono.spatial.sessions

import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.elnono.spatial.MapScreen
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.geo.models.LayerInfo
import com.elnono.spatial.gps.GpsTestSupport.activeLayer
import com.elnono.spatial.gps.GpsTestSupport.startMap
import com.google.android.gms.maps.model.LatLng
import mil.nga.sf.GeometryType
import mil.nga.sf.Polygon
import mil.nga.sf.geojson.Feature
import mil.nga.sf.geojson.FeatureConverter
import mil.nga.sf.geojson.Position
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// drawing a polygon's vertices on the map, taking the last one back, removing and moving vertices, and the stored geometry
@RunWith(RobolectricTestRunner::class)
class EditVerticesTest {

    @Test
    fun tappedVerticesAreStoredAndBackRemovesTheLast() {
        startMap().use { controller ->
            val activity = controller.get()
            val map = activity.googleMap!!
            val dao = activeLayer("parcels", GeometryType.POLYGON, 2)
            val feature = Feature()
            // The polygon starts empty, so every vertex comes from the taps below.
            feature.geometry = FeatureConverter.toGeometry(Polygon())
            activity.editSession!!.startNewFeature(feature)

            val corners = listOf(LatLng(48.0, 17.0), LatLng(48.0, 17.001), LatLng(48.001, 17.001), LatLng(48.001, 17.0))
            for (c in corners) map.performMapClick(c)
            map.performMapClick(LatLng(48.01, 17.01)) // a slip of the finger
            // The toolbar's back action takes back the stray fifth tap and leaves the four
            // corners.
            activity.findViewById<Toolbar>(R.id.maptoolbar).menu.performIdentifierAction(R.id.back, 0)

            dao.queryForAll().use { cursor ->
                assertEquals(1, cursor.count)
                cursor.moveToNext()
                val ring = (cursor.row.geometry.geometry as Polygon).exteriorRing.points
                    .map { LatLng(Math.round(it.y * 1e9) / 1e9, Math.round(it.x * 1e9) / 1e9) }.distinct()
                assertEquals(corners.toSet(), ring.toSet())
            }
            val hint = activity.findViewById<TextView>(R.id.tv_one).text.toString()
            // The hint text is passed as the assertion message, so a failure shows what was
            // displayed instead of the area readout.
            assertTrue(hint, hint.startsWith("A: "))
        }
    }

    // a stored polygon tapped on the map and edited: a tapped vertex is removed, a dragged one moves
    @Test
    fun tappedVertexIsRemovedAndDraggedVertexMoves() {
        MapScreen.activeGeoPackage("parcels")
        val activity = MapScreen.start()
        val map = activity.googleMap!!
        val layer = LayerInfo().apply { tableName = "fields"; geometryType = 2 }
        // Position takes longitude then latitude; the outline closes the ring by appending c[0].
        val c = listOf(Position(17.0, 48.0), Position(17.001, 48.0), Position(17.001, 48.001), Position(17.0, 48.001))
        val outline = mil.nga.sf.geojson.LineString((c + c[0]).map { mil.nga.sf.geojson.Point(it) })
        // single() requires that exactly one feature id comes back; that id is read again at the
        // end.
        val id = MapScreen.showLayer(activity, layer, LatLng(48.0005, 17.0005), Feature(mil.nga.sf.geojson.Polygon(listOf(outline)))).single()
        MapitApp.activeLayer = layer
        // The tap below needs a drawn polygon to select, so the test waits until the layer's
        // polygon appears.
        MapScreen.waitFor("the field") { map.polygons.isNotEmpty() }
        map.performPolygonClick(map.polygons.single())
        val menu = activity.findViewById<Toolbar>(R.id.maptoolbar).menu
        menu.performIdentifierAction(R.id.editFeature, 0)

        // Finds the vertex marker at a position: its snippet starts with VERTEX_ and the summed
        // latitude and longitude difference is under 1e-7 degrees. single throws if none or
        // several match.
        val vertex = { at: Position ->
            map.markers.single { it.snippet?.startsWith("VERTEX_") == true && Math.abs(it.position.latitude - at.y) + Math.abs(it.position.longitude - at.x) < 1e-7 }
        }
        map.performMarkerClick(vertex(c[2]))
        // removeVertex is visible while a vertex is selected and hidden again once that vertex is
        // removed.
        assertTrue(menu.findItem(R.id.removeVertex).isVisible)
        menu.performIdentifierAction(R.id.removeVertex, 0)
        assertFalse(menu.findItem(R.id.removeVertex).isVisible)
        // With c[2] removed and c[0] dragged, the ring must hold the new corner plus c[1] and
        // c[3].
        map.performMarkerDrag(vertex(c[0]), LatLng(47.999, 16.999))

        // The ring is read straight from the GeoPackage, so the removal and the drag must already
        // be stored.
        val ring = (MapitApp.geoPackage!!.getFeatureDao("fields").queryForIdRow(id).geometry.geometry as Polygon).exteriorRing.points
        assertEquals(setOf(LatLng(47.999, 16.999), LatLng(48.0, 17.001), LatLng(48.001, 17.0)),
            ring.map { LatLng(Math.round(it.y * 1e9) / 1e9, Math.round(it.x * 1e9) / 1e9) }.toSet())
    }

    // while a new fence (row 1 of fences) is drawn, row 1 of parcels stays drawn when the map reloads
    @Test
    fun anotherLayersRowWithTheEditedIdStaysDrawn() {
        MapScreen.activeGeoPackage("fences")
        val activity = MapScreen.start()
        val map = activity.googleMap!!
        val at = LatLng(48.0005, 17.0005)
        // The last position repeats the first, so the outline is a closed triangle.
        val c = listOf(Position(17.0, 48.0), Position(17.001, 48.0), Position(17.001, 48.001), Position(17.0, 48.0))
        val outline = mil.nga.sf.geojson.LineString(c.map { mil.nga.sf.geojson.Point(it) })
        val parcels = LayerInfo().apply { tableName = "parcels"; geometryType = 2 }
        val parcel = MapScreen.showLayer(activity, parcels, at, Feature(mil.nga.sf.geojson.Polygon(listOf(outline)))).single()
        val fences = LayerInfo().apply { tableName = "fences"; geometryType = 1 }
        // The fences layer is shown without features, so the fence drawn next is its first row.
        MapScreen.showLayer(activity, fences, at)
        MapitApp.activeLayer = fences
        val fence = Feature()
        fence.geometry = FeatureConverter.toGeometry(mil.nga.sf.LineString())
        activity.editSession!!.startNewFeature(fence)
        map.performMapClick(LatLng(48.0002, 17.0002))
        map.performMapClick(LatLng(48.0008, 17.0008))
        // The fence being edited has the same id as the parcel in another table. This clash must
        // not hide the parcel on reload.
        assertEquals(parcel, activity.editSession!!.objectId)

        activity.updateBoundingBox(true)
        // The parcel's polygon must reappear after the reload.
        MapScreen.waitFor("the parcel") { map.polygons.isNotEmpty() }
    }
}

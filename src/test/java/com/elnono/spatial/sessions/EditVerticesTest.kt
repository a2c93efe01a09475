package com.elnono.spatial.sessions

import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.elnono.spatial.R
import com.elnono.spatial.gps.GpsTestSupport.activeLayer
import com.elnono.spatial.gps.GpsTestSupport.startMap
import com.google.android.gms.maps.model.LatLng
import mil.nga.sf.GeometryType
import mil.nga.sf.Polygon
import mil.nga.sf.geojson.Feature
import mil.nga.sf.geojson.FeatureConverter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// J21: drawing a polygon's vertices on the map, taking the last one back, and the stored geometry
@RunWith(RobolectricTestRunner::class)
class EditVerticesTest {

    @Test
    fun tappedVerticesAreStoredAndBackRemovesTheLast() {
        startMap().use { controller ->
            val activity = controller.get()
            val map = activity.googleMap!!
            val dao = activeLayer("parcels", GeometryType.POLYGON, 2)
            val feature = Feature()
            feature.geometry = FeatureConverter.toGeometry(Polygon())
            activity.editSession!!.startNewFeature(feature)

            val corners = listOf(LatLng(48.0, 17.0), LatLng(48.0, 17.001), LatLng(48.001, 17.001), LatLng(48.001, 17.0))
            for (c in corners) map.performMapClick(c)
            map.performMapClick(LatLng(48.01, 17.01)) // a slip of the finger
            activity.findViewById<Toolbar>(R.id.maptoolbar).menu.performIdentifierAction(R.id.back, 0)

            dao.queryForAll().use { cursor ->
                assertEquals(1, cursor.count)
                cursor.moveToNext()
                val ring = (cursor.row.geometry.geometry as Polygon).exteriorRing.points
                    .map { LatLng(Math.round(it.y * 1e9) / 1e9, Math.round(it.x * 1e9) / 1e9) }.distinct()
                assertEquals(corners.toSet(), ring.toSet())
            }
            val hint = activity.findViewById<TextView>(R.id.tv_one).text.toString()
            assertTrue(hint, hint.startsWith("A: "))
        }
    }
}

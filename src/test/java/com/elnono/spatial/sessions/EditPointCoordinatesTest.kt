/*
 * Checks the point-edit dialog when coordinates are displayed as degrees, minutes and seconds. A
 * point is stored in a fresh point layer in WGS 84, the display srid is switched, and the dialog
 * opens on a MapFeature carrying the row id and table name. The first test reads the split fields,
 * types new ones, and checks that the stored point equals their decimal sum. The second checks
 * that a longitude between -1 and 0 keeps its sign through display and save. Both tests change the
 * global MapitApp.srid, so resetSrid restores 4326 after each one.
 */
package com.elnono.spatial.sessions

import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.geo.models.LayerInfo
import com.elnono.spatial.geo.models.MapFeature
import com.elnono.spatial.gps.GpsTestSupport.activeLayer
import com.elnono.spatial.gps.GpsTestSupport.idleMain
import com.elnono.spatial.gps.GpsTestSupport.startMap
import mil.nga.geopackage.geom.GeoPackageGeometryData
import mil.nga.sf.GeometryType
import mil.nga.sf.Point
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// editing a point's coordinates in degrees, minutes and seconds
@RunWith(RobolectricTestRunner::class)
class EditPointCoordinatesTest {

    @After
    fun resetSrid() {
        MapitApp.srid = 4326L
    }

    @Test
    fun dmsInputMovesTheStoredPoint() {
        startMap().use { controller ->
            val activity = controller.get()
            val dao = activeLayer("wells", GeometryType.POINT, 0)
            val row = dao.newRow()
            // Point takes x as longitude and then y as latitude, so this is latitude 48.25 and
            // longitude 17.5.
            row.geometry = GeoPackageGeometryData.create(4326L, Point(17.5, 48.25))
            val id = dao.create(row)
            // This is set after the row is written, so the stored geometry stays in 4326 and only
            // the display changes.
            MapitApp.srid = 43262L // shown as degrees, minutes, seconds

            val feature = MapFeature()
            feature.objectId = id
            feature.layerInfo = LayerInfo().also { it.tableName = "wells" }
            val fragment = EditPointGeometryDialog.newInstance(feature)
            fragment.show(activity.supportFragmentManager, "editPoint")
            idleMain()
            val dialog = fragment.dialog as AlertDialog
            // Each lookup fails at once with a null-pointer error if the id is absent from the
            // dialog.
            val field = { fid: Int -> dialog.findViewById<EditText>(fid)!! }
            // 48.25 is shown as 48° 15' 0"
            assertEquals("48", field(R.id.dms_txt_lat_degrees).text.toString())
            assertEquals("15", field(R.id.dms_txt_lat_minutes).text.toString())

            // Worked target: latitude 48 + 30/60 + 45/3600 = 48.5125, and longitude 17 + 15/60 +
            // 30/3600 ≈ 17.258333.
            field(R.id.dms_txt_lat_degrees).setText("48")
            field(R.id.dms_txt_lat_minutes).setText("30")
            field(R.id.dms_txt_lat_seconds).setText("45")
            field(R.id.dms_txt_lon_degrees).setText("17")
            field(R.id.dms_txt_lon_minutes).setText("15")
            field(R.id.dms_txt_lon_seconds).setText("30")
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idleMain()

            val stored = dao.queryForIdRow(id).geometry.geometry as Point
            // A tolerance of 1e-9 degrees leaves room only for floating-point rounding.
            assertEquals(48 + 30 / 60.0 + 45 / 3600.0, stored.y, 1e-9)
            assertEquals(17 + 15 / 60.0 + 30 / 3600.0, stored.x, 1e-9)
        }
    }

    @Test
    fun dmsKeepsTheSignOfALongitudeBetweenMinusOneAndZero() {
        startMap().use { controller ->
            val dao = activeLayer("wells", GeometryType.POINT, 0)
            val row = dao.newRow()
            // The whole-degree part of -0.5 is zero, so the minus sign can only travel in the
            // degrees text.
            row.geometry = GeoPackageGeometryData.create(4326L, Point(-0.5, 51.5))
            val id = dao.create(row)
            MapitApp.srid = 43262L
            val feature = MapFeature()
            feature.objectId = id
            feature.layerInfo = LayerInfo().also { it.tableName = "wells" }
            val fragment = EditPointGeometryDialog.newInstance(feature)
            fragment.show(controller.get().supportFragmentManager, "editPoint")
            idleMain()
            val dialog = fragment.dialog as AlertDialog
            // "-0" is expected rather than "0" because an integer zero cannot carry the sign.
            assertEquals("-0", dialog.findViewById<EditText>(R.id.dms_txt_lon_degrees)!!.text.toString())

            // saved as shown
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idleMain()
            // Saving the unchanged fields must give back -0.5, not +0.5.
            assertEquals(-0.5, (dao.queryForIdRow(id).geometry.geometry as Point).x, 1e-9)
        }
    }
}

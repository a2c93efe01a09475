/*
 * Moves the map camera under a chosen global srid and compares the coordinate readout and the
 * system-name view with proj4j results. For S-JTSK, the readout is parsed as two comma-separated
 * numbers and checked against a Krovak projection within 0.5 m. For MGRS, the zone and square
 * letters are checked, along with the five-digit easting and northing against a UTM projection.
 * The test sets MapitApp.srid directly, so resetSrid restores 4326 afterwards.
 */
package com.elnono.spatial.simplegeotools

import android.widget.TextView
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.gps.GpsTestSupport.idleMain
import com.elnono.spatial.gps.GpsTestSupport.startMap
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate
import org.robolectric.RobolectricTestRunner

// the map centre shown in the chosen reference system: S-JTSK (EPSG:5514) and MGRS
@RunWith(RobolectricTestRunner::class)
class CoordinatesDisplayTest {

    private val bratislava = LatLng(48.1486, 17.1077)

    /**
     * Projects a WGS 84 point with any proj4 definition. ProjCoordinate takes longitude first, and
     * the result holds easting in x and northing in y.
     */
    private fun project(proj4: String, p: LatLng): ProjCoordinate {
        val crs = CRSFactory()
        val t = CoordinateTransformFactory().createTransform(
            crs.createFromParameters("wgs84", "+proj=longlat +datum=WGS84 +no_defs"), crs.createFromParameters("target", proj4)
        )
        return t.transform(ProjCoordinate(p.longitude, p.latitude), ProjCoordinate())
    }

    @After
    fun resetSrid() {
        MapitApp.srid = 4326L
    }

    @Test
    fun mapCentreInSJtskAndMgrs() {
        startMap().use { controller ->
            val activity = controller.get()
            val map = activity.googleMap!!
            val coords = activity.findViewById<TextView>(R.id.tv_cords)
            val system = activity.findViewById<TextView>(R.id.tv_sr)

            MapitApp.srid = 5514L
            map.moveCamera(CameraUpdateFactory.newLatLng(bratislava))
            // Lets the camera-change work update both views before they are read.
            idleMain()
            assertEquals("JTSK (Slovensko)", system.text.toString())
            // Destructuring takes the first two numbers and throws if there are fewer.
            val (x, y) = coords.text.split(",").map { it.trim().toDouble() }
            // S-JTSK [JTSK03] datum, Krovak East North, as an independent projection library computes it
            val ref = project(
                "+proj=krovak +lat_0=49.5 +lon_0=24.83333333333333 +alpha=30.28813972222222 +k=0.9999 +x_0=0 +y_0=0 " +
                    "+ellps=bessel +towgs84=485.021,169.465,483.839,7.786342,4.397554,4.102655,0 +units=m +no_defs",
                bratislava
            )
            assertEquals(ref.x, x, 0.5)
            assertEquals(ref.y, y, 0.5)

            MapitApp.srid = 43264L
            map.moveCamera(CameraUpdateFactory.newLatLng(LatLng(bratislava.latitude + 0.001, bratislava.longitude)))
            idleMain()
            assertEquals("MGRS", system.text.toString())
            val mgrs = coords.text.toString()
            val utm = project("+proj=utm +zone=33 +datum=WGS84 +units=m +no_defs", LatLng(bratislava.latitude + 0.001, bratislava.longitude))
            assertTrue(mgrs, mgrs.startsWith("33UXP"))
            // The first five characters are zone, band and square letters. Characters 5–9 are the
            // easting and 10–14 the northing within the 100 km square; the UTM values modulo
            // 100000 must match within 1 m.
            assertEquals(utm.x % 100000, mgrs.substring(5, 10).toDouble(), 1.0)
            assertEquals(utm.y % 100000, mgrs.substring(10, 15).toDouble(), 1.0)
        }
    }
}

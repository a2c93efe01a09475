/*
 * Converts latitude and longitude to Transverse Mercator grid coordinates, then to either a UTM
 * point labelled with zone and band or an MGRS reference string. Both toMgrs and toUtm pick a zone
 * from the longitude, apply the high-latitude zone exceptions, and call project with that zone's
 * central meridian. project adds the series terms around meridianArc, then applies the 0.9996
 * scale and the false easting and northing. toMgrs then derives the band letter, the two 100 km
 * square letters and the five-digit easting and northing.
 */
package com.elnono.spatial.simplegeotools.utils.mgrs

import com.google.android.gms.maps.model.LatLng
import com.elnono.spatial.simplegeotools.utils.Ellipsoid
import com.elnono.spatial.simplegeotools.utils.GeoPoint
import java.util.Locale

object Mgrs {
    /**
     * Row letters for the 100 km square: the first set is used for odd zones, the second for even
     * zones, which is the same 20 letters shifted by five.
     */
    private val LETTER_SETS = arrayOf("ABCDEFGHJKLMNPQRSTUV", "FGHJKLMNPQRSTUVABCDE")

    /**
     * Distance along the meridian from the equator to latitude phi in radians, as a series in n
     * built from the two semi-axes; phi of 0 gives 0.
     */
    fun meridianArc(phi: Double, ellipsoid: Ellipsoid) : Double {
        val n = (ellipsoid.semiMajorAxis - ellipsoid.semiMinorAxis) / (ellipsoid.semiMajorAxis + ellipsoid.semiMinorAxis)
        val bigG = (ellipsoid.semiMajorAxis + ellipsoid.semiMinorAxis) / 2.0 * (Math.pow(n,2.0) / 4.0 + 1.0 + Math.pow(n,4.0) / 64.0)
        val c1 = -3.0*n / 2.0 + 9.0*Math.pow(n,3.0) / 16.0 + -3.0*Math.pow(n,5.0) / 32.0
        val c2 = 15.0*Math.pow(n,2.0) / 16.0 + -15.0*Math.pow(n,4.0) / 32.0
        val c3 = -35.0*Math.pow(n,3.0) / 48.0 + 105.0*Math.pow(n,5.0) / 256.0
        val c4 = 315.0*Math.pow(n,4.0) / 512.0
        return bigG * (phi + c1 * Math.sin(2.0*phi) + c2 * Math.sin(4.0*phi) + c3 * Math.sin(6.0*phi) + c4 * Math.sin(8.0*phi))
    }

    fun toMgrs(latlon: LatLng, e: Ellipsoid) : String {
        val hemisphere = if (latlon.latitude < 0) "S" else "N"
        // Six-degree zones counted from 180 degrees west: longitude 10 gives floor(190 / 6) + 1 =
        // 32.
        var zone = (Math.floor((latlon.longitude + 180.0)/6) + 1).toInt()
        // Zone exceptions: between 56 and 64 north, zone 31 east of 3 degrees becomes 32. Above 72
        // north, even zones 32, 34 and 36 are folded into the odd zones beside them.
        if (latlon.latitude > 56 && zone == 31 && latlon.latitude < 64 && latlon.longitude > 3) {
            zone = 32
        }
        if (latlon.latitude > 72 && zone == 32 && latlon.longitude < 9) {
            zone = 31
        }
        if (latlon.latitude > 72 && zone == 32 && latlon.longitude >= 9) {
            zone = 33
        }
        if (latlon.latitude > 72 && zone == 34 && latlon.longitude < 21) {
            zone = 33
        }
        if (latlon.latitude > 72 && zone == 34 && latlon.longitude >= 21) {
            zone = 35
        }
        if (latlon.latitude > 72 && zone == 36 && latlon.longitude < 33) {
            zone = 35
        }
        if (latlon.latitude > 72 && zone == 36 && latlon.longitude >= 33) {
            zone = 37
        }
        // Latitude and longitude go to project in radians, with the central meridian of the
        // adjusted zone, so the exceptions above change the projection itself.
        val mgrsPoint = project(Math.toRadians(latlon.latitude), Math.toRadians(latlon.longitude), centralMeridian(zone), e)
        mgrsPoint.setPrecision(zone)
        mgrsPoint.setTag(hemisphere)

        // latitudinal bands are 8 degrees high, except the last one
        var bandLetters = if (latlon.latitude > -80 && latlon.latitude < 72) (Math.floor((latlon.latitude + 80)/8) + 2).toInt() else 0
        if (latlon.latitude > 84) bandLetters = 23 else if (latlon.latitude >= 72 && latlon.latitude <= 84) bandLetters = 21
        val bandLetter = "ABCDEFGHJKLMNPQRSTUVWXYZ"[bandLetters]

        //get 100km EW skip letter
        val column = Math.floor((zone - 1)*8 + mgrsPoint.latitude/100000.0).toInt() - 1.0
        // Reduces column to the range 0 to 23 even when it is negative; for example, -1 gives -1 -
        // 24 * (-1) = 23, which is Z.
        var skipLetter = "ABCDEFGHJKLMNPQRSTUVWXYZ"[(column - 24 * Math.floor(column / 24)).toInt()].toString()
        // get SN skip letter
        val setValue = Math.floor(mgrsPoint.longitude / 100000.0).toInt()
        // Row letter is the 100 km count of the value read from longitude, modulo 20, taken from
        // the set chosen by the zone's parity.
        var SNset = LETTER_SETS[0] // odd numbered zones
        if (zone % 2 == 0) { SNset = LETTER_SETS[1] } // even numbered zones
        skipLetter += SNset[(setValue % 20)]

        //truncate point...
        val easting = (Math.round(10.0 * (mgrsPoint.latitude - (100000.0 * Math.floor(mgrsPoint.latitude / 100000.0)))) / 10).toInt()
        // Like the easting above, the remainder within the 100 km square is rounded to tenths and
        // then integer-divided by 10, so 12345.67 becomes 123457 / 10 = 12345, a whole metre.
        val northing = (Math.round(10.0 * (mgrsPoint.longitude - (100000.0 * Math.floor(mgrsPoint.longitude /100000.0)))) / 10).toInt()
        val eastingString = String.format(Locale.UK, "%05d", easting)
        val northingString = String.format(Locale.UK, "%05d", northing)
        // Example shape: zone, band, two square letters and ten digits, such as 32U followed by
        // the letters and 0123456789-style digits.
        return zone.toString() + bandLetter + skipLetter + eastingString + northingString
    }

    fun toUtm(latlon: LatLng, e: Ellipsoid) : GeoPoint? {
        var bandLetters = 0

        val hemisphere = if (latlon.latitude < 0) "S" else "N"
        var zone = (Math.floor((latlon.longitude + 180.0)/6) + 1).toInt()
        if (latlon.latitude > 56 && zone == 31 && latlon.latitude < 64 && latlon.longitude > 3) {
            zone = 32
        }
        if (latlon.latitude > 72 && zone == 32 && latlon.longitude < 9) {
            zone = 31
        }
        if (latlon.latitude > 72 && zone == 32 && latlon.longitude >= 9) {
            zone = 33
        }
        if (latlon.latitude > 72 && zone == 34 && latlon.longitude < 21) {
            zone = 33
        }
        if (latlon.latitude > 72 && zone == 34 && latlon.longitude >= 21) {
            zone = 35
        }
        if (latlon.latitude > 72 && zone == 36 && latlon.longitude < 33) {
            zone = 35
        }
        if (latlon.latitude > 72 && zone == 36 && latlon.longitude >= 33) {
            zone = 37
        }
        val mgrsPoint = project(Math.toRadians(latlon.latitude), Math.toRadians(latlon.longitude), centralMeridian(zone), e)
        mgrsPoint.setPrecision(zone)
        mgrsPoint.setTag(hemisphere)
        bandLetters = if (latlon.latitude > -80 && latlon.latitude < 72) (Math.floor((latlon.latitude + 80)/8) + 2).toInt() else 0
        if (latlon.latitude > 84) bandLetters = 23 else if (latlon.latitude >= 72 && latlon.latitude <= 84) bandLetters = 21
        val bandLetter = "ABCDEFGHJKLMNPQRSTUVWXYZ"[bandLetters]
        // The label holds the zone and band only, for example 32U; the coordinates themselves stay
        // in the returned point.
        mgrsPoint.label = zone.toString() + bandLetter
        return mgrsPoint

    }

    /**
     * phi and lambda are the point and lambda0 is the central meridian, all in radians; l is the
     * longitude offset fed into the odd series for easting and the even series for northing.
     */
    fun project(phi: Double, lambda: Double, lambda0: Double, ellipsoid: Ellipsoid): GeoPoint {
        val eta2 = ((Math.pow(ellipsoid.semiMajorAxis, 2.0) - Math.pow(ellipsoid.semiMinorAxis, 2.0)) / Math.pow( ellipsoid.semiMinorAxis, 2.0)) * Math.pow(Math.cos(phi), 2.0)
        val nu = Math.pow(ellipsoid.semiMajorAxis, 2.0) / (ellipsoid.semiMinorAxis * Math.sqrt(1+eta2))
        val tan = Math.tan(phi)
        val t2 = tan * tan
        val l = lambda - lambda0
        var easting = nu * Math.cos(phi) * l + (nu / 6.0 * Math.pow(Math.cos(phi),3.0) * (1.0 - t2 + eta2)
                * Math.pow(l, 3.0)) + (nu / 120.0 * Math.pow(Math.cos(phi),5.0) * (5 - 18 * t2 + t2 * t2 + 14 * eta2 - 58 * t2 * eta2)
                * Math.pow(l, 5.0)) + (nu / 5040 * Math.pow(Math.cos(phi),7.0) * (61 - 479 * t2 + 179 * t2 * t2 - t2*t2*t2) * Math.pow(l, 7.0))
        var northing = meridianArc(phi, ellipsoid) + (tan / 2 * nu * Math.pow(Math.cos(phi), 2.0) * Math.pow(l, 2.0)) +
        (tan / 24 * nu * Math.pow(Math.cos(phi),4.0) * (5 - t2 + 9 * eta2 + 4 * eta2 * eta2) * Math.pow(l, 4.0)) +
        (tan / 720 * nu * Math.pow(Math.cos(phi), 6.0) * (61 - 58 * t2 + t2 * t2 + 270 * eta2 - 330 * t2 * eta2)
                * Math.pow(l, 6.0) + (tan / 40320 * nu * Math.pow(Math.cos(phi), 8.0) * (1385 - 3111 * t2 + 543 * t2*t2 - t2 * t2 * t2)
                * Math.pow(l, 8.0))
        )
        // Applies the central-meridian scale of 0.9996. Negative northings, which occur south of
        // the equator, get a 10,000,000 m false northing, and every easting gets a 500,000 m
        // offset so points west of the meridian stay positive.
        easting *= 0.9996
        northing *= 0.9996
        northing += if (northing < 0.0) 10_000_000.0 else 0.0
        return GeoPoint(easting + 500_000.0, northing)
    }


    fun centralMeridian(zone: Int): Double {
        // The zone's central meridian in radians: zone 32 gives -183 + 192 = 9 degrees.
        return Math.toRadians(-183.0 + 6.0 * zone)
    }

}

package com.elnono.spatial.gps

import android.location.Location
import android.os.IBinder
import com.elnono.spatial.communication.MapitExternalSockets
import com.elnono.spatial.gps.GpsTestSupport.nmea
import com.elnono.spatial.gps.fix.NmeaParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The NMEA rules the external receivers rest on
@RunWith(RobolectricTestRunner::class)
class NmeaParserTest {

    private class Receiver : MapitExternalSockets {
        val locations = ArrayList<Location>()
        override fun locationChanged(location: Location) { locations.add(location) }
        override fun newPointToString() = ""
        override fun setNTRIPMode(nType: Int) {}
        override fun ntripLocationChanged(location: Location) {}
        override fun getPid() = 0
        override fun addPoint(latitude: Double, longitude: Double, hAcc: Double, mSL: Double) {}
        override fun asBinder(): IBinder? = null
    }

    @Test
    fun corruptOrMalformedSentencesAreRejected() {
        val parser = NmeaParser(5.1f)
        val receiver = Receiver()
        parser.setLocationReceiver(receiver)
        val good = nmea("GPGGA,101530.00,4809.0000,N,01706.0000,E,1,08,0.9,140.0,M,44.0,M,,")
        // one character changed in transit
        assertNull(parser.parseNmeaSentence(good.replace("4809.0000", "4809.0001")))
        assertNull(parser.parseNmeaSentence(good.substringBefore("*") + "*ZZ"))
        assertNull(parser.parseNmeaSentence(good.substring(1)))
        assertNull(parser.parseNmeaSentence("\$GP"))
        // an address field too short for talker and type
        assertNull(parser.parseNmeaSentence(nmea("G,1,2,3")))
        // a well-formed sentence whose number fields are not numbers
        assertNull(parser.parseNmeaSentence(nmea("GPGGA,101530.00,48O9.0000,N,01706.0000,E,1,08,0.9,140.0,M,44.0,M,,")))
        assertEquals(0, receiver.locations.size)

        assertNotNull(parser.parseNmeaSentence(good + "\r\n"))
        assertEquals(1, receiver.locations.size)
        assertEquals(48.15, receiver.locations[0].latitude, 1e-9)
        // a receiver without a fix reports quality 0: no location is handed on
        assertNotNull(parser.parseNmeaSentence(nmea("GPGGA,101531.00,,,,,0,00,,,M,,M,,")))
        assertEquals(1, receiver.locations.size)
    }

    @Test
    fun epochSentencesMakeOneFix() {
        val parser = NmeaParser(5.1f)
        val receiver = Receiver()
        parser.setLocationReceiver(receiver)
        parser.parseNmeaSentence(nmea("GPRMC,101530.00,A,3345.0000,S,15112.0000,W,10.0,270.0,160326,,,D"))
        parser.parseNmeaSentence(nmea("GPGSV,2,1,05,05,60,100,45,12,35,200,40,33,30,210,39,70,20,300,38"))
        parser.parseNmeaSentence(nmea("GPGSV,2,2,05,29,10,050,00"))
        parser.parseNmeaSentence(nmea("GPGSA,A,3,05,12,33,70,,,,,,,,,1.8,0.9,1.5"))
        parser.parseNmeaSentence(nmea("GPGST,101530.00,0.9,0.3,0.2,45.0,0.03,0.04,0.06"))
        parser.parseNmeaSentence(nmea("GPGGA,101530.00,3345.0000,S,15112.0000,W,2,04,0.9,20.0,M,25.0,M,3.0,0120"))

        val fix = parser.fix
        assertEquals(-(33 + 45.0 / 60), fix.latitude, 1e-9)
        assertEquals(-(151 + 12.0 / 60), fix.longitude, 1e-9)
        // height above the ellipsoid: 20 m above sea level + 25 m geoid separation
        assertEquals(45.0, fix.altitude, 1e-9)
        // 10 knots in m/s
        assertEquals(10 * 1852.0 / 3600, fix.speed.toDouble(), 1e-4)
        // GST latitude and longitude errors 0.03 and 0.04 give 0.05 m horizontally
        assertEquals(0.05, fix.hrms.toDouble(), 1e-6)
        assertEquals(5, fix.getSatellites().size)
        // PRN 33 is the SBAS satellite 120 (EGNOS), PRN 70 a GLONASS one
        assertEquals("EGNOS", fix.getSatellites().first { it.satelliteNumber == 33 }.label)

        val location = receiver.locations.single()
        assertEquals(5, location.extras!!.getInt("satellitesView"))
        assertEquals(4, location.extras!!.getBooleanArray("satellitesUse")!!.count { it })
        assertEquals(2, location.extras!!.getInt("diffStatus"))
        // the GST error caps the accuracy estimate of HDOP times the user range error
        assertEquals(0.05f, location.accuracy, 1e-6f)
    }

    @Test
    fun dgpsFixWithoutGstGetsHdopTimesTheDgpsError() {
        val parser = NmeaParser(5.1f)
        val receiver = Receiver()
        parser.setLocationReceiver(receiver)
        parser.parseNmeaSentence(nmea("GPGSV,1,1,02,05,60,100,45,12,35,200,40"))
        parser.parseNmeaSentence(nmea("GPGGA,101530.00,4809.0000,N,01706.0000,E,2,02,0.9,140.0,M,44.0,M,,"))
        // DGPS (quality 2): 1.4 m per unit of HDOP
        assertEquals(1.4f * 0.9f, receiver.locations.single().accuracy, 1e-5f)
    }
}

/*
 * Parses sample rangefinder messages with three device protocols and checks the three measures
 * each one yields. The preferred protocol reads PLTIT HV sentences built by the nmea helper. The
 * alternate protocol reads GSI words and answers them. The configured protocol accepts either
 * layout as well as a D=/A= text form. A parse returns a message, returns null for one without a
 * measure, or throws DataException.
 */
package com.elnono.spatial.externalrangefinder

import com.elnono.spatial.externalrangefinder.protocol.AlternateDeviceProtocol
import com.elnono.spatial.externalrangefinder.protocol.ConfiguredDeviceProtocol
import com.elnono.spatial.externalrangefinder.protocol.PreferredDeviceProtocol
import com.elnono.spatial.gps.GpsTestSupport.nmea
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import kotlin.math.sin

// The rangefinder message rules the project-point dialog rests on
class MeasureProtocolTest {

    @Test
    fun horizontalVectorMessages() {
        val p = PreferredDeviceProtocol()
        // A prefix without the rest of the sentence is not yet complete.
        assertFalse(p.isComplete("\$PLTIT,HV,12".toByteArray()))
        // yards and feet come out in meters
        val m = p.parse((nmea("PLTIT,HV,100.0,Y,271.5,D,-3.5,D,100.2,Y") + "\r\n").toByteArray())
        // 100.0 yards is 91.44 m, while the angles 271.5 and -3.5 pass through unchanged.
        assertEquals(91.44f, m.firstMeasure.value!!, 1e-3f)
        assertEquals(271.5f, m.secondMeasure.value!!, 0f)
        assertEquals(-3.5f, m.thirdMeasure.value!!, 0f)
        // 100.0 feet is 30.48 m, and the empty angle fields do not prevent the distance from being
        // read.
        assertEquals(30.48f, p.parse(nmea("PLTIT,HV,100.0,F,,D,,D,,F").toByteArray()).firstMeasure.value!!, 1e-3f)
        // a garbled message is refused, a message of another kind holds no measure
        try {
            // Changing a digit in the body leaves the checksum wrong, so parse must throw.
            p.parse(nmea("PLTIT,HV,100.0,M,10.0,D,0.0,D,100.0,M").replace("100.0,M,10", "190.0,M,10").toByteArray())
            throw AssertionError("checksum mismatch accepted")
        } catch (expected: DataException) {
        }
        // An ID sentence parses to null rather than throwing.
        assertNull(p.parse(nmea("PLTIT,ID,TP360B,2.0.0").toByteArray()))
    }

    @Test
    fun gsiWordsAreConfirmedAndConverted() {
        val p = AlternateDeviceProtocol()
        val out = ByteArrayOutputStream()
        val msg = "31..00+00025000 22..02+08000000 21..03+04512345\r\n".toByteArray()
        assertTrue(p.isComplete(msg))
        // A complete GSI message is confirmed with cfm followed by CR LF.
        p.writeResponse(out, msg)
        assertEquals("cfm\r\n", out.toString("US-ASCII"))
        val m = p.parse(msg)
        // slope 25 m at zenith 80 gon (72°): horizontal 25 * sin(72°)
        assertEquals(25 * sin(Math.toRadians(72.0)), m.firstMeasure.value!!.toDouble(), 1e-4)
        // Word 21 gives 45.12345 as the second measure.
        assertEquals(45.12345f, m.secondMeasure.value!!, 1e-4f)
        // The third measure is 18, which is 90 minus the 72-degree zenith.
        assertEquals(18f, m.thirdMeasure.value!!, 1e-4f)
        try {
            // A word with unit digit 9 is refused with DataException.
            p.parse("31..09+00025000\r\n".toByteArray())
            throw AssertionError("unknown unit accepted")
        } catch (expected: DataException) {
        }
    }

    @Test
    fun configuredDeviceReadsAnyOfTheFormats() {
        val p = ConfiguredDeviceProtocol()
        // The text form gives the distance from D= and the angle from A=.
        assertEquals(12.5f, p.parse("D=12.5m A=300.25\r\n".toByteArray()).firstMeasure.value!!, 0f)
        assertEquals(300.25f, p.parse("D=12.5m A=300.25\r\n".toByteArray()).secondMeasure.value!!, 0f)
        assertEquals(30.48f, p.parse(nmea("PLTIT,HV,100.0,F,,D,,D,,F").toByteArray()).firstMeasure.value!!, 1e-3f)
        // A single GSI word 32 yields 12.345 as the first measure.
        assertEquals(12.345f, p.parse("32..00+00012345\r\n".toByteArray()).firstMeasure.value!!, 1e-4f)
        // Text in none of the formats gives null, not an exception.
        assertNull(p.parse("ERR\r\n".toByteArray()))
    }
}

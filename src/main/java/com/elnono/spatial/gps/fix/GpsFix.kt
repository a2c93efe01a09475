/*
 * Holds one GNSS fix's position, dilution, RMS, correction and satellite state as setters fill it
 * in, and turns it into an Android Location with the extra data in a Bundle. Satellites are kept
 * in a map keyed by satellite number, and activeSatellites holds the numbers reported as used.
 * Both feed computeAccuracyFactor and the per-satellite arrays. Call toLocation after the fields,
 * satellites and active list are set, because it reads them all. It also writes back ratio,
 * diffStatus, correctionSystem and each satellite's isUsedInFix.
 */
package com.elnono.spatial.gps.fix

import android.location.Location
import android.os.Bundle
import android.os.SystemClock

class GpsFix {

    /**
     * -1 marks a dilution value that was never set. toLocation uses hdop only when it is above 0
     * and copies all three into the extras as they are.
     */
    @Suppress("DEPRECATION")
    var pdop: Float = (-1.0f)

    @Suppress("DEPRECATION")
    var hdop: Float = (-1.0f)

    @Suppress("DEPRECATION")
    var vdop: Float = (-1.0f)

    /**
     * This is the time placed on the Location by toLocation. Only setFixTime updates it;
     * setTimestamp does not.
     */
    private var time: Long = 0

    // Android GPS Time: UTC time in milliseconds since January 1, 1970
    private var fixTime: Long = 0
    private var startTime: Long = 0
    private var firstTime: Long = 0
    /**
     * Accuracy factor from the last toLocation call, e.g. 5.0 when no tracked satellite was
     * counted.
     */
    var ratio: Float = 0.0f
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var altitude: Double = 0.0
    var speed: Float = 0.0f
    var bearing: Float = 0.0f
    var satelliteCount: Int = 0
    var epochCount: Int = 0
    var ageOfGpsData: String? = null   // age of GPS correction data in sec.

    @Suppress("DEPRECATION")
    var vrms: Float = (-1.0f)

    /**
     * -1 means unset. An hrms above 0 can replace the computed accuracy in toLocation, while vrms
     * is only copied into the extras.
     */
    @Suppress("DEPRECATION")
    var hrms: Float = (-1.0f)

    var correctionSystem: String = ""

    /**
     * -1 turns off the upper cap that toLocation puts on Location accuracy.
     */
    @Suppress("DEPRECATION")
    var maxAccuracy: Float = -1.0f

    /**
     * computeAccuracyFactor raises this to 2 when it is below 2 and a counted satellite exists,
     * unless correctionSystem is already EGNOS. Values 3, 4 and 5 choose smaller factors there.
     */
    var diffStatus: Int = 0
    /**
     * Keyed by satelliteNumber, so adding a satellite whose number is already present replaces the
     * earlier entry.
     */
    private val satellites: HashMap<Int, SatelliteInfo> = HashMap()
    var activeSatellites: ArrayList<Int> = ArrayList()

    /**
     * Sets startTime once, on the first call while it is still 0. Restarts epochCount whenever the
     * timestamp differs from the previous one: setTimestamp(1000), addEpochCount(1),
     * setTimestamp(1000) keeps the count at 1, then setTimestamp(2000) sets it to 0.
     */
    fun setTimestamp(timestamp: Long) {
        if (startTime.compareTo(0) == 0) {
            startTime = timestamp
        }
        if (fixTime.compareTo(timestamp) != 0) {
            epochCount = 0
        }
        fixTime = timestamp
    }

    @Suppress("UNUSED_PARAMETER")
    fun resetAgeOfGpsData(s: String?) {
    }

    @Suppress("UNUSED_PARAMETER")
    fun setIgnoredString(s: String) {
    }

    @Suppress("UNUSED_PARAMETER")
    fun setIgnoredFloat(f: Float) {
    }

    @Suppress("unused")
    fun setIgnoredDouble(d: Double) {
    }

    @Suppress("UNUSED_PARAMETER")
    fun setIgnoredInt(i: Int) {
    }

    /**
     * Updates both fixTime and the time used by toLocation. firstTime keeps the first nonzero
     * value passed, and epochCount is not touched here.
     */
    fun setFixTime(newTime: Long) {
        fixTime = newTime
        time = fixTime
        if (firstTime == 0L) {
            firstTime = newTime
        }
    }

    /**
     * Starts from the given factor and walks every tracked satellite that is in activeSatellites
     * or has an SNR above 0, marking it used and picking the factor from diffStatus. With no such
     * satellite the factor comes back unchanged. Example: diffStatus 0, empty correctionSystem and
     * one such satellite give its label as correctionSystem, diffStatus 2 and a result of 1.4.
     * With diffStatus 4 the result is 0.25; with 5 it is 0.3.
     */
    private fun computeAccuracyFactor(factor: Float): Float {
        var f = factor
        val activeSats = activeSatellites
        for (satellite in getSatellites()) {
            if (satellite.isTracked()) {
                if (activeSats.contains(satellite.satelliteNumber)) {
                    satellite.isUsedInFix = (true)
                    if (satellite.isUsedInFix) {
                        // While diffStatus is 2, each counted satellite overwrites
                        // correctionSystem, so the label of the last one in map order is kept.
                        if (diffStatus < 2 && correctionSystem != "EGNOS") {
                            correctionSystem = satellite.label
                            diffStatus = 2
                            f = 1.4f
                        }
                        if (diffStatus == 2) {
                            correctionSystem = satellite.label
                            f = 1.4f
                        }
                        if (diffStatus == 3 || diffStatus == 4) {
                            f = 0.25f
                        }
                        if (diffStatus == 5) {
                            f = 0.3f
                        }
                    }
                } else if (satellite.getSnr() > 0) {
                    // Tracked satellites outside the active list still count when their SNR is
                    // above 0, and they go through the same steps as above.
                    satellite.isUsedInFix = (true)
                    if (satellite.isUsedInFix) {
                        if (diffStatus < 2 && correctionSystem != "EGNOS") {
                            correctionSystem = satellite.label
                            diffStatus = 2
                            f = 1.4f
                        }
                        if (diffStatus == 2) {
                            correctionSystem = satellite.label
                            f = 1.4f
                        }
                        if (diffStatus == 3 || diffStatus == 4) {
                            f = 0.25f
                        }
                        if (diffStatus == 5) {
                            f = 0.3f
                        }
                    }
                }
            }
        }
        return f
    }

    fun addEpochCount(i: Int) {
        epochCount += i
    }

    fun addActiveSatellite(i: Int) {
        activeSatellites.add(i)
    }

    fun addSatellite(sat: SatelliteInfo) {
        satellites.put(sat.satelliteNumber, sat)
    }

    /**
     * Returns a new list of the current values in HashMap order, so callers can change the map
     * while they iterate.
     */
    fun getSatellites(): ArrayList<SatelliteInfo> {
        return ArrayList(satellites.values)
    }

    fun removeSatellite(i: Int): SatelliteInfo? {
        return satellites.remove(i)
    }

    /**
     * Copies the keys first because removing from the map while looping over its key set would
     * throw ConcurrentModificationException. Satellites whose numbers are in activeList stay.
     */
    fun removeSatellitesNotIn(activeList: ArrayList<Int>) {
        val dropList: ArrayList<Int> = ArrayList()

        for (id in satellites.keys) {
            dropList.add(id)
        }

        for (id in dropList) {
            if (!activeList.contains(id)) {
                removeSatellite(id)
            }
        }
    }

    fun clearActiveSatellites() {
        activeSatellites.clear()
    }

    fun toLocation(): Location {
        val location = Location("gps")
        // elapsedRealtimeNanos is the moment of this call, not the fix time.
        location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        location.setLatitude(latitude)
        location.setLongitude(longitude)

        // Starting at 5.0, the factor is multiplied by hdop when hdop is set: factor 1.4 with hdop
        // 2 gives 2.8.
        val sacc = computeAccuracyFactor(5.0f)
        ratio = sacc

        if (hdop > 0) {
            location.accuracy = sacc * hdop
        } else {
            location.accuracy = sacc
        }

        // check hrms accuracy
        if (hrms != -1f && hrms > 0 && location.accuracy > (hrms / 2)) {
            // Example: accuracy 2.8 with hrms 3 becomes 3, since 2.8 > 1.5. With hrms 6 (half is
            // 3), the 2.8 stays.
            location.accuracy = hrms
        }

        // check max expected GPS receiver accuracy
        if (maxAccuracy != (-1f) && location.accuracy > maxAccuracy) {
            // Accuracy 3 with maxAccuracy 2 becomes 2.
            location.accuracy = maxAccuracy
        }

        location.setTime(time)
        location.setAltitude(altitude)
        location.setBearing(bearing)
        location.setSpeed(speed)
        val bun = Bundle()
        bun.putFloat("pdop", pdop)
        bun.putFloat("hdop", hdop)
        bun.putFloat("vdop", vdop)
        bun.putFloat("vrms", vrms)
        bun.putFloat("hrms", hrms)

        // A null ageOfGpsData leaves diffAge out; non-numeric text throws NumberFormatException.
        val ageValue: Float? = ageOfGpsData?.toFloat()
        if (ageValue != null) {
            bun.putFloat("diffAge", ageValue)
        }
        bun.putInt("diffStatus", diffStatus)
        // Each array below has one slot per stored satellite. Slot i of every array describes the
        // same satellite, in getSatellites order.
        val satelliteCount = satellites.size
        bun.putInt("satellitesView", satelliteCount)

        var index = 0
        val satelliteId = IntArray(satelliteCount)
        val satelliteElv = IntArray(satelliteCount)
        val satelliteAzm = IntArray(satelliteCount)
        val satelliteSnr = IntArray(satelliteCount)
        val satelliteUse = BooleanArray(satelliteCount)
        val satelliteSystem = arrayOfNulls<String>(
            satelliteCount
        )
        val active = activeSatellites
        val sat = getSatellites().iterator()
        while (sat.hasNext()) {
            val satelliteInfo = sat.next()
            satelliteId[index] = satelliteInfo.satelliteNumber
            // toInt drops the fractional part, so 35.9 becomes 35.
            satelliteElv[index] = satelliteInfo.elevation.toInt()
            satelliteAzm[index] = satelliteInfo.azimuth.toInt()
            satelliteSnr[index] = satelliteInfo.snr.toInt()
            satelliteSystem[index] = satelliteInfo.getCodeOfLength(2)

            // Satellites in the active list are marked here as well. Nothing clears the flag in
            // this method, so marks set by computeAccuracyFactor carry into satellitesUse.
            if (active.contains(satelliteInfo.satelliteNumber)) {
                satelliteInfo.isUsedInFix = (true)
            }

            satelliteUse[index] = satelliteInfo.isUsedInFix
            ++index
        }

        bun.putIntArray("satellitesId", satelliteId)

        bun.putIntArray("satellitesElv", satelliteElv)

        bun.putIntArray("satellitesAzm", satelliteAzm)

        bun.putIntArray("satellitesSnr", satelliteSnr)

        bun.putBooleanArray("satellitesUse", satelliteUse)

        bun.putString("receiverModel", "EXTERNAL GNSS")

        bun.putString("mockProvider", "NONE")

        // Taken from the Location's time, which is the value set through setFixTime.
        bun.putFloat("utcTime", location.getTime().toFloat())

        // multi-constellation system
        bun.putStringArray("satellitesSystem", satelliteSystem)

        // sbas system
        bun.putString("SBASName", correctionSystem)

        location.setExtras(bun)
        return location
    }
}

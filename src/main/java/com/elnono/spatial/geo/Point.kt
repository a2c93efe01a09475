/*
 * Holds one receiver fix: position, time, accuracy, dilution-of-precision values, correction
 * details, base-station coordinates and target offsets, with -1 marking most numeric values that
 * were never set. The same field set moves three ways. toJson and the JSONObject constructor use
 * matching keys. writeToParcel and CREATOR must handle the fields in the same order. toLatLng and
 * toLocation hand the position to map and platform APIs. The copy constructor, reset and
 * getFixTypeName work on the same fields, so adding a field means updating every one of these
 * paths.
 */
package com.elnono.spatial.geo

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import org.json.JSONException
import org.json.JSONObject

/**
 * Stores a position and other navigation parameters acquired by the receiver
 */
class Point(var latitude: Double, var longitude: Double) : Parcelable {
    /**
     * -1 is the default row id until JSON or a parcel supplies one. The JSON constructor reads it
     * with getInt and widens it to Long.
     */
    var rowId: Long = -1
    /**
     * A fixed nonzero default that applies until the JSON constructor, the parcel reader or a
     * caller replaces it.
     */
    var dateMilliseconds: Long = 1420114981000L
    var altitude: Double = -1.0
    var accuracyHorizontal: Double = -1.0
    var importedFlag: Int = 0

    //NMEA diagnostics variables:
    var hdop: Double = -1.0
    var vdop: Double = -1.0
    var pdop: Double = -1.0
    var tdop: Double = -1.0
    var hrms: Double = -1.0
    var vrms: Double = -1.0

    /**
     * JSON has no float type, so speed, bearing, correctionAge and utcTime are read with getDouble
     * and narrowed to Float.
     */
    var speed: Float = 0.toFloat()
    var bearing: Float = 0.toFloat()
    /**
     * The nullable strings can become null after a parcel round trip, because readString returns
     * whatever was written, including null.
     */
    var correctionStationId: String? = ""
    var correctionAge: Float = -1f
    var fixType: Int = 0
    var averagingPoints: Int = 1
    var satellitesUsed: Int = 0
    var satellitesInView: Int = 0
    var accuracyVertical: Double = -1.0
    var geoidHeight: Double = 0.0
    var receiverModel: String? = ""
    var mockProvider: String? = ""
    var utcTime: Float = 0.toFloat()
    /**
     * Kept private so reads go through getAntennaHeightUsed, which replaces negative values with
     * 1.3. toJson and writeToParcel write the raw value instead.
     */
    private var antennaHeightUsed: Double = 1.3
    var gdop: Double = -1.0
    /**
     * getFixTypeName dereferences this with !! when fixType is 1 or 2, so it must be non-null
     * there.
     */
    var sbasCorrectionSystem: String? = ""
    /** Base station lat */
    var baseLat: Double = 0.toDouble()
    /** Base station lon */
    var baseLon: Double = 0.toDouble()
    /** Base station ell height of phase center */
    var baseElev: Double = 0.toDouble()

    var tgtSlopeDistance: Double = 0.toDouble()
    var tgtHorizontalDistance: Double = 0.toDouble()
    var tgtBearing: Double = 0.toDouble()
    var tgtVertAngle: Double = 0.toDouble()
    var tableName: String? = ""

    /**
     * Every other secondary constructor and the parcel reader start from this one, which places
     * the point at 0,0 with all field defaults.
     */
    constructor() : this(0.0, 0.0)

    /**
     * Only altitude is set beyond the primary constructor; every other field keeps its default.
     */
    constructor(latitude: Double, longitude: Double, altitude: Double) : this(latitude, longitude) {
        this.altitude = altitude
    }

    /**
     * Copy Constructor
     * @param orig
     */
    constructor(orig: Point) : this() {
        // Copies every field one by one. Strings are shared references, which is harmless because
        // Kotlin strings are immutable.
        this.rowId = orig.rowId
        this.dateMilliseconds = orig.dateMilliseconds
        this.latitude = orig.latitude
        this.longitude = orig.longitude
        this.altitude = orig.altitude
        this.accuracyHorizontal = orig.accuracyHorizontal
        this.importedFlag = orig.importedFlag

        this.hdop = orig.hdop
        this.vdop = orig.vdop
        this.pdop = orig.pdop
        this.tdop = orig.tdop
        this.vrms = orig.vrms
        this.hrms = orig.hrms

        this.speed = orig.speed
        this.bearing = orig.bearing
        this.correctionStationId = orig.correctionStationId
        this.correctionAge = orig.correctionAge
        this.fixType = orig.fixType
        this.averagingPoints = orig.averagingPoints
        this.satellitesUsed = orig.satellitesUsed
        this.satellitesInView = orig.satellitesInView
        this.accuracyVertical = orig.accuracyVertical
        this.geoidHeight = orig.geoidHeight
        this.receiverModel = orig.receiverModel
        this.mockProvider = orig.mockProvider
        this.utcTime = orig.utcTime
        // Copying through the getter normalises the height, so a source holding -2.0 yields a copy
        // holding 1.3. The parcel reader assigns the raw field instead.
        this.antennaHeightUsed = orig.getAntennaHeightUsed()
        this.gdop = orig.gdop
        this.sbasCorrectionSystem = orig.sbasCorrectionSystem
        this.baseLat = orig.baseLat
        this.baseLon = orig.baseLon
        this.baseElev = orig.baseElev
        this.tgtSlopeDistance = orig.tgtSlopeDistance
        this.tgtHorizontalDistance = orig.tgtHorizontalDistance
        this.tgtBearing = orig.tgtBearing
        this.tgtVertAngle = orig.tgtVertAngle
        this.tableName = orig.tableName
    }

    /**
     *
     * @param obj json object with the fix definition
     */
    constructor(obj: JSONObject) : this() {
        // The first block of keys, from height through imported, is required. If any one is
        // missing or not numeric, getDouble, getLong or getInt throws JSONException, which the
        // outer catch swallows. Fields assigned before the failure keep their new values and all
        // later fields keep their defaults.
        try {
            // height is read again after rowId, so the earlier read has no lasting effect beyond
            // failing fast when the key is absent.
            this.altitude = obj.getDouble("height")
            this.latitude = obj.getDouble("lat")
            this.longitude = obj.getDouble("lon")
            // The key is spelled dateMiliseconds, with one l, in both this reader and toJson, so
            // both must change together.
            this.dateMilliseconds = obj.getLong("dateMiliseconds")
            this.rowId = obj.getInt("rowId").toLong()
            this.altitude = obj.getDouble("height")
            this.accuracyHorizontal = obj.getDouble("accuracy")
            this.importedFlag = obj.getInt("imported")


            // Each optional key gets its own try, so a missing or mistyped key only leaves that
            // one field at its default and prints a stack trace. Parsing then continues.
            try {
                this.hdop = obj.getDouble("hdop")
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            try {
                this.vdop = obj.getDouble("vdop")
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            try {
                this.pdop = obj.getDouble("pdop")
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            try {
                this.tdop = obj.getDouble("tdop")
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            try {
                this.hrms = obj.getDouble("hrms")
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            try {
                this.vrms = obj.getDouble("vrms")
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            try {
                this.speed = obj.getDouble("speed").toFloat()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            try {
                this.bearing = obj.getDouble("bearing").toFloat()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            try {
                // The cast accepts only a real String. JSONObject.NULL or a number throws
                // ClassCastException, which is caught, and the default "" stays.
                this.correctionStationId = obj.get("correctionStationId") as String
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            try {
                this.correctionAge = obj.getDouble("correctionAge").toFloat()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            try {
                // get returns the parsed object, and the as Int cast only succeeds for an Integer.
                // A value written as 4 is read, while 4.0 arrives as a Double, fails the cast, and
                // leaves fixType at 0.
                this.fixType = obj.get("fixType") as Int
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            try {
                this.averagingPoints = obj.get("averagingPoints") as Int
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            try {
                this.satellitesUsed = obj.get("satellitesUsed") as Int
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            try {
                this.satellitesInView = obj.get("satellitesInView") as Int
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            try {
                this.accuracyVertical = obj.getDouble("rms3D")
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            try {
                // Integer, Float and Double values are all accepted. Any other type, such as a
                // Long or a String, matches no branch and silently keeps the default without
                // throwing.
                val oGeoid = obj.get("geoidHeight")
                if (oGeoid is Int) this.geoidHeight = oGeoid.toDouble()
                if (oGeoid is Float) this.geoidHeight = oGeoid.toDouble()
                if (oGeoid is Double) this.geoidHeight = oGeoid.toDouble()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            try {
                this.receiverModel = obj.get("receiverModel") as String
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            try {
                this.mockProvider = obj.get("mockProvider") as String
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            try {
                this.utcTime = obj.getDouble("utcTime").toFloat()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            try {
                // The raw field is assigned here, so a negative height from JSON is stored as
                // given and only masked to 1.3 when it is read through the getter.
                val oGeoid = obj.get("antennaHeightUsed")
                if (oGeoid is Int) this.antennaHeightUsed = oGeoid.toDouble()
                if (oGeoid is Float) this.antennaHeightUsed = oGeoid.toDouble()
                if (oGeoid is Double) this.antennaHeightUsed = oGeoid.toDouble()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            try {
                val oGeoid = obj.get("gdop")
                if (oGeoid is Int) this.gdop = oGeoid.toDouble()
                if (oGeoid is Float) this.gdop = oGeoid.toDouble()
                if (oGeoid is Double) this.gdop = oGeoid.toDouble()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            try {
                this.sbasCorrectionSystem = obj.get("sbasCorrectionSystem") as String
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            try {
                // Base and target values use the same three-type numeric pattern as geoidHeight,
                // so integral JSON numbers such as 0 are accepted as well as decimals.
                val oGeoid = obj.get("baseLat")
                if (oGeoid is Int) this.baseLat = oGeoid.toDouble()
                if (oGeoid is Float) this.baseLat = oGeoid.toDouble()
                if (oGeoid is Double) this.baseLat = oGeoid.toDouble()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            try {
                val oGeoid = obj.get("baseLon")
                if (oGeoid is Int) this.baseLon = oGeoid.toDouble()
                if (oGeoid is Float) this.baseLon = oGeoid.toDouble()
                if (oGeoid is Double) this.baseLon = oGeoid.toDouble()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            try {
                val oGeoid = obj.get("baseElev")
                if (oGeoid is Int) this.baseElev = oGeoid.toDouble()
                if (oGeoid is Float) this.baseElev = oGeoid.toDouble()
                if (oGeoid is Double) this.baseElev = oGeoid.toDouble()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            try {
                val oGeoid = obj.get("tgtSlopeDistance")
                if (oGeoid is Int) this.tgtSlopeDistance = oGeoid.toDouble()
                if (oGeoid is Float) this.tgtSlopeDistance = oGeoid.toDouble()
                if (oGeoid is Double) this.tgtSlopeDistance = oGeoid.toDouble()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            try {
                val oGeoid = obj.get("tgtHorizontalDistance")
                if (oGeoid is Int) this.tgtHorizontalDistance = oGeoid.toDouble()
                if (oGeoid is Float) this.tgtHorizontalDistance = oGeoid.toDouble()
                if (oGeoid is Double) this.tgtHorizontalDistance = oGeoid.toDouble()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            try {
                val oGeoid = obj.get("tgtBearing")
                if (oGeoid is Int) this.tgtBearing = oGeoid.toDouble()
                if (oGeoid is Float) this.tgtBearing = oGeoid.toDouble()
                if (oGeoid is Double) this.tgtBearing = oGeoid.toDouble()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            try {
                val oGeoid = obj.get("tgtVertAngle")
                if (oGeoid is Int) this.tgtVertAngle = oGeoid.toDouble()
                if (oGeoid is Float) this.tgtVertAngle = oGeoid.toDouble()
                if (oGeoid is Double) this.tgtVertAngle = oGeoid.toDouble()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            try {
                // The last optional key. A missing tableName keeps "" rather than null.
                this.tableName = obj.get("tableName") as String
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        } catch (ex: JSONException) {
            // Only the required keys above can reach this catch. Every optional key handles its
            // own exception.
            ex.printStackTrace()
        }

    }

    /**
     * Returns the stored antenna height, or the default of 1.3 when none valid is stored
     */
    fun getAntennaHeightUsed(): Double {
        // A stored 0.0 is returned as 0.0, while -0.5 becomes 1.3. Only negative values fall back.
        if (antennaHeightUsed >= 0) return antennaHeightUsed
        return 1.3
    }

    /**
     * No range check is done here. A negative value is stored as given and later hidden by the
     * getter.
     */
    fun setAntennaHeightUsed(antennaHeightUsed: Double) {
        this.antennaHeightUsed = antennaHeightUsed
    }

    /**
     * Clears only the per-fix receiver diagnostics. Position, altitude, time, rowId, speed,
     * bearing, averagingPoints, receiverModel, mockProvider, base coordinates, target values and
     * tableName are kept. The antenna height becomes 0.0, which the getter returns as 0.0 rather
     * than 1.3.
     */
    fun reset() {
        this.accuracyHorizontal = -1.0
        this.hdop = -1.0
        this.vdop = -1.0
        this.pdop = -1.0
        this.gdop = -1.0
        this.tdop = -1.0
        this.hrms = -1.0
        this.vrms = -1.0
        this.accuracyVertical = -1.0
        this.correctionStationId = ""
        this.correctionAge = -1f
        this.fixType = 0
        this.utcTime = 0f
        this.satellitesUsed = 0
        this.satellitesInView = 0
        this.geoidHeight = 0.0
        this.antennaHeightUsed = 0.0
        this.sbasCorrectionSystem = ""
    }

    /**
     * Only latitude and longitude are carried over; altitude and every other field are dropped.
     */
    fun toLatLng(): LatLng {
        return LatLng(this.latitude, this.longitude)
    }

    /**
     * The Location is given the provider name "LOCATION" and only latitude, longitude and
     * horizontal accuracy. Altitude, time, speed and bearing stay at the Location defaults, and an
     * unset accuracy of -1.0 is passed on as -1f.
     */
    fun toLocation(): Location {
        val loc = Location("LOCATION")
        loc.latitude = this.latitude
        loc.longitude = this.longitude
        loc.accuracy = this.accuracyHorizontal.toFloat()
        return loc
    }

    /**
     * Returns "" instead of throwing if a JSONException occurs. The org.json put(String, double)
     * overload throws for NaN or infinite numbers, so one such value makes the whole result empty.
     */
    fun toJson(): String {
        var json = ""

        try {

            // The keys must stay identical to those read by the JSONObject constructor, including
            // height for altitude and rms3D for accuracyVertical.
            val locJSONObj = JSONObject()
            locJSONObj.put("dateMiliseconds", this.dateMilliseconds)
            locJSONObj.put("lat", this.latitude)
            locJSONObj.put("lon", this.longitude)
            locJSONObj.put("rowId", this.rowId)
            locJSONObj.put("height", this.altitude)
            locJSONObj.put("accuracy", this.accuracyHorizontal)
            locJSONObj.put("imported", this.importedFlag)


            locJSONObj.put("hdop", this.hdop)
            locJSONObj.put("vdop", this.vdop)
            locJSONObj.put("pdop", this.pdop)
            locJSONObj.put("tdop", this.tdop)
            locJSONObj.put("hrms", this.hrms)
            locJSONObj.put("vrms", this.vrms)

            locJSONObj.put("speed", this.speed)
            locJSONObj.put("bearing", this.bearing)
            // In org.json, putting a null value removes the key, so a null string field is left
            // out of the output. Reading that output back restores it as "".
            locJSONObj.put("correctionStationId", this.correctionStationId)
            locJSONObj.put("correctionAge", this.correctionAge)
            locJSONObj.put("fixType", this.fixType)
            locJSONObj.put("averagingPoints", this.averagingPoints)
            locJSONObj.put("satellitesUsed", this.satellitesUsed)
            locJSONObj.put("satellitesInView", this.satellitesInView)
            locJSONObj.put("rms3D", this.accuracyVertical)
            locJSONObj.put("geoidHeight", this.geoidHeight)
            locJSONObj.put("receiverModel", this.receiverModel)
            locJSONObj.put("mockProvider", this.mockProvider)
            locJSONObj.put("utcTime", this.utcTime)
            // The raw field is written, not the getter result, so a stored negative height
            // survives a JSON round trip unchanged.
            locJSONObj.put("antennaHeightUsed", this.antennaHeightUsed)
            locJSONObj.put("gdop", this.gdop)
            locJSONObj.put("sbasCorrectionSystem", this.sbasCorrectionSystem)
            locJSONObj.put("baseLat", this.baseLat)
            locJSONObj.put("baseLon", this.baseLon)
            locJSONObj.put("baseElev", this.baseElev)

            locJSONObj.put("tgtSlopeDistance", this.tgtSlopeDistance)
            locJSONObj.put("tgtHorizontalDistance", this.tgtHorizontalDistance)
            locJSONObj.put("tgtBearing", this.tgtBearing)
            locJSONObj.put("tgtVertAngle", this.tgtVertAngle)
            locJSONObj.put("tableName", this.tableName)

            json = locJSONObj.toString()
        } catch (ex: JSONException) {

        }

        return json
    }

    /**
     * Human-readable name of the fix type code
     */
    fun getFixTypeName(): String {
        // Codes not listed below, such as 3, keep this initial "GPS". Codes 1 and 2 both show the
        // correction system name when it is not empty: fixType 2 with sbasCorrectionSystem "ABC"
        // gives "DGPS (ABC)". With an empty name, code 1 gives "GPS" and code 2 gives "DGPS".
        var fixName = "GPS"
        when (fixType) {
            0 -> fixName = "N/A"
            1 -> {
                val sbasCor = sbasCorrectionSystem!!.length > 0
                if (sbasCor) {
                    fixName = "DGPS (" + sbasCorrectionSystem!! + ")"
                } else {
                    fixName = "GPS"
                }
            }
            2 -> {
                val sbasCor2 = sbasCorrectionSystem!!.length > 0
                if (sbasCor2) {
                    fixName = "DGPS (" + sbasCorrectionSystem!! + ")"
                } else {
                    fixName = "DGPS"
                }
            }
            4 -> fixName = "RTK-Fixed"
            5 -> fixName = "RTK-Float"
            100 -> fixName = "NETWORK"
            101 -> fixName = "EOS Connect"
            102 -> fixName = "Zeno Connect"
        }
        return fixName
    }

    /**
     * 0 means the parcel contains no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match createFromParcel read for read, because Parcel keeps no field
     * names. vrms is written before hrms, and the reader follows the same order. A new field has
     * to go into the same position in both methods.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(this.rowId)
        dest.writeLong(this.dateMilliseconds)
        dest.writeDouble(this.latitude)
        dest.writeDouble(this.longitude)
        dest.writeDouble(this.altitude)
        dest.writeDouble(this.accuracyHorizontal)
        dest.writeInt(this.importedFlag)
        dest.writeDouble(this.hdop)
        dest.writeDouble(this.vdop)
        dest.writeDouble(this.pdop)
        dest.writeDouble(this.tdop)
        dest.writeDouble(this.vrms)
        dest.writeDouble(this.hrms)
        dest.writeFloat(this.speed)
        dest.writeFloat(this.bearing)
        dest.writeString(this.correctionStationId)
        dest.writeFloat(this.correctionAge)
        dest.writeInt(this.fixType)
        dest.writeInt(this.averagingPoints)
        dest.writeInt(this.satellitesUsed)
        dest.writeInt(this.satellitesInView)
        dest.writeDouble(this.accuracyVertical)
        dest.writeDouble(this.geoidHeight)
        dest.writeString(this.receiverModel)
        dest.writeString(this.mockProvider)
        dest.writeFloat(this.utcTime)
        dest.writeDouble(this.antennaHeightUsed)
        dest.writeDouble(this.gdop)
        dest.writeString(this.sbasCorrectionSystem)
        dest.writeDouble(this.baseLat)
        dest.writeDouble(this.baseLon)
        dest.writeDouble(this.baseElev)
        dest.writeDouble(this.tgtSlopeDistance)
        dest.writeDouble(this.tgtHorizontalDistance)
        dest.writeDouble(this.tgtBearing)
        dest.writeDouble(this.tgtVertAngle)
        dest.writeString(this.tableName)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Point> = object : Parcelable.Creator<Point> {
            override fun createFromParcel(source: Parcel): Point {
                // Starts from the default point, then overwrites each field in the exact order
                // writeToParcel used.
                val dst = Point()
                dst.rowId = source.readLong()
                dst.dateMilliseconds = source.readLong()
                dst.latitude = source.readDouble()
                dst.longitude = source.readDouble()
                dst.altitude = source.readDouble()
                dst.accuracyHorizontal = source.readDouble()
                dst.importedFlag = source.readInt()
                dst.hdop = source.readDouble()
                dst.vdop = source.readDouble()
                dst.pdop = source.readDouble()
                dst.tdop = source.readDouble()
                dst.vrms = source.readDouble()
                dst.hrms = source.readDouble()
                dst.speed = source.readFloat()
                dst.bearing = source.readFloat()
                dst.correctionStationId = source.readString()
                dst.correctionAge = source.readFloat()
                dst.fixType = source.readInt()
                dst.averagingPoints = source.readInt()
                dst.satellitesUsed = source.readInt()
                dst.satellitesInView = source.readInt()
                dst.accuracyVertical = source.readDouble()
                dst.geoidHeight = source.readDouble()
                dst.receiverModel = source.readString()
                dst.mockProvider = source.readString()
                dst.utcTime = source.readFloat()
                // The private field is set directly, so the raw antenna height, negative values
                // included, is restored unchanged.
                dst.antennaHeightUsed = source.readDouble()
                dst.gdop = source.readDouble()
                dst.sbasCorrectionSystem = source.readString()
                dst.baseLat = source.readDouble()
                dst.baseLon = source.readDouble()
                dst.baseElev = source.readDouble()
                dst.tgtSlopeDistance = source.readDouble()
                dst.tgtHorizontalDistance = source.readDouble()
                dst.tgtBearing = source.readDouble()
                dst.tgtVertAngle = source.readDouble()
                dst.tableName = source.readString()

                return dst
            }

            // Returns a nullable array of the requested size, with every slot starting as null.
            override fun newArray(size: Int): Array<Point?> {
                return arrayOfNulls(size)
            }
        }
    }
}

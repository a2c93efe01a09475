/*
 * Finds the last horizontal vector sentence in a message and checks its checksum when one follows
 * '*'. It then splits the fields and builds the measures, converting the distance with toMeters.
 * No state is kept between calls.
 */
package com.elnono.spatial.externalrangefinder.protocol;

import com.elnono.spatial.externalrangefinder.DataException;
import com.elnono.spatial.externalrangefinder.MeasureType;
import com.elnono.spatial.externalrangefinder.MeasureUnit;
import com.elnono.spatial.externalrangefinder.RangeMeasure;
import com.elnono.spatial.externalrangefinder.SlopeAngle;

/**
 * NMEA-style horizontal vector messages:
 * $PLTIT,HV,horizontal distance,unit,azimuth,D,inclination,D,slope distance,unit*checksum.
 * Units F (feet), Y (yards) or M (meters); distances are returned in meters. First measure is the
 * horizontal distance, second the azimuth, third the inclination.
 */
public class PreferredDeviceProtocol extends MeasureProtocol {
    public static final String DEVICE_NAME = "TRUPULSE";

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public RangeMeasure parse(byte[] bytes) throws DataException {
        String line = new String(bytes).trim();
        // The last sentence wins when a buffer holds several; any text before it is dropped.
        int start = line.lastIndexOf("$PLTIT,HV");
        if (start < 0) return null;
        line = line.substring(start);
        int star = line.indexOf('*');
        if (star > 0) {
            int sum = 0;
            // XOR of every character between '$' and '*', both excluded.
            for (int i = 1; i < star; i++) sum ^= line.charAt(i);
            String given = line.substring(star + 1).trim();
            // An empty checksum after '*' is accepted unchecked; a given one is read as hex.
            if (given.length() > 0 && Integer.parseInt(given, 16) != sum) throw new DataException("Checksum mismatch: " + line);
            line = line.substring(0, star);
        }
        // Limit -1 keeps trailing empty fields so the indexes stay fixed: 2 distance, 3 unit, 4
        // azimuth, 6 inclination.
        String[] f = line.split(",", -1);
        if (f.length < 8 || f[2].length() == 0) throw new DataException("No horizontal distance: " + line);
        RangeMeasure measure = new RangeMeasure();
        measure.setFirstMeasure(new SlopeAngle(MeasureType.distance, MeasureUnit.meters, toMeters(number(f[2]), f[3])));
        if (f[4].length() > 0) measure.setSecondMeasure(new SlopeAngle(MeasureType.angle, MeasureUnit.degrees, number(f[4])));
        if (f[6].length() > 0) measure.setThirdMeasure(new SlopeAngle(MeasureType.slope, MeasureUnit.degrees, number(f[6])));
        return measure;
    }

    static float toMeters(float value, String unit) {
        // Case-insensitive; M, an empty unit or any other letter leaves the value as meters. 100 F
        // gives 30.48 m.
        switch (unit.toUpperCase()) {
            case "F":
                return value * 0.3048f;
            case "Y":
                return value * 0.9144f;
            default:
                return value;
        }
    }
}

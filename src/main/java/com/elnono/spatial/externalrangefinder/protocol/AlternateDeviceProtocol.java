/*
 * Turns one line of GSI words into a RangeMeasure. parse reads each word into one of four slots
 * and converts its value with meters or degrees according to the word's unit digit. It then fills
 * a missing horizontal distance from the slope distance and the zenith. No state is kept between
 * calls.
 */
package com.elnono.spatial.externalrangefinder.protocol;

import com.elnono.spatial.externalrangefinder.DataException;
import com.elnono.spatial.externalrangefinder.MeasureType;
import com.elnono.spatial.externalrangefinder.MeasureUnit;
import com.elnono.spatial.externalrangefinder.RangeMeasure;
import com.elnono.spatial.externalrangefinder.SlopeAngle;

import java.io.IOException;
import java.io.OutputStream;

/**
 * GSI data words, e.g. "31..00+00012345 22..02+10000000": a two-digit word index (31 slope
 * distance, 32 horizontal distance, 21 horizontal angle, 22 zenith angle), the unit digit at
 * position 6 and a signed value. Each message is confirmed with "cfm". First measure is the
 * horizontal distance in meters, second the horizontal angle and third the inclination, both in
 * degrees.
 */
public class AlternateDeviceProtocol extends MeasureProtocol {
    public static final String DEVICE_NAME = "DISTO";

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public void writeResponse(OutputStream out, byte[] bytes) throws IOException {
        // Sent without looking at the received bytes, so every complete message gets the same
        // ASCII reply ending in CR LF.
        out.write("cfm\r\n".getBytes("US-ASCII"));
        out.flush();
    }

    @Override
    public RangeMeasure parse(byte[] bytes) throws DataException {
        // Boxed so that null marks a word index that did not arrive; a repeated index overwrites
        // the earlier value.
        Double slopeDistance = null, horizontalDistance = null, zenith = null;
        SlopeAngle horizontal = null;
        for (String word : new String(bytes).trim().split("\\s+")) {
            // Index of the sign, or -1 when the word has none; when both signs are present the
            // later one wins. For "31..00+00012345" it is 6.
            int sign = Math.max(word.indexOf('+'), word.indexOf('-'));
            // Skips words with no sign after the six-character head, since the index and the unit
            // digit must come before it.
            if (word.length() < 7 || sign < 6) continue;
            char unit = word.charAt(5);
            // Digits after the sign, negated for '-': "+00012345" gives 12345, still in the raw
            // unit.
            double value = Double.parseDouble(word.substring(sign + 1)) * (word.charAt(sign) == '-' ? -1 : 1);
            switch (word.substring(0, 2)) {
                case "31":
                    slopeDistance = meters(value, unit);
                    break;
                case "32":
                    horizontalDistance = meters(value, unit);
                    break;
                case "21":
                    horizontal = new SlopeAngle(MeasureType.angle, MeasureUnit.degrees, (float) degrees(value, unit));
                    break;
                case "22":
                    zenith = degrees(value, unit);
                    break;
                default:
                    break;
            }
        }
        // Projects the slope distance when no horizontal one came: slope 12.345 m at zenith 60°
        // gives 12.345 × sin 60° ≈ 10.69 m. Without a zenith the slope distance is used unchanged.
        if (horizontalDistance == null && slopeDistance != null) {
            horizontalDistance = zenith == null ? slopeDistance : slopeDistance * Math.sin(Math.toRadians(zenith));
        }
        if (horizontalDistance == null) return null;
        RangeMeasure measure = new RangeMeasure();
        measure.setFirstMeasure(new SlopeAngle(MeasureType.distance, MeasureUnit.meters, horizontalDistance.floatValue()));
        measure.setSecondMeasure(horizontal);
        // Zenith counts from straight up, so the inclination is 90 minus it: zenith 80° gives 10°
        // above level.
        if (zenith != null) measure.setThirdMeasure(new SlopeAngle(MeasureType.slope, MeasureUnit.degrees, (float) (90 - zenith)));
        return measure;
    }

    /** Unit digit: 0 mm, 1 ft/1000, 6 m/10000, 7 ft/10000, 8 m/100000. */
    private static double meters(double raw, char unit) throws DataException {
        // Raw 12345 with unit '0' gives 12.345 m; with unit '1' it is 12.345 ft, about 3.763 m.
        switch (unit) {
            case '0': return raw / 1000.0;
            case '1': return raw / 1000.0 * 0.3048;
            case '6': return raw / 10000.0;
            case '7': return raw / 10000.0 * 0.3048;
            case '8': return raw / 100000.0;
            default: throw new DataException("Unknown distance unit " + unit);
        }
    }

    /** Unit digit: 2 gon, 3 degrees, both in 1/100000. */
    private static double degrees(double raw, char unit) throws DataException {
        switch (unit) {
            // Gon to degrees is ×0.9: raw 10000000 with unit '2' is 100 gon, so 90°.
            case '2': return raw / 100000.0 * 0.9;
            case '3': return raw / 100000.0;
            default: throw new DataException("Unknown angle unit " + unit);
        }
    }
}

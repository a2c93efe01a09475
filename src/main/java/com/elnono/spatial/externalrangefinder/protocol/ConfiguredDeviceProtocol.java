package com.elnono.spatial.externalrangefinder.protocol;

import com.elnono.spatial.externalrangefinder.DataException;
import com.elnono.spatial.externalrangefinder.MeasureType;
import com.elnono.spatial.externalrangefinder.MeasureUnit;
import com.elnono.spatial.externalrangefinder.RangeMeasure;
import com.elnono.spatial.externalrangefinder.SlopeAngle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The device chosen in the settings: horizontal vector sentences and GSI words are read as by the
 * other two protocols; any other line gives its first number as the distance in meters and its
 * second as the angle in degrees.
 */
public class ConfiguredDeviceProtocol extends MeasureProtocol {
    private static final Pattern NUMBER = Pattern.compile("[-+]?\\d+(\\.\\d+)?");

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public RangeMeasure parse(byte[] bytes) throws DataException {
        String line = new String(bytes).trim();
        if (line.contains("$PLTIT")) return new PreferredDeviceProtocol().parse(bytes);
        if (line.matches("^\\d{2}[.\\d]{4}[-+].*")) return new AlternateDeviceProtocol().parse(bytes);
        Matcher m = NUMBER.matcher(line);
        if (!m.find()) return null;
        RangeMeasure measure = new RangeMeasure();
        measure.setFirstMeasure(new SlopeAngle(MeasureType.distance, MeasureUnit.meters, number(m.group())));
        if (m.find()) measure.setSecondMeasure(new SlopeAngle(MeasureType.angle, MeasureUnit.degrees, number(m.group())));
        return measure;
    }
}

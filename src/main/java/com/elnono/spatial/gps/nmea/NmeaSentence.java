/*
 * Wraps one comma-separated NMEA sentence and reads values from GGA, GST and GSA sentences by
 * field position. Each getter first checks that the first field names the expected sentence type
 * and that the wanted field exists and is not blank. When a check fails it returns 0, an empty
 * string or null, depending on the getter. Numbers are parsed with the standard Java parsers,
 * which throw NumberFormatException on malformed text.
 */
package com.elnono.spatial.gps.nmea;

import com.elnono.spatial.utilities.MapUtils;

public class NmeaSentence {
    private String[] fields;

    /**
     * A null or blank sentence becomes a single empty field, so the getters can always read
     * fields[0].
     */
    public NmeaSentence(String sentence) {
        if (Strings.isBlank(sentence)) {
            fields = new String[]{""};
            return;
        }
        fields = sentence.split(",");
    }

    public boolean isGsaSentence() {
        // Matching by substring accepts any talker prefix, so both '$GPGSA' and '$GNGSA' qualify.
        return this.fields[0].toUpperCase().contains("GSA");
    }

    public boolean isGgaSentence() {
        return this.fields[0].toUpperCase().contains("GGA");
    }

    public boolean isGstSentence() {
        return this.fields[0].toUpperCase().contains("GST");
    }

    public int getFixQuality() {
        // Reads GGA field 6, the fix quality; zero or negative values give 0.
        if (this.fields[0].toUpperCase().contains("GGA") && this.fields.length > 6 && !Strings.isBlank(this.fields[6]) && Integer.parseInt(this.fields[6]) > 0) {
            return Integer.parseInt(this.fields[6]);
        }
        return 0;
    }

    public String getDgpsAge() {
        if (this.fields[0].toUpperCase().contains("GGA") && this.fields.length > 13 && !Strings.isBlank(this.fields[13])) {
            // Strips leading zeros but keeps the last digit: '0005' becomes '5' and '000' becomes
            // '0'.
            return this.fields[13].replaceFirst("^0+(?!$)", "");
        }
        return "";
    }

    public String getDgpsStationId() {
        // The last GGA field carries the checksum after '*', so '0123*4F' yields '0123'; a field
        // that starts with '*' has no station id and yields an empty string.
        if (this.fields[0].toUpperCase().contains("GGA") && this.fields.length > 14 && !Strings.isBlank(this.fields[14]) && !this.fields[14].startsWith("*")) {
            return this.fields[14].split("\\*")[0];
        }
        return "";
    }

    public Double getAltitude() {
        if (this.fields[0].toUpperCase().contains("GGA") && this.fields.length > 9 && !Strings.isBlank(this.fields[9])) {
            return Double.parseDouble(this.fields[9]);
        }
        return 0.0;
    }

    public Double getGeoidSeparation() {
        if (this.fields[0].toUpperCase().contains("GGA") && this.fields.length > 11 && !Strings.isBlank(this.fields[11])) {
            return Double.parseDouble(this.fields[11]);
        }
        return 0.0;
    }

    public Boolean hasFix() {
        // Same test as getFixQuality, reduced to whether the quality is above zero.
        if (this.fields[0].toUpperCase().contains("GGA") && this.fields.length > 6 && !Strings.isBlank(this.fields[6]) && Integer.parseInt(this.fields[6]) > 0) {
            return true;
        }
        return false;
    }

    public String getAltitudeError() {
        // Field 8 ends with the checksum, which is split off.
        if (this.fields[0].toUpperCase().contains("GST") && this.fields.length > 8 && !Strings.isBlank(this.fields[8]) && !this.fields[8].startsWith("*")) {
            return this.fields[8].split("\\*")[0];
        }
        return null;
    }

    public String getHorizontalAccuracy() {
        // Fields 6 and 7 are the latitude and longitude errors. With 3.0 and 4.0 the result is
        // sqrt((9 + 16) / 2) * 2 ≈ 7.071, which goes through MapUtils.Companion.roundTo with 3 and
        // is returned as text.
        if (this.fields[0].toUpperCase().contains("GST") && this.fields.length > 7 && !Strings.isBlank(this.fields[6]) && !Strings.isBlank(this.fields[7])) {
            final String latError = this.fields[6];
            final String lonError = this.fields[7];
            final Double sig1 = Double.parseDouble(String.valueOf(latError));
            final Double sig2 = Double.parseDouble(String.valueOf(lonError));
            // twice the root mean square of the latitude and longitude errors
            final Double horizontalError = Math.sqrt((Math.pow(sig1, 2.0) + Math.pow(sig2, 2.0)) / 2.0) * 2.0;
            return Double.toString(MapUtils.Companion.roundTo(horizontalError, 3));
        }
        return null;
    }

    public String getHdop() {
        // GSA fields 15, 16 and 17 hold PDOP, HDOP and VDOP. Only field 17 carries the '*'
        // checksum, which getVdop strips; this getter and getPdop return the raw text.
        if (this.fields[0].toUpperCase().contains("GSA") && this.fields.length > 16 && !Strings.isBlank(this.fields[16])) {
            return this.fields[16];
        }
        return null;
    }

    public String getPdop() {
        if (this.fields[0].toUpperCase().contains("GSA") && this.fields.length > 15 && !Strings.isBlank(this.fields[15])) {
            return this.fields[15];
        }
        return null;
    }

    public String getVdop() {
        if (this.fields[0].toUpperCase().contains("GSA") && this.fields.length > 17 && !Strings.isBlank(this.fields[17]) && !this.fields[17].startsWith("*")) {
            return this.fields[17].split("\\*")[0];
        }
        return null;
    }
}

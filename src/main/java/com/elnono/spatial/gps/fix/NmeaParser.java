package com.elnono.spatial.gps.fix;

import android.location.Location;

import com.elnono.spatial.communication.MapitExternalSockets;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Parses NMEA 0183 sentences (GGA, RMC, GSA, GSV, GST) from an external receiver into one
 * GpsFix. Each GGA with a valid fix is handed as a Location to the location receiver.
 */
public class NmeaParser {
    private final GpsFix fix = new GpsFix();
    private MapitExternalSockets locationReceiver;
    private int statusEvent = 0;
    private boolean started = false;
    // UTC midnight of the last RMC date, or of today until an RMC arrives
    private long dayStart = -1;
    // satellites reported by GSV since the last GGA
    private final ArrayList<Integer> seenSatellites = new ArrayList<>();

    /**
     * @param maxAccuracy the best accuracy in meters the receiver is expected to give
     */
    public NmeaParser(float maxAccuracy) {
        fix.setMaxAccuracy(maxAccuracy);
        fix.setAgeOfGpsData("-1");
    }

    public void setLocationReceiver(MapitExternalSockets locationReceiver) {
        this.locationReceiver = locationReceiver;
    }

    public MapitExternalSockets getLocationReceiver() {
        return locationReceiver;
    }

    /**
     * GpsStatus event of the last parsed sentence: 1 started, 4 satellite status, 0 nothing.
     */
    public int getStatusEvent() {
        return statusEvent;
    }

    public GpsFix getFix() {
        return fix;
    }

    /**
     * Returns the sentence when it is a well-formed NMEA sentence with a matching checksum,
     * otherwise null.
     */
    public String parseNmeaSentence(String sentence) {
        statusEvent = 0;
        if (sentence == null) return null;
        String s = sentence.trim();
        if (s.length() < 7 || s.charAt(0) != '$') return null;
        int star = s.indexOf('*');
        if (star > 0) {
            int sum = 0;
            for (int i = 1; i < star; i++) sum ^= s.charAt(i);
            try {
                if (Integer.parseInt(s.substring(star + 1).trim(), 16) != sum) return null;
            } catch (NumberFormatException e) {
                return null;
            }
            s = s.substring(0, star);
        }
        String[] f = s.split(",", -1);
        if (f[0].length() < 3) return null;
        String talker = f[0].substring(1, 3);
        String type = f[0].substring(3);
        if (!started) {
            started = true;
            statusEvent = 1;
        }
        try {
            switch (type) {
                case "GGA":
                    parseGga(f);
                    break;
                case "RMC":
                    parseRmc(f);
                    break;
                case "GSA":
                    parseGsa(f);
                    statusEvent = 4;
                    break;
                case "GSV":
                    parseGsv(talker, f);
                    statusEvent = 4;
                    break;
                case "GST":
                    parseGst(f);
                    break;
                default:
                    break;
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return null;
        }
        return sentence;
    }

    private void parseGga(String[] f) {
        int quality = intOf(f[6], 0);
        fix.setDiffStatus(quality);
        if (quality > 0) {
            fix.setLatitude(coordinate(f[2], f[3]));
            fix.setLongitude(coordinate(f[4], f[5]));
        }
        fix.setSatelliteCount(intOf(f[7], 0));
        fix.setHdop(floatOf(f[8], -1f));
        // Android altitudes are above the WGS84 ellipsoid: mean sea level plus geoid separation
        fix.setAltitude(doubleOf(f[9], 0) + (f.length > 11 ? doubleOf(f[11], 0) : 0));
        fix.setAgeOfGpsData(f.length > 13 && f[13].length() > 0 ? f[13] : "-1");
        if (f[1].length() >= 6) fix.setFixTime(dayStart() + timeOfDay(f[1]));

        if (quality > 0 && locationReceiver != null) {
            Location location = fix.toLocation();
            locationReceiver.locationChanged(location);
        }
        // a new epoch: GSA and GSV lines after this GGA refill the satellite lists
        fix.clearActiveSatellites();
        if (!seenSatellites.isEmpty()) {
            fix.removeSatellitesNotIn(new ArrayList<>(seenSatellites));
            seenSatellites.clear();
        }
    }

    private void parseRmc(String[] f) {
        if (f[9].length() == 6) {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.clear();
            c.set(2000 + Integer.parseInt(f[9].substring(4, 6)), Integer.parseInt(f[9].substring(2, 4)) - 1,
                    Integer.parseInt(f[9].substring(0, 2)));
            dayStart = c.getTimeInMillis();
        }
        if (!"A".equals(f[2])) return;
        // knots to m/s
        fix.setSpeed((float) (doubleOf(f[7], 0) * 1852.0 / 3600.0));
        fix.setBearing(floatOf(f[8], 0f));
    }

    private void parseGsa(String[] f) {
        for (int i = 3; i <= 14 && i < f.length; i++) {
            if (f[i].length() > 0) fix.addActiveSatellite(Integer.parseInt(f[i]));
        }
        if (f.length > 15) fix.setPdop(floatOf(f[15], -1f));
        if (f.length > 16) fix.setHdop(floatOf(f[16], -1f));
        if (f.length > 17) fix.setVdop(floatOf(f[17], -1f));
    }

    private void parseGsv(String talker, String[] f) {
        // groups of satellite number, elevation, azimuth and SNR start at field 4; NMEA 4.10
        // adds a signal id as the last field
        for (int i = 4; i + 3 < f.length; i += 4) {
            if (f[i].length() == 0) continue;
            int number = Integer.parseInt(f[i]);
            SatelliteInfo sat = new SatelliteInfo(constellation(talker, number), number);
            float snr = floatOf(f[i + 3], 0f);
            sat.setSignal(floatOf(f[i + 1], 0f), floatOf(f[i + 2], 0f), snr);
            sat.setTracked(snr > 0);
            if (sat.isSbas()) sat.setLabel(sbasSystem(number));
            fix.addSatellite(sat);
            seenSatellites.add(number);
        }
    }

    private void parseGst(String[] f) {
        if (f.length > 7 && f[6].length() > 0 && f[7].length() > 0) {
            double latError = Double.parseDouble(f[6]);
            double lonError = Double.parseDouble(f[7]);
            fix.setHrms((float) Math.sqrt(latError * latError + lonError * lonError));
        }
        if (f.length > 8) fix.setVrms(floatOf(f[8], -1f));
    }

    /** Two-letter code of SatelliteInfo; GP and GN talkers report SBAS and GLONASS by number. */
    private static String constellation(String talker, int number) {
        if (talker.equals("GP") || talker.equals("GN")) {
            if (number >= 33 && number <= 64) return "SB";
            if (number >= 65 && number <= 96) return "GL";
            if (number >= 193 && number <= 200) return "QZ";
            return "GP";
        }
        if (talker.equals("GQ")) return "QZ";
        return talker;
    }

    /** SBAS system of an NMEA satellite number (PRN - 87). */
    private static String sbasSystem(int number) {
        switch (number + 87) {
            case 120: case 123: case 124: case 126: case 136:
                return "EGNOS";
            case 122: case 131: case 133: case 134: case 135: case 138:
                return "WAAS";
            case 129: case 137:
                return "MSAS";
            case 127: case 128: case 132:
                return "GAGAN";
            default:
                return "SBAS";
        }
    }

    private long dayStart() {
        if (dayStart < 0) {
            long now = System.currentTimeMillis();
            return now - now % 86400000L;
        }
        return dayStart;
    }

    /** Milliseconds since midnight of hhmmss.ss. */
    private static long timeOfDay(String t) {
        return Integer.parseInt(t.substring(0, 2)) * 3600000L + Integer.parseInt(t.substring(2, 4)) * 60000L
                + Math.round(Double.parseDouble(t.substring(4)) * 1000);
    }

    /** ddmm.mmmm or dddmm.mmmm with its hemisphere to signed decimal degrees. */
    private static double coordinate(String value, String hemisphere) {
        double v = Double.parseDouble(value);
        double degrees = Math.floor(v / 100);
        double result = degrees + (v - degrees * 100) / 60.0;
        return ("S".equals(hemisphere) || "W".equals(hemisphere)) ? -result : result;
    }

    private static int intOf(String s, int empty) {
        return s.length() == 0 ? empty : Integer.parseInt(s);
    }

    private static float floatOf(String s, float empty) {
        return s.length() == 0 ? empty : Float.parseFloat(s);
    }

    private static double doubleOf(String s, double empty) {
        return s.length() == 0 ? empty : Double.parseDouble(s);
    }
}

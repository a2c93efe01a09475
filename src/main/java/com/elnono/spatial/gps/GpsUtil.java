package com.elnono.spatial.gps;

import android.location.Location;
import android.os.Bundle;

import com.elnono.spatial.MapActivity;
import com.elnono.spatial.MapitApp;
import com.elnono.spatial.geo.Point;

/**
 * Copies the receiver data that a Location carries in its extras (the keys GpsFix.toLocation
 * writes: pdop, hdop, vdop, hrms, vrms, diffAge, diffStatus, satellitesView, satellitesUse,
 * SBASName, receiverModel, mockProvider, utcTime) into a Point.
 */
public class GpsUtil {

    /**
     * Receiver model, provider name and UTC time. A missing provider name becomes "", since
     * callers compare it with equals.
     */
    public static void applyLocationFields(Location location, Point fix) {
        Bundle extras = location.getExtras();
        fix.setMockProvider("");
        if (extras == null) return;
        fix.setReceiverModel(extras.getString("receiverModel", fix.getReceiverModel()));
        fix.setMockProvider(extras.getString("mockProvider", ""));
        fix.setUtcTime(extras.getFloat("utcTime", fix.getUtcTime()));
    }

    /**
     * DOP, RMS, correction and satellite data of an external receiver or of the RTK/NTRIP
     * service. With network set, a known horizontal RMS is taken as the point accuracy.
     */
    public static void applyCorrections(Location location, Point fix, boolean network, GpsLocationController controller) {
        Bundle extras = location.getExtras();
        if (extras == null) return;
        fix.setPdop(extras.getFloat("pdop", (float) fix.getPdop()));
        fix.setHdop(extras.getFloat("hdop", (float) fix.getHdop()));
        fix.setVdop(extras.getFloat("vdop", (float) fix.getVdop()));
        fix.setHrms(extras.getFloat("hrms", (float) fix.getHrms()));
        fix.setVrms(extras.getFloat("vrms", (float) fix.getVrms()));
        fix.setAccuracyVertical(fix.getVrms());
        fix.setCorrectionAge(extras.getFloat("diffAge", fix.getCorrectionAge()));
        fix.setFixType(extras.getInt("diffStatus", fix.getFixType()));
        fix.setSatellitesInView(extras.getInt("satellitesView", fix.getSatellitesInView()));
        boolean[] used = extras.getBooleanArray("satellitesUse");
        if (used != null) {
            int count = 0;
            for (boolean u : used) if (u) count++;
            fix.setSatellitesUsed(count);
        }
        String sbas = extras.getString("SBASName");
        if (sbas != null) fix.setSbasCorrectionSystem(sbas);
        if (network && fix.getHrms() > 0) fix.setAccuracyHorizontal(fix.getHrms());
    }

    /** Eos Tools Pro (mode 2): its fixes are named "EOS Connect" when no fix type is given. */
    public static void applyModeTwo(Location location, Point fix) {
        applyCorrections(location, fix, false, null);
        if (fix.getFixType() == 0) fix.setFixType(101);
    }

    /** Zeno Connect (mode 3): its fixes are named "Zeno Connect" when no fix type is given. */
    public static void applyModeThree(Location location, Point fix) {
        applyCorrections(location, fix, false, null);
        if (fix.getFixType() == 0) fix.setFixType(102);
    }

    /** SXblue ToolBox (mode 6). */
    public static void applyModeSix(Location location, Point fix) {
        applyCorrections(location, fix, false, null);
    }

    /** The location mode of the map's GPS controller, 0 (internal GPS) without one. */
    public static int currentProviderMode() {
        MapActivity activity = MapitApp.accessors.getMapActivity();
        if (activity == null || activity.getGpsManager() == null) return 0;
        return activity.getGpsManager().getMode();
    }

    /**
     * A track point: the location with its receiver data, the height reduced by the antenna
     * height.
     */
    public static Point toPoint(Location location, double antennaHeight) {
        Point point = new Point(location.getLatitude(), location.getLongitude(), location.getAltitude());
        point.setDateMilliseconds(location.getTime());
        point.setAccuracyHorizontal(location.getAccuracy());
        point.setSpeed(location.getSpeed());
        point.setBearing(location.hasBearing() ? location.getBearing() : -1f);
        point.setAntennaHeightUsed(antennaHeight);
        if (location.hasAltitude()) point.setAltitude(location.getAltitude() - antennaHeight);
        applyLocationFields(location, point);
        applyCorrections(location, point, false, null);
        return point;
    }
}

/*
 * Turns location fixes from the phone's GPS, a Bluetooth or TCP NMEA receiver, forwarded NTRIP
 * positions or the system provider into Point objects, and shows them on a Google map and in a
 * detail panel of text views and satellite plots. The mode field picks the source: setGpsMode
 * stops clients that don't fit it and calls startLocationUpdates, which registers system listeners
 * or starts a client. Each fix passes through onLocationChanged, buildPoint, the camera, any
 * running averaging and refreshFixInfo. NMEA sentences and satellite status fill the shared
 * fixData record that buildPoint merges in internal-GPS mode. The bind methods and setMap must run
 * before any source starts.
 */
package com.elnono.spatial.gps;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.GeomagneticField;
import android.location.Criteria;
import android.location.GnssMeasurementsEvent;
import android.location.GnssNavigationMessage;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import at.grabner.circleprogress.CircleProgressView;
import at.grabner.circleprogress.TextMode;
import at.grabner.circleprogress.UnitPosition;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.elnono.spatial.MapActivity;
import com.elnono.spatial.MapitApp;
import com.elnono.spatial.R;
import com.elnono.spatial.geo.Point;
import com.elnono.spatial.geo.models.LocationDisplay;
import com.elnono.spatial.gps.capture.PositionAverager;
import com.elnono.spatial.gps.fix.SatelliteInfo;
import com.elnono.spatial.gps.geometry.NavigationPanel;
import com.elnono.spatial.gps.nmea.NmeaSentence;
import com.elnono.spatial.gps.views.SatellitePositionView;
import com.elnono.spatial.gps.views.SatelliteSignalView;
import com.elnono.spatial.simplegeotools.utils.GeoUtils;
import com.elnono.spatial.simplegeotools.utils.LengthUnit;
import com.elnono.spatial.utilities.AppUtils;
import com.elnono.spatial.utilities.MapUtils;
import com.elnono.spatial.utilities.PreferenceStore;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as the map's location source and as the listener for system locations, legacy GPS status,
 * NMEA text and both external client types, so all position input arrives through this one object.
 * The MissingPermission lint check is switched off for the whole class, so the LocationManager
 * calls below carry no permission checks of their own.
 */
@SuppressLint("MissingPermission")
public class GpsLocationController implements LocationSource, LocationListener, GpsStatus.Listener, GpsStatus.NmeaListener, BluetoothGpsClient.BluetoothConnectionListener,
        BluetoothGpsClient.BluetoothSourceListener, TcpGnssConnector.ConnectListener, TcpGnssConnector.DisconnectListener {

    /**
     * This view and the other detail-panel text views down to gdopText are looked up in
     * bindRootView. refreshFixInfo fills each of them, and sets it to an empty string when the
     * matching fix value is negative, which is the marker for absent data.
     */
    private TextView tdopText;

    /**
     * Taken from the app-wide accessors in the constructor; it supplies strings, system services,
     * the layout inflater and the UI thread for the client callbacks.
     */
    private MapActivity activity;

    /**
     * Set through setMap. startLocationUpdates installs this controller as the map's location
     * source, updateMapPosition moves its camera on every fix, and updateLocationSources detaches
     * the source again.
     */
    private GoogleMap map;

    /**
     * Location source: 0 internal GPS, 1 Bluetooth GNSS, 2 Eos Tools Pro, 3 Zeno Connect,
     * 4 Trimble TMM, 5 TCP NMEA stream, 6 SXblue ToolBox, 100 NTRIP client.
     */
    private int mode = 0;

    private TextView horizontalAccuracyText;


    private TextView verticalAccuracyText;


    private TextView stationIdText;


    private TextView fixTypeText;


    private TextView correctionAgeText;


    /**
     * Bound by bindCoordsLayout rather than bindRootView, so updateLocationDisplay checks it for
     * null before writing the coordinates and the projection name.
     */
    private TextView coordsText;


    private TextView projectionText;


    /**
     * Bound by bindQualityLayout. refreshFixInfo shows it only when the quality panel is enabled
     * and the fix type is positive. clearPosition, updateMapPosition and setDetailPanelVisible
     * hide it again.
     */
    private LinearLayout qualityLayout;

    /**
     * Holds the speed and altitude lines. updateMapPosition shows it only while both the detail
     * panel and the speed/altitude option are on.
     */
    private LinearLayout speedAltitudeLayout;


    private TextView qualityText;


    private TextView speedText;


    private TextView altitudeText;


    private TextView accuracyText;


    /**
     * The progress circle counts averaged samples up to measureSamples; it is created together
     * with the dialog and the averaging task in createMeasureDialog.
     */
    private CircleProgressView measureProgressView;
    /**
     * Receives a sample on each accepted fix in onLocationChanged until clearMeasureTask sets it
     * back to null.
     */
    private PositionAverager measurementTask;
    private AlertDialog measureDialog;

    /**
     * Measurement flags and configuration
     */
    private boolean measureEnabled = false;
    /**
     * With the default of 1, onLocationChanged never feeds the averaging task, because it requires
     * more than one sample.
     */
    private int measureSamples = 1;
    /**
     * Compared in metres with the fix's horizontal accuracy, and only while the target-accuracy
     * setting is enabled.
     */
    private double targetAccuracy;


    private TextView satellitesText;


    private TextView gpsStatusText;

    /**
     * info1Text carries coordinates and altitude, info2Text carries accuracy, bearing and speed,
     * and info3Text carries the stopped message; handleGpsStatus hides info3Text on every status
     * event.
     */
    private TextView info1Text;


    private TextView info2Text;


    private TextView info3Text;


    /**
     * Replaced with a new Point on each location. clearPosition resets it in place, so callers
     * holding the object see the reset.
     */
    private Point currentPoint = new Point(0, 0);
    private LatLngBounds visibleBounds = new LatLngBounds(new LatLng(0, 0), new LatLng(0, 0));
    private LatLngBounds globalBounds = new LatLngBounds(new LatLng(0, 0), new LatLng(0, 0));
    /**
     * Held in pixels. The first value is used unconverted until startLocationUpdates or
     * updateLocationSources sets a dp-converted height.
     */
    private float panelHeight = 400;
    /**
     * The collapsed and expanded heights are in dp and pass through AppUtils.dpToPx before being
     * stored in panelHeight.
     */
    private float collapsedHeight = 80;
    private float expandedHeight = 400;
    /**
     * Subtracted from every reported altitude in createPointFromLocation and stored on each Point
     * as the antenna height used; setGeoidSeparation replaces it.
     */
    double altitudeOffset = 1.3;
    /**
     * Set by activate and cleared by deactivate. Every raw location and the cleared point in
     * clearPosition are pushed to it.
     */
    private OnLocationChangedListener locationListener;
    private boolean speedAltitudeShown = false;
    private boolean detailPanelVisible = false;
    private boolean qualityPanelEnabled = false;
    /**
     * Set to true by the GnssStatus satellite callback; nothing in this class sets it back to
     * false.
     */
    private boolean gnssFixActive;

    private LatLng currentLatLng = new LatLng(0, 0);


    /**
     * When it reports navigating, it receives each new point and is told to show its waiting state
     * when the position is cleared.
     */
    private NavigationPanel positionRecorder;
    private LocationManager locationManager;
    private SatellitePositionView positionView;
    private SatelliteSignalView signalView;
    /**
     * The three GNSS callbacks are kept so that stopLocationUpdates can unregister the same
     * instances it registered.
     */
    private GnssStatus.Callback gnssStatusCallback;
    private GnssNavigationMessage.Callback navMessageCallback;
    private GnssMeasurementsEvent.Callback measurementsCallback;
    /**
     * Recomputed only in startLocationUpdates for mode 0 by asking whether an RTK navigation
     * service component is running. Together with location tracking, it switches mode 0 to
     * corrected positions and the RTK label.
     */
    boolean rtkServiceActive = false;
    /**
     * Set by onNtripConnected and cleared by handleBluetoothDisconnect. Forwarded NTRIP locations
     * are accepted only while it is true and the mode is 100.
     */
    boolean ntripConnected = false;
    private BluetoothGpsClient btGpsClient;
    private TcpGnssConnector tcpGpsClient;
    /**
     * Shared by the Bluetooth and TCP clients. Stopping either source drops it, and the next start
     * creates a fresh one bound to statusIcon.
     */
    private GpsHandler handler;
    private ImageView statusIcon;
    private TextView hdopText;

    private TextView vdopText;


    private TextView pdopText;


    private TextView gdopText;


    /**
     * On API 24 and up the listener is a lambda, and removal needs the same object, so the field
     * always holds the last one registered.
     */
    private OnNmeaMessageListener nmeaListener;
    /**
     * Fields are used by position, not by name. GGA fills the satellite count with fix quality,
     * time with station id, heading with correction age, pdop with altitude, and geoid height. GST
     * fills accuracy with HRMS and speed with VRMS. GSA fills latitude, longitude and altitude
     * with HDOP, VDOP and PDOP. Satellite status fills quality with satellites in view and fix
     * type with satellites used. SBAS detection fills the sentence type and the vertical accuracy.
     * applyFixData reads these slots back into the Point.
     */
    private GpsFix fixData;
    private View rootView;
    /**
     * Static and read by both buildPoint and refreshFixInfo. When true, buildPoint skips the geoid
     * adjustment and the altitude line is always labelled orthometric.
     */
    public static boolean orthometricEnabled;

    /**
     * Static, and rebuilt from the latest fix's latitude, longitude, altitude and the current time
     * on every refreshFixInfo that gets that far.
     */
    public static GeomagneticField magneticField;

    /**
     * Constructs a new GPS controller with the given initial mode.
     *
     * @param initialMode the initial GPS mode
     */
    public GpsLocationController(int initialMode) {
        // No views are bound here, so bindRootView, the layout binders and setMap must run before
        // setGpsMode, startLocationUpdates or any display method.
        this.activity = MapitApp.accessors.getMapActivity();

        if (this.locationManager == null) {
            this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        }
        this.mode = initialMode;
        // A fresh record, so no NMEA or satellite values carry over from an earlier controller.
        this.fixData = new GpsFix();
    }

    /**
     * Handles Bluetooth disconnection events.
     */
    private void handleBluetoothDisconnect() {
        // Always marks the network as unavailable. The NTRIP notice and the position clear happen
        // only when NTRIP was connected in mode 100. setGpsMode calls this after the new mode is
        // already stored, so from there only the network flag changes.
        MapitApp.accessors.setNetworkAvailable(false);
        if (ntripConnected && getMode() == 100) {
            Toast.makeText(activity, "Mapit Spatial\n" + activity.getResources().getText(R.string.generalBTDisConnected) + "\n" + "Mapit GIS NTRIP Client", Toast.LENGTH_SHORT).show();
            ntripConnected = false;
            clearPosition();
        }
    }

    /**
     * Refreshes the fix info display.
     */
    private void refreshFixInfo() {
        // Reads the point that onLocationChanged just built; clearPosition resets the same object,
        // and the fix-type test below then ends the refresh.
        Point fix = getCurrentPoint();
        StringBuilder builder = new StringBuilder();

        if (fix == null) {
            clearPosition();
        }
        // A fix type of 0 or less wipes the display and stops here. buildPoint lifts type 0 to 1
        // whenever the location reports an accuracy, so such fixes still get drawn.
        if (fix.getFixType() <= 0) {
            clearPosition();
            return;
        }

        if (isQualityPanelEnabled() && qualityLayout != null) {
            qualityLayout.setVisibility(View.VISIBLE);
        }

        fixTypeText.setText(activity.getString(R.string.fixType) + ": " + fix.getFixTypeName());
        if (qualityText != null) {
            // Mirrors the fix-type line into the quality panel only while that panel is showing.
            if (qualityLayout.getVisibility() == View.VISIBLE) qualityText.setText(fixTypeText.getText());
        }

        try {
            // The coordinate line in the separate layout follows only while the detail panel is
            // visible; info1Text below is written regardless.
            if (isDetailPanelVisible()) {
                updateLocationDisplay(fix.getLatitude(), fix.getLongitude());
            }

            // Latitude and longitude are printed rounded to 8 decimal places.
            builder.append(activity.getString(R.string.gps_lat) + ": " + com.elnono.spatial.utilities.MapUtils.Companion.roundTo(fix.getLatitude(), 8) + "\n");
            builder.append(activity.getString(R.string.gps_lon) + ": " + com.elnono.spatial.utilities.MapUtils.Companion.roundTo(fix.getLongitude(), 8) + "\n");

            // An altitude of exactly -1 marks it as unknown, and the whole altitude block is then
            // left out of info1Text.
            if (fix.getAltitude() != -1) {
                double altitude = fix.getAltitude();
                double geoidHeight = fix.getGeoidHeight();
                MapitApp.Accessors accessors = MapitApp.accessors;

                // Both altitude and geoid height are converted from metres when the user's length
                // unit isn't metres, so the printed numbers match the unit label appended after
                // them.
                if (accessors.getLengthUnit() != LengthUnit.M) {
                    altitude = GeoUtils.convertFromMeters(altitude, accessors.getLengthUnit()).getMeters();
                    geoidHeight = GeoUtils.convertFromMeters(geoidHeight, accessors.getLengthUnit()).getMeters();
                }

                builder.append(activity.getString(R.string.gps_alt) + ": " +
                        com.elnono.spatial.utilities.MapUtils.Companion.roundTo(altitude, 2) + " " +
                        accessors.getLengthUnit().getLabel());

                if (qualityText != null && qualityLayout.getVisibility() == View.VISIBLE) {
                }

                // With orthometric heights on, the geoid height line is always shown. Otherwise it
                // appears only when both the RTK accessor object and cached tiles exist, and a
                // plain line break is written instead.
                if (orthometricEnabled) {
                    builder.append(" (" + activity.getString(R.string.orthometric) + ")\n" +
                            activity.getString(R.string.geoidHeightInfo) + ": " +
                            com.elnono.spatial.utilities.MapUtils.Companion.roundTo(geoidHeight, 2) + " " +
                            accessors.getLengthUnit().getLabel() + "\n");
                } else {
                    if (accessors.getRtkCommon() == null || !accessors.isTilesCached()) {
                        builder.append("\n");
                    } else {
                        builder.append(" (" + activity.getString(R.string.orthometric) + ")\n" +
                                activity.getString(R.string.geoidHeightInfo) + ": " +
                                com.elnono.spatial.utilities.MapUtils.Companion.roundTo(geoidHeight, 2) + " " +
                                accessors.getLengthUnit().getLabel() + "\n");

                    }

                    if (accessors.getGeoidName().length() > 0) {
                        String fullPath = accessors.getGeoidName();
                        // Only the text before the first asterisk of the geoid name is shown, so a
                        // stored name such as a*b displays as a.
                        String displayPath = fullPath.contains("*") ? fullPath.split("\\*")[0] : fullPath;
                        builder.append(displayPath + "\n");
                    }
                }
            }

            // info1Text gets the coordinate and altitude block, and the builder is renewed so
            // info2Text starts empty.
            info1Text.setText(builder.toString());
            builder = new StringBuilder();

            if (fix.getAccuracyHorizontal() > 0.0) {
                double accuracy = fix.getAccuracyHorizontal();
                // A positive HRMS halved replaces the horizontal accuracy when it is smaller. For
                // example, HRMS 0.04 with accuracy 0.05 gives 0.02 and shows as 0.02 m, while HRMS
                // 0.2 with accuracy 0.05 leaves 0.05.
                if (fix.getHrms() > 0.0 && fix.getHrms() / 2.0 < fix.getAccuracyHorizontal()) {
                    accuracy = fix.getHrms() / 2.0;
                }
                String accuracyText = activity.getString(R.string.gps_accuracy) + ": " + String.format(Locale.UK, "%1$.2f", accuracy) + " m\n";
                builder.append(accuracyText);
                if (this.accuracyText != null && qualityLayout.getVisibility() == View.VISIBLE) {
                    this.accuracyText.setText(accuracyText);
                }
            }

            // Bearing and speed are only shown above roughly 1 km/h
            if (fix.getSpeed() > 0.277778) {
                // Bearing is printed only when positive; createPointFromLocation stores -1 when
                // the location has none.
                if (fix.getBearing() > 0.0) {
                    builder.append(activity.getString(R.string.txt_bearing) + ": " +
                            com.elnono.spatial.utilities.MapUtils.Companion.roundTo(fix.getBearing(), 1) + "\n");
                }
                try {
                    // Speed in metres per second is turned into km/h by multiplying by 3600 and
                    // dividing by 1000. For example, 2 m/s becomes 7.2 km/h.
                    builder.append(activity.getString(R.string.speed_text) + ": " +
                            Double.toString(com.elnono.spatial.utilities.MapUtils.Companion.roundTo(fix.getSpeed() * 3600 / 1000f, 1)) +
                            " km/h\n");
                } catch (Exception e) {
                }
            }

            info2Text.setText(builder.toString());

            // Each DOP, RMS and correction value uses a negative number for absent data, as set by
            // onNmeaReceived and applyFixData, so its line is blanked instead of showing a
            // negative value.
            if (fix.getHdop() >= 0.0) {
                hdopText.setText("HDOP: " + String.format(Locale.UK, "%1$.2f", fix.getHdop()));
            } else {
                hdopText.setText("");
            }

            if (fix.getVdop() >= 0.0) {
                vdopText.setText("VDOP: " + String.format(Locale.UK, "%1$.2f", fix.getVdop()));
            } else {
                vdopText.setText("");
            }
            if (fix.getPdop() >= 0.0) {
                pdopText.setText("PDOP: " + String.format(Locale.UK, "%1$.2f", fix.getPdop()));
            } else {
                pdopText.setText("");
            }

            // A station id of 0000 is treated like a missing one and blanks the line.
            if (fix.getCorrectionStationId() != null && fix.getCorrectionStationId().length() > 0 && !fix.getCorrectionStationId().equals("0000")) {
                stationIdText.setText(activity.getString(R.string.stationID) + ": " + fix.getCorrectionStationId());
            } else {
                stationIdText.setText("");
            }

            if (fix.getCorrectionAge() >= 0.0) {
                correctionAgeText.setText(activity.getString(R.string.correctionAge) + ": " + String.format(Locale.UK, "%1$.2f", fix.getCorrectionAge()) + " s");
            } else {
                correctionAgeText.setText("");
            }

            if (fix.getHrms() >= 0.0) {
                horizontalAccuracyText.setText(activity.getString(R.string.horizontalAccuracyRMS) + ": " + String.format(Locale.UK, "%1$.3f", fix.getHrms()) + " m");
            } else {
                horizontalAccuracyText.setText("");
            }
            if (fix.getVrms() >= 0.0) {
                verticalAccuracyText.setText(activity.getString(R.string.verticalAccuracyRMS) + ": " + String.format(Locale.UK, "%1$.3f", fix.getVrms()) + " m");
            } else {
                verticalAccuracyText.setText("");
            }

            if (fix.getGdop() >= 0.0) {
                gdopText.setText("GDOP: " + String.format(Locale.UK, "%1$.2f", fix.getGdop()));
            } else {
                gdopText.setText("");
            }

            if (fix.getTdop() >= 0.0) {
                tdopText.setText("TDOP: " + String.format(Locale.UK, "%1$.2f", fix.getTdop()));
            } else {
                tdopText.setText("");
            }

            // A count of zero leaves the previous satellite text in place, since
            // updateSatelliteCount is not called.
            if (fix.getSatellitesInView() > 0) {
                updateSatelliteCount(fix.getSatellitesInView(), fix.getSatellitesUsed());
            }

            // Points built from the NTRIP client's provider name keep that name as the source
            // label; all others get the mode-based label.
            if (fix.getMockProvider().equals("Mapit NTRIP Client")) {
                gpsStatusText.setText("Mapit NTRIP Client");
            } else {
                updateSourceLabel();
            }

            try {
                // GeomagneticField takes degrees, metres above the ellipsoid and epoch
                // milliseconds; the altitude here may be the -1 marker or already reduced by the
                // antenna offset.
                magneticField = new GeomagneticField((float) fix.getLatitude(), (float) fix.getLongitude(), (float) fix.getAltitude(), System.currentTimeMillis());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the current point from a Location object based on the current GPS mode.
     * @param location the Location object.
     * @return the built Point object.
     */
    private Point buildPoint(Location location) {
        // The base point carries the time, speed, bearing, accuracy and antenna-reduced altitude,
        // plus the NMEA-derived fields in mode 0.
        Point fix = createPointFromLocation(location);

        GpsUtil.applyLocationFields(location, fix);

        // Mode decides how further corrections are added. Mode 0 applies them only under the RTK
        // service, or when the provider is the NTRIP client. Mode 100 uses the corrected form,
        // modes 1, 4, 5 and 7 use the uncorrected form, and modes 2, 3 and 6 have their own
        // helpers. Any other mode adds nothing.
        switch (mode) {
            case 0:
                applyRtkCorrection(location, fix);
                if (fix.getMockProvider().equals("Mapit NTRIP Client")) GpsUtil.applyCorrections(location, fix, true, this);
                break;
            case 100:
                GpsUtil.applyCorrections(location, fix, true, this);
                break;
            case 1:
            case 4:
            case 5:
            case 7:
                GpsUtil.applyCorrections(location, fix, false, this);
                break;
            case 2:
                GpsUtil.applyModeTwo(location, fix);
                break;
            case 3:
                GpsUtil.applyModeThree(location, fix);
                break;
            case 6:
                GpsUtil.applyModeSix(location, fix);
                break;
        }

        // Runs only when tiles are cached and orthometric heights are off. The helper returns a
        // pair of the adjusted altitude and the geoid height.
        if (!(!MapitApp.accessors.isTilesCached() || orthometricEnabled)) {
            double[] altitudeWithGeoid = com.elnono.spatial.utilities.MapUtils.Companion.getAltitudeWithGeoid(fix.getAltitude(), fix.getLatitude(), fix.getLongitude());
            fix.setAltitude(altitudeWithGeoid[0]);
            fix.setGeoidHeight(altitudeWithGeoid[1]);
        }

        // For external sources with a known HRMS, the horizontal accuracy becomes HRMS times the
        // user's multiplier. A multiplier of 0 or one that can't be parsed keeps 1.0. For example,
        // HRMS 0.02 with multiplier 2 gives 0.04.
        if (PreferenceStore.Companion.getBooleanPref(R.string.enableRMSMultiplayer, false) && getMode() != 0 && fix.getHrms() >= 0.0) {
            String multPref = PreferenceStore.Companion.getStringPref(R.string.setRMSMultiplayer, "1");
            double multiplier = 1.0;
            try {
                double parsed = Double.parseDouble(multPref);

                if (parsed != 0.0) {
                    multiplier = parsed;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            fix.setAccuracyHorizontal(fix.getHrms() * multiplier);
        }

        // Without this, a location that does have an accuracy but no fix type would be treated as
        // no fix and cleared by refreshFixInfo.
        if (fix.getFixType() == 0 && location.getAccuracy() >= 0.0f)
            fix.setFixType(1);

        return fix;
    }

    /**
     * Creates the handler that reports the external source status.
     */
    private GpsHandler createStatusIndicator() {
        // Builds the handler that both external clients share; startBluetoothSource and
        // startTcpSource attach the status icon to it.
        return new GpsHandler(activity);
    }

    /**
     * Updates the source label in the UI based on the current mode.
     */
    private void updateSourceLabel() {
        // The generic provider text is set first and then overwritten per mode; a mode with no
        // branch below, such as 7, keeps it.
        gpsStatusText.setText(R.string.mockProvider);

        // In mode 0 the RTK label appears only while the RTK service was found running and
        // location tracking is on, matching the condition under which applyRtkCorrection corrects
        // points.
        if (getMode() == 0) {
            if(rtkServiceActive && MapitApp.accessors.isLocationTracking()) {
                gpsStatusText.setText("Service RTK+");
            } else {
                gpsStatusText.setText(R.string.internalGPS);
            }
        }

        if (getMode() == 100) {
            gpsStatusText.setText("Service RTK+");
            return;
        }

        if (getMode() == 5 || getMode() == 1)
        { gpsStatusText.setText("External GNSS");}

        if (getMode() == 2)
        { gpsStatusText.setText("Eos Tools Pro");}


        if (getMode() == 4)
        { gpsStatusText.setText("Trimble TMM");}

        if (getMode() == 3)
        { gpsStatusText.setText("Zeno Connect");}

        if (getMode() == 6)
        { gpsStatusText.setText("SXblue ToolBox");}
    }

    /**
     * Updates the satellite count display.
     * @param satellitesInView Number of satellites in view.
     * @param satellitesUsed Number of satellites used for fix.
     */
    private void updateSatelliteCount(int satellitesInView, int satellitesUsed) {

        // Besides the text, the counts are written into fixData's quality and fix-type slots,
        // which applyFixData later copies to the point as satellites in view and used.
        StringBuilder builder = new StringBuilder();

        if (satellitesInView > 0) {
            builder.append(activity.getString(R.string.sattelitesTxt) + "\n");
            builder.append(activity.getString(R.string.sattelitesInSky) + ": " + satellitesInView + "\n");
            if (satellitesUsed > 0) {
                builder.append(activity.getString(R.string.sattelitesInFix) + ": " + satellitesUsed);
            }
            if (this.fixData != null) {
                this.fixData.setQuality(satellitesInView);
                this.fixData.setFixType(satellitesUsed);
            }
        } else {
            // A count of zero or less hides the satellite line entirely; refreshSatelliteViews
            // relies on this by passing 0, 0.
            satellitesText.setText("");
            satellitesText.setVisibility(View.GONE);
            return;
        }
        satellitesText.setText(builder.toString());
        satellitesText.setVisibility(View.VISIBLE);
    }

    private void dispatchNmea(String nmeaSentence, long timestamp) {
        // Swaps the argument order to match the legacy NMEA listener signature, so both API paths
        // share onNmeaReceived.
        onNmeaReceived(timestamp, nmeaSentence);
    }

    /**
     * Handles connection to an external GPS source.
     * Stops system GPS listeners, logs the event, and sets network availability.
     */
    private void onExternalGpsConnected() {
        // Removes the system status, NMEA and GNSS listeners, so satellite data afterwards comes
        // only from the connected client through onGpsStatusChanged.
        stopAllSources();
        MapitApp.accessors.setMapsLoaded(true);
        Log.e("MapActivity", "Connected to external GPS source");
        MapitApp.accessors.setNetworkAvailable(true);
    }

    /**
     * Handles connection to a TCP NMEA stream.
     */
    private void onTcpNmeaConnected() {
        stopAllSources();
        MapitApp.accessors.setMapsLoaded(true);
        Log.e("MapActivity", "Connected to external GPS source");
        MapitApp.accessors.setNetworkAvailable(true);
    }

    /**
     * Copies the coordinates text to the clipboard.
     * @param view The view that triggered the copy action.
     */
    private void copyCoordsToClipboard(View view) {
        MapitApp.Accessors accessors = MapitApp.accessors;
        // Copies exactly the text currently shown in the coordinates view, in whatever format
        // formatLocation produced.
        ClipboardManager clipboard = (ClipboardManager) accessors.getMapActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Mapit Location", coordsText.getText());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(accessors.getMapActivity(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
    }

    /**
     * Resets the text displays in the UI.
     */
    private void resetDisplayText() {
        info1Text.setText("");
        info2Text.setText("\n\n\n");
        satellitesText.setText("");
    }

    private void onGpsStopped() {
        // Same wipe as resetDisplayText, plus the stopped message and the network flag being
        // cleared; both the GnssStatus onStopped callback and legacy status event 2 call it.
        info1Text.setText("");
        info2Text.setText("\n\n\n");
        info3Text.setText(R.string.gpsStopped);
        satellitesText.setText("");
        MapitApp.accessors.setNetworkAvailable(false);
    }

    private Point applyFixData(Location location, Point fix) {
        // Reads fixData slot by slot, as described at that field: the stored GGA fix quality
        // becomes the fix type, and the GSA and GST values become the DOPs and RMS.
        fix.setFixType(fixData.getSatelliteCount());
        fix.setHdop(fixData.getLatitude());
        fix.setVdop(fixData.getLongitude());
        fix.setPdop(fixData.getAltitude());
        fix.setVrms(fixData.getSpeed());
        fix.setHrms(fixData.getAccuracy());

        // A non-empty SBAS marker, set when satellite status reported SBAS satellites in the fix,
        // lets the SBAS-derived value replace the location's accuracy before it is copied. The
        // Location object itself is changed, but the map listener has already received it in
        // onLocationChanged.
        fix.setSbasCorrectionSystem(fixData.getSentenceType());
        if (location.hasAccuracy()) {
            if (fix.getHdop() >= 0.0 && fix.getSbasCorrectionSystem().length() > 0) {
                applySbasCorrection(true);
                if (fixData.getVerticalAccuracy() >= 0.0) {
                    location.setAccuracy((float) fixData.getVerticalAccuracy());
                }
            }
            fix.setAccuracyHorizontal(location.getAccuracy());
        }
        fix.setCorrectionStationId(fixData.getTime());
        fix.setCorrectionAge(fixData.getHeading());
        fix.setSatellitesInView(fixData.getQuality());
        fix.setSatellitesUsed(fixData.getFixType());
        fix.setGeoidHeight(fixData.getGeoidHeight());
        // The altitude becomes the GGA altitude plus the geoid separation. For example, 100.0 plus
        // 45.0 gives 145.0, and createPointFromLocation then subtracts the antenna offset.
        fix.setAltitude(fixData.getPdop() + fix.getGeoidHeight());
        return fix;
    }

    /**
     * Creates a Point object from a Location object.
     * @param location the Location object.
     * @return the created Point object.
     */
    private Point createPointFromLocation(Location location) {
        Point fix = new Point(location.getLatitude(), location.getLongitude(), location.getAltitude());
        fix.setDateMilliseconds(location.getTime());
        fix.setAntennaHeightUsed(this.altitudeOffset);

        if (location.hasSpeed()) fix.setSpeed(location.getSpeed());
        if (location.hasBearing()) {
            fix.setBearing(location.getBearing());
        } else {
            fix.setBearing(-1.0f);
        }

        // Only internal-GPS mode merges the NMEA-derived record; every other mode takes the
        // location's own accuracy.
        if (this.mode == 0) {
            applyFixData(location, fix);
        } else {
            fix.setAccuracyHorizontal(location.getAccuracy());
        }

        if (location.hasAltitude()) {
            // Modes 2, 3, 4, 6 and 7 always use the location's altitude minus the offset. Other
            // modes keep an altitude already present, such as the GGA-based one in mode 0, and
            // fall back to the location's value only when it is -1 or 0. For example, 145.0 minus
            // 1.3 gives 143.7.
            switch (getMode()) {
                case 2:
                case 3:
                case 4:
                case 6:
                case 7:
                    fix.setAltitude(location.getAltitude() - altitudeOffset);
                    break;
                default:
                    if (fix.getAltitude() == -1.0 || fix.getAltitude() == 0.0) {
                        fix.setAltitude(location.getAltitude() - altitudeOffset);
                    } else {
                        fix.setAltitude(fix.getAltitude() - altitudeOffset);
                    }
                    break;
            }
        }
        return fix;
    }

    /**
     * Applies RTK corrections to the point if the service is active.
     * @return Point with applied RTK corrections.
     */
    private Point applyRtkCorrection(Location location, Point fix) {
        // Corrections apply only while the RTK service was found running and location tracking is
        // on; otherwise the point is returned unchanged.
        if(rtkServiceActive && MapitApp.accessors.isLocationTracking()) GpsUtil.applyCorrections(location, fix, true, this);
        return fix;
    }

    /**
     * Internal helper to detach all registered location listeners.
     */
    private void stopLocationUpdates() {
        // On API 24 and up, each GNSS callback is removed only if it was registered. The legacy
        // status listener is removed too, because registerGpsCallbacks falls back to it when the
        // GnssStatus registration throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (locationManager != null && this.gnssStatusCallback != null) {
                unregisterStatusCallback(locationManager);
            }
            if (locationManager != null && this.navMessageCallback != null) {
                unregisterNavMessageCallback(locationManager);
            }
            if (locationManager != null && this.measurementsCallback != null) {
                unregisterMeasurementsCallback(locationManager);
            }
            if (locationManager != null) {
                removeNmeaListener();
            }

            try {
                if (locationManager != null) {
                    locationManager.removeGpsStatusListener(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (locationManager != null) {
                locationManager.removeGpsStatusListener(this);
                removeNmeaListener();
            }
        }
        // The activity hook is called with false so that any override sees NMEA stop.
        markNmeaActivity(false);
    }

    /**
     * Feeds a measurement sample to the current measurement task.
     */
    private void feedMeasurement() {
        if (this.measurementTask != null) {
            try {
                // Merges the point built for this location; the averaging task decides what to do
                // with it.
                this.measurementTask.mergeSample(getCurrentPoint());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Removes the registered NMEA listener from the location manager.
     */
    private void removeNmeaListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Must pass the exact lambda stored by registerNmeaListener. A new lambda is made on
            // each registration, so removal has to happen before the field is overwritten, which
            // is why startLocationUpdates stops updates before registering again.
            locationManager.removeNmeaListener(this.nmeaListener);
        } else {
            locationManager.removeNmeaListener(this);
        }
    }

    /**
     * Stops the system GPS listeners; the external clients are only queried.
     */
    private void stopAllSources() {
        // Detaches only the system listeners. The isConnected calls query the clients and return
        // values that go unused, so they connect or disconnect nothing.
        stopLocationUpdates();
        if (this.btGpsClient != null) {
            btGpsClient.isConnected();
        }
        if (this.tcpGpsClient != null) {
            tcpGpsClient.isConnected();
        }
    }

    /**
     * Requests location updates using the system GPS provider.
     */
    private void requestGpsUpdates() {
        try {
            if (locationManager != null) {
                if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                    // Asks for fixes every 100 ms with a 0.0001 m minimum distance, so practically
                    // every fix arrives. It is registered only if the GPS provider exists.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 0.0001f, GpsLocationController.this);
                    MapitApp.accessors.setNetworkAvailable(true);
                }
            }
        } catch (Exception e) {
            try {
                // If the GPS request throws, the best enabled provider for accuracy 1, which is
                // Criteria.ACCURACY_FINE, is tried with the same rates.
                Criteria criteria = new Criteria();
                criteria.setAccuracy(1);
                String provider = locationManager.getBestProvider(criteria, true);
                locationManager.requestLocationUpdates(provider, 100L, 0.0001f, GpsLocationController.this);
                MapitApp.accessors.setNetworkAvailable(true);
            } catch (Exception exx) {
                exx.printStackTrace();
            }
        }
    }
    /**
     * Registers callbacks for GPS status, navigation messages, and measurements based on API level.
     */
    private void registerGpsCallbacks() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // A failure to register the GnssStatus callback falls back to the legacy status
                // listener, so satellite data still arrives through onGpsStatusChanged.
                registerStatusCallback(locationManager);
            } catch (Exception e) {
                locationManager.addGpsStatusListener(this);
                e.printStackTrace();
            }
            try {
                registerNavMessageCallback(locationManager);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                registerMeasurementsCallback(locationManager);
            } catch (Exception e) {
                e.printStackTrace();
            }
            registerNmeaListener();
        } else {
            locationManager.addGpsStatusListener(this);
            registerNmeaListener();
        }
    }

    /**
     * Registers the NMEA listener with the location manager based on API level.
     */
    private void registerNmeaListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The lambda is stored so that removeNmeaListener can later remove this same object.
            this.nmeaListener = (nmea, timestamp) -> dispatchNmea(nmea, timestamp);
            locationManager.addNmeaListener(this.nmeaListener);
        } else {
            locationManager.addNmeaListener(this);
        }
    }

    /**
     * Applies or removes SBAS correction status based on satellite and fix data.
     * @param enable True to enable SBAS correction, false to disable.
     */
    private void applySbasCorrection(boolean enable) {
        if (enable) {
            // Uses the HDOP held in fixData's latitude slot. A negative HDOP leaves the SBAS state
            // as it was.
            if (fixData != null && fixData.getLatitude() >= 0.0) {
                fixData.setSentenceType("SBAS");
                double factor = 1.5;
                // The SBAS accuracy is HDOP times 1.5, capped by a positive HRMS. For example,
                // HDOP 0.8 gives 1.2, and with HRMS 0.9 the stored value is 0.9. With no HRMS it
                // stays 1.2.
                double correctedHorizontalRms = fixData.getLatitude() * factor;
                double currentAccuracy = fixData.getAccuracy();

                if (currentAccuracy > 0.0) {
                    double targetVrms = Math.min(currentAccuracy, correctedHorizontalRms);
                    fixData.setVerticalAccuracy(targetVrms);
                } else {
                    fixData.setVerticalAccuracy(correctedHorizontalRms);
                }
            }
        } else {
            // Disabling clears the marker and sets the value to -1, so applyFixData stops
            // overriding the location's accuracy.
            fixData.setSentenceType("");
            fixData.setVerticalAccuracy(-1);
        }
    }

    /**
     * Updates the map position and quality/speed/altitude panels.
     */
    private void updateMapPosition() {
        // The camera jumps to each new fix without animation and without changing zoom.
        LatLng newPosition = getCurrentPoint().toLatLng();
        setCurrentLatLng(getCurrentPoint().toLatLng());
        map.moveCamera(CameraUpdateFactory.newLatLng(newPosition));

        if (!isDetailPanelVisible()) {
            qualityLayout.setVisibility(View.GONE);
        }

        // The speed and altitude panel needs both the detail panel and the speed/altitude option;
        // otherwise it is hidden and nothing below runs.
        if (!isDetailPanelVisible() || !isSpeedAltitudeShown()) {
            speedAltitudeLayout.setVisibility(View.GONE);
            return;
        }

        // The panel shows if either value is present: speed above zero, or altitude other than the
        // -1 marker. Each missing value blanks only its own line.
        if ((getCurrentPoint().getSpeed() > 0.0f) || (getCurrentPoint().getAltitude() != -1)) {
            if (getCurrentPoint().getSpeed() > 0.0f) {

            String formatedSpeed = com.elnono.spatial.utilities.MapUtils.Companion.formatSpeed(this.getCurrentPoint().getSpeed(), MapitApp.accessors.getLengthUnit());

            speedText.setText(activity.getString(R.string.speed_text) + ": " + formatedSpeed);
            speedAltitudeLayout.setVisibility(View.VISIBLE);
            } else {
                speedText.setText("");
            }

            if ((getCurrentPoint().getAltitude() != -1)) {
                Double height = getCurrentPoint().getAltitude();
                MapitApp.Accessors accessors = MapitApp.accessors;
                // Altitude is converted from metres when another length unit is chosen, so the
                // number matches the label printed after it.
                if (accessors.getLengthUnit() != LengthUnit.M) {
                    height = GeoUtils.convertFromMeters(height, accessors.getLengthUnit()).getMeters();
                }
                altitudeText.setText(activity.getString(R.string.alt_text) + ": " + Double.toString(com.elnono.spatial.utilities.MapUtils.Companion.roundTo(height, 2)) + " " + accessors.getLengthUnit().getLabel());
                speedAltitudeLayout.setVisibility(View.VISIBLE);
            } else {
                altitudeText.setText("");
            }
        } else {
            speedAltitudeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Creates and configures the measurement progress dialog.
     */
    public void createMeasureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        builder.setTitle(activity.getString(R.string.measuringPosition));
        builder.setCancelable(false);
        View dialogView = inflater.inflate(R.layout.circular_progress, null);
        measureProgressView = dialogView.findViewById(R.id.circleView);
        // The circle runs from 1 up to measureSamples, and its unit text reads as out of that
        // total.
        measureProgressView.setMaxValue(measureSamples);
        measureProgressView.setUnitPosition(UnitPosition.BOTTOM);
        measureProgressView.setUnit("out of " + measureSamples);
        measureProgressView.setSeekModeEnabled(false);
        measureProgressView.setUnitSize(3);
        measureProgressView.setTextMode(TextMode.TEXT);
        measureProgressView.setText("1");
        measureProgressView.setValue(1);
        builder.setView(dialogView)
                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel only stops the averaging task; the task field stays set until
                        // clearMeasureTask is called.
                        measurementTask.stop();
                    }
                });
        measureDialog = builder.create();
        // The task starts from the current point and owns the dialog; onLocationChanged feeds it
        // further samples while measuring is enabled.
        measurementTask = new PositionAverager(getCurrentPoint(), measureSamples, measureDialog);
    }

    /**
     * Sets the visibility of the info panels.
     * @param info1Visible Visibility of the first and second info panels.
     * @param info2Visible Visibility of the third info panel.
     */
    public void setPanelVisibility(boolean info1Visible, boolean info2Visible) {

        if (info1Visible) {
            info1Text.setVisibility(View.VISIBLE);
            info2Text.setVisibility(View.VISIBLE);
        } else {
            info1Text.setVisibility(View.GONE);
            info2Text.setVisibility(View.GONE);
        }

        if (info2Visible) {
            info3Text.setVisibility(View.VISIBLE);
        } else {
            info3Text.setVisibility(View.GONE);
        }
    }

    /**
     * Stops the Bluetooth GPS source connection and cleans up the handler.
     * @param autoResume flag passed on to the client's disconnect.
     */
    public void stopBluetoothSource(boolean autoResume) {
        try {
            if (this.btGpsClient != null && this.btGpsClient.isConnected()) {
                // The status icon is hidden only when the app is not yet ready.
                if (statusIcon != null && !MapitApp.accessors.isReady()) {
                    statusIcon.setVisibility(View.GONE);
                }
                this.btGpsClient.disconnect(autoResume);
            }

            if (handler != null) {
                // Dropping the shared handler also affects the TCP client, and the next start of
                // either source creates a new handler.
                handler.removeMessages(0);
                handler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    public void registerMeasurementsCallback(LocationManager lm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The callback is kept in measurementsCallback so the same instance can be
            // unregistered later.
            this.measurementsCallback = new GnssMeasurementsEvent.Callback() {
                @Override
                public void onGnssMeasurementsReceived(GnssMeasurementsEvent eventMeasurements) {
                }

                @Override
                public void onStatusChanged(int status) {
                }
            };
            lm.registerGnssMeasurementsCallback(this.measurementsCallback);
        }
    }

    public void stopTcpSource(boolean autoResume) {
        try {
            if (this.tcpGpsClient != null && this.tcpGpsClient.isConnected()) {
                // Mirrors stopBluetoothSource for the TCP client, including dropping the shared
                // handler.
                if (statusIcon != null && !MapitApp.accessors.isReady()) {
                    statusIcon.setVisibility(View.GONE);
                }
                this.tcpGpsClient.disconnect(autoResume);
            }

            if (handler != null) {
                handler.removeMessages(0);
                handler = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    public void registerNavMessageCallback(LocationManager lm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The callback is kept in navMessageCallback so unregisterNavMessageCallback can
            // remove the same instance.
            this.navMessageCallback = new GnssNavigationMessage.Callback() {
                @Override
                public void onGnssNavigationMessageReceived(GnssNavigationMessage event) {
                }

                @Override
                public void onStatusChanged(int status) {
                }
            };
            lm.registerGnssNavigationMessageCallback(this.navMessageCallback);
        }
    }

    /**
     * Updates the location display with the specified latitude and longitude.
     * @param lat the latitude.
     * @param lon the longitude.
     */
    public void updateLocationDisplay(double lat, double lon) {
        if (coordsText != null) {
            // formatLocation returns both the one-line coordinate text and the name of the
            // projection it used.
            LocationDisplay display = MapUtils.Companion.formatLocation(new LatLng(lat, lon));
            coordsText.setText(display.getOneLineDisplay());
            projectionText.setText(display.getProjectionName());
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    public void registerStatusCallback(LocationManager lm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.gnssStatusCallback = new GnssStatus.Callback() {
                @Override
                public void onStarted() {
                    // Same handling as legacy status event 1 in handleGpsStatus.
                    resetDisplayText();
                }

                @Override
                public void onStopped() {
                    onGpsStopped();
                }

                @Override
                public void onFirstFix(int ttffMillis) {
                }

                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    if (status != null) {
                        try {
                            // Switches both satellite views to internal data, since the same views
                            // also show external NMEA satellites.
                            gnssFixActive = true;
                            positionView.setExternalGPS(false);
                            signalView.setExternalGPS(false);
                            signalView.setInternalGnssStatus(status);
                            positionView.setInternalGnssStatus(status);

                            int count = status.getSatelliteCount();
                            ArrayList<Integer> sbasSats = new ArrayList<>();
                            int fixCount = 0;
                            // Counts satellites used in the fix, and collects those whose
                            // constellation is SBAS and which are also used, to decide whether the
                            // SBAS accuracy applies.
                            for (int i = 0; i < count; i++) {
                                if (status.usedInFix(i)) {
                                    fixCount++;
                                }
                                if (status.getConstellationType(i) == GnssStatus.CONSTELLATION_SBAS && status.usedInFix(i)) {
                                    sbasSats.add(status.getSvid(i));
                                }
                            }

                            updateSourceLabel();
                            // fixData is written here and again inside updateSatelliteCount, with
                            // the same values.
                            if (fixData != null) {
                                fixData.setQuality(count);
                                fixData.setFixType(fixCount);
                            }
                            // Turns the SBAS state on or off each time the status changes, so
                            // applyFixData sees it on the next location.
                            applySbasCorrection(sbasSats.size() > 0);
                            updateSatelliteCount(count, fixCount);
                            signalView.postInvalidate();
                            positionView.postInvalidate();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            lm.registerGnssStatusCallback(this.gnssStatusCallback);
        }
    }

    public void onNtripConnected() {
        // Reacts only on the first connect in mode 100; repeated calls while already connected do
        // nothing.
        if (!ntripConnected && getMode() == 100) {
            Toast.makeText(activity, "Mapit Spatial\n" + activity.getResources().getText(R.string.generalBTConnected) + "\n" + "Mapit GIS NTRIP Client", Toast.LENGTH_LONG).show();
            ntripConnected = true;
            clearPosition();
        }
    }

    /**
     * Handles updates to the GPS fix status.
     * @param event the event type.
     * @param nmeaFix the NMEA fix data.
     * @param legacyStatus the legacy GPS status data.
     */
    public void handleGpsStatus(int event, com.elnono.spatial.gps.fix.GpsFix nmeaFix, GpsStatus legacyStatus) {
        // Handles events 1, 2 and 4. Event 1 and event 2 match the GnssStatus onStarted and
        // onStopped handling. Event 4 recounts satellites. Other event numbers only hide
        // info3Text.
        info3Text.setVisibility(View.GONE);
        switch (event) {
            case 1:
                resetDisplayText();
                break;
            case 2:
                onGpsStopped();
                break;
            case 4:
                try {
                    int satellites = 0;
                    int fix = 0;

                    // Exactly one of the two sources is expected. NMEA data from an external
                    // receiver is used when only nmeaFix is given, and the system's legacy status
                    // when only legacyStatus is given.
                    if ((nmeaFix != null) && (legacyStatus == null)) {
                        positionView.setExternalGPS(true);
                        signalView.setExternalGPS(true);
                        signalView.setExternalGnssStatus(nmeaFix);
                        positionView.setExternalGnssStatus(nmeaFix);
                        satellites = nmeaFix.getSatellites().size();
                        ArrayList<Integer> activeSats = nmeaFix.getActiveSatellites();
                        // A satellite counts as used when its number is in the active list, and
                        // the SatelliteInfo object itself is marked so the views draw it as used.
                        for (SatelliteInfo sat : nmeaFix.getSatellites()) {
                            if (activeSats.contains(sat.getSatelliteNumber())) {
                                sat.setUsedInFix(true);
                                fix++;
                            }
                        }
                        if (fixData != null) {
                            fixData.setQuality(satellites);
                            fixData.setFixType(fix);
                            // For external receivers, SBAS is decided by whether the parsed fix
                            // names a correction system, not by satellite numbers.
                            applySbasCorrection(nmeaFix.getCorrectionSystem().length() > 0);
                        }
                    }
                    if ((nmeaFix == null) && (legacyStatus != null)) {
                        positionView.setExternalGPS(false);
                        signalView.setExternalGPS(false);
                        Iterable<GpsSatellite> gpsSatellites = legacyStatus.getSatellites();
                        ArrayList<Integer> sbasSats = new ArrayList<>();
                        // fixData is updated on every pass, so after the loop it holds the full
                        // totals. SBAS satellites are picked by PRN through isSbasSatellite and
                        // must also be used in the fix.
                        for (GpsSatellite sat : gpsSatellites) {
                            satellites++;
                            if (sat.usedInFix()) {
                                fix++;
                            }
                            if (isSbasSatellite(sat.getPrn()) && sat.usedInFix()) {
                                sbasSats.add(sat.getPrn());
                            }
                            if (this.fixData != null) {
                                this.fixData.setQuality(satellites);
                                this.fixData.setFixType(fix);
                            }
                        }
                        positionView.setGpsStatus(legacyStatus);
                        signalView.setGpsStatus(legacyStatus);
                        updateSourceLabel();
                        applySbasCorrection(sbasSats.size() > 0);
                    }
                    // When no satellites are counted, the old satellite text remains.
                    if (satellites > 0) {
                        updateSatelliteCount(satellites, fix);
                    }
                    signalView.postInvalidate();
                    positionView.postInvalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Gets the progress measured dialog.
     * @return the progress measured dialog.
     */
    public AlertDialog getMeasureDialog() {
        return this.measureDialog;
    }

    /**
     * Binds the coordinates layout.
     * @param layout the coordinates layout.
     */
    public void bindCoordsLayout(LinearLayout layout) {
        this.coordsText = layout.findViewById(R.id.tv_cords);
        // A tap on the coordinates copies the shown text to the clipboard.
        this.coordsText.setOnClickListener(v -> copyCoordsToClipboard(v));
        this.projectionText = layout.findViewById(R.id.tv_sr);
    }

    /**
     * Gets the number of measurement samples.
     * @return the number of measurement samples.
     */
    public int getMeasureSamples() {
        return this.measureSamples;
    }

    /**
     * Binds the quality layout.
     * @param layout the quality layout.
     */
    public void bindQualityLayout(LinearLayout layout) {
        this.qualityLayout = layout;
        this.accuracyText = layout.findViewById(R.id.tv_accuracy);
        this.qualityText = layout.findViewById(R.id.tv_quality);
    }

    /**
     * Gets the current point.
     * @return the current point.
     */
    public Point getCurrentPoint() {
        return this.currentPoint;
    }

    /**
     * Binds the speed and altitude layout.
     * @param layout the speed and altitude layout.
     */
    public void bindSpeedAltitudeLayout(LinearLayout layout) {
        this.speedAltitudeLayout = layout;
        this.speedText = layout.findViewById(R.id.tv_speed);
        this.altitudeText = layout.findViewById(R.id.tv_altitude);
    }

    /**
     * Gets the Bluetooth GPS source.
     * @return the Bluetooth GPS source.
     */
    public BluetoothGpsClient getBluetoothSource() {
        return this.btGpsClient;
    }

    public void setGpsMode(int gpsMode) {

        // The display is cleared only when the mode actually changes; re-applying the same mode
        // keeps it but still rebuilds fixData and clears the satellite views.
        if (this.mode != gpsMode) {
            clearPosition();
        }

        this.mode = gpsMode;
        this.fixData = new GpsFix();
        // All status sources are removed from both views, so nothing from the previous mode is
        // drawn until new data arrives.
        signalView.setGpsStatus(null);
        signalView.setInternalGnssStatus(null);
        positionView.setGpsStatus(null);
        positionView.setInternalGnssStatus(null);
        signalView.setExternalGnssStatus(null);
        positionView.setExternalGnssStatus(null);

        // Each mode stops the clients it doesn't use. Mode 1 keeps a Bluetooth connection and mode
        // 5 keeps a TCP one. Modes 4 and 7 switch the views to external display, while modes 2, 3
        // and 6 leave that flag alone. Any other value skips this block.
        switch (this.mode) {
            case 0:
                positionView.setExternalGPS(false);
                signalView.setExternalGPS(false);
                if (this.btGpsClient != null && btGpsClient.isConnected()) {
                    stopBluetoothSource(true);
                }
                if (this.tcpGpsClient != null && tcpGpsClient.isConnected()) {
                    stopTcpSource(true);
                }
                handleBluetoothDisconnect();
                break;
            case 100:
                MapitApp.accessors.setNetworkAvailable(false);
                if (this.btGpsClient != null && btGpsClient.isConnected()) {
                    stopBluetoothSource(true);
                }
                if (this.tcpGpsClient != null && tcpGpsClient.isConnected()) {
                    stopTcpSource(true);
                }
                positionView.setExternalGPS(true);
                signalView.setExternalGPS(true);
                break;
            case 1:
                if (this.tcpGpsClient != null && tcpGpsClient.isConnected()) {
                    stopTcpSource(true);
                }
                // In mode 1 the network flag is cleared when either client is missing or
                // disconnected; startLocationUpdates at the end sets it again.
                if (this.btGpsClient == null || !btGpsClient.isConnected()) {
                    MapitApp.accessors.setNetworkAvailable(false);
                }
                if (this.tcpGpsClient == null || !tcpGpsClient.isConnected()) {
                    MapitApp.accessors.setNetworkAvailable(false);
                }

                handleBluetoothDisconnect();
                positionView.setExternalGPS(true);
                signalView.setExternalGPS(true);
                break;
            case 4:
            case 7:
                positionView.setExternalGPS(true);
                signalView.setExternalGPS(true);
                if (this.btGpsClient != null && btGpsClient.isConnected()) {
                    stopBluetoothSource(true);
                }
                if (this.tcpGpsClient != null && tcpGpsClient.isConnected()) {
                    stopTcpSource(true);
                }
                break;
            case 2:
            case 3:
            case 6:

                if (this.btGpsClient != null && btGpsClient.isConnected()) {
                    stopBluetoothSource(true);
                }
                if (this.tcpGpsClient != null && tcpGpsClient.isConnected()) {
                    stopTcpSource(true);
                }

                handleBluetoothDisconnect();
                break;
            case 5:
                if (this.btGpsClient != null && btGpsClient.isConnected()) {
                    stopBluetoothSource(true);
                }
                if (this.btGpsClient == null || !btGpsClient.isConnected()) {
                    MapitApp.accessors.setNetworkAvailable(false);
                }
                if (this.tcpGpsClient == null || !tcpGpsClient.isConnected()) {
                    MapitApp.accessors.setNetworkAvailable(false);
                }
                handleBluetoothDisconnect();
                positionView.setExternalGPS(true);
                signalView.setExternalGPS(true);
                break;
        }

        positionView.invalidate();
        signalView.invalidate();
        updateSourceLabel();
        // Always restarts sources for the new mode, after the views have been redrawn and the
        // label updated.
        startLocationUpdates();
    }


    /**
     * Sets the current LatLng.
     * @param newLatLng th new LatLng to set.
     */
    public void setCurrentLatLng(LatLng newLatLng) {
        this.currentLatLng = newLatLng;
    }

    /**
     * Gets the current GPS mode.
     * @return the current GPS mode.
     */
    public int getMode() {
        return this.mode;
    }

    /**
     * Sets the target accuracy for measurements.
     * @param accuracy the target accuracy in meters.
     */
    public void setTargetAccuracy(double accuracy) {
        this.targetAccuracy = accuracy;
    }

    /**
     * Gets the current LatLng.
     * @return the current LatLng.
     */
    public LatLng getCurrentLatLng() {
        return this.currentLatLng;
    }

    /**
     * Sets the position recorder.
     * @param recorder the position recorder.
     */
    public void setPositionRecorder(NavigationPanel recorder) {
        this.positionRecorder = recorder;
    }

    /**
     * Sets the map bounds.
     * @param bounds the map bounds.
     */
    public void setMapBounds(LatLngBounds bounds) {
        this.globalBounds = bounds;
    }

    /**
     * Gets the target accuracy for measurements.
     * @return the target accuracy in meters.
     */
    public double getTargetAccuracy() {
        return this.targetAccuracy;
    }

    /**
     * Sets the NTRIP mode.
     * @param mode the NTRIP mode.
     */
    public void setNtripMode(int mode) {
        Log.e("Mapit NTRIP MODE", Integer.toString(mode));
        // The value 1 means connected; any other value runs the disconnect handling, which also
        // clears the network flag.
        if (mode == 1) {
            onNtripConnected();
        } else {
            handleBluetoothDisconnect();
        }
    }

    /**
     * Gets the map bounds.
     * @return the map bounds.
     */
    public LatLngBounds getMapBounds() {
        return this.globalBounds;
    }

    /**
     * Sets the visible bounds of the map.
     * @param bounds the visible bounds.
     */
    public void setVisibleBounds(LatLngBounds bounds) {
        this.visibleBounds = bounds;
    }

    /**
     * Gets the visible bounds of the map.
     * @return the visible bounds.
     */
    public LatLngBounds getVisibleBounds() {
        return this.visibleBounds;
    }

    /**
     * Gets the current panel height.
     * @return the panel height in pixels.
     */
    public float getPanelHeight() {
        return this.panelHeight;
    }

    /**
     * Checks if the speed and altitude layout is displayed.
     * @return true if speed and altitude layout is displayed, otherwise false.
     */
    public boolean isSpeedAltitudeShown() {
        return this.speedAltitudeShown;
    }

    /**
     * Enables or disables the quality info panel.
     */
    public void setQualityPanelEnabled(boolean enabled) {
        this.qualityPanelEnabled = enabled;
    }

    /**
     * Checks if measurement is enabled.
     * @return true if measurement is enabled, otherwise false.
     */
    public boolean isMeasureEnabled() {
        return this.measureEnabled;
    }

    /**
     * Stores the root view reference and performs view lookups.
     */
    public void bindRootView(View rootView) {
        this.rootView = rootView;
        // Looks up every detail-panel view in one pass; rtkInfoLayout is looked up but not kept.
        LinearLayout rtkInfoLayout = rootView.findViewById(R.id.RTKInfo);
        this.horizontalAccuracyText = this.rootView.findViewById(R.id.horizontalAccuracy);
        this.verticalAccuracyText = this.rootView.findViewById(R.id.verticalAccuracy);
        this.stationIdText = this.rootView.findViewById(R.id.correctionStationId);
        this.fixTypeText = this.rootView.findViewById(R.id.fixTypeID);
        this.correctionAgeText = this.rootView.findViewById(R.id.correctionAgeId);
        this.hdopText = this.rootView.findViewById(R.id.HDOP);
        this.vdopText = this.rootView.findViewById(R.id.VDOP);
        this.pdopText = this.rootView.findViewById(R.id.PDOP);
        this.gdopText = this.rootView.findViewById(R.id.GDOP);
        this.tdopText = this.rootView.findViewById(R.id.TDOP);
        this.signalView = this.rootView.findViewById(R.id.signalview);
        this.positionView = this.rootView.findViewById(R.id.positionview);
        this.satellitesText = this.rootView.findViewById(R.id.satellitesInfo);
        this.info1Text = this.rootView.findViewById(R.id.info1);
        this.info2Text = this.rootView.findViewById(R.id.info2);
        this.gpsStatusText = this.rootView.findViewById(R.id.gpsStatus);
        this.info3Text = this.rootView.findViewById(R.id.info3);
    }

    /**
     * Checks if the main detail panel is visible.
     * @return true if the detail panel is visible, otherwise false.
     */
    public boolean isDetailPanelVisible() {
        return this.detailPanelVisible;
    }

    /**
     * Sets the current panel height.
     * @param heightPx the new panel height in pixels.
     */
    public void setPanelHeight(float heightPx) {
        this.panelHeight = heightPx;
    }

    /**
     * Checks if the NTRIP service is connected.
     * @return true if connected to NTRIP, otherwise false.
     */
    public boolean isNtripConnected() {
        return this.ntripConnected;
    }

    /**
     * Sets the Google Map instance.
     * @param map the GoogleMap instance.
     */
    public void setMap(GoogleMap map) {
        this.map = map;
    }

    /**
     * Checks if the quality info panel is enabled.
     * @return true if enabled, otherwise false.
     */
    public boolean isQualityPanelEnabled() {
        return this.qualityPanelEnabled;
    }

    /**
     * Starts location updates based on the current mode.
     */
    public void startLocationUpdates() {
        try {

            // Proceeds when system location is on, the detail panel is hidden, or the mode isn't
            // 0. Only internal GPS with a visible panel and location off shows the settings dialog
            // instead.
            if (LocationUtils.isLocationEnabled(activity) || !isDetailPanelVisible() || getMode() != 0) {
                if (map != null) {
                    map.setMyLocationEnabled(true);
                    map.setLocationSource(this);
                }

                // The panel is laid as far below the map's bottom edge as it slides up, so that it comes
                // to rest on that edge; the views laid above it keep off it through its top margin.
                ViewGroup.MarginLayoutParams slid = (ViewGroup.MarginLayoutParams) this.rootView.getLayoutParams();
                slid.setMargins(0, (int) this.getPanelHeight(), 0, (int) -this.getPanelHeight());
                this.rootView.setLayoutParams(slid);
                // The slide uses the height held before this call; the expanded value set next
                // takes effect on the following call.
                ObjectAnimator.ofFloat(this.rootView, "TranslationY", -1 * this.getPanelHeight()).start();
                setPanelHeight(AppUtils.dpToPx(expandedHeight, activity));
                info1Text.setText("");
                info2Text.setText("\n\n\n");
                satellitesText.setText("");
                switch (getMode()) {
                    case 0:
                        // The RTK state is sampled here only, so starting or stopping that service
                        // later is noticed on the next call.
                        rtkServiceActive = MapUtils.Companion.isServiceRunning(activity, new ComponentName("gpsplus.rtkgps", "gpsplus.rtkgps.RtkNaviService"));
                        if (rtkServiceActive && MapitApp.accessors.isLocationTracking()) {
                            positionView.setExternalGPS(true);
                            signalView.setExternalGPS(true);
                            signalView.setGpsStatus(null);
                            signalView.setInternalGnssStatus(null);
                            positionView.setGpsStatus(null);
                            positionView.setInternalGnssStatus(null);
                            positionView.invalidate();
                            signalView.invalidate();
                        } else {
                            // Old listeners are removed before new ones are registered, so
                            // callbacks aren't doubled and the stored NMEA lambda still matches
                            // the registered one.
                            stopLocationUpdates();
                            registerGpsCallbacks();
                        }
                        // In both branches, system location updates are requested, because mode 0
                        // always builds its points from system locations.
                        requestGpsUpdates();
                        break;
                    case 100:
                        MapitApp.accessors.setNetworkAvailable(true);
                        // While NTRIP is connected, system updates are removed and positions
                        // arrive only through forwardNtripLocation; otherwise the display waits in
                        // its cleared state.
                        if (ntripConnected) {
                            stopLocationUpdates();
                            locationManager.removeUpdates(this);
                        } else {
                            clearPosition();
                        }
                        break;
                    case 1:
                        stopLocationUpdates();
                        locationManager.removeUpdates(this);
                        // The network flag is set in both branches; a new client is started only
                        // when none is connected.
                        if (this.btGpsClient != null && btGpsClient.isConnected()) {
                            MapitApp.accessors.setNetworkAvailable(true);
                        } else {
                            MapitApp.accessors.setNetworkAvailable(true);
                            startBluetoothSource(false);
                        }
                        break;
                    case 5:
                        stopLocationUpdates();
                        locationManager.removeUpdates(this);
                        if (this.tcpGpsClient != null && tcpGpsClient.isConnected()) {
                            MapitApp.accessors.setNetworkAvailable(true);
                        } else {
                            MapitApp.accessors.setNetworkAvailable(true);
                            startTcpSource(false);
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                    case 7:
                        // These modes take system-provider locations, but no status or NMEA
                        // callbacks are registered for them here.
                        requestGpsUpdates();
                        break;
                }
            } else {
                LocationUtils.showLocationDialog(activity);
                MapitApp.accessors.setNetworkAvailable(false);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Location", "Could not start GPS");
        }
    }

    /**
     * Updates location sources based on whether map is loaded or not.
     */
    public void updateLocationSources(boolean mapLoaded) {
        // With the map loaded and the WFS option on, sources are left exactly as they are.
        if (mapLoaded && MapitApp.accessors.isWfsEnabled()) return;

        // A loaded map keeps sources running for external modes, for NTRIP, and for mode 0 under
        // RTK; it only resizes the panel. Every other case, including mode 0 without RTK, falls
        // through to the stop branch.
        if (mapLoaded && (getMode() == 1 || getMode() == 5 || (rtkServiceActive && MapitApp.accessors.isLocationTracking())
                || getMode() == 2 || getMode() == 6 || getMode() == 4 || getMode() == 3
                || getMode() == 100)) {
            if (this.btGpsClient != null && btGpsClient.isConnected()) {
                panelHeight = AppUtils.dpToPx(expandedHeight, activity);
            }
            if (this.tcpGpsClient != null && tcpGpsClient.isConnected()) {
                panelHeight = AppUtils.dpToPx(expandedHeight, activity);
            }
            if (getMode() == 100) {
                panelHeight = AppUtils.dpToPx(expandedHeight, activity);
            }
        } else {
            // Stops system listeners, collapses the panel, disconnects the mode's client without
            // auto-resume, detaches the map location source and clears the network flag.
            stopLocationUpdates();
            panelHeight = AppUtils.dpToPx(collapsedHeight, activity);

            if (getMode() == 1) {
                try {
                    stopBluetoothSource(false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (getMode() == 5) {
                try {
                    stopTcpSource(false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (map != null) {
                map.setMyLocationEnabled(false);
                map.setLocationSource(null);
            }
            if (locationManager != null) locationManager.removeUpdates(this);
            MapitApp.accessors.setNetworkAvailable(false);
        }
    }

    /**
     * Called when the TCP GNSS connector connects successfully.
     */
    @Override
    public void onConnected() {
        Log.e("MapActivity", "Connected to TCP NMEA Stream");
        if (tcpGpsClient != null) {
            // satellite status of the stream comes through onGpsStatusChanged
            tcpGpsClient.addGpsStatusListener(this);
            // The remaining setup runs on the activity's UI thread through runOnUiThread.
            activity.runOnUiThread(() -> onTcpNmeaConnected());
        }
    }

    /**
     * Called when the Bluetooth GPS client connects successfully.
     */
    @Override
    public void onBluetoothConnected() {
        Log.e("MapActivity", "Connected to external GPS");
        if (btGpsClient != null) {
            // The client's satellite status then reaches onGpsStatusChanged, which reads this
            // client's parser.
            btGpsClient.addGpsStatusListener(this);
            activity.runOnUiThread(() -> onExternalGpsConnected());
        }
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        this.locationListener = listener;
    }

    /**
     * Called when the Bluetooth GPS client disconnects.
     */
    @Override
    public void onBluetoothDisconnected(boolean showToast, boolean updateNetwork) {
        Log.e("MapActivity", "Disconnected from External GNSS");
        MapitApp.accessors.setMapsLoaded(false);
        // The full teardown needs both flags true; otherwise only the maps-loaded flag is cleared
        // and the client stays in place.
        if (!showToast || !updateNetwork) return;
        MapitApp.accessors.setNetworkAvailable(false);
        clearPosition();
        this.signalView.setExternalGnssStatus(null);
        this.positionView.setExternalGnssStatus(null);
        this.signalView.postInvalidate();
        this.positionView.postInvalidate();
        // The client is nulled before setGpsMode(0), so that call doesn't try to stop it again,
        // and a later start creates a new client.
        this.btGpsClient = null;
        setGpsMode(0);
    }

    /**
     * Called when the TCP GNSS client disconnects.
     */
    @Override
    public void onDisconnected(boolean showToast, boolean updateNetwork) {
        Log.e("MapActivity", "Disconnected from External GNSS");
        MapitApp.accessors.setMapsLoaded(false);
        if (!showToast || !updateNetwork) return;
        MapitApp.accessors.setNetworkAvailable(false);
        clearPosition();
        this.signalView.setExternalGnssStatus(null);
        this.positionView.setExternalGnssStatus(null);
        this.signalView.postInvalidate();
        this.positionView.postInvalidate();
        // Mirrors the Bluetooth teardown; nulling the TCP client lets startTcpSource build a new
        // one.
        this.tcpGpsClient = null;
        setGpsMode(0);
    }

    @Override
    public void deactivate() {
        this.locationListener = null;
    }

    /**
     * Forwards a location to this provider while an external client is connected.
     * @param location the Location object to forward.
     */
    public void forwardLocation(Location location) {
        try {
            // Locations are accepted only while one of the external clients reports connected, so
            // late deliveries after a disconnect are dropped.
            if (location != null && ((this.btGpsClient != null && this.btGpsClient.isConnected()) || (this.tcpGpsClient != null && this.tcpGpsClient.isConnected()))) {
                onLocationChanged(location);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void resetFixInfo() {
        // A new record drops all NMEA and satellite values, so DOP, RMS and SBAS state start over
        // with the next sentences.
        this.fixData = new GpsFix();
        this.fixTypeText.setText(activity.getString(R.string.gpsWaiting));
        this.horizontalAccuracyText.setText("");
        this.verticalAccuracyText.setText("");
        this.stationIdText.setText("");
        this.correctionAgeText.setText("");
        this.hdopText.setText("");
        this.vdopText.setText("");
        this.pdopText.setText("");
        this.info1Text.setText("");
        this.info2Text.setText("\n\n\n");
    }
    /**
     * Clears the current position displays.
     */
    public void clearPosition() {

        // Wipes the fix text first, then shows the waiting text in the coordinates line.
        resetFixInfo();

        this.coordsText.setText(R.string.gpsWaiting);
        if (this.locationListener != null) {
            // The listener receives the point as it stands, because reset() runs only at the end
            // of this method.
            this.locationListener.onLocationChanged(getCurrentPoint().toLocation());
        }
        if (this.qualityLayout != null) {
            this.qualityLayout.setVisibility(View.GONE);
        }
        if (isDetailPanelVisible()) {
            this.speedAltitudeLayout.setVisibility(View.GONE);
            this.qualityLayout.setVisibility(View.GONE);
            if (this.positionRecorder != null && this.positionRecorder.isNavigating()) {
                this.positionRecorder.showWaitingForFix();
            }
        }
        if (this.currentPoint != null) {
            this.currentPoint.reset();
        }
    }

    /**
     * Forwards an NTRIP location to this provider.
     * @param location the Location object to forward.
     */
    public void forwardNtripLocation(Location location) {
        try {
            // Accepts a location only in mode 100 and only while onNtripConnected has marked the
            // link as up.
            if (location != null && ntripConnected && getMode() == 100) {
                onLocationChanged(location);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Refreshes satellite views by resetting them and the fix info.
     */
    public void refreshSatelliteViews() {
        // Passing zero hides the satellite line; the fix text is then rebuilt from the current
        // point.
        updateSatelliteCount(0, 0);
        this.signalView.reset();
        this.positionView.reset();
        refreshFixInfo();
    }

    @TargetApi(Build.VERSION_CODES.N)
    public void unregisterMeasurementsCallback(LocationManager lm) {
        if (lm != null && this.measurementsCallback != null)
            lm.unregisterGnssMeasurementsCallback(this.measurementsCallback);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public void unregisterNavMessageCallback(LocationManager lm) {
        if (lm != null && this.navMessageCallback != null)
            lm.unregisterGnssNavigationMessageCallback(this.navMessageCallback);
    }

    /**
     * Handles GPS status changes, distributing to either Bluetooth, TCP, or system GPS managers.
     * @param event the event type (e.g., satellite status changed).
     */
    @Override
    public void onGpsStatusChanged(int event) {
        try {
            if (locationManager != null) {
                // With no external client connected, the system's legacy status is read. Otherwise
                // each connected client's parsed fix is handled, Bluetooth first, so with both
                // connected the TCP data is drawn last.
                if ((this.btGpsClient == null || !this.btGpsClient.isConnected()) && (this.tcpGpsClient == null || !this.tcpGpsClient.isConnected())) {
                    handleGpsStatus(event, null, locationManager.getGpsStatus(null));
                    return;
                }
                if (this.btGpsClient != null && this.btGpsClient.isConnected()) {
                    handleGpsStatus(event, this.btGpsClient.getParser().getFix(), null);
                }
                if (this.tcpGpsClient != null && this.tcpGpsClient.isConnected()) {
                    handleGpsStatus(event, this.tcpGpsClient.getNmeaParser().getFix(), null);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Handles location changes from the active GPS source.
     * Updates the current point, map position and the running measurement.
     */
    @Override
    public void onLocationChanged(Location location) {
        try {
            if (this.locationListener != null) {
                // The raw location goes to the map first; the corrected Point is built only
                // afterwards and doesn't change what the map receives.
                this.locationListener.onLocationChanged(location);
            }

            this.currentPoint = buildPoint(location);

            // Moving the camera, feeding the averaging and navigation updates all happen only
            // while the detail panel is visible; the text refresh below always runs.
            if (isDetailPanelVisible()) {
                updateMapPosition();

                if (MapitApp.accessors.isTargetAccuracyEnabled()) {

                    // With target accuracy on, only fixes whose accuracy lies between 0 and the
                    // target are averaged. For example, with a 0.05 m target, 0.03 is fed and 0.08
                    // is skipped.
                    if (this.measureEnabled && this.measureSamples > 1 && this.targetAccuracy >= getCurrentPoint().getAccuracyHorizontal() && getCurrentPoint().getAccuracyHorizontal() >= 0 && measurementTask != null) {
                        feedMeasurement();
                    }
                } else if (this.measureEnabled && this.measureSamples > 1 && getCurrentPoint().getAccuracyHorizontal() >= 0 && measurementTask != null) {
                    feedMeasurement();
                }

                if (this.positionRecorder != null && this.positionRecorder.isNavigating()) {
                    this.positionRecorder.updatePosition(getCurrentPoint());
                }
            }
            refreshFixInfo();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hook called when NMEA activity starts or stops; does nothing here.
     * @param active whether NMEA data is being received.
     */
    public void markNmeaActivity(boolean active) {
    }

    @Override
    public void onNmeaReceived(long l, String s) {
        try {
            markNmeaActivity(true);
            // An empty or null sentence still counts as NMEA activity but changes nothing.
            if (s == null || s.length() == 0) return;
            NmeaSentence sentence = new NmeaSentence(s);
            if (sentence.isGgaSentence()) {
                // A GGA sentence without a fix clears the whole display; one with a fix fills the
                // slots listed at fixData.
                if (sentence.hasFix()) {
                    this.fixData.setSatelliteCount(sentence.getFixQuality());
                    this.fixData.setTime(sentence.getDgpsStationId());
                    // An empty correction age is stored as -1 so its line is blanked later.
                    if (sentence.getDgpsAge().length() > 0)
                        this.fixData.setHeading(Float.parseFloat(sentence.getDgpsAge()));
                    else this.fixData.setHeading(-1);
                    this.fixData.setPdop(sentence.getAltitude());
                    this.fixData.setGeoidHeight(sentence.getGeoidSeparation());
                } else {
                    clearPosition();
                }
            }
            if (sentence.isGstSentence()) {
                String hrmsStr = sentence.getHorizontalAccuracy();
                if (hrmsStr != null) {
                    double hrms = Double.parseDouble(hrmsStr);
                    // An HRMS of exactly 0 becomes 0.01, so the checks elsewhere that need a
                    // positive HRMS still treat it as present.
                    if (hrms == 0.0) hrms = 0.01;
                    this.fixData.setAccuracy(hrms);
                } else {
                    this.fixData.setAccuracy(-1);
                }

                String vrmsStr = sentence.getAltitudeError();
                if (vrmsStr != null) this.fixData.setSpeed(Double.parseDouble(vrmsStr));
                else this.fixData.setSpeed(-1);
            }
            if (sentence.isGsaSentence()) {
                // Each missing DOP is stored as -1. A DOP that can't be parsed throws into the
                // catch below, keeping the values set earlier from this sentence.
                String hdopStr = sentence.getHdop();
                if (hdopStr != null) this.fixData.setLatitude(Double.parseDouble(hdopStr));
                else this.fixData.setLatitude(-1);
                String vdopStr = sentence.getVdop();
                if (vdopStr != null) this.fixData.setLongitude(Double.parseDouble(vdopStr));
                else this.fixData.setLongitude(-1);
                String pdopStr = sentence.getPdop();
                if (pdopStr != null)
                    this.fixData.setAltitude(Double.parseDouble(pdopStr));
                else this.fixData.setAltitude(-1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    public void unregisterStatusCallback(LocationManager lm) {
        if (lm != null && this.gnssStatusCallback != null)
            lm.unregisterGnssStatusCallback(this.gnssStatusCallback);
    }

    /**
     * Clears the current measurement task.
     */
    public void clearMeasureTask() {
        // Stops further samples, since onLocationChanged feeds only while a task exists.
        this.measurementTask = null;
    }

    /**
     * Shows or hides the speed and altitude layout.
     * @param show true to show, false to hide.
     */
    public void setSpeedAltitudeShown(boolean show) {
        this.speedAltitudeShown = show;
    }

    /**
     * Sets the offset subtracted from reported altitudes.
     * @param geoidSeparation the offset.
     */
    public void setGeoidSeparation(double geoidSeparation) {
        // The value becomes the altitude offset subtracted from every later fix and stored on each
        // point.
        this.altitudeOffset = geoidSeparation;
    }

    /**
     * Sets whether measurement should be enabled.
     * @param enabled true to enable, false to disable.
     */
    public void setMeasureEnabled(boolean enabled) {
        this.measureEnabled = enabled;
    }

    /**
     * Sets the number of measurement samples.
     * @param samples the number of samples.
     */
    public void setMeasureSamples(int samples) {
        this.measureSamples = samples;
    }

    /**
     * Starts the Bluetooth GPS source connection.
     * @param autoResume flag handed to the new client.
     */
    public void startBluetoothSource(boolean autoResume) {
        try {
            // The shared handler is created only if none exists, and it is given the status icon
            // that setStatusIcon stored.
            if (this.handler == null) {
                this.handler = createStatusIndicator();
                handler.setImageView(this.statusIcon);
            }
            // A client is built only when none exists and a device id is stored. An existing but
            // disconnected client isn't reconnected here.
            if (this.btGpsClient == null) {
                String deviceId = PreferenceStore.Companion.getStringPref(R.string.selectedExternalBluetoothGPS, "");
                if (deviceId.length() > 0) {
                    this.btGpsClient = new BluetoothGpsClient(this.handler, deviceId);
                    this.btGpsClient.setLogEnabled(autoResume);
                    this.btGpsClient.setConnectedListener(this);
                    this.btGpsClient.setStatusListener(this);
                    this.btGpsClient.connect2();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the status icon ImageView.
     * @param statusIconView the ImageView for status indication.
     */
    public void setStatusIcon(ImageView statusIconView) {
        this.statusIcon = statusIconView;
    }

    /**
     * Starts the TCP GNSS source connection.
     * @param autoResume flag handed to the new client.
     */
    public void startTcpSource(boolean autoResume) {
        try {
            if (this.handler == null) {
                this.handler = createStatusIndicator();
                this.handler.setImageView(this.statusIcon);
            }
            if (this.tcpGpsClient == null) {
                String host = PreferenceStore.Companion.getStringPref(R.string.bluetoothGPSTCPServer, "localhost");
                // A port that isn't a number throws, is caught below and leaves no client. The
                // host and port must be non-empty and positive before connecting.
                int port = Integer.parseInt(PreferenceStore.Companion.getStringPref(R.string.bluetoothGPSTCPPort, "52003"));
                if (host.length() > 0 && port > 0) {
                    this.tcpGpsClient = new TcpGnssConnector(this.handler, host, port);
                    this.tcpGpsClient.setLogEnabled(autoResume);
                    this.tcpGpsClient.setConnectCallback(this);
                    this.tcpGpsClient.setDisconnectListener(this);
                    this.tcpGpsClient.connect();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the visibility of the detail panel and hides the quality layout if invisible.
     * @param visible whether the main panel should be visible.
     */
    public void setDetailPanelVisible(boolean visible) {
        // Hiding the panel also hides the quality layout, while showing it leaves the layout for
        // refreshFixInfo to reveal.
        if (!visible && this.qualityLayout != null) {
            this.qualityLayout.setVisibility(View.GONE);
        }
        this.detailPanelVisible = visible;
    }

    private boolean isSbasSatellite(int prn) {
        // Accepts numbers 33 through 63; both 32 and 64 fall outside.
        return 32 < prn && prn < 64;
    }
}

/*
 * Serves a bound IPC interface through which a client supplies points, locations and an NTRIP mode
 * to the app's map screen. addPoint records the point in fields that newPointToString reads, then
 * starts MapActivity with the point as extras. The location and mode calls get the current
 * MapActivity through MapitApp.accessors and post work to its UI thread. When that activity
 * reports a GPS service intent, they also rebroadcast the location inside the app's package. One
 * broadcast Intent is reused across calls and guarded by the service's monitor.
 */
package com.elnono.spatial.communication;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.elnono.spatial.MapActivity;
import com.elnono.spatial.MapitApp;
import com.elnono.spatial.gps.GpsLocationController;

public class MapitExternalSocketsService extends Service {
    /**
     * Created on first use and reused for every location broadcast; each send overwrites its
     * LOCATION extra, so it is only touched inside blocks synchronized on the service.
     */
    private Intent trackingBroadcastReceiver;
    /**
     * Last values passed to addPoint; they stay 0.0 until the first call, so newPointToString then
     * returns "Latitude:0.0, Longitude:0.0, Altitude:0.0, Accuracy:0.0".
     */
    private double mLat;
    private double mLon;
    private double mAlt;
    private double mAccuracy;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every binding client gets this one stub, so all clients share the point fields and the
        // broadcast Intent.
        return mBinder;
    }

    private final MapitExternalSockets.Stub mBinder = new MapitExternalSockets.Stub() {

        @Override
        public int getPid() {
            // Returns a fixed number rather than asking the system for the process id.
            return 15051974;
        }

        @Override
        public void addPoint(double lat, double lon, double alt, double accuracy) {
            Context appcontext = getApplicationContext();
            mLat = lat;
            mLon = lon;
            mAlt = alt;
            mAccuracy = accuracy;
            Intent myIntent = new Intent(appcontext, MapActivity.class);

            myIntent.putExtra("LAT", lat);
            myIntent.putExtra("LON", lon);
            myIntent.putExtra("ALT", alt);
            myIntent.putExtra("ACCURACY", accuracy);
            myIntent.putExtra("EXTERNAL_POINT", true);

            // CLEAR_TOP together with SINGLE_TOP makes an existing MapActivity in the task receive
            // this intent through onNewIntent instead of a new instance being stacked; NEW_TASK is
            // needed because the start comes from a Service, which has no activity task of its
            // own.
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(myIntent);

        }

        @Override
        public String newPointToString() {
            return "Latitude:" + mLat + ", Longitude:" + mLon + ", Altitude:" + mAlt + ", Accuracy:" + mAccuracy;
        }

        @Override
        public void locationChanged(Location location) {
            // A null result means no map activity is available, and the location is neither
            // forwarded nor broadcast.
            MapActivity map = MapitApp.accessors.getSelectedRow();
            if (map != null) {
                GpsLocationController locationManager = map.getGpsManager();
                if (locationManager != null) {
                    // Calls from remote clients arrive on binder threads, so the controller is
                    // only touched from the activity's UI thread; posting is asynchronous and this
                    // method returns before forwardLocation runs.
                    map.runOnUiThread(new Runnable() {
                        public void run() {
                            // Hand the location to the controller on the UI thread
                            locationManager.forwardLocation(location);

                        }
                    });
                }
                // The broadcast depends only on the activity having a GPS service intent, so it is
                // still sent when the controller was null.
                if (map.getGpsServiceIntent() != null) {
                    synchronized (MapitExternalSocketsService.this) {
                    if (trackingBroadcastReceiver == null) {
                        trackingBroadcastReceiver = new Intent();
                        trackingBroadcastReceiver.setAction("com.elnono.spatial.LocationUpdate");
                        // setPackage limits delivery to receivers within this app.
                        trackingBroadcastReceiver.setPackage(getPackageName());
                    }
                    try {
                        Bundle in = new Bundle();
                        in.putParcelable("LOCATION", location);
                        trackingBroadcastReceiver.putExtras(in);
                        // Exceptions from bundling or sending are printed and swallowed, so a
                        // failed broadcast never propagates back to the binder caller.
                        sendBroadcast(trackingBroadcastReceiver);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    }
                }
            }
        }

        @Override
        public void ntripLocationChanged(Location location) {
            MapActivity map = MapitApp.accessors.getSelectedRow();
            if (map != null) {
                GpsLocationController locationManager = map.getGpsManager();
                if (locationManager != null) {
                    // NTRIP locations are forwarded and broadcast only while the controller
                    // reports an NTRIP connection; otherwise the call has no effect.
                    if (locationManager.isNtripConnected()) {
                        map.runOnUiThread(new Runnable() {
                            public void run() {
                                // Hand the NTRIP location to the controller on the UI thread
                                locationManager.forwardNtripLocation(location);
                            }
                        });
                        if (map.getGpsServiceIntent() != null) {
                            synchronized (MapitExternalSocketsService.this) {
                            if (trackingBroadcastReceiver == null) {
                                trackingBroadcastReceiver = new Intent();
                                trackingBroadcastReceiver.setAction("com.elnono.spatial.LocationUpdate");
                                trackingBroadcastReceiver.setPackage(getPackageName());
                            }
                            try {
                                Bundle in = new Bundle();
                                in.putParcelable("LOCATION", location);
                                trackingBroadcastReceiver.putExtras(in);
                                sendBroadcast(trackingBroadcastReceiver);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            }
                        }

                    }
                }
            }
        }


        @Override
        public void setNTRIPMode(final int NTRIPMode) {
            MapActivity map = MapitApp.accessors.getSelectedRow();
            if (map != null) {
                GpsLocationController locationManager = map.getGpsManager();
                if (locationManager != null) {
                    map.runOnUiThread(new Runnable() {
                        public void run() {
                            // NTRIPMode is final so the Runnable can capture it; the mode is
                            // applied later, on the UI thread, after this call has returned.
                            locationManager.setNtripMode(NTRIPMode);
                        }
                    });
                }
            }
        }
    };
}

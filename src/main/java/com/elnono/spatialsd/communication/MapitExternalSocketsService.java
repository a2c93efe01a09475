/*
 * Exposes a `MapitExternalSockets` binder so another process can push points, locations and NTRIP
 * mode changes into the map screen. `addPoint` saves the last point, which `newPointToString`
 * reports, and opens `MapActivity` with the coordinates as extras. The location methods hand their
 * data to the activity's `GpsLocationController` on the UI thread. When a GPS service intent
 * exists, they also broadcast the location inside this app's package. Every call is dropped if no
 * map activity is registered in `MapitApp.accessors`.
 */
package com.elnono.spatialsd.communication;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.elnono.spatial.MapActivity;
import com.elnono.spatial.MapitApp;
import com.elnono.spatial.communication.MapitExternalSockets;
import com.elnono.spatial.gps.GpsLocationController;

public class MapitExternalSocketsService extends Service {

    /**
     * Last values from `addPoint`. They read 0.0 until the first call.
     */
    private double mLat,mLon,mAlt,mAccuracy;
    /**
     * A single broadcast `Intent`, created lazily and reused. Its `LOCATION` extra is overwritten
     * on each send.
     */
    private Intent trackingBroadcastReceiver;
    /**
     * Binder calls arrive on binder threads, not the main thread, so each UI-facing call is posted
     * with `runOnUiThread`.
     */
    private final MapitExternalSockets.Stub mBinder = new MapitExternalSockets.Stub() {

        @Override
        public void addPoint(double lat, double lon, double alt, double accuracy) {
            Context context = getApplicationContext();
            mLat = lat;
            mLon = lon;
            mAlt = alt;
            mAccuracy = accuracy;
            Intent i = new Intent(context, MapActivity.class);
            i.putExtra("LAT",lat);
            i.putExtra("LON",lon);
            i.putExtra("ALT",alt);
            i.putExtra("ACCURACY",accuracy);
            i.putExtra("EXTERNAL_POINT",true);
            // `CLEAR_TOP` with `SINGLE_TOP` brings an existing `MapActivity` forward and delivers
            // the extras to it, instead of stacking a new copy. `NEW_TASK` is required to start an
            // activity from a `Service` context.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }

        @Override
        public void locationChanged(Location location) {
            MapActivity a = MapitApp.accessors.getMapActivity();
            if (a != null) {
                GpsLocationController gpsManager = a.getGpsManager();
                if (gpsManager != null) {
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gpsManager.forwardLocation(location);
                        }
                    });
                }
                // The location is broadcast only while the activity reports a GPS service intent.
                // Locking on the service makes the lazy creation and the extras update happen
                // together across binder threads.
                if (a.getGpsServiceIntent() != null) {
                    synchronized (MapitExternalSocketsService.this) {
                        if (trackingBroadcastReceiver == null) {
                            trackingBroadcastReceiver = new Intent();
                            trackingBroadcastReceiver.setAction("com.elnono.spatial.LocationUpdate");
                            trackingBroadcastReceiver.setPackage(getPackageName());
                        }
                        try {
                            Bundle extras = new Bundle();
                            extras.putParcelable("LOCATION", location);
                            trackingBroadcastReceiver.putExtras(extras);
                            sendBroadcast(trackingBroadcastReceiver);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        @Override
        public String newPointToString() {

            return "Latitude:"+mLat+", Longitude:"+mLon+", Altitude:"+mAlt+", Accuracy:"+mAccuracy;
        }

        @Override
        public void ntripLocationChanged(Location location) {
            MapActivity a = MapitApp.accessors.getMapActivity();
            if (a != null) {
                GpsLocationController gpsManager = a.getGpsManager();
                // NTRIP locations are ignored unless NTRIP is connected. In that case nothing is
                // broadcast either, unlike in `locationChanged`.
                if (gpsManager == null || !gpsManager.isNtripConnected()) {
                    return;
                }
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gpsManager.forwardNtripLocation(location);
                    }
                });

                if (a.getGpsServiceIntent() != null) {
                    synchronized (MapitExternalSocketsService.this) {
                        if (trackingBroadcastReceiver == null) {
                            trackingBroadcastReceiver = new Intent();
                            trackingBroadcastReceiver.setAction("com.elnono.spatial.LocationUpdate");
                            trackingBroadcastReceiver.setPackage(getPackageName());
                        }
                        try {
                            Bundle extras = new Bundle();
                            extras.putParcelable("LOCATION", location);
                            trackingBroadcastReceiver.putExtras(extras);
                            sendBroadcast(trackingBroadcastReceiver);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        @Override
        public void setNTRIPMode(int mode) {
            // A mode arriving while no map activity or GPS controller exists is dropped, not
            // stored.
            MapActivity a = MapitApp.accessors.getMapActivity();
            if (a != null) {
                GpsLocationController gpsManager = a.getGpsManager();
                if (gpsManager != null) {
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gpsManager.setNtripMode(mode);

                        }
                    });
                }
            }
        }

        @Override
        public int getPid() {
            // Returns the same fixed integer on every call, whatever the process.
            return 15051974;
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        // Every client that binds gets the same stub instance, so they all share the stored point
        // fields.
        return mBinder;
    }


}

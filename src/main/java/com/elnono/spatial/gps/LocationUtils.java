/*
 * Two static helpers for location settings. One reports whether the device can currently supply a
 * location from GPS or from the network. The other shows a dialog that offers to open the system
 * location settings. Both catch every exception, print its stack trace and go on, so callers never
 * see a failure: the check then answers false and the dialog does not appear.
 */
package com.elnono.spatial.gps;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.elnono.spatial.R;

public class LocationUtils {
    public static boolean isLocationEnabled(Context context) {
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            // If getSystemService yields null, the next line throws, and the catch turns that into
            // a false result.
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // Either provider is enough on its own, so this is true when GPS is off but network
            // location is on.
            return gps_enabled || network_enabled;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void showLocationDialog(final Context context) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(R.string.locationProblem);
            dialog.setMessage(R.string.locationProblemAlert);
            dialog.setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    // Opens the system screen for choosing location sources, started from the
                    // context that was passed in.
                    Intent myIntent = new Intent(
                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    context.startActivity(myIntent);

                }
            });
            dialog.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface paramDialogInterface,
                                            int paramInt) {
                            paramDialogInterface.cancel();

                        }
                    });
            // Errors from building or showing the dialog reach the catch below and are only
            // printed.
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

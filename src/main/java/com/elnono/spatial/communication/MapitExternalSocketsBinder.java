/*
 * Binds to the external sockets service and publishes the result through MapitApp.accessors as an
 * enabled flag plus an interface reference. The bind method sets the flag straight from
 * bindService's return value. The interface is stored only when onServiceConnected fires, and a
 * disconnect clears both. Unbinding also clears both. The single static connection object is what
 * ties bind and unbind together.
 */
package com.elnono.spatial.communication;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.elnono.spatial.MapitApp;

public class MapitExternalSocketsBinder {
    private static final String LOG_TAG = "MapitSocketsBinder";
    /**
     * unbindService must receive the same ServiceConnection instance that was passed to
     * bindService, so one static object serves both calls.
     */
    private static ServiceConnection mapitExternalConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(LOG_TAG, "Mapit Socket Service bounded!\n");
            MapitApp.accessors.setSocketsEnabled(true);
            MapitApp.accessors.setExternalSockets(MapitExternalSockets.Stub.asInterface(service));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            MapitApp.accessors.setExternalSockets(null);
            MapitApp.accessors.setSocketsEnabled(false);
            Log.e(LOG_TAG, "Mapit Sockets Service disconnected.\n");
        }
    };

    public static void bindMapitExternalSockets(Context appContext) {
        try {
          // The non-short-circuit | evaluates both operands. Binding proceeds when the flag is
          // false or no interface is stored yet, which includes a bind that was accepted but has
          // not connected.
          if (!MapitApp.accessors.isSocketsEnabled() | MapitApp.accessors.getExternalSockets() == null) {
                // An explicit component makes the intent target this one service class in package
                // com.elnono.spatial.
                Intent extSocketIntent = new
                        Intent()
                        .setComponent(
                                new ComponentName("com.elnono.spatial",
                                        "com.elnono.spatial.communication.MapitExternalSocketsService"));

                extSocketIntent.
                        setAction("com.elnono.spatial.communication.MapitExternalSocketsService");

              // A true return means only that the bind request was accepted. The interface stays
              // null until onServiceConnected runs.
              MapitApp.accessors.setSocketsEnabled(
                      appContext.bindService(
                        extSocketIntent,
                        MapitExternalSocketsBinder.mapitExternalConnection,
                        Context.BIND_AUTO_CREATE));

              Log.e(LOG_TAG, "Binding Mapit Sockets service…\n");
            }
        } catch (Exception ex) {
            // Any exception from building the intent or binding, such as a SecurityException from
            // bindService, is printed and swallowed, and the shared state is left as it was.
            ex.printStackTrace();
        }
    }

    public static void unboundMapitSocket(Context appContext) {
        if (MapitApp.accessors.isSocketsEnabled()) {
            try {
                appContext.unbindService(MapitExternalSocketsBinder.mapitExternalConnection);
            } catch (Exception ex){ ex.printStackTrace();}
            // State is cleared even when unbindService threw, so a later bind attempt starts
            // fresh.
            MapitApp.accessors.setExternalSockets(null);
            MapitApp.accessors.setSocketsEnabled(false);
        }
    }
}

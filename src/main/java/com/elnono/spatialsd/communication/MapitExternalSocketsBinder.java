/*
 * Binds this app to an external socket service named by an explicit component and action, and
 * mirrors the binding state into `MapitApp.accessors`. `bindMapitExternalSockets` sets the enabled
 * flag as soon as binding is requested. The static `ServiceConnection` later stores the interface
 * proxy, or clears it if the service process goes away. `unboundMapitSocket` must receive the same
 * connection object, which is why that object is a single shared static.
 */
package com.elnono.spatialsd.communication;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.elnono.spatial.MapitApp;
import com.elnono.spatial.communication.MapitExternalSockets;

/**
 * This class is used for binding elnono external sockets.
 * Note:This is described by interface {@link MapitExternalSockets}
 */

public class MapitExternalSocketsBinder {
    private static final String LOG_TAG = "MapitSocketsBinder";
    /**
     * One static instance is needed because `unbindService` must get the same connection that was
     * passed to `bindService`.
     */
    private static ServiceConnection mapitExternalConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            Log.e(LOG_TAG, "Mapit Socket Service bounded!\n");
            MapitApp.accessors.setSocketsEnabled(true);
            // `asInterface` turns the raw binder into a callable `MapitExternalSockets` proxy.
            MapitApp.accessors.setExternalSockets(MapitExternalSockets.Stub.asInterface(service));
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            //Nullify the variable

            MapitApp.accessors.setExternalSockets(null);
            MapitApp.accessors.setSocketsEnabled(false);
            Log.e(LOG_TAG, "Mapit Sockets Service disconnected.\n");
        }
    };

    public static void bindMapitExternalSockets(Context parentActivity) {
        try {

            // Returns early only when binding was requested and the proxy has arrived. Between
            // `bindService` returning and `onServiceConnected` firing, the flag is true but the
            // proxy is still null, so binding is attempted again.
            if (MapitApp.accessors.isSocketsEnabled() & MapitApp.accessors.getExternalSockets() != null) {
                return;
            }

            Intent mapitExternalIntent = new Intent();
            mapitExternalIntent.setComponent(
                    new ComponentName("com.elnono.spatial",
                            "com.elnono.spatial.communication.MapitExternalSocketsService"));
            mapitExternalIntent.setAction("com.elnono.spatial.communication.MapitExternalSocketsService");
            // True means only that binding was started; the proxy comes later through the
            // connection callback.
            boolean canBind = parentActivity.bindService(mapitExternalIntent, mapitExternalConnection, Context.BIND_AUTO_CREATE);
            MapitApp.accessors.setSocketsEnabled(canBind);
            Log.e(LOG_TAG, "Binding Mapit Sockets service…\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * `unbindService` throws if this connection is not bound. That exception is caught, and the
     * stored state is cleared either way.
     */
    public static void unboundMapitSocket(Context parentActivity) {
        if (MapitApp.accessors.isSocketsEnabled()) {
            try {
                parentActivity.unbindService(mapitExternalConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
            MapitApp.accessors.setExternalSockets(null);
            MapitApp.accessors.setSocketsEnabled(false);
        }
    }
}

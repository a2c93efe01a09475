package com.elnono.spatial.io.upload;

/**
 * Connection events of a remote session. Both calls may arrive off the main thread.
 */
public interface ConnectionListener {
    /** The session is open and logged in. */
    void onConnected();

    /**
     * The session is closed: true after a session that was open is closed, false when connecting
     * failed.
     */
    void onDisconnected(boolean connected);
}

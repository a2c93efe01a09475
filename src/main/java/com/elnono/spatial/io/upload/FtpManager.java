package com.elnono.spatial.io.upload;

/**
 * Holds the one SFTP session controller of the app.
 */
public class FtpManager {
    private static SessionController controller;

    private FtpManager() {
    }

    /**
     * The shared controller; with create, one is made when there is none, else null is returned
     * then.
     */
    public static synchronized SessionController getInstance(boolean create) {
        if (controller == null && create) controller = new SessionController();
        return controller;
    }

    /** The shared controller, made when there is none. */
    public static SessionController getInstance() {
        return getInstance(true);
    }

    /** True when the shared controller has an open session. */
    public static boolean isConnected() {
        SessionController current = getInstance(false);
        return current != null && current.getSession() != null && current.getSession().isConnected();
    }
}

package com.elnono.spatial.io.imports;

import android.os.Handler;
import android.os.Looper;

import com.elnono.spatial.io.upload.ConnectionListener;
import com.elnono.spatial.model.NamedDescription;

import java.io.File;
import java.util.ArrayList;

/**
 * Hands FTP listings, fetched files and connection failures to the screen that asked for them, on
 * the main thread.
 */
public class FtpConnectionManager {

    /** Receives the FTP listing (null when it failed) and each fetched file. */
    public interface FtpListener {
        void onFilesListed(ArrayList<NamedDescription> files);

        void onFileReady(File file);
    }

    /** Connection events of the FTP transfers. */
    public interface FtpConnectListener extends ConnectionListener {
    }

    private static FtpConnectionManager instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FtpListener listener;
    private ConnectionListener callback;

    public static synchronized FtpConnectionManager getInstance() {
        if (instance == null) instance = new FtpConnectionManager();
        return instance;
    }

    public void setListener(FtpListener listener) {
        this.listener = listener;
    }

    public void setCallback(ConnectionListener callback) {
        this.callback = callback;
    }

    public void notifyFilesListed(ArrayList<NamedDescription> files) {
        mainHandler.post(() -> {
            FtpListener current = listener;
            if (current != null) current.onFilesListed(files);
        });
    }

    public void notifyFileImported(File file) {
        mainHandler.post(() -> {
            FtpListener current = listener;
            if (current != null) current.onFileReady(file);
        });
    }

    /** false: the FTP server could not be reached or refused the login. */
    public void notifyDisconnected(boolean connected) {
        mainHandler.post(() -> {
            ConnectionListener current = callback;
            if (current != null) current.onDisconnected(connected);
        });
    }
}

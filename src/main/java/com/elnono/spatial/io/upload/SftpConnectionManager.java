package com.elnono.spatial.io.upload;

import android.os.Handler;
import android.os.Looper;

import com.jcraft.jsch.ChannelSftp;

import java.util.Vector;

/**
 * Hands SFTP listings and finished downloads to the screen that asked for them, on the main thread.
 */
public class SftpConnectionManager {

    /** Receives a remote folder listing. */
    public interface RemoteListingListener {
        void onRemoteFilesListed(Vector<ChannelSftp.LsEntry> entries);
    }

    /** Receives the local path of a finished download, or null when it failed. */
    public interface RemoteDownloadListener {
        void onDownloadFinished(String path);
    }

    /** Receives both listings and downloads. */
    public interface SftpListener extends RemoteListingListener, RemoteDownloadListener {
    }

    /** Connection events of the SFTP session. */
    public interface ConnectListener extends ConnectionListener {
    }

    /** Connection events of the SFTP session. */
    public interface SftpConnectListener extends ConnectionListener {
    }

    private static SftpConnectionManager instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RemoteListingListener listener;

    public static synchronized SftpConnectionManager getInstance() {
        if (instance == null) instance = new SftpConnectionManager();
        return instance;
    }

    /** The one receiver of listings, and of downloads when it is a RemoteDownloadListener. */
    public void setListener(RemoteListingListener listener) {
        this.listener = listener;
    }

    /** The receiver of the shared SFTP session's connection events. */
    public void setCallback(ConnectionListener callback) {
        FtpManager.getInstance().setConnectionListener(callback);
    }

    public void notifyFilesListed(Vector<ChannelSftp.LsEntry> entries) {
        mainHandler.post(() -> {
            RemoteListingListener current = listener;
            if (current != null) current.onRemoteFilesListed(entries);
        });
    }

    public void notifyDownloadFinished(String path) {
        mainHandler.post(() -> {
            RemoteListingListener current = listener;
            if (current instanceof RemoteDownloadListener) ((RemoteDownloadListener) current).onDownloadFinished(path);
        });
    }
}

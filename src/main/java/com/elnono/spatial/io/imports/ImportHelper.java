package com.elnono.spatial.io.imports;

import android.app.Activity;
import android.util.Log;

import com.elnono.spatial.model.NamedDescription;

import java.io.File;
import java.util.ArrayList;

/**
 * FTP side of ImportTask: lists the serverPath folder and fetches a file from it. Blocks: run it
 * off the main thread. A server that cannot be reached is reported through
 * FtpConnectionManager.notifyDisconnected(false).
 */
public class ImportHelper {

    private ImportHelper() {
    }

    /** The files in the serverPath folder, or null when the listing failed. */
    public static ArrayList<NamedDescription> loadFileList(Activity activity) {
        FtpClient client = connect(activity);
        if (client == null) return null;
        try {
            return client.listFiles(FtpClient.serverPath(activity));
        } catch (Exception e) {
            Log.e("FTP", "listing failed: " + e.getMessage());
            return null;
        } finally {
            close(client);
        }
    }

    /** Fetches the remote file (a name in the serverPath folder, or a full path) into target. */
    public static boolean importFile(Activity activity, File target, String path) {
        if (target == null || path == null) return false;
        FtpClient client = connect(activity);
        if (client == null) return false;
        try {
            return client.download(FtpClient.inFolder(FtpClient.serverPath(activity), path), target);
        } catch (Exception e) {
            Log.e("FTP", "download failed: " + e.getMessage());
            return false;
        } finally {
            close(client);
        }
    }

    private static FtpClient connect(Activity activity) {
        try {
            FtpClient client = FtpClient.connectWithSettings(activity);
            if (client.isConnected()) return client;
        } catch (Exception e) {
            Log.e("FTP", "connect failed: " + e.getMessage());
        }
        FtpConnectionManager.getInstance().notifyDisconnected(false);
        return null;
    }

    private static void close(FtpClient client) {
        try {
            client.disconnect();
        } catch (Exception e) {
            Log.e("FTP", "disconnect failed: " + e.getMessage());
        }
    }
}

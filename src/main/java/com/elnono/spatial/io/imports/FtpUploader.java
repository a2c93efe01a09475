package com.elnono.spatial.io.imports;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * Puts files into the serverPath folder of the FTP server in the remote settings. Blocks: run it
 * off the main thread.
 */
public class FtpUploader {
    private final Activity activity;
    private final ArrayList<File> files;

    public FtpUploader(Activity activity, ArrayList<File> files) {
        this.activity = activity;
        this.files = files;
    }

    /** True when every file was stored. */
    public boolean upload() {
        FtpClient client = null;
        try {
            client = FtpClient.connectWithSettings(activity);
            if (!client.isConnected()) return false;
            String folder = FtpClient.serverPath(activity);
            for (File file : files) {
                if (!client.upload(file, FtpClient.inFolder(folder, file.getName()))) return false;
            }
            return true;
        } catch (Exception e) {
            Log.e("FTP", "upload failed: " + e.getMessage());
            return false;
        } finally {
            try {
                if (client != null) client.disconnect();
            } catch (Exception e) {
                Log.e("FTP", "disconnect failed: " + e.getMessage());
            }
        }
    }
}

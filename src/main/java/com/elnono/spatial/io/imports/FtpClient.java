/*
 * Wraps one commons-net FTPClient for the import and upload helpers. connectWithSettings reads the
 * host, port, user and password from the default shared preferences and connects. After that,
 * listFiles, download and upload work on paths built by inFolder under serverPath, and disconnect
 * ends the session. loggedIn becomes true only after a positive greeting and an accepted login, so
 * isConnected stays false for a socket that is open but not logged in. Callers check isConnected
 * before any transfer and disconnect in a finally block.
 */
package com.elnono.spatial.io.imports;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elnono.spatial.R;
import com.elnono.spatial.model.NamedDescription;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * A plain FTP connection (commons-net): passive mode, binary transfers. Calls block: run them off
 * the main thread.
 */
public class FtpClient {
    /**
     * Serves as both the connect timeout and the default socket timeout, so an unreachable host
     * fails after 15 seconds.
     */
    private static final int TIMEOUT_MS = 15000;
    private final FTPClient ftp = new FTPClient();
    /**
     * Decides whether disconnect sends a logout first.
     */
    private boolean loggedIn;

    /** Connects and logs in; isConnected() then tells whether both worked. */
    public void connect(String host, int port, String user, String password) throws IOException {
        // Both timeouts are set before connect so that they apply to it.
        ftp.setConnectTimeout(TIMEOUT_MS);
        ftp.setDefaultTimeout(TIMEOUT_MS);
        ftp.connect(host, port);
        try {
            // A refused greeting or a rejected login closes the socket and returns without
            // throwing. The caller sees the failure only through isConnected() returning false.
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(user, password)) {
                disconnect();
                return;
            }
            loggedIn = true;
            ftp.enterLocalPassiveMode();
            // Binary type keeps file bytes unchanged, with no line-ending conversion.
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
        } catch (IOException e) {
            try {
                disconnect();
            } catch (IOException closeError) {
                // A failure while closing is attached as suppressed, so the first error is the one
                // rethrown.
                e.addSuppressed(closeError);
            }
            throw e;
        }
    }

    public boolean isConnected() {
        return loggedIn && ftp.isConnected();
    }

    public void disconnect() throws IOException {
        // Does nothing when never connected or already closed, so calling it twice is harmless.
        if (!ftp.isConnected()) return;
        try {
            if (loggedIn) ftp.logout();
        } finally {
            // loggedIn is cleared and the socket closed even when logout throws.
            loggedIn = false;
            ftp.disconnect();
        }
    }

    /** Connects with the remote settings (ftpHost, ftpPort 21 when unset, ftpUsername, ftpPassword). */
    static FtpClient connectWithSettings(Context context) throws IOException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty or blank port falls back to 21, while " 2121 " gives 2121. Non-numeric text
        // throws NumberFormatException before any connection is made.
        String portText = prefs.getString(context.getString(R.string.ftpPort), "21").trim();
        FtpClient client = new FtpClient();
        client.connect(prefs.getString(context.getString(R.string.ftpHost), ""),
                portText.isEmpty() ? 21 : Integer.parseInt(portText),
                prefs.getString(context.getString(R.string.ftpUsername), ""),
                prefs.getString(context.getString(R.string.ftpPassword), ""));
        return client;
    }

    /** The serverPath setting, "/" when unset. */
    static String serverPath(Context context) {
        String path = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.serverPath), "/");
        return path == null || path.isEmpty() ? "/" : path;
    }

    static String inFolder(String folder, String name) {
        // Names starting with "/" are used as given. Other names are joined with exactly one
        // slash, so "/maps" and "/maps/" with "a.gpx" both give "/maps/a.gpx".
        if (name.startsWith("/")) return name;
        return folder.endsWith("/") ? folder + name : folder + "/" + name;
    }

    /** The files (not folders) in the folder; each description is its time in Date.toString() form. */
    ArrayList<NamedDescription> listFiles(String folder) throws IOException {
        FTPFile[] entries = ftp.listFiles(folder);
        // A null return means the listing failed, unlike an empty list for an empty folder.
        if (entries == null || !FTPReply.isPositiveCompletion(ftp.getReplyCode())) return null;
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.UK);
        ArrayList<NamedDescription> files = new ArrayList<>();
        for (FTPFile entry : entries) {
            if (entry == null || !entry.isFile()) continue;
            // Entries without a timestamp get an empty description.
            String time = entry.getTimestamp() != null ? format.format(entry.getTimestamp().getTime()) : "";
            files.add(new NamedDescription(entry.getName(), time));
        }
        return files;
    }

    boolean download(String remotePath, File target) throws IOException {
        boolean ok = false;
        try {
            try (OutputStream out = new FileOutputStream(target)) {
                ok = ftp.retrieveFile(remotePath, out);
            }
        } finally {
            // When retrieveFile returns false or throws, the partly written target is deleted
            // after its stream has closed.
            if (!ok) target.delete();
        }
        return ok;
    }

    boolean upload(File file, String remotePath) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return ftp.storeFile(remotePath, in);
        }
    }
}

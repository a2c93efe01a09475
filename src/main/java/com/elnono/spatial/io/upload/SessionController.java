package com.elnono.spatial.io.upload;

import android.util.Log;

import com.elnono.spatial.MapitApp;
import com.elnono.spatial.R;
import com.elnono.spatial.utilities.PreferenceStore;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.util.Vector;

/**
 * One SFTP session (JSch) to the server set in the remote settings: ftpHost, ftpPort (22 when
 * unset), ftpUsername, ftpPassword; remote names without a leading "/" are taken under serverPath.
 * Connecting and downloading run on their own threads; the outcome goes to the connection
 * listener and to SftpConnectionManager. A server's host key is kept in the app's known_hosts
 * file on first use, and a connection whose key differs from the kept one is refused.
 */
public class SessionController {
    private static final String TAG = "SFTP";
    private static final int TIMEOUT_MS = 15000;

    // says yes when JSch asks to keep the key of a server not seen before and to create known_hosts
    private static final UserInfo TRUST_ON_FIRST_USE = new UserInfo() {
        @Override public String getPassphrase() { return null; }
        @Override public String getPassword() { return null; }
        @Override public boolean promptPassword(String message) { return false; }
        @Override public boolean promptPassphrase(String message) { return false; }
        @Override public boolean promptYesNo(String message) { return true; }
        @Override public void showMessage(String message) { Log.w(TAG, message); }
    };

    private Session session;
    private ConnectionListener connectionListener;

    SessionController() {
    }

    public synchronized Session getSession() {
        return session;
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    /** Opens the session on a new thread, then calls onConnected, or onDisconnected(false). */
    public void connect() {
        new Thread(() -> {
            try {
                openSession();
                ConnectionListener listener = connectionListener;
                if (listener != null) listener.onConnected();
            } catch (Exception e) {
                Log.e(TAG, "connect failed: " + e.getMessage());
                ConnectionListener listener = connectionListener;
                if (listener != null) listener.onDisconnected(false);
            }
        }, "sftp-connect").start();
    }

    private void openSession() throws JSchException {
        String host = PreferenceStore.Companion.getStringPref(R.string.ftpHost, "");
        String portText = PreferenceStore.Companion.getStringPref(R.string.ftpPort, "22").trim();
        int port = portText.isEmpty() ? 22 : Integer.parseInt(portText);
        String user = PreferenceStore.Companion.getStringPref(R.string.ftpUsername, "");
        String password = PreferenceStore.Companion.getStringPref(R.string.ftpPassword, "");
        synchronized (this) {
            if (session != null && session.isConnected()) return;
            JSch jsch = new JSch();
            jsch.setKnownHosts(new File(MapitApp.accessors.getMapActivity().getFilesDir(), "known_hosts").getPath());
            Session newSession = jsch.getSession(user, host, port);
            newSession.setPassword(password);
            // a server seen before must show the key kept for it; a new one is asked about and kept
            String hostId = port == 22 ? host : "[" + host + "]:" + port;
            newSession.setConfig("StrictHostKeyChecking",
                    jsch.getHostKeyRepository().getHostKey(hostId, null).length > 0 ? "yes" : "ask");
            newSession.setUserInfo(TRUST_ON_FIRST_USE);
            newSession.connect(TIMEOUT_MS);
            session = newSession;
        }
    }

    /** Closes the session; a session that was open is reported with onDisconnected(true). */
    public void disconnect() {
        boolean wasConnected;
        synchronized (this) {
            wasConnected = session != null && session.isConnected();
            if (session != null) session.disconnect();
            session = null;
        }
        ConnectionListener listener = connectionListener;
        if (wasConnected && listener != null) listener.onDisconnected(true);
    }

    ChannelSftp openChannel() throws JSchException {
        Session current = getSession();
        if (current == null || !current.isConnected()) throw new JSchException("SFTP session is not connected");
        ChannelSftp channel = (ChannelSftp) current.openChannel("sftp");
        channel.connect(TIMEOUT_MS);
        return channel;
    }

    static String remotePath(String name) {
        if (name.startsWith("/")) return name;
        String dir = PreferenceStore.Companion.getStringPref(R.string.serverPath, "/");
        if (dir.isEmpty()) dir = "/";
        return dir.endsWith("/") ? dir + name : dir + "/" + name;
    }

    /** Lists the folder on the calling thread and hands the entries to the callback. */
    public void listFiles(SftpListCallback callback, String path) throws JSchException, SftpException {
        if (getSession() == null || !getSession().isConnected()) {
            callback.onListFailed();
            return;
        }
        ChannelSftp channel = openChannel();
        try {
            Vector<ChannelSftp.LsEntry> entries = new Vector<>();
            for (Object item : channel.ls(path == null || path.isEmpty() ? "/" : path)) {
                ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) item;
                if (!entry.getFilename().equals(".") && !entry.getFilename().equals("..")) entries.add(entry);
            }
            if (!entries.isEmpty()) callback.onListed(entries);
            callback.onListComplete();
        } finally {
            channel.disconnect();
        }
    }

    /**
     * Fetches the remote file into localPath on a new thread; SftpConnectionManager then reports
     * localPath, or null when the transfer failed. Throws when no session is open.
     */
    public void download(String remoteName, String localPath, SftpProgressMonitor monitor)
            throws JSchException, SftpException {
        if (getSession() == null || !getSession().isConnected()) throw new JSchException("SFTP session is not connected");
        String source = remotePath(remoteName);
        new Thread(() -> {
            String result = null;
            try {
                ChannelSftp channel = openChannel();
                try {
                    channel.get(source, localPath, monitor);
                    result = localPath;
                } finally {
                    channel.disconnect();
                }
            } catch (Exception e) {
                Log.e(TAG, "download failed: " + e.getMessage());
            }
            SftpConnectionManager.getInstance().notifyDownloadFinished(result);
        }, "sftp-download").start();
    }
}

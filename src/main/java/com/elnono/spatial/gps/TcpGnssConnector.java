/*
 * Reads NMEA text lines from a GNSS receiver over TCP and fans each line out to a parser, to
 * registered listeners and to the handler. connect() starts ConnectThread, which tries to open a
 * socket up to baseRetry + 1 times. On success, onConnected builds a fresh NmeaParser, runs the
 * connect callback and calls startStreaming, which launches a StreamThread that reads while the
 * connected flag stays true. Both threads end in disconnect, which clears listeners, closes the
 * socket and posts onDisconnected to the UI thread. The connect and disconnect callbacks must be
 * set before connect(), because both are invoked without a null check.
 */
package com.elnono.spatial.gps;

import android.app.Activity;
import android.location.GpsStatus;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.elnono.spatial.MapitApp;
import com.elnono.spatial.gps.device.DeviceInfo;
import com.elnono.spatial.gps.device.DeviceType;
import com.elnono.spatial.gps.device.GeneralNmeaDevice;
import com.elnono.spatial.gps.fix.NmeaParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class TcpGnssConnector {
    /**
     * Taken from the handler; used only to run listener and disconnect callbacks on its UI thread.
     */
    private Activity activity;
    /**
     * When true, the connection details and every received line are sent to the handler as message
     * 6 under the key "appendLog".
     */
    private boolean logEnabled = false;

    /**
     * These defaults are always replaced by the constructor's arguments.
     */
    private String host = "localhost";
    private int port = 52003;

    private ConnectThread connectThread;
    /**
     * Set true in onConnected and false by disconnect or by a failed attempt; StreamThread loops
     * while it is true, and the dispatch methods return early when it is false.
     */
    private boolean connected = false;
    private boolean connectInProgress;
    /**
     * Remaining connection attempts; connect() and onConnected reset it to baseRetry + 1, which is
     * 2 with the default.
     */
    private int retriesLeft = 2;
    private int baseRetry = 1;

    /**
     * A new GeneralNmeaDevice from each connect(), handed to the handler once a socket opens.
     */
    private DeviceType connectionMethod;

    /**
     * Replaced on every successful connection, so it is null before the first one.
     */
    private NmeaParser nmeaParser;
    private ConnectListener connectCallback;

    /**
     * Both lists are synchronized wrappers; the loops below also lock the list, as iteration over
     * such a wrapper requires.
     */
    private List<GpsStatus.NmeaListener> nmeaListeners = Collections
            .synchronizedList(new LinkedList<GpsStatus.NmeaListener>());
    private List<GpsStatus.Listener> statusListeners = Collections
            .synchronizedList(new LinkedList<GpsStatus.Listener>());
    private DisconnectListener disconnectListener;
    private GpsHandler handler;
    private StreamThread streamThread;

    /**
     * Only records the endpoint and prepares the handler, showing "host:port" as the device name;
     * nothing connects until connect() is called.
     */
    public TcpGnssConnector(final GpsHandler handler, String host, int port) {
        this.handler = handler;
        this.host = host;
        this.port = port;
        this.activity = handler.getActivity();
        handler.setDeviceDisplay(new DeviceInfo(host + ":" + port, ""));
        handler.ready = true;
    }

    private void onConnected(Socket socket) {
        // A later reconnect again gets the full number of attempts.
        this.retriesLeft = baseRetry + 1;
        this.connected = true;
        this.handler.setDevice(connectionMethod);
        if (isLogEnabled()) {
            Message logMessage = handler.obtainMessage(6);
            Bundle b = new Bundle();
            String logMsg = "Connected using method 1\n";
            logMsg += "Device name: " + host + "\n";
            logMsg += "Server Port: " + port + "\n";
            b.putString("appendLog", logMsg);
            logMessage.setData(b);
            handler.sendMessage(logMessage);
        }
        // The parser is built before startStreaming so that the first line read already finds one.
        nmeaParser = new NmeaParser(5.1f);
        // Runs on ConnectThread, not the UI thread; if it throws, ConnectThread counts the attempt
        // as failed and tries again.
        connectCallback.onConnected();

        nmeaParser.setLocationReceiver(MapitApp.accessors.getLocationReceiver());
        startStreaming(socket);
    }

    private void notifyStatusChanged() {
        if (!connected) {
            return;
        }
        // Zero means the parser has no event to report, and then no listener is called.
        int status = nmeaParser.getStatusEvent();
        if (status != 0) {
            synchronized (statusListeners) {
                for (final GpsStatus.Listener listener : statusListeners) {
                    // Each listener gets its own posted Runnable, so the calls happen later on the
                    // UI thread, not while the list is locked.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onGpsStatusChanged(status);
                        }
                    });
                }
            }
        }
    }

    /**
     * Parses one line and, when the parser returns a sentence, posts it with a single timestamp to
     * every NMEA listener on the UI thread.
     */
    private void dispatchNmea(String data) {
        if (!connected) {
            return;
        }
        // The receiver is fetched again if it was null when onConnected ran.
        if (nmeaParser.getLocationReceiver() == null) {
            nmeaParser.setLocationReceiver(MapitApp.accessors.getLocationReceiver());
        }
        // Stays null when parsing fails with a SecurityException, so that line reaches no
        // listener.
        String nmeaSentence = null;
        try {
            nmeaSentence = nmeaParser.parseNmeaSentence(data);
        } catch (SecurityException e) {
            Log.e("ExternalTCPConnector", "error while parsing NMEA sentence: " + data, e);
        }
        final long timestamp = System.currentTimeMillis();
        if (nmeaSentence != null) {
            synchronized (nmeaListeners) {
                for (final GpsStatus.NmeaListener listener : nmeaListeners) {
                    // Copied into a final local because nmeaSentence is reassigned above and so
                    // cannot be captured by the anonymous Runnable.
                    final String sentence = nmeaSentence;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onNmeaReceived(timestamp, sentence);
                        }
                    });
                }
            }
        }
    }

    /**
     * Always returns true; the callback is stored, not checked.
     */
    public boolean setConnectCallback(ConnectListener connectCallback) {
        this.connectCallback = connectCallback;
        return true;
    }

    public boolean setDisconnectListener(DisconnectListener disconnectListener) {
        this.disconnectListener = disconnectListener;
        return true;
    }

    /**
     * Synchronized with startStreaming and isConnected. When the read ended here wakes
     * StreamThread, its finally calls this method again. If streamThread has been cleared by then,
     * that second call skips the closing steps but still posts onDisconnected, this time with
     * wasConnected false.
     */
    public synchronized void disconnect(boolean showMessage) {
        Log.d("ExternalTCPConnector", "Disabling Connection to TCP GNSS");
        // Message 9 tells the handler the connection is being dropped, before any resource is
        // closed.
        Message logMessage = handler.obtainMessage(9);
        handler.sendMessage(logMessage);
        setState(0);
        // Captured before the flag is cleared, so the listener can tell a dropped live connection
        // from a failed attempt.
        final boolean wasConnected = connected;
        if (connected) {
            // StreamThread's loop checks this flag; closing the socket below ends a blocked read.
            connected = false;
        }
        // Listeners registered earlier must be added again after a reconnect.
        try {
            statusListeners.clear();
            nmeaListeners.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each close is in its own try, so one failure does not skip the rest; the socket is shut
        // down and closed last.
        if (streamThread != null) {
            try {
                streamThread.getInput().close();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            try {
                streamThread.getOutput().close();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            try {
                streamThread.getWriter().close();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            Socket socket = streamThread.getSocket();
            if (socket != null) {
                try {
                    if (!socket.isInputShutdown()) {
                        socket.shutdownInput();
                    }
                    if (!socket.isOutputShutdown()) {
                        socket.shutdownOutput();
                    }
                    if (!socket.isClosed()) {
                        socket.close();
                    }
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }

            if (streamThread != null) {
                try {
                    streamThread.close2();
                    streamThread = null;
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
        }
        // Posted even when no connection was ever made, as on the failure path of ConnectThread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disconnectListener.onDisconnected(wasConnected, showMessage);
            }
        });
    }


    public NmeaParser getNmeaParser() {
        return nmeaParser;
    }

    /** Receives the parser's status events; disconnect() drops it again. */
    public void addGpsStatusListener(GpsStatus.Listener listener) {
        statusListeners.add(listener);
    }

    /**
     * Does not check for a connection already in progress; each call starts another ConnectThread
     * with the attempt count reset.
     */
    public void connect() {
        connectionMethod = new GeneralNmeaDevice();
        retriesLeft = baseRetry + 1;
        connectThread = new ConnectThread();
        connectThread.start();
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public void setLogEnabled(boolean enabled) {
        this.logEnabled = enabled;
    }

    /**
     * Tries to connect without delay between tries; with retriesLeft at 2, two failed tries leave
     * it at 0 and the loop ends.
     */
    private class ConnectThread extends Thread {
        private Socket socket = null;

        @Override
        public void run() {
            try {
                connectInProgress = false;
                while (retriesLeft > 0) {
                    try {
                        // Closes the previous stream thread's streams and socket before opening a
                        // new socket.
                        if (streamThread != null) {
                            streamThread.closeStreams();
                        }
                        // Closes a socket left from an earlier try only if it does not belong to
                        // the current StreamThread.
                        if (socket != null && (streamThread == null || streamThread.getSocket() != socket)) {
                            Log.d("ExternalTCPConnector", "trying to close old socket");
                            socket.close();
                        }
                    } catch (IOException e) {
                        Log.e("ExternalTCPConnector", "Error during disconnection", e);
                    }
                    try {
                        socket = new Socket(host, port);
                        Log.i("ExternalTCPConnector", "connected to TCP socket - Method 1");
                        onConnected(socket);
                        return;
                    } catch (Exception e) {
                        Log.e("ExternalTCPConnector", "Error during connection", e);
                        socket = null;
                        connected = false;
                        retriesLeft--;
                    }
                }
                // The socket is always null here, because the only way out of the loop with an
                // open socket is the return above, so disconnect(true) reports the failure.
                if (socket == null) {
                    disconnect(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Drops the ConnectThread reference, which returns right after this call, and replaces any
     * earlier StreamThread before starting the new one.
     */
    public synchronized void startStreaming(Socket socket) {
        if (connectThread != null) {
            connectThread = null;
        }

        if (streamThread != null) {
            streamThread.close2();
            streamThread = null;
        }

        streamThread = new StreamThread(socket);
        streamThread.start();

        setState(3);

        // Message 8 tells the handler that streaming has started.
        Message msg = handler.obtainMessage(8);
        handler.sendMessage(msg);
    }

    /**
     * Owns the streams of one socket, reads lines until the connection ends, and always finishes
     * by calling disconnect(true).
     */
    private class StreamThread extends Thread {
        private final Socket socket;
        private final InputStream input;
        private final OutputStream output;
        private final PrintStream writer;

        public StreamThread(Socket socket) {
            setState(3);

            this.socket = socket;
            InputStream tmpIn = null;
            try {
                // If this fails, input stays null, and run() then fails at once and goes straight
                // to disconnect.
                tmpIn = socket.getInputStream();
            } catch (IOException ignored) {
            }
            OutputStream tmpOut = null;
            PrintStream writer = null;
            try {
                tmpOut = socket.getOutputStream();
                if (tmpOut != null) {
                    // Output is encoded as US-ASCII and not flushed automatically.
                    writer = new PrintStream(tmpOut, false, "US-ASCII");
                }
            } catch (IOException e) {
                Log.e("ExternalGPSConnector", "error while getting socket streams", e);
            }
            this.input = tmpIn;
            this.output = tmpOut;
            this.writer = writer;
        }

        /**
         * Wraps closeStreams so that no exception escapes, for example from a null stream.
         */
        public void close2() {
            setState(0);

            try {
                closeStreams();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }

        /**
         * Nested finally blocks make the writer, output and socket closes run even when an earlier
         * close throws an IOException.
         */
        public void closeStreams() {
            setState(0);
            try {
                Log.d("Device connector", "closing Bluetooth GPS output stream");
                input.close();
            } catch (IOException e) {
                Log.e("Device connector", "error while closing GPS NMEA output stream", e);
            } finally {
                try {
                    Log.d("Device connector", "closing Bluetooth GPS input streams");
                    writer.close();
                    output.close();
                } catch (IOException e) {
                    Log.e("Device connector", "error while closing GPS input streams", e);
                } finally {
                    try {
                        Log.d("Device connector", "closing Bluetooth GPS socket");
                        socket.close();
                    } catch (IOException e) {
                        Log.e("Device connector", "error while closing GPS socket", e);
                    }
                }
            }
        }

        public InputStream getInput() {
            return input;
        }

        public Socket getSocket() {
            return socket;
        }

        public OutputStream getOutput() {
            return output;
        }

        public PrintStream getWriter() {
            return writer;
        }

        /**
         * Blocks in readLine; disconnect() closes the socket, which ends a pending read. A null line
         * means the server closed the stream.
         */
        @Override
        public void run() {
            try {
                // Lines are decoded as US-ASCII to match the writer's encoding.
                BufferedReader reader = new BufferedReader(new InputStreamReader(input, "US-ASCII"));

                String data = null;
                SystemClock.uptimeMillis();
                while (connected) {
                    data = reader.readLine();
                    if (data != null) {

                        // Runs before this line is parsed, so the status it reports comes from the
                        // lines parsed earlier.
                        notifyStatusChanged();
                        // readLine strips the line ending, so "\r\n" is added back for the parser
                        // and for the log.
                        dispatchNmea(data + "\r\n");
                        // Message 2 carries the line without its ending.
                        handler.obtainMessage(2, data)
                                .sendToTarget();

                        if (isLogEnabled()) {
                            Message logMessage = handler.obtainMessage(6);
                            Bundle b = new Bundle();
                            b.putString("appendLog", data + "\r\n");
                            logMessage.setData(b);
                            handler.sendMessage(logMessage);
                        }

                        SystemClock.uptimeMillis();
                    } else {
                        // end of stream: the server closed the connection
                        break;
                    }

                    SystemClock.uptimeMillis();
                }
            } catch (IOException e) {
                Log.e("ExternalTCPConnector", "error while getting data", e);
            } catch (Throwable e) {
                Log.e("ExternalTCPConnector", "Unexpected error", e);
            } finally {
                disconnect(true);
            }
        }
    }

    // Connection state changes are not forwarded anywhere.
    public void setState(int state) {
    }

    /**
     * Called on the UI thread from disconnect; showMessage is always true when a thread of this
     * class calls disconnect.
     */
    public interface DisconnectListener {
        void onDisconnected(boolean wasConnected, boolean showMessage);
    }

    /**
     * Called on ConnectThread after each successful socket connection.
     */
    public interface ConnectListener {
        void onConnected();
    }

}

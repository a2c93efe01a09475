/*
 * Connects to a bonded Bluetooth GPS receiver and streams its NMEA lines into the app. connect2
 * picks the first bonded device whose upper-cased address contains the filter, then starts a
 * ConnectThread that tries three ways of opening an RFCOMM socket in each round. On success,
 * onSocketConnected builds the parser and notifies the connected listener on the UI thread. It
 * then hands the socket to a ConnectedThread, which reads lines, feeds the status and NMEA
 * listeners and forwards each line to the GpsHandler as message 2. A failure or five idle seconds
 * ends in disconnect, which clears the listeners and calls the status listener, so both listeners
 * must be set before connect2.
 */
package com.elnono.spatial.gps;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.location.GpsStatus;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.elnono.spatial.MapitApp;
import com.elnono.spatial.gps.device.DeviceType;
import com.elnono.spatial.gps.device.GeneralNmeaDevice;
import com.elnono.spatial.gps.fix.NmeaParser;
import com.elnono.spatial.utilities.MapUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public  class BluetoothGpsClient{
    private Activity activity;
    private BluetoothAdapter bluetoothAdapter;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    private GpsHandler handler;
    private boolean logEnabled;
    private boolean connecting;
    private DeviceType nmeaSource;
    private BluetoothSourceListener connectedListener;
    private BluetoothConnectionListener statusListener;
    /**
     * Matched as a case-sensitive substring of each bonded device's upper-cased address, so
     * letters in it must be upper-case to match.
     */
    private String addressFilter = "";
    /**
     * Set true only in onSocketConnected; the read loop stops and both notify methods skip their
     * work once it is false.
     */
    private boolean connected;
    /**
     * Counts the connection rounds left; each round tries all three socket methods, and only a
     * third-method failure decrements it. It starts at socketMethod + 1, so with socketMethod 1
     * there are two rounds and at most six connect attempts.
     */
    private int retriesLeft;
    private int socketMethod;
    /**
     * Synchronized lists, because the reading thread iterates them while other threads add to or
     * clear them.
     */
    private List<GpsStatus.NmeaListener> nmeaListeners;
    private List<GpsStatus.Listener> gpsStatusListeners;
    /**
     * Replaced on every successful connection; the reading thread dereferences it, so it must
     * exist before that thread starts.
     */
    private com.elnono.spatial.gps.fix.NmeaParser parser;

    /**
     * Takes the activity from the handler; later callbacks are posted onto the UI thread through
     * this activity. The filter argument replaces the field's initial value.
     */
    public BluetoothGpsClient(GpsHandler handler, String addressFilter) {
        logEnabled = false;
        this.addressFilter = "";
        connected = false;
        retriesLeft = 2;
        socketMethod = 1;
        bluetoothAdapter = null;

        nmeaListeners = Collections.synchronizedList(new LinkedList<>());
        gpsStatusListeners = Collections.synchronizedList(new LinkedList<>());
        this.handler = handler;
        this.addressFilter = addressFilter;
        activity = handler.getActivity();
    }

    public interface BluetoothSourceListener {
        void onBluetoothConnected();
    }

    public interface BluetoothConnectionListener {
        void onBluetoothDisconnected(boolean connected, boolean newThread);
    }

    /**
     * Runs on the ConnectThread once a socket connects. connected is set and the parser built
     * before manageConnectedSocket starts the reading thread, because that thread's loop exits at
     * once while connected is false and its notify calls use the parser.
     */
    private void onSocketConnected(BluetoothDevice device, BluetoothSocket socket)
    {
        this.retriesLeft = this.socketMethod + 1;
        this.connected = true;

        this.handler.setDevice(this.nmeaSource);
        if(this.isLogEnabled())
        {
            // Message 6 carries text under the key appendLog, which GpsHandler passes to MapUtils
            // writeLog.
            Message msg = this.handler.obtainMessage(6);
            Bundle bundle = new Bundle();
            String logStr = "Connected using method 1\n";
            logStr = logStr + "Device name: " + device.getName() + "\n";
            logStr = logStr + "Device UUID: " + device.getUuids()[0].getUuid() + "\n";
            bundle.putString("appendLog", logStr);
            msg.setData(bundle);
            this.handler.sendMessage(msg);
        }
        parser = new NmeaParser(5.1F);
        // The connected callback is posted to the UI thread before the reading thread is started
        // below.
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                BluetoothGpsClient.this.connectedListener.onBluetoothConnected();
            }
        });
        // If the accessor yields no receiver yet, notifyNmeaSentence sets it again when the next
        // sentence arrives.
        parser.setLocationReceiver(MapitApp.accessors.getLocationReceiver());
        this.manageConnectedSocket(socket);

    }


    /**
     * Runs the blocking connect attempts off the caller's thread; its socket field keeps the last
     * attempted socket so the next round can close it.
     */
    private class ConnectThread extends Thread {
        private BluetoothSocket socket;
        private BluetoothDevice device;
        private UUID sppUuid;

        public ConnectThread(BluetoothDevice device) {
            this.sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
            this.socket = null;
            this.device = null;
            this.device = device;
            BluetoothGpsClient.this.setState(2);
        }

        @Override
        public void run() {
            try {
                Log.i("ExternalGPSConnector", "Trying to connect to: " + this.device.getName() + "\nDevice UUID: " + (this.device.getUuids() != null && this.device.getUuids().length > 0 ? this.device.getUuids()[0].getUuid() : null) + "\nDevice Address: " + this.device.getAddress());

                BluetoothGpsClient.this.connecting = false;

                // With socketMethod 1: round one fails all three methods and retriesLeft drops to
                // 1; round two fails again, it drops to 0 and the loop ends.
                BluetoothGpsClient.this.retriesLeft = BluetoothGpsClient.this.socketMethod + 1;
                while(BluetoothGpsClient.this.retriesLeft > 0) {
                    try {
                        // Before each round, any reading thread's streams and socket are closed.
                        // The previous attempt's socket is closed only if that reading thread does
                        // not own it, since closeStreams has already closed that one.
                        if(BluetoothGpsClient.this.connectedThread != null) {
                            BluetoothGpsClient.this.connectedThread.closeStreams();
                        }
                        if(this.socket != null && (BluetoothGpsClient.this.connectedThread == null || BluetoothGpsClient.this.connectedThread.socket != this.socket)) {
                            Log.d("ExternalGPSConnector", "trying to close old socket");
                            this.socket.close();
                        }
                    } catch (IOException exx) {
                        Log.e("ExternalGPSConnector", "Error during disconnection", exx);
                    }

                    // try the device's own service UUID, then the serial port UUID, then the hidden channel-1 socket
                    try {
                        // With no cached service UUID, throwing here skips method 1 and falls
                        // straight through to method 2 in the same round.
                        if(this.device.getUuids() == null || this.device.getUuids().length == 0) {
                            throw new IOException("No cached service UUID");
                        }
                        this.socket = this.device.createRfcommSocketToServiceRecord(this.device.getUuids()[0].getUuid());
                        this.socket.connect();
                        Log.d("ExternalGPSConnector", "connected to socket - Method 1");
                        BluetoothGpsClient.this.onSocketConnected(this.device, this.socket);
                        return;
                    } catch (IOException firstError) {
                        Log.e("ExternalGPSConnector", "Error during connection", firstError);
                        this.socket = null;
                        BluetoothGpsClient.this.connected = false;

                        try {
                            this.socket = this.device.createRfcommSocketToServiceRecord(this.sppUuid);
                            this.socket.connect();
                            Log.i("ExternalGPSConnector", "connected to socket - Method 2");
                            BluetoothGpsClient.this.onSocketConnected(this.device, this.socket);
                            return;
                        } catch (IOException secondError) {
                            Log.e("ExternalGPSConnector", "Error during connection", secondError);
                            this.socket = null;
                            BluetoothGpsClient.this.connected = false;

                            try {
                                // Looks up createRfcommSocket(int) by reflection and opens channel
                                // 1; catching Exception also covers reflection failures such as a
                                // missing method.
                                Method m = this.device.getClass().getMethod("createRfcommSocket", new Class[]{Integer.TYPE});
                                this.socket = (BluetoothSocket)m.invoke(this.device, new Object[]{Integer.valueOf(1)});
                                this.socket.connect();
                                Log.i("ExternalGPSConnector", "connected to socket - Method 3");
                                BluetoothGpsClient.this.onSocketConnected(this.device, this.socket);
                                return;
                            } catch (Exception thirdError) {
                                Log.e("ExternalGPSConnector", "Error during connection", thirdError);
                                this.socket = null;
                                BluetoothGpsClient.this.connected = false;
                                // A round counts as used only here, after all three methods have
                                // failed.
                                --BluetoothGpsClient.this.retriesLeft;
                            }
                        }
                    }
                }

                // Reached only after every round has failed; disconnect(true) reports the failure
                // to the status listener.
                if(this.socket == null) {
                    BluetoothGpsClient.this.disconnect(true);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                BluetoothGpsClient.this.disconnect(true);
            }

        }
    }

    /**
     * onSocketConnected calls this listener without a null check, so set it before connect2;
     * always returns true.
     */
    public boolean setConnectedListener(BluetoothSourceListener listener) {
        this.connectedListener = listener;
        return true;
    }

    /**
     * disconnect calls this listener without a null check, so set it before any connect or
     * disconnect; always returns true.
     */
    public boolean setStatusListener(BluetoothConnectionListener listener) {
        this.statusListener = listener;
        return true;
    }


    /**
     * Called by user code, by the ConnectThread when every attempt fails and by the reading
     * thread's finally block, so it can run on any of these threads. It sends message 9 first, so
     * GpsHandler shows its disconnected toast on every call.
     */
    public void disconnect(final boolean newThread) {
        Log.d("ExternalGPSConnector", "disabling Bluetooth GPS/GNSS manager");
        Message msg = this.handler.obtainMessage(9);
        this.handler.sendMessage(msg);
        this.setState(0);
        // Captured before the flag is cleared, so the status listener learns whether a live link
        // ended; a repeat call reports false.
        final boolean wasConnected = this.connected;
        if(wasConnected) {
            this.connected = false;
        }

        try {
            // Listeners are dropped on every disconnect and must be added again after a reconnect.
            gpsStatusListeners.clear();
            nmeaListeners.clear();

        }
        catch (Exception ex) {
        }
        // The connect thread is only released, not interrupted.
        if(this.connectThread != null) {
            this.connectThread = null;
        }

        // cancel closes the reading thread's streams and socket; with connected already false,
        // that thread's loop also ends at its next check.
        if(this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }

        // The callback gets the values captured above, so fields changed later do not affect what
        // it reports.
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                BluetoothGpsClient.this.statusListener.onBluetoothDisconnected(wasConnected, newThread);
            }
        });

    }

    /**
     * Returns null until the first connection, and a new instance after each reconnect.
     */
    public NmeaParser getParser() {
        return parser;
    }

    /** Receives the parser's status events; disconnect() drops it again. */
    public void addGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.add(listener);
    }

    /**
     * Owns one connected socket and its streams; when it ends, it triggers disconnect only if it
     * is still the current connectedThread or none is set.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;
        private final PrintStream printStream;

        /**
         * A failure to get the input stream is swallowed and leaves inputStream null. An output
         * failure is logged and leaves the output and print streams null. The PrintStream encodes
         * US-ASCII without auto-flush.
         */
        public ConnectedThread(BluetoothSocket socket) {
            BluetoothGpsClient.this.setState(3);
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            PrintStream pOut = null;

            try {
                tmpIn = this.socket.getInputStream();
            } catch (IOException ioException) {
            }

            try {
                tmpOut = this.socket.getOutputStream();
                if (tmpOut != null) {
                    pOut = new PrintStream(tmpOut, false, "US-ASCII");
                }
            } catch (IOException ioException1) {
                Log.e("ExternalGPSConnector", "error while getting socket streams", ioException1);
            }

            this.inputStream = tmpIn;
            this.outputStream = tmpOut;
            this.printStream = pOut;
        }

        /**
         * Polls ready() and sleeps 500 ms when no data is waiting, so the idle timeout and the
         * connected flag are checked between reads.
         */
        public void run() {
            boolean flag = true;
            try {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(this.inputStream, "US-ASCII"));
                    // startTime is refreshed at the end of each pass, and timeSinceLastFix holds
                    // the time of the last line read. Example: the last line arrives at 10000 ms,
                    // later passes only sleep, and the check at about 15000 ms fails.
                    long startTime = SystemClock.uptimeMillis();
                    long timeSinceLastFix = startTime;

                    // stop once no sentence has arrived for five seconds
                    while (connected && startTime - timeSinceLastFix < 5000L) {
                        if (reader.ready()) {
                            // readLine strips the line terminator, so CR LF is added back for the
                            // parser and the log; the handler message carries the bare line.
                            String nmeaSentence = reader.readLine();
                            // The status event is read before notifyNmeaSentence parses this
                            // sentence, so it reflects sentences parsed earlier.
                            BluetoothGpsClient.this.notifyGpsStatus();
                            BluetoothGpsClient.this.notifyNmeaSentence(nmeaSentence + "\r\n");
                            // Message 2 reaches GpsHandler.handleMessage, which shows the image
                            // view and passes the line to onSentence.
                            Message message = handler.obtainMessage(2, nmeaSentence);
                            message.sendToTarget();
                            if (BluetoothGpsClient.this.isLogEnabled()) {
                                Message msg = handler.obtainMessage(6);
                                Bundle bundle = new Bundle();
                                bundle.putString("appendLog", nmeaSentence + "\r\n");
                                msg.setData(bundle);
                                handler.sendMessage(msg);
                            }
                            timeSinceLastFix = SystemClock.uptimeMillis();
                        } else {
                            SystemClock.sleep(500L);
                        }
                        startTime = SystemClock.uptimeMillis();

                    }
                } catch (IOException e) {
                    // Read errors are only logged; the finally block still handles disconnection.
                    Log.e("ExternalGPSConnector", "error while getting data", e);
                } catch (Throwable t) {
                    Log.e("ExternalGPSConnector", "Unexpected error", t);
                }
            } finally {
                // Every exit calls disconnect(true), including the idle timeout, unless a newer
                // reading thread has taken over. If disconnect() itself ended the loop, this is a
                // second call, made with wasConnected false.
                if(BluetoothGpsClient.this.connectedThread == null || BluetoothGpsClient.this.connectedThread == this) {
                    disconnect(flag);
                }
            }

        }

        /**
         * Called by manageConnectedSocket and disconnect; any exception from closing, including
         * one from a null stream, is printed rather than thrown.
         */
        public void cancel() {
            setState(0);

            try {
                closeStreams();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Nested finally blocks make each close run even if an earlier one throws, in this order:
         * input stream, then print and output streams, then socket. ConnectThread also calls this
         * before each round, possibly while this thread is still reading.
         */
        public void closeStreams() {
        setState(0);

        try {
            Log.d("Device connector", "closing Bluetooth GPS output stream");
            this.inputStream.close();
        } catch (IOException inputError) {
            Log.e("Device connector", "error while closing GPS NMEA output stream", inputError);

        } finally {
            try {
                Log.d("Device connector", "closing Bluetooth GPS input streams");
                this.printStream.close();
                this.outputStream.close();
            } catch (IOException outputError) {
                Log.e("Device connector", "error while closing GPS input streams", outputError);
            } finally {
                try {
                    Log.d("Device connector", "closing Bluetooth GPS socket");
                    this.socket.close();
                } catch (IOException socketError) {
                    Log.e("Device connector", "error while closing GPS socket", socketError);
                }

            }

        }
    }
    }

    /**
     * Runs on the reading thread. A status event of 0 sends nothing; any other value is posted to
     * each listener on the UI thread.
     */
    private void notifyGpsStatus() {
        if(this.connected) {
            int statusEvent = this.parser.getStatusEvent();
            if(statusEvent != 0) {
                // Iterating a synchronizedList requires holding its lock, which also keeps
                // disconnect's clear from running mid-iteration.
                synchronized(this.gpsStatusListeners) {
                    Iterator iterator = this.gpsStatusListeners.iterator();

                    while(iterator.hasNext()) {
                        final GpsStatus.Listener listener = (GpsStatus.Listener)iterator.next();
                        final int event = statusEvent;
                        this.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                listener.onGpsStatusChanged(event);
                            }
                        });
                    }
                }
            }
        }

    }

    /**
     * Delivers the string returned by the parser, not the raw sentence, to the NMEA listeners; a
     * null result delivers nothing.
     */
    private void notifyNmeaSentence(String sentence) {
        if(this.connected) {
            if(this.parser.getLocationReceiver() == null) {
                parser.setLocationReceiver(MapitApp.accessors.getLocationReceiver());
            }

            String parsed = null;

            try {
                // Only SecurityException is caught here; other parser exceptions reach the read
                // loop's Throwable catch, and the connection ends.
                parsed = this.parser.parseNmeaSentence(sentence);
            } catch (SecurityException parseError) {
                Log.e("ExternalGPSConnector", "error while parsing NMEA sentence: " + sentence, parseError);
            }

            // One timestamp per sentence, so every listener receives the same value.
            final long timestamp = System.currentTimeMillis();
            if(parsed != null) {
                synchronized(this.nmeaListeners) {
                    Iterator iterator = this.nmeaListeners.iterator();

                    while(iterator.hasNext()) {
                        final GpsStatus.NmeaListener listener = (GpsStatus.NmeaListener)iterator.next();
                        final String nmea = parsed;
                        this.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                listener.onNmeaReceived(timestamp, nmea);
                            }
                        });
                    }
                }
            }
        }

    }


    private void showToast(String msgStr) {
        // Message 5 carries the text under the key toast, which GpsHandler shows as a short Toast
        // on its own looper.
        Message msg = this.handler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", msgStr);
        msg.setData(bundle);
        this.handler.sendMessage(msg);
    }



    /**
     * Does nothing while connected. Failed adapter checks only show a toast and notify no
     * listener. Starts at most one ConnectThread, for the first matching bonded device; if no
     * device matches, nothing further happens.
     */
    public void connect2() {
        if(!this.connected) {
            Log.d("ExternalGPSConnector", "Trying to inicialize connection to Bluetooth GPS");
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(this.bluetoothAdapter == null) {
                Log.e("ExternalGPSConnector", "Device does not support Bluetooth");
                this.showToast("Device does not support Bluetooth...");
                this.connected = false;
            } else if(!this.bluetoothAdapter.isEnabled()) {
                Log.e("ExternalGPSConnector", "Bluetooth is not enabled");
                this.showToast("Bluetooth is not enabled...");
                this.connected = false;
            } else {
                Log.e("ExternalGPSConnector", "Bluetooth is supported and enabled");
                Set pairedDevices = this.bluetoothAdapter.getBondedDevices();
                if(pairedDevices.size() > 0) {
                    Iterator iterator = pairedDevices.iterator();

                    while(iterator.hasNext()) {
                        BluetoothDevice device = (BluetoothDevice)iterator.next();
                        String address = device.getAddress().toUpperCase();
                        if(address.contains(this.addressFilter)) {
                            // Every selected device is treated as a GeneralNmeaDevice;
                            // onSocketConnected hands this source to GpsHandler.setDevice.
                            this.nmeaSource = new GeneralNmeaDevice();
                            String msg = "Selected: " + device.getAddress() + " :: Listening on port: " + this.nmeaSource.getUuid() + " of type " + this.nmeaSource.getDescription();
                            Log.i("External GPS", msg);
                            if(this.isLogEnabled()) {
                                MapUtils.Companion.writeLog(msg);
                            }

                            this.connectThread = new ConnectThread(device);
                            this.connectThread.start();
                            break;
                        }
                    }
                }
            }
        }

    }

    public synchronized boolean isConnected() {
        return this.connected;
    }

    public boolean isLogEnabled() {
        return this.logEnabled;
    }

    public void setLogEnabled(boolean enabled) {
        this.logEnabled = enabled;
    }

    /**
     * Cancels any previous reading thread and replaces it before the new one starts; because
     * connectedThread then points to the new thread, the old thread's finally block skips
     * disconnect. Message 8 makes GpsHandler show its connected toast.
     */
    public synchronized void manageConnectedSocket(BluetoothSocket socket) {
        if(this.connectThread != null) {
            this.connectThread = null;
        }

        if(this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }

        this.connectedThread = new BluetoothGpsClient.ConnectedThread(socket);
        this.connectedThread.start();
        this.setState(3);
        Message msg = this.handler.obtainMessage(8);
        this.handler.sendMessage(msg);
    }

    public void setState(int state) {
    }
}

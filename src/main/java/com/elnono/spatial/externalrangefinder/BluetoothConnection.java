/*
 * Finds a bonded Bluetooth device whose upper-cased name contains one of three markers, picks the
 * matching MeasureProtocol, and connects to it on a background ConnectThread that tries up to
 * three ways of opening a socket in turn. On success, onConnected hands the socket to a
 * ConnectedThread. That thread gathers incoming bytes until the protocol reports a complete
 * message, lets the protocol write a reply, parses the message and posts the RangeMeasure to the
 * RangeFinderHandler as message 2. Both threads share the int state: 2 while connecting, 3 while
 * connected, 0 once stopped. The read loop runs only while the state is 3. searchAndConnect calls
 * stop first, so any earlier attempt or connection is cancelled before a new one starts.
 */
package com.elnono.spatial.externalrangefinder;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.elnono.spatial.externalrangefinder.protocol.AlternateDeviceProtocol;
import com.elnono.spatial.externalrangefinder.protocol.ConfiguredDeviceProtocol;
import com.elnono.spatial.externalrangefinder.protocol.MeasureProtocol;
import com.elnono.spatial.externalrangefinder.protocol.PreferredDeviceProtocol;
import com.elnono.spatial.utilities.ByteArrays;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

/**
 * This class connects to the bluetooth device and listens to any incoming data
 * related to measurements. It uses {@link MeasureProtocol} to parse the
 * messages from the bluetooth devices.
 */
public class BluetoothConnection {

    // Member fields
    private BluetoothAdapter adapter;
    /**
     * Receives every event as a Message: 2 for a decoded measure, 5 for a toast, 1000 for a
     * report, 1002 when connected and 1003 when a connection fails or breaks.
     */
    private RangeFinderHandler handler;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    /**
     * Set when the read loop starts and again on each chunk of bytes, and appended to the
     * raw-message report.
     */
    private Long lastByteTime = null;
    /**
     * Chosen by searchAndConnect before the ConnectThread starts, then used by the ConnectedThread
     * to frame, answer and parse messages.
     */
    private MeasureProtocol protocolParser;
    /**
     * 0 means stopped, 2 means connecting and 3 means connected. ConnectedThread keeps reading
     * only while this is 3.
     */
    private int state = 0;
    /**
     * When true, message 1000 with a "toast" bundle is sent after each connect and after each
     * decoded message.
     */
    private boolean reportingEnabled = false;
    /**
     * Compared against the upper-cased device name, and only after the preferred and alternate
     * name markers have failed to match.
     */
    private String deviceNameFilter = "";

    /**
     * Constructor. Prepares a new connection session
     *
     * @param handler A handler to use to communicate events for the calling
     *                activity
     * @param connectionFilter Part of the device name to connect to
     */
    public BluetoothConnection(RangeFinderHandler handler, String connectionFilter) {

        this.handler = handler;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.deviceNameFilter = connectionFilter;
    }

    /**
     * Show a toast by sending a message to the handler
     *
     * @param toast The string to show
     */
    private void showToast(String toast) {
        // Message 5 is the code RangeFinderHandler turns into a Toast, reading the "toast" key set
        // below.
        Message msg = handler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", toast);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * start the connected thread to listen for data from the device
     *
     * @param socket The bluetooth socket
     */
    public synchronized void onConnected(BluetoothSocket socket) {

        // Cancel the thread that completed the connection
        if (this.connectThread != null) {
            // This is reached from the connect thread's own handOver, so the thread is only
            // dropped. Calling cancel would close the very socket being handed over here.
            this.connectThread = null;
        }

        // Cancel any thread currently running a connection
        if (this.connectedThread != null) {
            // Cancelling sets the state to 0 and closes the old socket. The old read loop then
            // stops, and the new thread below sets the state back to 3.
            this.connectedThread.cancel();
            this.connectedThread = null;
        }

        // Start the thread to manage the connection and perform transmissions
        this.connectedThread = new ConnectedThread(socket);
        // The ConnectedThread constructor has already set the state to 3, so the run loop's
        // condition holds from its first check.
        this.connectedThread.start();
        this.setState(3);

        // 1002 makes RangeFinderHandler show its indicator image.
        Message mGuiMessage = this.handler.obtainMessage(1002);
        this.handler.sendMessage(mGuiMessage);

    }

    /**
     * stop all threads
     */
    public void stop() {

        // Cancel the thread that completed the connection
        if (this.connectThread != null) {
            // Sets the cancelled flag, so a handOver reached later closes the socket instead of
            // passing it on, and closes any socket already created.
            this.connectThread.cancel();
            this.connectThread = null;
        }

        // Cancel any thread currently running a connection
        if (this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }

        // State 0 ends the read loop at its next check.
        this.setState(0);
    }

    /**
     * Return the current connection state.
     */
    public int getState() {
        return state;
    }

    /**
     * Searches the bonded devices for a supported device and connects to it
     */
    public void searchAndConnect() {

        // Tears down any earlier attempt or connection before a new device is chosen.
        this.stop();

        try {
            if (adapter == null || !adapter.isEnabled()) {
                this.showToast("Device does not support bluetooth or is disabled !!!");
            } else {

                Log.e("BLUETOOTH","Device supports bluetooth");
                // Only bonded devices are searched; no discovery is started.
                Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();

                // If there are paired devices
                if (pairedDevices.size() > 0) { // Loop through paired devices
                    for (BluetoothDevice device : pairedDevices) {
                        // A bonded device can report a null name; such devices are skipped rather
                        // than matched.
                        if (device.getName() == null) {
                            continue;
                        }
                        // The preferred marker is checked first, then the alternate one, then the
                        // configured filter. The first device in the set's iteration order that
                        // matches any of them is used, and the loop stops there.
                        if (device.getName().toUpperCase().contains(PreferredDeviceProtocol.DEVICE_NAME)) {
                            //set the protocol parser
                            protocolParser = new PreferredDeviceProtocol();
                            Log.i("BLUETOOTH",
                                    "Selected: " + device.getAddress() + " :: Listening on port: " + protocolParser.getPort() + " of type " + protocolParser.getType());

                            if (this.isReportingEnabled()) {
                            }

                            // The ConnectThread constructor sets the state to 2 before the thread
                            // starts.
                            this.connectThread = new ConnectThread(device);
                            this.connectThread.start();

                            break;

                        } else if (device.getName().toUpperCase()
                                .contains(AlternateDeviceProtocol.DEVICE_NAME)) {

                            // The same selection as above, but with the alternate protocol parser.
                            this.protocolParser = new AlternateDeviceProtocol();

                            Log.i("BLUETOOTH",
                                    "Selected: " + device.getAddress() + " :: Listening on port: " + protocolParser.getPort() + " of type " + protocolParser.getType());
                            if (this.isReportingEnabled()) {
                            }

                            this.connectThread = new ConnectThread(device);
                            this.connectThread.start();

                            break;
                        }
                        else if (device.getName().toUpperCase().contains(this.deviceNameFilter)) {
                            //set the protocol parser
                            protocolParser = new ConfiguredDeviceProtocol();
                            // The same selection again, with the protocol used for devices matched
                            // by the configured filter.
                            Log.i("BLUETOOTH",
                                    "Selected: " + device.getAddress() + " :: Listening on port: " + protocolParser.getPort() + " of type " + protocolParser.getType());

                            if (this.isReportingEnabled()) {
                            }

                            this.connectThread = new ConnectThread(device);
                            this.connectThread.start();

                            break;

                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here is only printed; no message reaches the handler.
            e.printStackTrace();
        }
    }

    /**
     * @return whether reporting is enabled
     */
    public boolean isReportingEnabled() {
        return reportingEnabled;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * @param reportingEnabled Whether reporting is enabled
     */
    public void setReportingEnabled(boolean reportingEnabled) {
        this.reportingEnabled = reportingEnabled;
    }
    /**
     * This thread runs when an outgoing connection is made with a device. It
     * connects the device and runs until the connection fails or is cancelled.
     */
    private class ConnectThread extends Thread {

        /**
         * The fixed UUID used by the second connection attempt when the device's own UUID is
         * missing or fails.
         */
        private UUID defaultUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        /**
         * Volatile because cancel, running on another thread, reads it to close the socket.
         */
        private volatile BluetoothSocket socket = null;
        private BluetoothDevice device = null;
        /**
         * Read and written only while holding the enclosing BluetoothConnection's monitor, the
         * same lock onConnected uses. Because of this, a cancel and a handover cannot interleave.
         */
        private boolean cancelled = false;

        public ConnectThread(BluetoothDevice mDevice) {

            this.device = mDevice;
            setState(2);
        }

        public void cancel() {
            synchronized (BluetoothConnection.this) {
                cancelled = true;
            }
            // The close happens outside the lock, so a socket blocked in connect() can be closed
            // without waiting on the lock.
            closeSocket();
        }

        private void closeSocket() {
            try {
                // The volatile field is read once, so the null check and the close act on the same
                // socket.
                BluetoothSocket s = socket;
                if (s != null) {
                    s.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns false and closes the socket if cancel came first. Otherwise it calls onConnected
         * while still holding the lock; the lock is reentrant, so the synchronized method can take
         * it again.
         */
        private boolean handOver() {
            synchronized (BluetoothConnection.this) {
                if (cancelled) {
                    closeSocket();
                    return false;
                }
                onConnected(socket);
                return true;
            }
        }

        /**
         * Tries three ways to connect, in order: the device's first UUID, then the default UUID,
         * then channel 1 through reflection. Each connected path returns early, and each failed
         * path closes its socket before the next one starts.
         */
        public void run() {

            try {
                if (device != null) {

                    try {
                        Log.i("BLUETOOTH", "Device Name: "
                                + device.getName());
                        // getUuids() can return null. The NullPointerException is caught below and
                        // leads to the default UUID attempt, as a failed connect does.
                        Log.i("BLUETOOTH",
                                "Device UUID: " + device.getUuids()[0].getUuid());

                        // The first attempt uses the first UUID the device reports.
                        this.socket = device.createRfcommSocketToServiceRecord(device
                                .getUuids()[0].getUuid());
                        // connect() blocks until connected or failed. An IOException here closes
                        // the socket, and the default UUID is tried next.
                        this.socket.connect();

                        // Do work to manage the connection (in a separate
                        // thread)
                        if (!handOver()) {
                            // Cancelled while connecting: the socket is already closed, so nothing
                            // is reported.
                            return;
                        }

                        if (isReportingEnabled()) {

                            Message mGuiMessage = handler
                                    .obtainMessage(1000);
                            Bundle bundle = new Bundle();
                            bundle.putString(
                                    "toast",
                                    "Connected using method 1"
                                            + "\nDevice name: "
                                            + device.getName() + "\n"
                                            + "Device UUID: "
                                            + device.getUuids()[0].getUuid()
                                            + "\n");
                            mGuiMessage.setData(bundle);
                            handler.sendMessage(mGuiMessage);
                        }

                        // Called on this background thread, not through handleMessage. In
                        // RangeFinderHandler itself this method does nothing.
                        handler.onProtocolChanged(protocolParser);

                        return;

                    } catch (java.lang.NullPointerException | IOException nupe) {
                        // Closes the half-made first socket before the field is replaced by the
                        // next attempt's socket.
                        closeSocket();
                        Log.d("BLUETOOTH",
                                " UUID from device is null or failed, Using Default UUID" + ", Device name: "
                                        + device.getName());
                    }

                    try {
                        // Connect the socket to the remote device
                        socket = device.createRfcommSocketToServiceRecord(defaultUuid);
                        // Blocks until the socket connects or fails. An IOException sends control
                        // to the reflection attempt below.
                        socket.connect();

                        //Connected
                        if (!handOver()) {
                            return;
                        }

                        if (isReportingEnabled()) {

                            Message mGuiMessage = handler
                                    .obtainMessage(1000);
                            Bundle bundle = new Bundle();

                            bundle.putString(
                                    "toast",
                                    "Connected using method 2 (Default uuid)"
                                            + "\nDevice name: "
                                            + device.getName() + "\n"
                                            + "Device UUID: "
                                            + defaultUuid + "\n");

                            mGuiMessage.setData(bundle);
                            handler.sendMessage(mGuiMessage);
                        }

                        handler.onProtocolChanged(protocolParser);

                        return;


                    } catch (IOException ioexception) {
                        // Closes the socket from the failed default-UUID attempt.
                        closeSocket();

                        try {
                            // This is the third method
                            Method m = device.getClass().getMethod("createRfcommSocket",
                                    new Class[]{int.class});
                            // Looks up createRfcommSocket(int) by reflection and calls it for
                            // channel 1. If the method is missing, the call fails or connect
                            // fails, control lands in the catch below.
                            socket = (BluetoothSocket) m.invoke(device, 1);
                            socket.connect();

                            //Connected
                            if (!handOver()) {
                                return;
                            }

                            if (isReportingEnabled()) {

                                Message mGuiMessage = handler
                                        .obtainMessage(1000);
                                Bundle bundle = new Bundle();
                                bundle.putString(
                                        "toast",
                                        "Connected using method 3 (No uuid)"
                                                + "\nDevice name: "
                                                + device.getName() + "\n"
                                                + "Device UUID: "
                                                + "N/A" + "\n");
                                mGuiMessage.setData(bundle);
                                handler.sendMessage(mGuiMessage);
                            }

                            handler.onProtocolChanged(protocolParser);

                            return;
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            closeSocket();

                            // All three attempts failed, so 1003 reports the failure.
                            Message mGuiMessage = handler.obtainMessage(1003);
                            handler.sendMessage(mGuiMessage);
                        }
                    }

                } else {
                    // Nothing is sent to the handler in this case.
                    Log.d("BLUETOOTH", "Device is null.");
                }

            } catch (Exception e) {

                try {
                    // Every failed connect is handled above, so only an unexpected error gets
                    // here. socket is still null if it came before the first socket; then no
                    // 1003 is sent.
                    if (socket != null) {

                        socket.close();
                        Message mGuiMessage = handler.obtainMessage(1003);
                        handler.sendMessage(mGuiMessage);
                    }
                } catch (IOException close) {
                    close.printStackTrace();
                }
            }
        }
    }

    /**
     * This thread runs during a connection with a remote device. It handles all
     * incoming and outgoing transmissions.
     */
    private class ConnectedThread extends Thread {

        private InputStream inputStream = null;
        private OutputStream outputStream = null;
        private BluetoothSocket socket;

        public ConnectedThread(BluetoothSocket socket) {

            // Setting the state to 3 before start() lets the run loop begin at once.
            setState(3);
            this.socket = socket;

            // Get the BluetoothSocket input and output streams
            try {
                inputStream = socket.getInputStream();
            } catch (IOException e) {
            }

            try {
                outputStream = this.socket.getOutputStream();
            } catch (IOException e) {
            }
        }

        public void cancel() {

            // The state goes to 0 first, so the loop exits. Closing the socket then unblocks a
            // read that is still waiting.
            setState(0);
            try {
                this.socket.close();
            } catch (IOException e) {

                e.printStackTrace();
            }

        }

        public void run() {

            // A single read may deliver part of a message, so the bytes are gathered in strm until
            // the protocol says the message is complete.
            byte[] buffer = new byte[1024];
            int bytes;
            ByteArrayOutputStream strm = new ByteArrayOutputStream();
            // While we have a state available then we are connected
            lastByteTime = System.currentTimeMillis();

            while (BluetoothConnection.this.getState() == 3) {

                try {

                    // Blocks until bytes arrive or the socket is closed.
                    bytes = this.inputStream.read(buffer);
                    // End of stream (-1) is handled the same way as a read error.
                    if (bytes < 0) {
                        throw new IOException("Stream closed");
                    }

                    // A zero-byte read with nothing buffered is ignored. With data already
                    // buffered, the completeness check runs again.
                    if (bytes > 0 || strm.size() > 0) {

                        Log.d("BLUETOOTH",
                                "Got bytes " + new String(ByteArrays.truncateBytes(buffer, bytes)));
                        // Chunks are appended, so reads of 5 and then 7 bytes are judged as one
                        // 12-byte candidate.
                        strm.write(buffer, 0, bytes);
                        lastByteTime = System.currentTimeMillis();

                        // The whole accumulated buffer is tested each time, not just the latest
                        // chunk.
                        if (protocolParser.isComplete(strm.toByteArray())) {

                            // let the protocol write its response back to the device
                            protocolParser.writeResponse(outputStream, strm.toByteArray());

                            Log.i("BLUETOOTH", "Decoding message");

                            try {
                                // Parsing may throw DataException, which is caught below. The
                                // buffer is still reset in that case.
                                RangeMeasure result = protocolParser.parse(strm.toByteArray());
                                String mMeasureExtra = new String(strm.toByteArray()).trim();

                                // A null result posts no measure, but the raw report below is
                                // still sent.
                                if (result != null) {

                                    // Message 2 carries the RangeMeasure as obj, and the handler
                                    // copies its first two values into the text fields.
                                    Message mGuiMessage = handler.obtainMessage(2, result);
                                    mGuiMessage.sendToTarget();

                                }

                                if (isReportingEnabled()) {
                                    // Report the raw message to the UI
                                    Message mGuiMessage = handler.obtainMessage(1000);

                                    Bundle bundle = new Bundle();
                                    bundle.putString("toast", "BT Message :: " + mMeasureExtra + " :: " +
                                            lastByteTime);
                                    mGuiMessage.setData(bundle);
                                    handler.sendMessage(mGuiMessage);
                                }
                            } catch (DataException dex) {
                                dex.printStackTrace();
                            }

                            // A fresh stream and buffer start the next message after every
                            // complete one, whether or not parsing succeeded.
                            strm = new ByteArrayOutputStream();
                            buffer = new byte[1024];

                        } else {
                            Log.d("BLUETOOTH", "Expect more chars "
                                    + this.inputStream.available()
                                    + " current " + strm.size());
                        }
                    }

                } catch (IOException e) {

                    e.printStackTrace();

                    // Message 1003 reports the broken link, and break ends this thread.
                    Message mGuiMessage = handler
                            .obtainMessage(1003);
                    handler.sendMessage(mGuiMessage);

                    break;
                }
            }
        }
    }

}

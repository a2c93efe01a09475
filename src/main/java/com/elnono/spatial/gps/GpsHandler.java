/*
 * Receives the Bluetooth GPS client's messages on the looper of the thread that constructed it and
 * turns them into UI effects. Code 2 reveals the image view and passes the NMEA line to
 * onSentence, 5 shows a toast, 6 writes a log entry, and 8 and 9 announce connection and
 * disconnection with the device name. setDevice builds the displayed name and address from stored
 * preferences unless busy is set, in which case setDeviceDisplay must supply them.
 */
package com.elnono.spatial.gps;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.elnono.spatial.R;
import com.elnono.spatial.gps.device.DeviceInfo;
import com.elnono.spatial.gps.device.DeviceType;
import com.elnono.spatial.utilities.MapUtils;
import com.elnono.spatial.utilities.PreferenceStore;

public class GpsHandler extends Handler {
    private DeviceType device;
    private DeviceInfo deviceDisplay;
    private Activity activity;
    private ImageView imageView;
    /**
     * Message 9 hides the image view only while this is true.
     */
    boolean ready = false;
    private boolean busy = false;

    public GpsHandler(Activity activity) {
        super();
        this.activity = activity;
    }

    public Activity getActivity() {
        return this.activity;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public boolean isReady() {
        return ready;
    }
    public boolean isBusy() {
        return busy;
    }
    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public void setDeviceDisplay(DeviceInfo info) {
        this.deviceDisplay = info;
    }

    /**
     * Called from BluetoothGpsClient on its connect thread. The stored name preference falls back
     * to the device's description.
     */
    public void setDevice(DeviceType type) {
        this.device = type;
        if (this.device != null && !isBusy()) {
            deviceDisplay = new DeviceInfo();
            deviceDisplay.setName(PreferenceStore.Companion.getStringPref(R.string.selectedExternalBluetoothGPSName, this.device.getDescription()));
            deviceDisplay.setAddress(PreferenceStore.Companion.getStringPref(R.string.selectedExternalBluetoothGPS, ""));
        }
    }

    /**
     * Message codes other than those listed are ignored.
     */
    @Override
    public void handleMessage(Message msg) {
        String britem;
        switch(msg.what) {
            case 2:
                britem = (String)msg.obj;
                if (getImageView() != null) {
                    if (getImageView().getVisibility() == View.GONE)
                        getImageView().setVisibility(View.VISIBLE);
                }
                onSentence(britem);
                break;
            case 5:
                britem = msg.getData().getString("toast");
                Toast.makeText(activity, britem, Toast.LENGTH_SHORT).show();
                break;
            case 6:
                Bundle data = msg.getData();
                MapUtils.Companion.writeLog(data.getString("appendLog"));
                break;
            case 8:
                // deviceDisplay is dereferenced whenever device is set, so a handler marked busy
                // needs setDeviceDisplay called first.
                if (device != null)
                    Toast.makeText(activity, getActivity().getResources().getText(R.string.generalBTConnected) + "\n" + deviceDisplay.getName(), Toast.LENGTH_LONG).show();
                break;
            case 9:
                if (device != null)
                    Toast.makeText(activity, getActivity().getResources().getText(R.string.generalBTDisConnected) + "\n" + deviceDisplay.getName(), Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(activity, getActivity().getResources().getText(R.string.notAvailableExternalGPS), Toast.LENGTH_SHORT).show();
                // Only a ready handler hides the image view again after a disconnect.
                if (isReady() && getImageView() != null)
                    getImageView().setVisibility(View.GONE);
                break;
            default:
                break;
        }

    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Receives each bare NMEA line, without CR LF, from message 2; the body here is empty, so
     * subclasses override it to use the line.
     */
    public void onSentence(String sentence) {
    }


}

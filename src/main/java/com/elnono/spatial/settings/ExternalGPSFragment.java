/*
 * Lets the user pick one external GNSS source from a set of mutually exclusive switches and, for
 * the Bluetooth source, choose a paired device. The ten preferences are looked up once in onCreate
 * and kept in fields. After that, onSharedPreferenceChanged, registered only between onResume and
 * onPause, reacts to each stored change by unchecking competing switches and enabling or disabling
 * the Bluetooth and TCP switches. Bluetooth and TCP stay disabled while any of the six other
 * sources is on, and switching one of them on turns the other off. Values are read and written
 * through PreferenceStore and through the switches, whose setChecked also stores the new value.
 */
package com.elnono.spatial.settings;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.elnono.spatial.MapitApp;
import com.elnono.spatial.R;
import com.elnono.spatial.gps.device.DeviceInfo;
import com.elnono.spatial.utilities.MapUtils;
import com.elnono.spatial.utilities.PreferenceStore;

import java.util.ArrayList;

public class ExternalGPSFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private SwitchPreference eosConnectSwitch;
    private SwitchPreference bluetoothGpsSwitch;
    private SwitchPreference trimbleSwitch;
    private SwitchPreference ntripSwitch;
    private SwitchPreference sxBlueSwitch;
    private SwitchPreference externalGnssSwitch;
    private SwitchPreference zenoConnectSwitch;
    private SwitchPreference tcpSwitch;
    private EditTextPreference tcpServerPreference;
    private EditTextPreference tcpPortPreference;
    private SettingsActivity settingsActivity;
    /**
     * Paired devices in the same order as the dialog's rows, so a clicked row position indexes
     * straight into this list. It is refilled on each showPairedDevices call.
     */
    private ArrayList<DeviceInfo> bluetoothDevices = new ArrayList<>();
    /**
     * Switch title captured before any address was appended. It stays null until
     * updateBluetoothTitle first runs.
     */
    private CharSequence bluetoothBaseTitle;

    /**
     * The address is added to the title the switch had before any address was shown.
     */
    private void updateBluetoothTitle(String deviceAddr) {
        // Keeping the base title separately stops repeated calls from stacking addresses: a second
        // call gives "Base: new", not "Base: old: new". Any exception is printed and swallowed,
        // leaving the title as it was.
        try {
            if (bluetoothBaseTitle == null) {
                bluetoothBaseTitle = bluetoothGpsSwitch.getTitle();
            }
            bluetoothGpsSwitch.setTitle(bluetoothBaseTitle + ": " + deviceAddr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Greys out and unchecks the switch. Unchecking also stores false under its key.
     */
    private void disableBluetoothGps() {
        bluetoothGpsSwitch.setEnabled(false);
        bluetoothGpsSwitch.setChecked(false);
    }

    /**
     * TCP counterpart of disableBluetoothGps, used whenever another source takes over.
     */
    private void disableTcp() {
        tcpSwitch.setEnabled(false);
        tcpSwitch.setChecked(false);
    }

    /**
     * Makes the Bluetooth switch usable again and restores its checked state from the stored flag.
     * When the flag is on, the saved device address is shown in the title and TCP is unchecked,
     * because only one of the two may be active.
     */
    private void enableBluetoothGps() {
        bluetoothGpsSwitch.setEnabled(true);
        bluetoothGpsSwitch.setChecked(
                PreferenceStore.Companion.getBooleanPref(R.string.bluetoothGPSEnabled, false));
        if (bluetoothGpsSwitch.isChecked()) {
            updateBluetoothTitle(PreferenceStore.Companion
                    .getStringPref(R.string.selectedExternalBluetoothGPS, ""));
            tcpSwitch.setChecked(false);
        }
    }

    /**
     * TCP counterpart of enableBluetoothGps. It restores the stored flag and, when that flag is
     * on, shows the saved server and port in the titles and unchecks Bluetooth. The defaults are
     * localhost and 52003 when nothing is stored.
     */
    private void enableTcp() {
        tcpSwitch.setEnabled(true);
        tcpSwitch.setChecked(
                PreferenceStore.Companion.getBooleanPref(R.string.bluetoothGPSTCPEnabled, false));
        if (tcpSwitch.isChecked()) {
            String server = PreferenceStore.Companion
                    .getStringPref(R.string.bluetoothGPSTCPServer, "localhost");
            tcpServerPreference.setTitle(getString(R.string.serverIPTitle) + " - " + server);

            String port = PreferenceStore.Companion
                    .getStringPref(R.string.bluetoothGPSTCPPort, "52003");
            tcpPortPreference.setTitle(getString(R.string.serverPort) + " - " + port);
            bluetoothGpsSwitch.setChecked(false);
        }
    }

    /**
     * Click handler for a row of the paired-device dialog. position matches bluetoothDevices
     * because both were filled in the same loop. The device's address and name are stored as the
     * selection, then the dialog is closed.
     */
    private void onBluetoothDeviceSelected(Dialog dialog, AdapterView<?> arg0, View v,
            int position, long id) {
        Toast.makeText(settingsActivity,
                "Selected: \n" + bluetoothDevices.get(position),
                Toast.LENGTH_SHORT).show();

        PreferenceStore.Companion
                .putStringPref(R.string.selectedExternalBluetoothGPS,
                        bluetoothDevices.get(position).getAddress());
        PreferenceStore.Companion
                .putStringPref(R.string.selectedExternalBluetoothGPSName,
                        bluetoothDevices.get(position).getName());
        dialog.cancel();
    }

    /**
     * Runs when the Bluetooth switch turns on. Without an adapter, the selection is cleared and
     * the switch turned off. With the adapter off, the choice is cleared and enabling is requested
     * (request code 1) instead of showing the paired list.
     */
    private void checkBluetoothAdapter() {
        // getDefaultAdapter returns null on hardware without Bluetooth, which is the first case
        // handled below.
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter == null) {
            Toast.makeText(getActivity(), "Bluetooth NOT supported. Aborting",
                    Toast.LENGTH_SHORT).show();

            PreferenceStore.Companion.putBooleanPref(R.string.bluetoothGPSEnabled, false);
            PreferenceStore.Companion
                    .putStringPref(R.string.selectedExternalBluetoothGPS, "");
            bluetoothGpsSwitch.setChecked(false);
        } else {
            if (!mAdapter.isEnabled()) {
                PreferenceStore.Companion.putBooleanPref(R.string.bluetoothGPSEnabled, false);
                PreferenceStore.Companion
                        .putStringPref(R.string.selectedExternalBluetoothGPS, "");
                bluetoothGpsSwitch.setChecked(false);

                Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Request code 1 lets the activity-result callback tell this request apart. The
                // switch was already unchecked above, so this path never shows the device list.
                startActivityForResult(enabler, 1);
            } else {
                showPairedDevices(mAdapter);
            }
        }
    }

    /**
     * Fills a dialog with the adapter's bonded devices, one "name\naddress" row each. With at
     * least one device the dialog is shown and a row click saves the choice. With none, the
     * Bluetooth flag and selection are cleared, the switch is unchecked and a toast is shown. It
     * inflates through getActivity(), so the fragment must be attached.
     */
    public void showPairedDevices(BluetoothAdapter mAdapter) {

        View v = getActivity().getLayoutInflater().inflate(R.layout.select_bluetooth, null);
        ListView BTList = (ListView) v.findViewById(R.id.BTList);
        ArrayAdapter<String> mArrayAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1);

        // put list of devices into array
        bluetoothDevices.clear();
        for (BluetoothDevice device : mAdapter.getBondedDevices()) {
            mArrayAdapter.add(device.getName() + "\n" + device.getAddress());
            bluetoothDevices.add(new DeviceInfo(device.getName(), device.getAddress()));
        }
        BTList.setAdapter(mArrayAdapter);

        if (bluetoothDevices.size() > 0) {
            // List paired devices and let user choose one
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Select Paired Bluetooth Device");
            builder.setView(v);
            // The returned dialog is captured as final so the row-click lambda below can close it.
            final Dialog dialog = builder.show();

            BTList.setOnItemClickListener((parent, view, position, id) -> {
                onBluetoothDeviceSelected(dialog, parent, view, position, id);
            });
        } else {
            // Nothing is paired, so the switch-on is undone and the stored state no longer claims
            // Bluetooth is active without a device.
            PreferenceStore.Companion.putBooleanPref(R.string.bluetoothGPSEnabled, false);
            PreferenceStore.Companion.putStringPref(R.string.selectedExternalBluetoothGPS,
                    "");
            bluetoothGpsSwitch.setChecked(false);
            Toast.makeText(settingsActivity, R.string.noPairedDevices,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.external_gps_settings);
        // Precondition: the host activity must be a SettingsActivity, or this cast throws
        // ClassCastException. The reference is used as the toast context.
        settingsActivity = (SettingsActivity) getActivity();
        // Each lookup uses a string resource as the key, so the keys in external_gps_settings must
        // match these resources. A missing one leaves a null field that fails on first use below.
        eosConnectSwitch = (SwitchPreference) getPreferenceScreen()
                .findPreference(getResources().getString(R.string.useEOSConnect));
        bluetoothGpsSwitch = (SwitchPreference) getPreferenceScreen()
                .findPreference(getResources().getString(R.string.bluetoothGPSEnabled));
        trimbleSwitch = (SwitchPreference) getPreferenceScreen()
                .findPreference(getResources().getString(R.string.useTrimbleTMM));
        externalGnssSwitch = (SwitchPreference) getPreferenceScreen()
                .findPreference(getResources().getString(R.string.externalGNSS_SPace));
        zenoConnectSwitch = (SwitchPreference) getPreferenceScreen()
                .findPreference(getResources().getString(R.string.useZenoConnect));
        tcpSwitch = (SwitchPreference) getPreferenceScreen()
                .findPreference(getResources().getString(R.string.bluetoothGPSTCPEnabled));
        tcpServerPreference = (EditTextPreference) getPreferenceScreen()
                .findPreference(getResources().getString(R.string.bluetoothGPSTCPServer));
        tcpPortPreference = (EditTextPreference) getPreferenceScreen()
                .findPreference(getResources().getString(R.string.bluetoothGPSTCPPort));
        ntripSwitch = (SwitchPreference) getPreferenceScreen()
                .findPreference(getResources().getString(R.string.mapitNTRIPClient));
        sxBlueSwitch = (SwitchPreference) getPreferenceScreen()
                .findPreference(getResources().getString(R.string.useSXBlue));

        // Sets the initial state. If any of the six other sources is checked, Bluetooth and TCP
        // are disabled and unchecked. Otherwise both are enabled, Bluetooth first: if both stored
        // flags are on, Bluetooth comes up checked and unchecks TCP before enableTcp reads its
        // flag.
        if (eosConnectSwitch.isChecked() || zenoConnectSwitch.isChecked() || trimbleSwitch
                .isChecked() || ntripSwitch.isChecked() || externalGnssSwitch.isChecked()
                || sxBlueSwitch.isChecked()) {
            disableBluetoothGps();
            disableTcp();
        } else {
            enableBluetoothGps();
            enableTcp();
        }

        // The lite build removes the NTRIP switch from the screen. The field still holds the
        // detached preference.
        if (MapitApp.accessors.isLiteVersion()) {
            getPreferenceScreen().removePreference(ntripSwitch);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so the setChecked calls made in onCreate, before
        // the first resume, do not reach onSharedPreferenceChanged.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }


    /**
     * Handles one changed key per call. setChecked stores the new value, and the listener is
     * called on the UI thread before setChecked returns. So unchecking a switch in here re-enters
     * this method with that switch's key. In each "on" branch below, the disable calls come after
     * those unchecks, which undoes the re-enabling done by the nested "off" handlers.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        // First check for the Bluetooth key. Only when the switch turned on is the adapter checked
        // and the paired list offered; a failure there unchecks the switch again.
        if (key.equals(getResources().getString(R.string.bluetoothGPSEnabled))) { // Bluetooth
            boolean checked = sharedPrefs
                    .getBoolean(getString(R.string.bluetoothGPSEnabled), false);
            if (checked) {
                checkBluetoothAdapter();
            }
        }
        // Second check for the same key, run whether the switch went on or off. It turns the six
        // other sources off. Then, if the switch is still checked (checkBluetoothAdapter may have
        // unchecked it), enableBluetoothGps is reapplied to set the title and uncheck TCP.
        if (key.equals(getString(R.string.bluetoothGPSEnabled))) {
            if (eosConnectSwitch.isChecked()) {
                eosConnectSwitch.setChecked(false);
            }
            if (zenoConnectSwitch.isChecked()) {
                zenoConnectSwitch.setChecked(false);
            }
            if (trimbleSwitch.isChecked()) {
                trimbleSwitch.setChecked(false);
            }
            if (ntripSwitch.isChecked()) {
                ntripSwitch.setChecked(false);
            }
            if (sxBlueSwitch.isChecked()) {
                sxBlueSwitch.setChecked(false);
            }
            if (externalGnssSwitch.isChecked()) {
                externalGnssSwitch.setChecked(false);
            }
            if (bluetoothGpsSwitch.isChecked()) {
                enableBluetoothGps();
            }
        }

        // TCP key, on or off: the six other sources are turned off, and enableTcp is reapplied
        // when checked, which unchecks Bluetooth. The server and port titles are rebuilt from the
        // stored values every time, for example "title - localhost" and "title - 52003" when
        // nothing is stored.
        if (key.equals(getString(R.string.bluetoothGPSTCPEnabled))) { // TCP
            if (eosConnectSwitch.isChecked()) {
                eosConnectSwitch.setChecked(false);
            }
            if (zenoConnectSwitch.isChecked()) {
                zenoConnectSwitch.setChecked(false);
            }
            if (ntripSwitch.isChecked()) {
                ntripSwitch.setChecked(false);
            }
            if (trimbleSwitch.isChecked()) {
                trimbleSwitch.setChecked(false);
            }
            if (sxBlueSwitch.isChecked()) {
                sxBlueSwitch.setChecked(false);
            }
            if (externalGnssSwitch.isChecked()) {
                externalGnssSwitch.setChecked(false);
            }
            if (tcpSwitch.isChecked()) {
                enableTcp();
            }
            String server = PreferenceStore.Companion
                    .getStringPref(R.string.bluetoothGPSTCPServer, "localhost");
            tcpServerPreference.setTitle(getString(R.string.serverIPTitle) + " - " + server);

            String port = PreferenceStore.Companion
                    .getStringPref(R.string.bluetoothGPSTCPPort, "52003");
            tcpPortPreference.setTitle(getString(R.string.serverPort) + " - " + port);
        }

        // Trimble, external GNSS, SXBlue, EOS and Zeno share one pattern. Turning the switch on
        // unchecks the other five sources and disables Bluetooth and TCP. Turning it off enables
        // both again, restoring their stored flags.
        if (key.equals(getString(R.string.useTrimbleTMM))) {
            if (trimbleSwitch.isChecked()) {
                zenoConnectSwitch.setChecked(false);
                eosConnectSwitch.setChecked(false);
                sxBlueSwitch.setChecked(false);
                ntripSwitch.setChecked(false);
                externalGnssSwitch.setChecked(false);
                disableBluetoothGps();
                disableTcp();
            } else {
                enableBluetoothGps();
                enableTcp();
            }
        }

        if (key.equals(getString(R.string.externalGNSS_SPace))) {
            if (externalGnssSwitch.isChecked()) {
                zenoConnectSwitch.setChecked(false);
                eosConnectSwitch.setChecked(false);
                sxBlueSwitch.setChecked(false);
                ntripSwitch.setChecked(false);
                trimbleSwitch.setChecked(false);
                disableBluetoothGps();
                disableTcp();
            } else {
                enableBluetoothGps();
                enableTcp();
            }
        }


        if (key.equals(getString(R.string.useSXBlue))) {
            if (sxBlueSwitch.isChecked()) {
                zenoConnectSwitch.setChecked(false);
                eosConnectSwitch.setChecked(false);
                trimbleSwitch.setChecked(false);
                ntripSwitch.setChecked(false);
                externalGnssSwitch.setChecked(false);
                disableBluetoothGps();
                disableTcp();
            } else {
                enableBluetoothGps();
                enableTcp();
            }
        }
        if (key.equals(getString(R.string.useEOSConnect))) {
            if (eosConnectSwitch.isChecked()) {
                zenoConnectSwitch.setChecked(false);
                trimbleSwitch.setChecked(false);
                ntripSwitch.setChecked(false);
                sxBlueSwitch.setChecked(false);
                externalGnssSwitch.setChecked(false);
                disableBluetoothGps();
                disableTcp();
            } else {
                enableBluetoothGps();
                enableTcp();
            }
        }

        if (key.equals(getString(R.string.useZenoConnect))) {
            if (zenoConnectSwitch.isChecked()) {
                eosConnectSwitch.setChecked(false);
                trimbleSwitch.setChecked(false);
                ntripSwitch.setChecked(false);
                sxBlueSwitch.setChecked(false);
                externalGnssSwitch.setChecked(false);
                disableBluetoothGps();
                disableTcp();
            } else {
                enableBluetoothGps();
                enableTcp();
            }
        }

        // NTRIP follows the same pattern, except that turning it on first checks for the client
        // app. When the app is absent the switch is unchecked, which re-enters this method with
        // the NTRIP key off and so re-enables Bluetooth and TCP.
        if (key.equals(getString(R.string.mapitNTRIPClient))) {
            if (ntripSwitch.isChecked()) {
                // the NTRIP client app must be installed, otherwise the switch is reverted
                boolean app_installed = MapUtils.Companion.isPackageInstalled(
                        "com.osedok.ntripclient", getActivity());
                if (app_installed) {
                    eosConnectSwitch.setChecked(false);
                    trimbleSwitch.setChecked(false);
                    zenoConnectSwitch.setChecked(false);
                    sxBlueSwitch.setChecked(false);
                    externalGnssSwitch.setChecked(false);
                    disableBluetoothGps();
                    disableTcp();
                } else {
                    ntripSwitch.setChecked(false);

                }
            } else { // turned off
                enableBluetoothGps();
                enableTcp();
            }
        }
    }

}

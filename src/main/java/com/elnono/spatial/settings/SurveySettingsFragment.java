/*
 * Drives the survey settings screen and keeps its titles, enabled states and side effects in step
 * with the stored preference values. onCreate inflates the preferences from XML, looks up each
 * widget into the fields, fills the geoid model list from GeoidModel and writes the initial
 * titles. onResume and onPause register and unregister the fragment as a SharedPreferences
 * listener, so onSharedPreferenceChanged reacts only while the screen is in the foreground. That
 * handler matches the changed key to refresh titles, enable or disable dependent controls, update
 * the base points layer of the open GeoPackage, start a grid download for a chosen geoid model
 * whose file is absent, and run the Bluetooth checks when a paired rangefinder is requested. Every
 * handler uses fields that onCreate fills, so onCreate must finish before any of them runs.
 */
package com.elnono.spatial.settings;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.elnono.nativebridge.rtklib.constants.GeoidModel;
import com.elnono.spatial.MapitApp;
import com.elnono.spatial.R;
import com.elnono.spatial.config.ConfirmDialog;
import com.elnono.spatial.config.Config;
import com.elnono.spatial.geo.models.LayerInfo;
import com.elnono.spatial.geopackages.GeoPackageStore;
import com.elnono.spatial.utilities.DownloadReceiver;
import com.elnono.spatial.utilities.DownloadService;
import com.elnono.spatial.utilities.PreferenceStore;
import com.elnono.spatial.utilities.MapUtils;
import com.elnono.spatial.widgets.SeekBarPreference;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import mil.nga.geopackage.GeoPackage;

public class SurveySettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Names of the bonded devices, in the same order as the rows of the picker list, so a clicked
     * row position indexes straight into it. It is cleared and refilled each time the picker is
     * built.
     */
    private ArrayList<String> pairedDeviceNames = new ArrayList<>();
    private ListPreference minAccuracyUnitPref;
    private ListPreference geoidModelPref;
    private SeekBarPreference minAccuracyPref;
    private SeekBarPreference averagingPointsPref;
    private SwitchPreference isAveragingPref;
    private SwitchPreference useMinAccuracyPref;
    private SwitchPreference geoidHighCorrectionPref;
    private SwitchPreference usePairedRangeFinderPref;
    private SwitchPreference showBasePointsPref;
    private EditTextPreference antennaHeightPref;
    private EditTextPreference rmsMultiplierPref;
    /**
     * The hosting activity, captured in onCreate and used for strings, toasts, dialogs and
     * starting the download service; it is null until onCreate runs.
     */
    private Context context;

    /**
     * Does nothing while Config.enabled is true, so the switch stays on. Otherwise it turns the
     * switch back off and shows a confirm dialog with the subscription text and the geoid height
     * image. It is reached only from the geoidHighCorrection branch of the listener, after the
     * stored value has become true.
     */
    private void showGeoidHeightDialog() {
        if (Config.enabled) return;

        // setChecked on a persistent SwitchPreference stores the new value, so the listener fires
        // again with false, and the geoidHighCorrection branch then does nothing.
        geoidHighCorrectionPref.setChecked(false);
        ConfirmDialog.Companion.newInstance(R.string.geoidHeight,
                R.string.spatialSubscriptionInfo,
                R.drawable.geoid_height,
                15051981,
                "").show(getFragmentManager(), "Geoid Height extension");
    }

    /**
     * Makes the averaging points slider follow the averaging switch, so the point count can be
     * edited only while averaging is on.
     */
    private void updateAveragingEnabled() {
        if (isAveragingPref.isChecked()) {
            averagingPointsPref.setEnabled(true);
        } else {
            averagingPointsPref.setEnabled(false);
        }
    }

    /**
     * Called from the picker's item click listener. arg2 is the clicked row position, and it
     * matches an index in pairedDeviceNames because the adapter rows and the names were added in
     * the same loop. For example, with three bonded devices a tap on the second row gives arg2 =
     * 1, so the second name is toasted and stored. Only the device name is kept under
     * selectedRangeFinder, not its address, and the dialog is then cancelled.
     */
    private void onBluetoothDeviceSelected(Dialog dialog, AdapterView<?> av, View v, int arg2, long arg3) {
        CharSequence charSequence = "Selected: \n" + pairedDeviceNames.get(arg2);
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(this.context, charSequence, duration);
        toast.show();
        PreferenceStore.Companion.putStringPref(R.string.selectedRangeFinder, pairedDeviceNames.get(arg2));
        dialog.cancel();
    }

    /**
     * Reads the stored antenna height as text, using "1.3" when none is set, and puts it in place
     * of the {0} placeholder in the title template. A stored "2.05" therefore shows as 2.05 in the
     * title. The value is never parsed as a number here.
     */
    private void updateAntennaHeightTitle() {
        String antennaHeight = PreferenceStore.Companion.getStringPref(R.string.antennaHeight, "1.3");
        String title = getResources().getString(R.string.antenna_height_title).replace("{0}", antennaHeight);
        antennaHeightPref.setTitle(title);
    }

    /**
     * Same pattern as the antenna height title, with "1.00" as the default. The preference key and
     * the title resource both keep the spelling Multiplayer.
     */
    private void updateRmsMultiplierTitle() {
        String rmsMultiplier = PreferenceStore.Companion.getStringPref(R.string.setRMSMultiplayer, "1.00");
        String rmsTitle = getResources().getString(R.string.rmsMultiplayerForAccuracy).replace("{0}", rmsMultiplier);
        rmsMultiplierPref.setTitle(rmsTitle);
    }

    /**
     * Has three outcomes. With no Bluetooth adapter it shows a toast and clears the rangefinder
     * switch. With the adapter turned off it clears the switch and asks the system to enable
     * Bluetooth, using request code 1. With the adapter on it opens the picker of paired devices.
     */
    private void setupBluetoothRangeFinder() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            // device doesn't support Bluetooth
            int duration = Toast.LENGTH_SHORT;
            CharSequence charSequence = "Bluetooth NOT supported. Aborting";
            Toast toast = Toast.makeText(this.context, charSequence, duration);
            toast.show();
            // The stored flag and the switch are both reset, so the UI and the store agree that no
            // rangefinder is in use.
            PreferenceStore.Companion.putBooleanPref(R.string.usePairedRangeFinder, false);
            usePairedRangeFinderPref.setChecked(false);
        } else {
            if (!bluetoothAdapter.isEnabled()) {
                // The switch is cleared before the enable request, so the user has to turn it on
                // again to reach the picker once Bluetooth is on.
                PreferenceStore.Companion.putBooleanPref(R.string.usePairedRangeFinder, false);
                usePairedRangeFinderPref.setChecked(false);
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            } else {
                showPairedDevicesDialog(bluetoothAdapter);
            }
        }
    }

    /**
     * Builds a list view from the select_bluetooth layout and fills it with the bonded devices.
     * Each row shows the name and the address on two lines. If at least one device is bonded, the
     * list is shown in an alert dialog; if none is, the rangefinder switch is reset and a toast
     * explains why.
     */
    public void showPairedDevicesDialog(BluetoothAdapter bluetoothAdapter) {
        // inflate dialog to select rangefinder
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.select_bluetooth, null);
        ListView deviceListView = view.findViewById(R.id.BTList);
        ArrayAdapter<String> ListaAdapt = new ArrayAdapter<>(context,
                android.R.layout.simple_list_item_1);
        // The iteration order of this set fixes the row order, and the loop below keeps
        // pairedDeviceNames in that same order.
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // names are kept in the same order as the adapter rows
        pairedDeviceNames.clear();
        // populate paired devices
        for (BluetoothDevice dv : pairedDevices) {
            ListaAdapt.add(dv.getName() + "\n" + dv.getAddress());
            pairedDeviceNames.add(dv.getName());
        }
        deviceListView.setAdapter(ListaAdapt);

        // With an empty set no dialog is shown, so the rangefinder option cannot stay enabled
        // without a device to use.
        if (pairedDeviceNames.size() > 0) {
            // there are paired devices; let the user pick one
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Select Paired Bluetooth Device");
            builder.setView(view);
            // The click listener is attached after show() returns, because it must capture the
            // shown dialog so that a selection can cancel it.
            Dialog dialog = builder.show();
            deviceListView.setOnItemClickListener(
                    (av, v, arg2, arg3) -> onBluetoothDeviceSelected(dialog, av, v, arg2, arg3)
            );
        } else {
            PreferenceStore.Companion.putBooleanPref(R.string.usePairedRangeFinder, false);
            usePairedRangeFinderPref.setChecked(false);
            Toast.makeText(context, R.string.noPairedDevices, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // addPreferencesFromResource must come before every findPreference call below, or the
        // lookups return null. The context must be set before the unit and geoid code uses it.
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.survey_settings_pref);
        context = getActivity();
        Resources Res = getResources();


        SwitchPreference showAltSpeedPref;

        // Looked up into a local variable only; no other code here reads it.
        showAltSpeedPref = (SwitchPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.pref_show_alt_speed));

        geoidHighCorrectionPref = (SwitchPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.geoidHighCorrection));

        showBasePointsPref = (SwitchPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.showBasePointsOnMap));

        usePairedRangeFinderPref = (SwitchPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.usePairedRangeFinder));

        minAccuracyUnitPref = (ListPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.minAccuracyUnit));

        minAccuracyPref = (SeekBarPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.minAccuracyAllowed));
        String[] accuracyUnit = context.getResources().getStringArray(R.array.accuracyUnit);
        // The stored unit is a decimal index, kept as a string, into the accuracyUnit array, and
        // it defaults to "0", the first entry. A stored "1" appends the second entry in
        // parentheses to the slider title and after a dash in the unit title. A value that is not
        // an integer or is outside the array makes parseInt or the array access throw.
        String unit = accuracyUnit[Integer.parseInt(PreferenceStore.Companion.getStringPref(R.string.minAccuracyUnit, "0"))];

        minAccuracyPref.setTitle(context.getString(R.string.minAccuracyAllowedText) + " (" + unit + ")");
        minAccuracyUnitPref.setTitle(context.getString(R.string.minAccuracyUnitText) + " - " + unit);

        isAveragingPref = (SwitchPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.isAveraging));

        useMinAccuracyPref = (SwitchPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.use_min_accuracy));

        averagingPointsPref = (SeekBarPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.averagingPointsNo));


        geoidModelPref = (ListPreference) findPreference(context.getString(R.string.geoid_model));
        // The entries are labels resolved from the resources, and the entry values come from
        // GeoidModel, so a stored value must be one of those names for getEntry() to find a label.
        geoidModelPref.setEntries(GeoidModel.getEntries(Res));
        geoidModelPref.setEntryValues(GeoidModel.getEntryValues());
        // Pushes the stored model to the app-wide accessors at screen creation, with EMBEDDED as
        // the default. valueOf throws if the stored text is not the name of a GeoidModel constant.
        MapitApp.accessors.setGeoidModel(GeoidModel.valueOf(PreferenceStore.Companion.getStringPref(R.string.geoid_model, GeoidModel.EMBEDDED.name())));

        String geoidModel = getString(R.string.none);
        String geoidInUse = geoidModel;
        // getEntry() is null when the current value matches no entry value, and the title then
        // shows the "none" string instead.
        if(geoidModelPref.getEntry() != null) {
            geoidInUse = geoidModelPref.getEntry().toString();
        }
        geoidModelPref.setTitle(context.getString(R.string.solopt_geoid_model_title) + " (" + geoidInUse + ")");


        // The initial enabled states mirror the switches. The listener keeps them in step
        // afterwards, but only while the fragment is resumed.
        minAccuracyPref.setEnabled(useMinAccuracyPref.isChecked());
        averagingPointsPref.setEnabled(isAveragingPref.isChecked());

        antennaHeightPref = (EditTextPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.antennaHeight));

        rmsMultiplierPref = (EditTextPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.setRMSMultiplayer));

        TextView tv = antennaHeightPref.getEditText();
        TextView rmsTv = rmsMultiplierPref.getEditText();

        // Both fields get a numeric keyboard with a decimal point. Without the signed flag no
        // minus key is offered.
        tv.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        rmsTv.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // These run last because they dereference antennaHeightPref and rmsMultiplierPref, which
        // are assigned just above.
        updateAntennaHeightTitle();
        updateRmsMultiplierTitle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so changes made while the screen is paused
        // trigger no title updates, dialogs or downloads from this fragment.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String sharedPref) {

        if (sharedPref.equals(context.getString(R.string.minAccuracyUnit))) {
            // Recomputes both unit titles the same way onCreate does, and the same index rules
            // apply.
            String[] accuracyUnit = context.getResources().getStringArray(R.array.accuracyUnit);
            String unit = accuracyUnit[Integer.parseInt(PreferenceStore.Companion.getStringPref(R.string.minAccuracyUnit, "0"))];

            minAccuracyPref.setTitle(context.getString(R.string.minAccuracyAllowedText) + " (" + unit + ")");
            minAccuracyUnitPref.setTitle(context.getString(R.string.minAccuracyUnitText) + " - " + unit);
        }

        if(sharedPref.equals(getString(R.string.antennaHeight))) {
            updateAntennaHeightTitle();
        }

        if (sharedPref.equals(getString(R.string.setRMSMultiplayer))) {
            updateRmsMultiplierTitle();
        }

        if (sharedPref.equals(context.getString(R.string.geoid_model))) {

            // Every geoid grid file is looked up and saved in one folder: the external storage
            // root followed by the resources directory from the accessors.
            String downloadFolderPath = Environment.getExternalStorageDirectory() + "/" + MapitApp.accessors.getResourcesDir();
            String url;
            File localFile;
            // The model is read back from the store and pushed to the accessors before the checks
            // below, so every check compares the newly selected model by its RTKLIB id.
            MapitApp.accessors.setGeoidModel(GeoidModel.valueOf(PreferenceStore.Companion.getStringPref(R.string.geoid_model, GeoidModel.EMBEDDED.name())));
            geoidModelPref.setTitle(context.getString(R.string.solopt_geoid_model_title) + " (" + geoidModelPref.getEntry() + ")");

            // EGM2008 is never downloaded. When its file is missing, the stored choice is set back
            // to EMBEDDED and a message is shown, with the app directory put in place of {0},
            // telling where to place the file.
            if(MapitApp.accessors.getGeoidModel().getRtklibId() == GeoidModel.EGM2008_M25.getRtklibId()) {
                String geoidFile = "EGM2008_M25.geoid";
                localFile = new File(downloadFolderPath + File.separator + geoidFile);

                if (!localFile.exists()) {

                    PreferenceStore.Companion.putStringPref(R.string.geoid_model, GeoidModel.EMBEDDED.name());
                    String message = context.getString(R.string.EGM2008Info).replace("{0}", MapitApp.accessors.getAppDirectory());
                    MapUtils.Companion.createMessageDialog(getActivity(), message, getString(R.string.geoid_egm2008_m25)).show();
                }
            }

            // Download sequence used by every downloadable model below: when the grid file is
            // missing, a progress dialog is shown and DownloadService is started with the remote
            // url, the local target path and a DownloadReceiver that holds the dialog. Nothing
            // here waits for the result, and the selected model stays stored even before its file
            // arrives.
            if(MapitApp.accessors.getGeoidModel().getRtklibId() == GeoidModel.RAF09_M15x20.getRtklibId()) {
                String geoidFile = "RAF09_M15x20.geoid";
                localFile = new File(downloadFolderPath + File.separator + geoidFile);

                if (!localFile.exists()) {
                    Log.e("GEOIDMODEL", "Downloading RAF09");

                    url = "https://geodata.example/download/geoid/" + geoidFile;
                    // instantiate the progress dialog
                    ProgressDialog mProgressDialog = new ProgressDialog(context);
                    mProgressDialog.setTitle(context.getString(R.string.downloadingResources));
                    mProgressDialog.show();
                    // Start download service
                    Intent downloadFile = new Intent(context, DownloadService.class);
                    downloadFile.putExtra("url", url);
                    downloadFile.putExtra("localPath", localFile.getPath());
                    // new Handler() binds to the looper of the thread running this callback, and
                    // the receiver gets it together with the progress dialog.
                    downloadFile.putExtra("receiver", new DownloadReceiver(new Handler(), mProgressDialog));
                    context.startService(downloadFile);
                }
            }

            // Same download sequence as the RAF09 block, for the Slovenian grid file
            // GEOIDSLO.geoid.
            if(MapitApp.accessors.getGeoidModel().getRtklibId() == GeoidModel.GEOIDSLO.getRtklibId()) {
                String geoidFile = "GEOIDSLO.geoid";
                localFile = new File(downloadFolderPath + File.separator + geoidFile);

                if (!localFile.exists()) {
                    Log.e("GEOIDMODEL", "Downloading GEOIDLSO grid...");

                    url = "https://geodata.example/download/geoid/" + geoidFile;
                    // instantiate the progress dialog
                    ProgressDialog mProgressDialog = new ProgressDialog(context);
                    mProgressDialog.setTitle(context.getString(R.string.downloadingResources));
                    mProgressDialog.show();
                    // Start download service
                    Intent downloadFile = new Intent(context, DownloadService.class);
                    downloadFile.putExtra("url", url);
                    downloadFile.putExtra("localPath", localFile.getPath());
                    downloadFile.putExtra("receiver", new DownloadReceiver(new Handler(), mProgressDialog));
                    context.startService(downloadFile);
                }
            }

            // Same download sequence, for HT2.bin; the file name differs from the model name.
            if(MapitApp.accessors.getGeoidModel().getRtklibId() == GeoidModel.HT2.getRtklibId()) {
                String geoidFile = "HT2.bin";
                localFile = new File(downloadFolderPath + File.separator + geoidFile);

                if (!localFile.exists()) {
                    Log.e("GEOIDMODEL", "Downloading HT 2.0 grid...");

                    url = "https://geodata.example/download/geoid/" + geoidFile;
                    // instantiate the progress dialog
                    ProgressDialog mProgressDialog = new ProgressDialog(context);
                    mProgressDialog.setTitle(context.getString(R.string.downloadingResources));
                    mProgressDialog.show();
                    // Start download service
                    Intent downloadFile = new Intent(context, DownloadService.class);
                    downloadFile.putExtra("url", url);
                    downloadFile.putExtra("localPath", localFile.getPath());
                    downloadFile.putExtra("receiver", new DownloadReceiver(new Handler(), mProgressDialog));
                    context.startService(downloadFile);
                }
            }

            // Same download sequence, for RAF18.bin.
            if(MapitApp.accessors.getGeoidModel().getRtklibId() == GeoidModel.RAF18.getRtklibId()) {
                String geoidFile = "RAF18.bin";
                localFile = new File(downloadFolderPath + File.separator + geoidFile);

                if (!localFile.exists()) {
                    Log.e("GEOIDMODEL", "Downloading RAF18 geoid grid...");

                    url = "https://geodata.example/download/geoid/" + geoidFile;
                    // instantiate the progress dialog
                    ProgressDialog mProgressDialog = new ProgressDialog(context);
                    mProgressDialog.setTitle(context.getString(R.string.downloadingResources));
                    mProgressDialog.show();
                    // Start download service
                    Intent downloadFile = new Intent(context, DownloadService.class);
                    downloadFile.putExtra("url", url);
                    downloadFile.putExtra("localPath", localFile.getPath());
                    downloadFile.putExtra("receiver", new DownloadReceiver(new Handler(), mProgressDialog));
                    context.startService(downloadFile);
                }
            }

            // Same download sequence, for CHGEO04.bin.
            if(MapitApp.accessors.getGeoidModel().getRtklibId() == GeoidModel.CHGEO04.getRtklibId()) {
                String geoidFile = "CHGEO04.bin";
                localFile = new File(downloadFolderPath + File.separator + geoidFile);

                if (!localFile.exists()) {
                    Log.e("GEOIDMODEL", "Downloading CHGEO04 geoid grid...");

                    url = "https://geodata.example/download/geoid/" + geoidFile;
                    // instantiate the progress dialog
                    ProgressDialog mProgressDialog = new ProgressDialog(context);
                    mProgressDialog.setTitle(context.getString(R.string.downloadingResources));
                    mProgressDialog.show();
                    // Start download service
                    Intent downloadFile = new Intent(context, DownloadService.class);
                    downloadFile.putExtra("url", url);
                    downloadFile.putExtra("localPath", localFile.getPath());
                    downloadFile.putExtra("receiver", new DownloadReceiver(new Handler(), mProgressDialog));
                    context.startService(downloadFile);
                }
            }

            // Same download sequence, for OSGM15_GBR.bin.
            if(MapitApp.accessors.getGeoidModel().getRtklibId() == GeoidModel.OSGM15_GBR.getRtklibId()) {
                String geoidFile = "OSGM15_GBR.bin";
                localFile = new File(downloadFolderPath + File.separator + geoidFile);

                if (!localFile.exists()) {
                    Log.e("GEOIDMODEL", "Downloading OSGM15_GBR grid...");

                    url = "https://geodata.example/download/geoid/" + geoidFile;
                    // instantiate the progress dialog
                    ProgressDialog mProgressDialog = new ProgressDialog(context);
                    mProgressDialog.setTitle(context.getString(R.string.downloadingResources));
                    mProgressDialog.show();
                    // Start download service
                    Intent downloadFile = new Intent(context, DownloadService.class);
                    downloadFile.putExtra("url", url);
                    downloadFile.putExtra("localPath", localFile.getPath());
                    downloadFile.putExtra("receiver", new DownloadReceiver(new Handler(), mProgressDialog));
                    context.startService(downloadFile);
                }
            }

            // Same download sequence. The local name is lower case, dvrm05_ascii.geoid, unlike the
            // model constant.
            if(MapitApp.accessors.getGeoidModel().getRtklibId() == GeoidModel.DVRM05_ASCII.getRtklibId()) {
                String geoidFile = "dvrm05_ascii.geoid";
                localFile = new File(downloadFolderPath + File.separator + geoidFile);

                if (!localFile.exists()) {
                    Log.e("GEOIDMODEL", "Downloading DVRM05");

                    url = "https://geodata.example/download/geoid/" + geoidFile;
                    // instantiate the progress dialog
                    ProgressDialog mProgressDialog = new ProgressDialog(context);
                    mProgressDialog.setTitle(context.getString(R.string.downloadingResources));
                    mProgressDialog.show();
                    // Start download service
                    Intent downloadFile = new Intent(context, DownloadService.class);
                    downloadFile.putExtra("url", url);
                    downloadFile.putExtra("localPath", localFile.getPath());
                    downloadFile.putExtra("receiver", new DownloadReceiver(new Handler(), mProgressDialog));
                    context.startService(downloadFile);
                }
            }

            // Same download sequence, for PLGEO11.bin.
            if(MapitApp.accessors.getGeoidModel().getRtklibId() == GeoidModel.PLGEO11.getRtklibId()) {
                String geoidFile = "PLGEO11.bin";
                localFile = new File(downloadFolderPath + File.separator + geoidFile);

                if (!localFile.exists()) {
                    Log.e("GEOIDMODEL", "Downloading PLGEO11 grid...");

                    url = "https://geodata.example/download/geoid/" + geoidFile;
                    // instantiate the progress dialog
                    ProgressDialog mProgressDialog = new ProgressDialog(context);
                    mProgressDialog.setTitle(context.getString(R.string.downloadingResources));
                    mProgressDialog.show();
                    // Start download service
                    Intent downloadFile = new Intent(context, DownloadService.class);
                    downloadFile.putExtra("url", url);
                    downloadFile.putExtra("localPath", localFile.getPath());
                    downloadFile.putExtra("receiver", new DownloadReceiver(new Handler(), mProgressDialog));
                    context.startService(downloadFile);
                }
            }

            // Same download sequence, but the url is a fixed full path on a public geodetic
            // server. The remote name is lower case, while the file is saved as G2012BU0.bin.
            if(MapitApp.accessors.getGeoidModel().getRtklibId() == GeoidModel.G2012BU0.getRtklibId()) {
                String geoidFile = "G2012BU0.bin";
                localFile = new File(downloadFolderPath + File.separator + geoidFile);

                if (!localFile.exists()) {
                    Log.e("GEOIDMODEL", "Downloading Geoid 12B grid...");

                    url = "https://www.ngs.noaa.gov/PC_PROD/GEOID12B/Format_pc/g2012bu0.bin";
                    // instantiate the progress dialog
                    ProgressDialog mProgressDialog = new ProgressDialog(context);
                    mProgressDialog.setTitle(context.getString(R.string.downloadingResources));
                    mProgressDialog.show();
                    // Start download service
                    Intent downloadFile = new Intent(context, DownloadService.class);
                    downloadFile.putExtra("url", url);
                    downloadFile.putExtra("localPath", localFile.getPath());
                    downloadFile.putExtra("receiver", new DownloadReceiver(new Handler(), mProgressDialog));
                    context.startService(downloadFile);
                }
            }

            // A local geoid is never downloaded. A missing LOCAL_GEOID.bin sets the stored choice
            // back to EMBEDDED. The instruction message is shown whether or not the file exists,
            // with a fixed short app name put in place of {0}.
            if(MapitApp.accessors.getGeoidModel().getRtklibId() == GeoidModel.LOCAL_GEOID.getRtklibId()) {
                String geoidFile = "LOCAL_GEOID.bin";
                localFile = new File(downloadFolderPath + File.separator + geoidFile);

                if (!localFile.exists()) {

                    PreferenceStore.Companion.putStringPref(R.string.geoid_model, GeoidModel.EMBEDDED.name());
                }

                String appShortName = "GeoSurvey";
                String message = context.getString(R.string.geoid_custom).replace("{0}", appShortName);
                MapUtils.Companion.createMessageDialog(getActivity(), message, getString(R.string.geoid_bin)).show();

            }

            // Same download sequence, for PL_EVRF2007_NH.bin.
            if(MapitApp.accessors.getGeoidModel().getRtklibId() == GeoidModel.PL_EVRF2007_NH.getRtklibId()) {
                String geoidFile = "PL_EVRF2007_NH.bin";
                localFile = new File(downloadFolderPath + File.separator + geoidFile);

                if (!localFile.exists()) {
                    Log.e("GEOIDMODEL", "Downloading PL_EVRF2007_NH grid...");

                    url = "https://geodata.example/download/geoid/" + geoidFile;
                    // instantiate the progress dialog
                    ProgressDialog mProgressDialog = new ProgressDialog(context);
                    mProgressDialog.setTitle(context.getString(R.string.downloadingResources));
                    mProgressDialog.show();
                    // Start download service
                    Intent downloadFile = new Intent(context, DownloadService.class);
                    downloadFile.putExtra("url", url);
                    downloadFile.putExtra("localPath", localFile.getPath());
                    downloadFile.putExtra("receiver", new DownloadReceiver(new Handler(), mProgressDialog));
                    context.startService(downloadFile);
                }
            }

        }

        // Acts only when a GeoPackage is open. The mapit_base_points layer is made visible when
        // the switch is on. When it is off, the layer is deactivated if it was active and then
        // hidden, so no hidden layer stays active. The change is then saved back to the package.
        if (sharedPref.equals(getResources().getString(R.string.showBasePointsOnMap))) {
            // Set default status of geopackage base points layer according
            // to isChecked
            boolean isChecked = this.showBasePointsPref.isChecked();
            GeoPackage geoPackage = MapitApp.accessors.getGeoPackage();
            if (geoPackage != null) {
                String geoPackageBasePointTitle = "mapit_base_points";
                LayerInfo basePoints = GeoPackageStore.getLayerInfo(geoPackage, geoPackageBasePointTitle);
                if (isChecked) {
                    basePoints.setVisible(true); // show base points layer
                } else {
                    if (basePoints.isActive()) {
                        basePoints.setActive(false);
                    }
                    basePoints.setVisible(false);
                }
                GeoPackageStore.saveLayerInfo(geoPackage, basePoints);
            }
        }

        // Enables the averaging points slider when averaging turns on and disables it when
        // averaging turns off, going by the stored value rather than the switch.
        if (sharedPref.equals(getString(R.string.isAveraging))) {
            if (PreferenceStore.Companion.getBooleanPref(R.string.isAveraging, false)) {
                updateAveragingEnabled();
                averagingPointsPref.setEnabled(true);
            } else {
                averagingPointsPref.setEnabled(false);
            }
        }

        // Only turning the correction on leads to the subscription check; turning it off does
        // nothing here.
        if (sharedPref.equals(getResources().getString(R.string.geoidHighCorrection))) {
            boolean isEnabled = PreferenceStore.Companion.getBooleanPref(R.string.geoidHighCorrection, false);
            if (isEnabled) {
                showGeoidHeightDialog();
            }
        }

        if (sharedPref.equals(getResources().getString(R.string.usePairedRangeFinder))) {
            // Only turning the option on starts the Bluetooth checks. Turning it off leaves any
            // earlier selectedRangeFinder value stored.
            boolean isEnabledPairedBT = sharedPreferences.getBoolean(getString(R.string.usePairedRangeFinder), false);

            if (isEnabledPairedBT) {
                // check if BT is available
                setupBluetoothRangeFinder();
            }
        }

        // Enables the minimum accuracy slider only while the switch is checked, as in onCreate.
        if (sharedPref.equals(context.getString(R.string.use_min_accuracy))) {
            minAccuracyPref.setEnabled(useMinAccuracyPref.isChecked());
        }


    }


}

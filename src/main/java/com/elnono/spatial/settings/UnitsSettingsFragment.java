/*
 * Keeps a units settings screen in step with stored preferences. It loads a spatial reference
 * list, area and length unit lists and a custom EPSG code field from XML, refreshes their
 * summaries on resume, and reacts to later changes through the shared-preference listener, which
 * is registered only between onResume and onPause. Picking the list entry reserved for a custom
 * code unlocks the field, and any other entry clears it. A custom code is checked with the
 * projection library; an unsupported one raises a dialog that resets the reference to EPSG 4326
 * and reopens the settings screen.
 */
package com.elnono.spatial.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnono.spatial.R;
import com.elnono.spatial.utilities.PreferenceStore;

import mil.nga.proj.ProjectionFactory;

public class UnitsSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference spatialReferencePref;
    private ListPreference lengthUnitPref;
    private ListPreference areaUnitPref;
    private EditTextPreference customEpsgPref;
    private Context context;


    /**
     * OK handler of the non-cancelable unsupported-projection dialog. It stores EPSG 4326 (WGS 84
     * latitude/longitude) as the spatial reference, then finishes this activity and starts a new
     * SettingsActivity, so the rebuilt screen shows the reset value instead of the stale
     * selection.
     */
    private void resetSpatialReference(DialogInterface dialog, int which) {

        PreferenceStore.Companion.putStringPref(R.string.pref_spatial_reference, "4326");
        dialog.dismiss();
        getActivity().finish();
        startActivity(new Intent(context, SettingsActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.units_settings_pref);
        context = getActivity();

        spatialReferencePref = (ListPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.pref_spatial_reference));
        areaUnitPref = (ListPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.pref_default_area_unit));
        lengthUnitPref = (ListPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.pref_default_lengthUnit));
        customEpsgPref = (EditTextPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.customEPSGCode));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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

        // getEntry gives the display label of the stored value; when that value is not among the
        // list's entries it returns null and the summary ends in "null".
        areaUnitPref.setSummary(getResources().getString(R.string.txt_selected) + ": " + areaUnitPref.getEntry());
        lengthUnitPref.setSummary(getResources().getString(R.string.txt_selected) + ": " + lengthUnitPref.getEntry());

        if (customEpsgPref.getText() != null && customEpsgPref.getText().length() > 0) {
            customEpsgPref.setTitle(getString(R.string.txt_selected) + ": " + customEpsgPref.getText());
            customEpsgPref.setEnabled(true);
        }

        spatialReferencePref.setSummary("Selected:  " + spatialReferencePref.getEntry());

        // Paired with the unregister in onPause; changes made while paused never reach the
        // listener, which is why the summaries above are recomputed first.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equals(getResources().getString(R.string.pref_spatial_reference))) {
            spatialReferencePref.setSummary(getString(R.string.txt_selected) + ": " + spatialReferencePref.getEntry());
            PreferenceStore.Companion store = PreferenceStore.Companion;
            // Stored list values must be integer strings. A missing value reads as "0" and takes
            // the else branch, and a non-numeric one makes parseInt throw here with nothing to
            // catch it.
            int value = Integer.parseInt(store.getStringPref(R.string.pref_spatial_reference, "0"));
            // This list value marks a custom EPSG code entered by the user
            if (value == Integer.MAX_VALUE - 1) {
                customEpsgPref.setEnabled(true);
            } else {
                customEpsgPref.setEnabled(false);
                customEpsgPref.setTitle("");
                customEpsgPref.setText("");
                customEpsgPref.setSummary(getString(R.string.customEPSGCodeTxt2));
                store.putStringPref(R.string.customEPSGCode, "");
            }

        }

        if (key.equals(getResources().getString(R.string.customEPSGCode))) {

            customEpsgPref.setTitle(getString(R.string.txt_selected) + ": " + customEpsgPref.getText());

            customEpsgPref.setSummary(getString(R.string.customEPSGCodeTxt2));
            // Text that is not a number prints a stack trace here and, unless empty, falls back to
            // 4326. The title has already been set to that text.
            try {
                int value = Integer.parseInt(customEpsgPref.getText());
                // Positive codes go to the projection library. Zero or negative ones, for example
                // -5, skip the lookup and store EPSG 4326 as the spatial reference while the
                // entered text stays in the field.
                if (value > 0) {

                    try {
                        // Only a thrown exception matters here; the returned projection is
                        // discarded, and a successful lookup leaves the custom code and the list
                        // value unchanged.
                        ProjectionFactory.getProjection(Integer.parseInt(customEpsgPref.getText()));
                    } catch (Exception ex) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.generalError));
                        builder.setMessage(R.string.projectionNotSupported)
                                .setCancelable(false)
                                .setPositiveButton(R.string.txt_ok, (dialog, which) -> resetSpatialReference(dialog, which));

                        AlertDialog okDialog = builder.create();
                        okDialog.show();
                    }

                } else {
                    PreferenceStore.Companion.putStringPref(R.string.pref_spatial_reference, "4326");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                String text = customEpsgPref.getText();
                if (text != null && text.length() > 0) {
                    // ListPreference.setValue persists the value, so this listener runs again with
                    // the spatial reference key, and that branch disables the field and clears the
                    // custom code.
                    spatialReferencePref.setValue("4326");
                }
            }
        }

        if (key.equals(getResources().getString(R.string.pref_default_area_unit))) {
            areaUnitPref.setSummary(getResources().getString(R.string.txt_selected) + ": " + areaUnitPref.getEntry());
        }
        if (key.equals(getResources().getString(R.string.pref_default_lengthUnit))) {
            lengthUnitPref.setSummary(getResources().getString(R.string.txt_selected) + ": " + lengthUnitPref.getEntry());
        }

    }


}

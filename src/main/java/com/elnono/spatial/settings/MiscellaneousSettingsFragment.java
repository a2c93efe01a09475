/*
 * Keeps the two track-interval sliders usable only while track recording is switched on, and shows
 * the current default name prefixes for point, line and polygon features in their titles. onCreate
 * looks up the preferences and sets the initial enabled state and titles. The listener, active
 * between onResume and onPause, repeats the matching update for each change.
 */
package com.elnono.spatial.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnono.spatial.R;
import com.elnono.spatial.utilities.PreferenceStore;
import com.elnono.spatial.widgets.SeekBarPreference;

public class MiscellaneousSettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private SwitchPreference trackRecordingSwitch;
    private SeekBarPreference trackSaveIntervalPref;
    private SeekBarPreference trackDistanceSaveIntervalPref;

    /**
     * Reads each prefix from PreferenceStore, falling back to a resource default, and appends it
     * to the title as "label: value". It uses the three prefix fields, so it must run after their
     * lookups in onCreate.
     */
    private void updateFeaturePrefixTitles() {
        String defaultPointFeatureName = PreferenceStore.Companion.getStringPref(R.string.defaultPointFeaturePrefix, getResources().getString(R.string.default_waypoint_name));
        pointPrefixPref.setTitle(getResources().getString(R.string.defaultPointFeaturePrefixText) + ": " + defaultPointFeatureName);

        String defaultLineFeatureName = PreferenceStore.Companion.getStringPref(R.string.defaultLineFeaturePrefix, getResources().getString(R.string.lineName));
        linePrefixPref.setTitle(getResources().getString(R.string.defaultLineFeaturePrefixText) + ": " + defaultLineFeatureName);

        String defaultPolygonFeatureName = PreferenceStore.Companion.getStringPref(R.string.defaultPolygonFeaturePrefix, getResources().getString(R.string.polygonName));
        polygonPrefixPref.setTitle(getResources().getString(R.string.defaultPolygonFeaturePrefixText) + ": " + defaultPolygonFeatureName);
    }

    /**
     * Package-private, unlike the other fields, and assigned in onCreate before
     * updateFeaturePrefixTitles is first called.
     */
    EditTextPreference pointPrefixPref;
    EditTextPreference linePrefixPref;
    EditTextPreference polygonPrefixPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.miscellaneous_settings);

        trackRecordingSwitch = (SwitchPreference) getPreferenceScreen().findPreference(
                getResources().getString(R.string.showTrackRecording));
        trackSaveIntervalPref = (SeekBarPreference) getPreferenceScreen().findPreference(
                getResources().getString(R.string.trackSaveInterval));
        trackDistanceSaveIntervalPref = (SeekBarPreference) getPreferenceScreen().findPreference(
                getResources().getString(R.string.trackDistanceSaveInterval));

        // At creation, the sliders' enabled state follows the stored switch value. The listener
        // applies the same rule again later.
        if (trackRecordingSwitch.isChecked()){
            trackSaveIntervalPref.setEnabled(true);
            trackDistanceSaveIntervalPref.setEnabled(true);
        }else{
            trackSaveIntervalPref.setEnabled(false);
            trackDistanceSaveIntervalPref.setEnabled(false);
        }

        pointPrefixPref = (EditTextPreference) getPreferenceScreen().findPreference(
                getResources().getString(R.string.defaultPointFeaturePrefix));
        linePrefixPref = (EditTextPreference) getPreferenceScreen().findPreference(
                getResources().getString(R.string.defaultLineFeaturePrefix));
        polygonPrefixPref = (EditTextPreference) getPreferenceScreen().findPreference(
                getResources().getString(R.string.defaultPolygonFeaturePrefix));
        // Runs only after the three lookups above, which it depends on.
        updateFeaturePrefixTitles();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        // Only the track switch key toggles the sliders. Every other key, including the slider
        // keys themselves, falls through to rebuilding all three prefix titles, so any prefix edit
        // is shown.
        if (key.equals(getString(R.string.showTrackRecording))) {
            if (trackRecordingSwitch.isChecked()){
                trackSaveIntervalPref.setEnabled(true);
                trackDistanceSaveIntervalPref.setEnabled(true);
            }else{
                trackSaveIntervalPref.setEnabled(false);
                trackDistanceSaveIntervalPref.setEnabled(false);
            }
        }else{
            updateFeaturePrefixTitles();
        }
    }
}

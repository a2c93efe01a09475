/*
 * Builds the map style choice from the files found in a styles folder on external storage and
 * keeps the list's summary showing the chosen style. It also removes the theme switch on devices
 * older than Jelly Bean. onCreate fills the ListPreference from listStyleFiles: the two parallel
 * arrays become its display entries and stored values. The summary is refreshed on resume and
 * whenever the style key changes while the fragment is resumed.
 */
package com.elnono.spatial.settings;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnono.spatial.MapitApp;
import com.elnono.spatial.R;

import java.io.File;
import java.util.ArrayList;

public class GeneralSettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private SwitchPreference themeSwitch;
    private ListPreference styleList;

    /**
     * Returns exactly two arrays in matching order: index 0 holds display names, index 1 the
     * corresponding file names. If the folder is missing, is not a directory or is empty, both
     * arrays are empty.
     */
    private ArrayList<String []> listStyleFiles () {

        ArrayList<String []> styleInfo = new ArrayList<>();
        ArrayList<String> prettyName = new ArrayList<>();
        ArrayList<String> fileName = new ArrayList<>();

        String strPathToCheck = Environment.getExternalStorageDirectory() + "/" + MapitApp.accessors.getStylesFolder();

        File [] list = null;
        File fileOrDir = new File (strPathToCheck);
        if (fileOrDir.isDirectory())
            list = fileOrDir.listFiles();
        if (list != null && list.length > 0)
        {
            for (File file : list) {

                // Drops the last five characters and an optional "gstyle-" prefix, then
                // capitalises the first letter. For example, "gstyle-night.json" becomes
                // "gstyle-night", then "night", then "Night". Every entry in the folder is listed,
                // directories included.
                String currentFileName = file.getName().substring( 0 ,file.getName().length()-5);
                if(currentFileName.startsWith("gstyle-"))
                    currentFileName = currentFileName.substring(7);

                prettyName.add(currentFileName.substring(0,1).toUpperCase() + currentFileName.substring(1));
                fileName.add(file.getName());


            }
        }

        styleInfo.add(prettyName.toArray(new String[0]));
        styleInfo.add(fileName.toArray(new String[0]));

        return styleInfo;


    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.general_settings_pref);
        getActivity();
        themeSwitch = (SwitchPreference) getPreferenceScreen().findPreference(
                getResources().getString(R.string.pref_theme_type)
        );
        styleList = (ListPreference) getPreferenceScreen().findPreference(
                getResources().getString(R.string.gstyle)
        );

        ArrayList<String []> styleListArrays = listStyleFiles();
        // Entries and entry values must keep the same length and order. listStyleFiles ensures
        // this by adding to both lists in one loop.
        styleList.setEntries(styleListArrays.get(0));
        styleList.setEntryValues(styleListArrays.get(1));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Removed after the view is built, so the theme setting never appears on those devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            getPreferenceScreen().removePreference(themeSwitch);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // getEntry is null when the stored value matches none of the listed file names, for
        // example when nothing has been chosen yet, so a default label is shown instead.
        if (styleList.getEntry() == null)
            styleList.setSummary(getString(R.string.txt_selected) + ": " + getString(R.string.defaultText));
        else
            styleList.setSummary(getString(R.string.txt_selected) + ": "+styleList.getEntry());
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(key.equals(getString(R.string.gstyle))) {
            // Rebuilds the summary from the newly selected entry. Unlike onResume, the label here
            // is a literal string rather than a resource.
            styleList.setSummary("Selected:  " +styleList.getEntry());
        }
    }
    }

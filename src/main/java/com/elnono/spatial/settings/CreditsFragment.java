/*
 * Shows the credits preference screen and makes its Czech-language entry open a web page in the
 * browser when tapped.
 */
package com.elnono.spatial.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnono.spatial.R;

public class CreditsFragment extends PreferenceFragment {

    private boolean openCzechWebsite(Preference preference) {
        // Sends an ACTION_VIEW intent, so the system's handler for the address opens it. The
        // fragment itself displays no page.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.translator.example"));
        startActivity(browserIntent);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.credits_pref);
        Preference langCzech = findPreference("lang_czech");
        // The helper returns true, which marks the click as handled. The key must exist in
        // credits_pref, or this call is made on null.
        langCzech.setOnPreferenceClickListener(preference -> openCzechWebsite(preference));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);

    }

}

/*
 * Builds the About screen from the about_pref XML, hides the licence entry and attaches click
 * handlers to two entries. The about entry reads the version name from the package manager of the
 * map activity held in MapitApp.accessors. It fills that version into a message template and shows
 * it in a dialog. The social entry, which is optional, opens a web page with an ACTION_VIEW
 * intent.
 */
package com.elnono.spatial.settings

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceFragment
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.utilities.MapUtils

class AboutFragment : PreferenceFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.about_pref)

        val aboutMappad =
            findPreference(resources.getString(R.string.pref_aboutMappad))
        val licenceMaintenance = findPreference("licenceMaintenance")
        val aboutTwitter = findPreference("aboutTwitter")

        // The entry is taken off the screen every time the fragment is created, so it is never
        // shown to the user.
        preferenceScreen.removePreference(licenceMaintenance)

        aboutMappad.onPreferenceClickListener =
                object : Preference.OnPreferenceClickListener {
                    public override fun onPreferenceClick(preference: Preference?): Boolean {
                        try {
                            // If accessors.mapActivity is null, pInfo is null and the !! below
                            // throws; the catch then only prints the stack trace and no dialog
                            // appears.
                            val pInfo = MapitApp.accessors.mapActivity?.packageManager?.run {
                                getPackageInfo(MapitApp.accessors.mapActivity?.packageName.toString(), PackageManager.GET_ACTIVITIES)
                            }

                            // Every "{0}" in the template is replaced by the version name; for
                            // example "Version {0}" with versionName 2.1 gives "Version 2.1".
                            val aboutMsg = getString(R.string.about_message)
                                    .replace("{0}", pInfo!!.versionName)
                            val aboutDlg = MapUtils.createMessageDialog(
                                activity,
                                aboutMsg,
                                getString(R.string.txt_aboutMapIt)
                            )
                            aboutDlg!!.show()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // The click counts as handled even when building or showing the dialog
                        // failed.
                        return true
                    }
                }
        if (aboutTwitter != null) {
            aboutTwitter.onPreferenceClickListener =
                    object : Preference.OnPreferenceClickListener {
                        override fun onPreferenceClick(preference: Preference?): Boolean {
                            val uri = Uri.parse("https://social.example/vendor")
                            val LaunchBrowser = Intent(
                                Intent.ACTION_VIEW, uri
                            )
                            startActivity(LaunchBrowser)
                            // Returning false lets the framework go on with its default click
                            // handling after the browser intent is started.
                            return false
                        }
                    }
        }
    }


}

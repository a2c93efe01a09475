/*
 * Settings screen for linking Dropbox and Google Drive and for showing whether a Bing key is
 * stored. A Dropbox click with no token sets awaitingOAuth and starts the OAuth flow. When the
 * fragment resumes with that flag set, onResume reads the new token from Auth and saves the token
 * and user id in PreferenceStore; otherwise it reloads the saved token. Drive state is read from
 * GoogleSignIn on each resume, and a click either asks DriveAuthHelper to sign in or confirms and
 * signs out (SettingsActivity handles the REQUEST_CODE_SIGN_IN result). The entry titles switch
 * between connect and remove texts to match that state.
 */
package com.elnono.spatial.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.preference.EditTextPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import androidx.appcompat.app.AlertDialog
import com.dropbox.core.android.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.elnono.spatial.R
import com.elnono.spatial.sync.model.DriveAuthHelper
import com.elnono.spatial.utilities.PreferenceStore

class CloudSettingsFragment : PreferenceFragment (), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Found by key in onCreate; the !! uses in onResume and in the title helpers rely on the XML
     * defining the keys "dropbox" and "gdrive".
     */
    private var dropboxPreference: Preference? = null
    private var gdrivePreference: Preference? = null
    private var bingKeyPreference : EditTextPreference? = null
    /**
     * Captured in onCreate and passed to Auth when the Dropbox flow starts.
     */
    private var hostContext: Context? = null

    /**
     * A null or empty token means Dropbox is not linked, and that one test decides both the title
     * and what a click does.
     */
    private var dropboxToken: String? = null
    // Set while the Dropbox OAuth flow is running, so onResume picks up the new token
    private var awaitingOAuth = false


    /**
     * Must run only after onCreate has set dropboxPreference.
     */
    private fun updateDropboxTitle() {
        if(dropboxToken.isNullOrEmpty()){
            dropboxPreference!!.title = getString(R.string.dropboxConnect)
            dropboxPreference!!.summary = getString(R.string.dropboxConnectSum)
        } else {
            dropboxPreference!!.title = getString(R.string.dropBoxRemove)
            dropboxPreference!!.summary = getString(R.string.dropBoxRemoveSettings)
        }
    }

    /**
     * A null account shows the link texts, and any signed-in account shows the remove texts.
     */
    private fun updateGdriveTitle(account : GoogleSignInAccount?) {
        if(account == null) {
            gdrivePreference!!.title = getString(R.string.txtGDriveLink)
            gdrivePreference!!.summary = getString(R.string.txtGDriveLinkSub)
        } else {
            gdrivePreference!!.title = getString(R.string.gdriveRemove)
            gdrivePreference!!.summary = getString(R.string.gdriveRemoveSettings)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.cloud_pref)
        hostContext = activity

        // The cast throws if the BingMapKey entry is missing or is not an EditTextPreference.
        bingKeyPreference = preferenceScreen.findPreference(getString(R.string.BingMapKey)) as EditTextPreference

        dropboxPreference = preferenceScreen.findPreference("dropbox")

        gdrivePreference = preferenceScreen.findPreference("gdrive")

        // Any non-empty validated key shows the OK text, and the empty default shows the no-key
        // text. This runs only in onCreate, so a key validated later shows up only after the
        // fragment is recreated.
        if (PreferenceStore.getStringPref(R.string.ValidBingMapKey, "").length > 0) {
            bingKeyPreference!!.summary = resources.getString(R.string.txt_bingkeyok)
        } else {
            bingKeyPreference!!.summary = resources.getString(R.string.txt_bingnokey)
        }

        val bingTos = findPreference("bingTOU")

        if (bingTos != null) {
            bingTos.onPreferenceClickListener =
                    object : Preference.OnPreferenceClickListener {
                        override fun onPreferenceClick(preference: Preference?): Boolean {
                            val uri = Uri.parse("http://www.microsoft.com/maps/product/terms.html")
                            val LaunchBrowser = Intent(
                                Intent.ACTION_VIEW, uri
                            )
                            startActivity(LaunchBrowser)
                            return false
                        }
                    }
        }

        val bingAbout = findPreference("bingABOUT")

        if (bingAbout != null) {
            bingAbout.onPreferenceClickListener =
                    object : Preference.OnPreferenceClickListener {
                        override fun onPreferenceClick(preference: Preference?): Boolean {
                            val uri = Uri.parse("http://www.microsoft.com/maps/")
                            val LaunchBrowser = Intent(
                                Intent.ACTION_VIEW, uri
                            )
                            startActivity(LaunchBrowser)

                            return false
                        }
                    }
        }
    }


    override fun onPause() {
        super.onPause()

        // This pairs with the register call in onResume, so the listener is attached only while
        // the screen is in the foreground.
        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()

        // Read once per resume. The click listener below uses this value until the next resume
        // or until the user removes the account.
        var account = GoogleSignIn.getLastSignedInAccount(activity)

        // The listener is replaced on every resume so that it closes over the account read just
        // above.
        gdrivePreference!!.onPreferenceClickListener =
            Preference.OnPreferenceClickListener {


                if(account == null){
                    val driveHelper =  DriveAuthHelper()
                    driveHelper.requestSignIn(activity as Activity)
                } else {
                    AlertDialog.Builder(activity!!)
                        .setTitle(R.string.deleteAreYouSure)
                        .setMessage(R.string.gdriveRemoveAlert)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes) {
                                di, i ->
                            val driveHelper =  DriveAuthHelper()
                            driveHelper.signOut(activity as Activity)
                            // Clearing the captured account makes the next click in this session
                            // start a new sign-in instead of offering removal again.
                            account = null
                           updateGdriveTitle(null)
                        }
                        .setNegativeButton(android.R.string.no, null).show()
                }


                true
            }

        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)

        //Dropbox
        if (!awaitingOAuth) {
            // With no flow pending, the saved token is reloaded; when none is saved it defaults to
            // an empty string.
            dropboxToken = PreferenceStore.getStringPref(R.string.dropboxAccessToken, "")
        } else {
            // On return from the flow, a new token is fetched only if none is cached; a null
            // result from Auth leaves dropboxToken null and saves nothing.
            if (dropboxToken.isNullOrEmpty()) {
                dropboxToken = Auth.getOAuth2Token()
                if (dropboxToken != null) {
                    PreferenceStore.putStringPref(R.string.dropboxAccessToken, dropboxToken!!)
                    val uid = Auth.getUid()
                    if (uid != null) {
                        PreferenceStore.putStringPref(R.string.dropboxUserId, uid)
                    }
                }
            }
            // The flag is cleared whatever the outcome, so the next resume goes back to reading
            // the saved token.
            awaitingOAuth = false
        }

        dropboxPreference!!.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            if (dropboxToken.isNullOrEmpty()) {
                // Set before leaving for the OAuth flow so that the onResume on return takes the
                // Auth branch.
                awaitingOAuth = true
                // The stored app key carries a three-character prefix
                val appKey = getString(R.string.dropbox_id).substring(3)
                Auth.startOAuth2Authentication(hostContext!!, appKey)
            } else {
                AlertDialog.Builder(activity!!)
                    .setTitle(R.string.deleteAreYouSure)
                    .setMessage(R.string.dropBoxRemoveAlert)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes) {
                            di, i ->
                        dropboxToken = null
                        PreferenceStore.putStringPref(R.string.dropboxAccessToken, "")
                        dropboxPreference!!.title = getString(R.string.dropboxConnect)
                        dropboxPreference!!.summary = getString(R.string.dropboxConnectSum)
                    }
                    .setNegativeButton(android.R.string.no, null).show()

            }

            true
        }

        // The titles are refreshed last, once this resume has settled the token and the account.
        updateDropboxTitle()
        updateGdriveTitle(account)
    }

    /**
     * The body is empty, so registering this listener triggers no action when a preference
     * changes.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
    }
}

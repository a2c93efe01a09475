/*
 * Header-based settings activity that lists screens from preference_headers and opens only the
 * fragment classes accepted by isValidFragment. Each accepted screen sets its own action-bar
 * subtitle, and Back clears it. The activity also completes Google Drive sign-in: a
 * REQUEST_CODE_SIGN_IN result with RESULT_OK becomes an account, and the Drive service is then
 * initialised. Except in standalone flavors or when Config.enabled is true, it keeps a
 * BillingHelper in MapitApp.accessors.layerCache. The ConfirmDialog callback uses that helper to
 * buy a subscription.
 */
package com.elnono.spatial.settings

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.preference.PreferenceActivity
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.ActionBar
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.elnono.spatial.BuildConfig
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.config.BillingHelper
import com.elnono.spatial.config.Config
import com.elnono.spatial.config.ConfirmDialog
import com.elnono.spatial.sync.model.DriveAuthHelper
import com.elnono.spatial.utilities.MapUtils

class SettingsActivity : DelegatingPreferenceActivity(), ConfirmDialog.Listener {

    /**
     * Saved by onBuildHeaders so that onConfigurationChanged can reload the headers into the same
     * list.
     */
    private var headers: MutableList<PreferenceActivity.Header>? = null
    /**
     * Set in onCreate; every use is null-safe, so without an action bar the subtitles are simply
     * not set.
     */
    private var actionBar : ActionBar? = null
    private val TAG = "SettingsActivity"

    /**
     * On success, DriveAuthHelper initialises the Drive service with this activity; on failure the
     * exception is only logged.
     */
    private fun handleSignInResult(result: Intent) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
            .addOnSuccessListener {
                Log.e(TAG, "Signed in as " + it.email)
                DriveAuthHelper().initDriveService(this)

                Log.d(TAG, "handleSignInResult: " + MapitApp.accessors + ".driveServiceHelper")
            }
            .addOnFailureListener        { exception ->
                Log.e(
                    TAG,
                    "Unable to sign in.",
                    exception
                )
            }
    }


    /**
     * Action 1 means buy: layerCache is created first if it is missing, then a purchase is
     * started, passing confirmId through. Any other action behaves like pressing Back.
     */
    override fun onChoice(confirmId: Int, confirmAction: Int) {

        if (confirmAction == 1) {
            if (MapitApp.accessors.layerCache == null) {
               val cacheHelper = BillingHelper.factory
                    .getOrCreate(this.application)
                MapitApp.accessors.layerCache = cacheHelper
            }

            MapitApp.accessors.layerCache!!.purchaseSubscription(
                this,
                confirmId
            )
        } else {
            onBackPressed()
        }
    }

    /**
     * Only these nine classes are accepted. Each match also sets the subtitle as a side effect, so
     * the subtitle follows the last class checked. Any other name returns false.
     */
    override fun isValidFragment(fragmentName: String?): Boolean {

        if (GeneralSettingsFragment::class.java.name == fragmentName) {
            actionBar?.subtitle = getString(R.string.pref_0)
            return true
        }
        if (AboutFragment::class.java.name == fragmentName) {
            actionBar?.subtitle = getString(R.string.txt_about)
            return true
        }
        if (UnitsSettingsFragment::class.java.name == fragmentName) {
            actionBar?.subtitle = getString(R.string.unitsSettings)
            return true
        }
        if (ExternalGPSFragment::class.java.name == fragmentName) {
            actionBar?.subtitle = getString(R.string.externalBTGPS)


            // The fragment is allowed either way; the subscription dialog is added only when
            // Config.enabled is false and the dual_pane boolean resource is false.
            if (!Config.enabled && !resources.getBoolean(R.bool.dual_pane))
                MapUtils.showSubscriptionDialogLegacy(fragmentManager)

            return true
        }
        if (SurveySettingsFragment::class.java.name == fragmentName) {
            actionBar?.subtitle = getString(R.string.surveySettings)
            return true
        }
        if (MiscellaneousSettingsFragment::class.java.name == fragmentName) {
            actionBar?.subtitle = getString(R.string.miscellaneous_settings)
            return true
        }
        if (RemoteExport::class.java.name == fragmentName) {
            actionBar?.subtitle = getString(R.string.remoteExport)
            return true
        }
        if (CloudSettingsFragment::class.java.name == fragmentName) {
            actionBar?.subtitle = getString(R.string.cloudAccounts)
            return true
        }
        if (CreditsFragment::class.java.name == fragmentName) {
            actionBar?.subtitle = getString(R.string.txt_Credits)
            return true
        }
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Only the Drive sign-in code is handled; data!! assumes an intent is present with
            // RESULT_OK, and other codes go only to super.
            DriveAuthHelper.REQUEST_CODE_SIGN_IN -> {
                Log.i("Field App GDRIVE", "Sign in request code")
                if (resultCode == Activity.RESULT_OK) {
                    Log.e("Field App GDRIVE", "Signed in successfully.")
                   handleSignInResult(data!!)
                }
            }
        }
    }


    override fun onBackPressed() {

        // Cleared before the super call so the screen reached by going back shows no screen name.
        actionBar?.subtitle = ""

        super.onBackPressed()
    }


    override fun onBuildHeaders(target: MutableList<PreferenceActivity.Header>) {
        headers = target
        loadHeadersFromResource(R.xml.preference_headers, target)
        for (header in target) {
            if (header.titleRes == R.string.cloudAccounts) {
                break
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Headers are invalidated and reloaded into the saved list, but only once onBuildHeaders
        // has run at least once.
        if (headers != null) {
            invalidateHeaders()
            loadHeadersFromResource(R.xml.preference_headers, headers!!)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Cached for the subtitle changes made in isValidFragment and onBackPressed.
        this.actionBar = this.getSupportActionBar()

        actionBar?.setDisplayHomeAsUpEnabled(true)

        actionBar?.setDisplayShowHomeEnabled(true)

        actionBar?.title = getString(R.string.app_name_short) + " " + getString(R.string.action_settings)


        // The billing helper is set up eagerly unless this is a standalone flavor or
        // Config.enabled is true; getOrCreate is called only when none is stored yet.
        if (! (BuildConfig.FLAVOR == "spatialStandalone" || BuildConfig.FLAVOR == "spatialStandaloneSK" || Config.enabled)) {
            if (MapitApp.accessors.layerCache == null) {
             val cacheHelper = BillingHelper.factory
                    .getOrCreate(this.application)

                MapitApp.accessors.layerCache = cacheHelper
            }
        }


    }

    override fun onNavigateUp(): Boolean {
        // Runs the Back handling (subtitle reset and super back) before the default up navigation.
        onBackPressed()
        return super.onNavigateUp()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The action-bar home button is treated like Back and reported as consumed.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}

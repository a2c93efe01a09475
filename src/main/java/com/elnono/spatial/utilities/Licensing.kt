package com.elnono.spatial.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.elnono.spatial.R

/**
 * Licence handling: the licence token kept in the preferences, the licence request e-mail and
 * the restart after a licence was scanned.
 */
class Licensing {

    object LicenceManager {

        /**
         * Key of the licence token in pref l_info. None is issued with this code: the token can
         * be neither made nor read, so the licence check stays closed.
         */
        val pemKey: String = ""

        // same object, as callers reach it through LicenceManager.instance
        val instance get() = this

        // position of the licence type chosen in the request dialog (0 = first type)
        private var licenceType = 0

        fun setLicenceType(type: Int) {
            licenceType = type
        }

        /** Stores a scanned licence token where the licence check reads it. */
        fun saveLicence(licence: String) {
            PreferenceStore.putStringPref(R.string.l_info, licence)
        }

        /** Restarts the app from its launch activity so the licence check runs again. */
        fun restartApp(activity: Activity) {
            val intent = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                activity.startActivity(intent)
            }
            activity.finishAffinity()
        }

        /** An e-mail to the contact address asking for a licence of the chosen type for this device. */
        fun createLicenceEmail(context: Context): Intent {
            val types = arrayOf(context.getString(R.string.L_licenceType_1a), context.getString(R.string.L_licenceType_2a))
            val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(context.getString(R.string.contact_email)))
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.requestLicenceNow) + ": " + types[licenceType.coerceIn(0, types.size - 1)])
            intent.putExtra(Intent.EXTRA_TEXT, "Device ID: " + deviceId)
            return intent
        }
    }
}

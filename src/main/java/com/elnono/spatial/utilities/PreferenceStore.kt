/*
 * Reads and writes typed values in the default SharedPreferences of MapitApp.mapActivity, using
 * resolveKeyName to turn a string resource id into the key. Each call looks the preferences up
 * again, so MapitApp.mapActivity must be set before any of them runs, or the !! throws.
 */
package com.elnono.spatial.utilities

import android.content.Context
import android.preference.PreferenceManager
import com.elnono.spatial.MapitApp

class PreferenceStore {
    companion object{
        fun getBooleanPref(keyId: Int, defaultValue: Boolean): Boolean {
            // Only the boolean getter catches failures: a missing activity, an unknown resource id
            // or a value stored under another type gives defaultValue instead of an exception.
            return try {
                PreferenceManager.getDefaultSharedPreferences(MapitApp.mapActivity!!)
                    .getBoolean(resolveKeyName(MapitApp.mapActivity!!, keyId), defaultValue)
            } catch (e: Exception) {
                defaultValue
            }
        }

        fun getFloatPref(keyId: Int, defaultValue: Float): Float {
            // This getter and the ones below pass such exceptions on to the caller.
            return PreferenceManager.getDefaultSharedPreferences(MapitApp.mapActivity!!)
                .getFloat(resolveKeyName(MapitApp.mapActivity!!, keyId), defaultValue)
        }

        fun getIntPref(keyId: Int, defaultValue: Int): Int {
            return PreferenceManager.getDefaultSharedPreferences(MapitApp.mapActivity!!)
                .getInt(resolveKeyName(MapitApp.mapActivity!!, keyId), defaultValue)
        }

        fun resolveKeyName(context: Context, keyId: Int): String {
            // Key names are the strings behind the resource ids, so a key follows its string
            // resource.
            return context.getString(keyId)
        }

        fun getLongPref(keyId: Int, defaultValue: Long): Long {
            return PreferenceManager.getDefaultSharedPreferences(MapitApp.mapActivity!!)
                .getLong(resolveKeyName(MapitApp.mapActivity!!, keyId), defaultValue)
        }

        fun getStringPref(keyId: Int, defaultValue: String): String {
            return PreferenceManager.getDefaultSharedPreferences(MapitApp.mapActivity!!)
                .getString(resolveKeyName(MapitApp.mapActivity!!, keyId), defaultValue)
                ?:""
        }

        fun putBooleanPref(keyId: Int, value: Boolean) {
            val editor = PreferenceManager.getDefaultSharedPreferences(MapitApp.mapActivity!!).edit()
            editor.putBoolean(resolveKeyName(MapitApp.mapActivity!!, keyId), value)
            // commit writes synchronously and blocks until the value is stored, so a read right
            // after sees it; its success result is ignored.
            editor.commit()
        }

        fun putFloatPref(keyId: Int, value: Float) {
            val editor = PreferenceManager.getDefaultSharedPreferences(MapitApp.mapActivity!!).edit()
            editor.putFloat(resolveKeyName(MapitApp.mapActivity!!, keyId), value)
            editor.commit()
        }

        fun putIntPref(keyId: Int, value: Int) {
            val editor = PreferenceManager.getDefaultSharedPreferences(MapitApp.mapActivity!!).edit()
            editor.putInt(resolveKeyName(MapitApp.mapActivity!!, keyId), value)
            editor.commit()
        }

        fun putLongPref(keyId: Int, value: Long) {
            val editor = PreferenceManager.getDefaultSharedPreferences(MapitApp.mapActivity!!).edit()
            editor.putLong(resolveKeyName(MapitApp.mapActivity!!, keyId), value)
            editor.commit()
        }

        fun putStringPref(keyId: Int, value: String) {
            val editor = PreferenceManager.getDefaultSharedPreferences(MapitApp.mapActivity!!).edit()
            editor.putString(resolveKeyName(MapitApp.mapActivity!!, keyId), value)
            editor.commit()
        }

    }

}

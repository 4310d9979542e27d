/*
 * Reads and writes single boolean and string values in the default SharedPreferences; writes use
 * apply, so the in-memory value changes at once while the disk write is queued.
 */
package com.veldevan.lizy.utils

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * Voice settings in the default SharedPreferences (shared with the app and the trip recorder).
 */
object PrefUtils {

    fun getBooleanPreference(context: Context, key: String, defaultValue: Boolean): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue)

    fun setBooleanPreference(context: Context, key: String, value: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply()
    }

    /**
     * Returns null when the key was never set.
     */
    fun getStringPreference(context: Context, key: String): String? =
        PreferenceManager.getDefaultSharedPreferences(context).getString(key, null)

    /**
     * Putting null for a key removes it.
     */
    fun setStringPreference(context: Context, key: String, value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply()
    }
}

/*
 * Static helpers over the default SharedPreferences, plus a placeholder formatter. Each getter and
 * setter looks up the default preferences for the given context on every call, with no caching.
 * Setters use apply(), so the new value is visible at once while the disk write follows later.
 */
package com.veldevan.mhub.utils

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * Preferences of the SDK (default SharedPreferences, shared with RecordTripService and the app) and
 * message formatting.
 */
object SmartDriveUtils {

    @JvmOverloads
    fun getBooleanPreference(context: Context, key: String, defaultValue: Boolean = false): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue)

    fun setBooleanPreference(context: Context, key: String, value: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply()
    }

    @JvmOverloads
    fun getIntPreference(context: Context, key: String, defaultValue: Int = 0): Int =
        PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue)

    fun setIntPreference(context: Context, key: String, value: Int) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply()
    }

    @JvmOverloads
    fun getFloatPreference(context: Context, key: String, defaultValue: Float = 0f): Float =
        PreferenceManager.getDefaultSharedPreferences(context).getFloat(key, defaultValue)

    fun setFloatPreference(context: Context, key: String, value: Float) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(key, value).apply()
    }

    /**
     * One item replaces every "%"; several items replace numbered placeholders ("1% at 2%").
     */
    fun formatString(stringToFormat: String, items: Array<out String?>): String {
        var output = stringToFormat
        // With one item, every bare % is replaced, including those in numbered placeholders: "1%
        // at 2%" with ["x"] gives "1x at 2x".
        if (items.size == 1) {
            output = stringToFormat.replace("%", items[0] ?: "")
        } else {
            // Otherwise placeholder i+1% takes items[i] and null items become empty: "1% at 2%"
            // with ["A", "B"] gives "A at B", and an empty array returns the input unchanged.
            for (i in items.indices) {
                output = output.replace("${i + 1}%", items[i] ?: "")
            }
        }
        return output
    }
}

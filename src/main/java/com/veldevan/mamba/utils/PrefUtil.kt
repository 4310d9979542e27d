/*
 * Wraps the app's default shared preferences in typed properties for first-run, config type,
 * tracking and beacon values, plus generic key-based getters and setters. Every access fetches the
 * preferences again from MyApp.context, so that context must be set before any use. The typed
 * property setters and setBoolean write with commit, which blocks until the value is saved.
 * setString and setFloat use apply, which saves in the background.
 */
package com.veldevan.mamba.utils

import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.veldevan.mamba.MyApp
import com.veldevan.mamba.com.scope.mamba.utils.ConfigType

object PrefUtil {

    private const val PREF_FIRST_RUN = "PREF_FIRST_RUN"
    private const val PREF_CONFIG_TYPE = "PREF_CONFIG_TYPE"
    private const val PREF_TRACKING_URL = "PREF_TRACKING_URL"
    private const val PREF_TRACKING_NUMBER = "PREF_TRACKING_NUMBER"
    private const val PREF_BEACON_ORDER_ADDRESS = "PREF_BEACON_ORDER_ADDRESS"

    private val prefs: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(MyApp.context)

    /**
     * A missing value reads as an empty string, never null.
     */
    var beaconOrderAddress: String
        get() = prefs.getString(PREF_BEACON_ORDER_ADDRESS, "")?:""
        set(value) {
            prefs.edit().putString(PREF_BEACON_ORDER_ADDRESS, value).commit()
        }

    var trackingNumber: String?
        get() = prefs.getString(PREF_TRACKING_NUMBER, null)
        set(value) {
            prefs.edit().putString(PREF_TRACKING_NUMBER, value).commit()
        }

    var trackingUrl: String
        get() = prefs.getString(PREF_TRACKING_URL, "https://www.chronopost.fr/tracking-no-cms/suivi-page?op=&langue=fr&listeNumerosLT=")?.let {
            if (it.isNullOrEmpty()) "https://www.chronopost.fr/tracking-no-cms/suivi-page?op=&langue=fr&listeNumerosLT=" else it
        } ?: "https://www.chronopost.fr/tracking-no-cms/suivi-page?op=&langue=fr&listeNumerosLT="
        set(value) {
            prefs.edit().putString(PREF_TRACKING_URL, value).commit()
        }

    /**
     * Reads true until something stores false.
     */
    var isFirstRunObd: Boolean
        get() = prefs.getBoolean(PREF_FIRST_RUN, true)
        set(value) {
            prefs.edit().putBoolean(PREF_FIRST_RUN, value).commit()
        }

    var configType: ConfigType?
        @JvmName("configTypeOrNull") get() = getString(PREF_CONFIG_TYPE, ConfigType.UBI.name)?.let { ConfigType.valueOf(it) }
        /**
         * Storing null passes null to putString, which removes the key, so the next read yields
         * UBI again.
         */
        @JvmName("storeConfigType") set(value) = setString(PREF_CONFIG_TYPE, value?.name)

    // Accessor forms the callers use; the getter above never gives null (UBI by default).
    fun getConfigType(): ConfigType = configType!!
    fun setConfigType(value: ConfigType?) { configType = value }

    fun setBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).commit()
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean {
        return prefs.getBoolean(key, defValue)
    }

    fun setString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }

    fun getString(key: String): String? {
        return prefs.getString(key, null)
    }

    fun getString(key: String, defaultValue: String? = null): String? {
        return prefs.getString(key, defaultValue)
    }

    fun getFloat(key: String, defaultValue: Float): Float {
        return prefs.getFloat(key, defaultValue)
    }

    fun setFloat(key: String, value: Float) {
        prefs.edit().putFloat(key, value).apply()
    }
}

/*
 * Gives typed getters and setters over the app's default SharedPreferences, for scan periods,
 * required managers, error flags with their timestamps, firmware details and an emergency number.
 * One shared instance is built lazily from the first Context passed in. Every accessor looks the
 * preferences up again and reads them directly, and every write goes through an editor with apply.
 * Values that were never saved fall back to fixed defaults: -1 or 0 for longs, false for booleans,
 * an empty string for strings and an empty list for the manager set.
 */
package com.veldevan.ibeacons.util

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

class iBFPrefUtil(val context: Context) {

    companion object {

        /**
         * The volatile field plus the second null check inside synchronized mean that concurrent
         * first calls build a single instance. The Context given on that first call is kept, and
         * contexts passed on later calls are ignored.
         */
        @Volatile private var INSTANCE: iBFPrefUtil? = null

        fun getInstance(context: Context): iBFPrefUtil =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: iBFPrefUtil(context).also {
                    INSTANCE = it
                }
            }
    }

    private fun getPrefs(): SharedPreferences {
        // The preferences are looked up on every access instead of being cached in a field.
        return PreferenceManager.getDefaultSharedPreferences(context)
    }

    fun saveLong(key: String, value: Long) {
        // apply updates the in-memory values at once and writes them to disk in the background, so
        // a read straight after the write already sees the new value.
        getPrefs().edit().putLong(key, value).apply()
    }

    fun saveBoolean(key: String, value: Boolean) {
        getPrefs().edit().putBoolean(key, value).apply()
    }

    fun getLong(key: String, default: Long? = null) : Long {
        // A null default becomes -1. The scan period getters pass no default and therefore return
        // -1 for a key never saved, while the timestamp getters pass 0.
        return getPrefs().getLong(key, default ?: -1)
    }

    fun getBoolean(key: String, default: Boolean = false) : Boolean {
        return getPrefs().getBoolean(key, default)
    }

    fun getString(@Suppress("SameParameterValue") key: String, default: String?): String? {
        return getPrefs().getString(key, default)
    }

    // general preferences

    var useCustomScanPeriods : Boolean
        get() {
            return getPrefs().getBoolean("PREF_USE_CUSTOM_SCAN_PERIODS", false)
        }
        set(value) {
            getPrefs().edit().putBoolean("PREF_USE_CUSTOM_SCAN_PERIODS", value).apply()
        }

    // bluetooth scanning

    var requiredBluetoothManagers : List<String>
        get() {
            // Stored as a string set, so duplicates collapse (for example, "a", "a", "b" reads
            // back as two items). The read order need not match the order written, and an unset
            // key gives an empty list.
            return getPrefs().getStringSet("PREF_REQUIRED_BLUETOOTH_MANAGERS", mutableSetOf<String>())?.toList() ?: listOf()
        }
        set(value) {
            getPrefs().edit().putStringSet("PREF_REQUIRED_BLUETOOTH_MANAGERS", value.toSet()).apply()
        }

    /**
     * Reads -1 rather than a duration until a value is saved, and the same holds for the three
     * scan periods below.
     */
    var foregroundScanPeriod : Long
        get() = getLong("PREF_FOREGROUND_SCAN_PERIOD")
        set(value) {
            saveLong("PREF_FOREGROUND_SCAN_PERIOD", value)
        }

    var foregroundBetweenScanPeriod : Long
        get() = getLong("PREF_FOREGROUND_BETWEEN_SCAN_PERIOD")
        set(value) {
            saveLong("PREF_FOREGROUND_BETWEEN_SCAN_PERIOD", value)
        }

    var backgroundScanPeriod : Long
        get() = getLong("PREF_BACKGROUND_SCAN_PERIOD")
        set(value) {
            saveLong("PREF_BACKGROUND_SCAN_PERIOD", value)
        }

    var backgroundBetweenScanPeriod : Long
        get() = getLong("PREF_BACKGROUND_BETWEEN_SCAN_PERIOD")
        set(value) {
            saveLong("PREF_BACKGROUND_BETWEEN_SCAN_PERIOD", value)
        }

    // emergency button

    fun getEmergencyButtonNumber(): String {
        // A missing key and a stored null both come back as an empty string, and the firmware
        // getters below follow the same rule.
        return getString("PREF_EMERGENCY_BUTTON_CALL_NUMBER", "") ?: ""
    }

    // firmware

    val firmwareFileUriString: String
        get() = getString("PREFERENCES_FIRMWARE_FILE_URI", "") ?: ""

    val firmwareHardwareRevision: String
        get() = getString("PREFERENCES_FIRMWARE_HARDWARE_REVISION", "") ?: ""

    val firmwareManufacturer: String
        get() = getString("PREFERENCES_FIRMWARE_MANUFACTURER", "") ?: ""

    val firmwareRevision: String
        get() = getString("PREFERENCES_FIRMWARE_REVISION", "") ?: ""

    // tracker errors

    var bluetoothTurnedOffTimestamp : Long
        get() = getLong("PREF_BLUETOOTH_OFF_TIMESTAMP", 0L)
        set(value) {
            // Each of these timestamps reads 0 until it is saved, so a reading of 0 means nothing
            // has been recorded.
            saveLong("PREF_BLUETOOTH_OFF_TIMESTAMP", value)
        }

    var locationPermissionsOffTimestamp : Long
        get() = getLong("PREF_LOCATION_PERMISSIONS_OFF_TIMESTAMP", 0L)
        set(value) {
            saveLong("PREF_LOCATION_PERMISSIONS_OFF_TIMESTAMP", value)
        }

    var locationServicesOffTimestamp : Long
        get() = getLong("PREF_LOCATION_SERVICES_OFF_TIMESTAMP", 0L)
        set(value) {
            saveLong("PREF_LOCATION_SERVICES_OFF_TIMESTAMP", value)
        }

    /**
     * These error flags read false until they are first saved.
     */
    var shouldShowBluetoothWasOffError : Boolean
        get() = getBoolean("PREF_SHOULD_SHOW_BLUETOOTH_WAS_OFF_ERROR")
        set(value) {
            saveBoolean("PREF_SHOULD_SHOW_BLUETOOTH_WAS_OFF_ERROR", value)
        }

    var shouldShowLocationServicesWereOffError : Boolean
        get() = getBoolean("PREF_SHOULD_SHOW_LOCATION_SERVICES_WERE_OFF_ERROR")
        set(value) {
            saveBoolean("PREF_SHOULD_SHOW_LOCATION_SERVICES_WERE_OFF_ERROR", value)
        }

    var shouldShowLocationPermissionsWereOffError : Boolean
        get() = getBoolean("PREF_SHOULD_SHOW_LOCATION_PERMISSIONS_WERE_OFF_ERROR")
        set(value) {
            saveBoolean("PREF_SHOULD_SHOW_LOCATION_PERMISSIONS_WERE_OFF_ERROR", value)
        }

    // incident events

    var readIncidentEvents : Boolean
        get() {
            // Reads false until it is first saved.
            return getBoolean("PREFERENCES_READ_INCIDENT_EVENTS")
        }
        set(value) {
            saveBoolean("PREFERENCES_READ_INCIDENT_EVENTS", value)
        }

    // bluetooth permissions

    var bluetoothScanPermissionOffTimestamp : Long
        get() = getLong("PREF_BLUETOOTH_SCAN_PERMISSION_OFF_TIMESTAMP", 0L)
        set(value) {
            saveLong("PREF_BLUETOOTH_SCAN_PERMISSION_OFF_TIMESTAMP", value)
        }

    /**
     * Like the other timestamps, this reads 0 when it has never been set.
     */
    var bluetoothConnectPermissionOffTimestamp : Long
        get() = getLong("PREF_BLUETOOTH_CONNECT_PERMISSION_OFF_TIMESTAMP", 0L)
        set(value) {
            saveLong("PREF_BLUETOOTH_CONNECT_PERMISSION_OFF_TIMESTAMP", value)
        }

}

/*
 * Typed accessors over the app's default SharedPreferences: each property reads its key with a
 * fixed default on get and writes it with apply() on set, so the in-memory value changes at once
 * and the disk write happens later. Every PrefUtil instance opens the same default file through
 * the application context, so separate instances share state and need no call order.
 */
package com.veldevan.mhub.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/**
 * Settings of the SDK kept in the default SharedPreferences.
 */
class PrefUtil(context: Context) {

    /**
     * The application context keeps the instance from holding an Activity or Service, and the
     * default file is the same one SmartDriveUtils reads.
     */
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)

    /** m/s; learned by IdleLocationManager. */
    var idleLocationSpeedThreshold: Float
        get() = prefs.getFloat(IDLE_LOCATION_SPEED_THRESHOLD, 3.0f)
        set(value) = prefs.edit().putFloat(IDLE_LOCATION_SPEED_THRESHOLD, value).apply()

    /**
     * Starts at 3.0, like idleLocationSpeedThreshold, until something stores a value; the two are
     * kept under separate keys.
     */
    var idleLocationCalculatedSpeedThreshold: Float
        get() = prefs.getFloat(IDLE_LOCATION_CALCULATED_SPEED_THRESHOLD, 3.0f)
        set(value) = prefs.edit().putFloat(IDLE_LOCATION_CALCULATED_SPEED_THRESHOLD, value).apply()

    /**
     * Reads 0 when nothing was ever stored, meaning no earlier timestamp has been recorded.
     */
    var lastLocationNotificationTimestamp: Long
        get() = prefs.getLong(LAST_LOCATION_NOTIFICATION_TIMESTAMP, 0L)
        set(value) = prefs.edit().putLong(LAST_LOCATION_NOTIFICATION_TIMESTAMP, value).apply()

    var lastLocationPermissionNotificationTimestamp: Long
        get() = prefs.getLong(LAST_LOCATION_PERMISSION_NOTIFICATION_TIMESTAMP, 0L)
        set(value) = prefs.edit().putLong(LAST_LOCATION_PERMISSION_NOTIFICATION_TIMESTAMP, value).apply()

    /** Daily reminder about old unsent trips (NotificationService). */
    var checkForOldTrips: Boolean
        get() = prefs.getBoolean(CHECK_FOR_OLD_TRIPS, false)
        set(value) = prefs.edit().putBoolean(CHECK_FOR_OLD_TRIPS, value).apply()

    /**
     * Null when never stored; putString with null removes the key, so the getter returns null
     * again.
     */
    var elevationApiKey: String?
        get() = prefs.getString(ELEVATION_API_KEY, null)
        set(value) = prefs.edit().putString(ELEVATION_API_KEY, value).apply()

    var staticMapsApiKey: String?
        get() = prefs.getString(STATIC_MAPS_API_KEY, null)
        set(value) = prefs.edit().putString(STATIC_MAPS_API_KEY, value).apply()

    /**
     * The package prefix keeps these keys apart from other entries in the shared default
     * preferences file.
     */
    companion object {
        private const val IDLE_LOCATION_SPEED_THRESHOLD = "com.veldevan.mhub.IDLE_LOCATION_SPEED_THRESHOLD"
        private const val IDLE_LOCATION_CALCULATED_SPEED_THRESHOLD = "com.veldevan.mhub.IDLE_LOCATION_CALCULATED_SPEED_THRESHOLD"
        private const val LAST_LOCATION_NOTIFICATION_TIMESTAMP = "com.veldevan.mhub.LAST_LOCATION_NOTIFICATION_TIMESTAMP"
        private const val LAST_LOCATION_PERMISSION_NOTIFICATION_TIMESTAMP = "com.veldevan.mhub.LAST_LOCATION_PERMISSION_NOTIFICATION_TIMESTAMP"
        private const val CHECK_FOR_OLD_TRIPS = "com.veldevan.mhub.CHECK_FOR_OLD_TRIPS"
        private const val ELEVATION_API_KEY = "com.veldevan.mhub.ELEVATION_API_KEY"
        private const val STATIC_MAPS_API_KEY = "com.veldevan.mhub.STATIC_MAPS_API_KEY"
    }
}

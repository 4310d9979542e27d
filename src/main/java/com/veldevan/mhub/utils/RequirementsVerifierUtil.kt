/*
 * Watches two conditions, whether device location is switched on and whether the app holds
 * location permission, and shows or clears a local notification for each. start() checks
 * permission every 30 seconds on the supplied handler. It also registers a receiver for
 * provider-change broadcasts, which are debounced by 2 seconds before location settings are
 * rechecked. Each check keeps the time of its last shown notification in PrefUtil, where 0 means
 * none is shown. A failing condition therefore notifies at once, then repeats at most once a day
 * while it lasts, and the time resets to 0 once the condition holds. stop() must only follow
 * start().
 */
package com.veldevan.mhub.utils

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Message

import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

import com.veldevan.common.utils.NotificationUtil
import com.veldevan.mhub.R
import com.veldevan.mhub.app.RecordTripService

import java.util.Objects
import java.util.concurrent.TimeUnit

import timber.log.Timber

/**
 * The given handler runs the permission poll, so checkLocationPermissions executes on that
 * handler's thread.
 */
class RequirementsVerifierUtil(val context: Context, val handler: Handler) {
    private val notificationUtil: NotificationUtil = NotificationUtil(context)
    private val prefUtil = PrefUtil(context)


    /**
     * Reposts itself after every run, so one post keeps it repeating every 30 seconds until stop()
     * removes it.
     */
    private val checkLocationPermissionChangesRunnable: Runnable = object : Runnable {
        override fun run() {
            checkLocationPermissions()
            handler.postDelayed(this, TimeUnit.SECONDS.toMillis(30))
        }
    }

    /**
     * The Handler(Callback) constructor binds to the calling thread's Looper, so this class must
     * be constructed on a thread that has one; returning true marks every message as handled.
     */
    private var locationBroadcastHandler: Handler =
        Handler(Handler.Callback { msg: Message ->
            if (msg.what == 1) {
                handler.removeMessages(1)
                checkLocationSettings()
            }
            true
        })

    /**
     * Each broadcast cancels any pending message 1 and schedules a new one 2000 ms later, so
     * broadcasts at 0, 500 and 1200 ms lead to a single check at 3200 ms.
     */
    private val locationBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (LocationManager.PROVIDERS_CHANGED_ACTION == intent.action) {
                locationBroadcastHandler.removeMessages(1)
                locationBroadcastHandler.sendEmptyMessageDelayed(
                    1,
                    2000
                )
            }
        }
    }

    fun start() {
        // The permission check runs on the handler's next turn, while the settings check below
        // runs synchronously now.
        handler.post(checkLocationPermissionChangesRunnable) // Simulating broadcast for Permissions
        checkLocationSettings()

        val filter = IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
        filter.addAction("android.intent.action.PROVIDER_CHANGED")
        context.registerReceiver(locationBroadcastReceiver, filter)
    }

    fun stop() {
        handler.removeCallbacks(checkLocationPermissionChangesRunnable)
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so stop() is valid once per start().
        context.unregisterReceiver(locationBroadcastReceiver)
    }


    /**
     * Strictly more than 24 hours: a notification sent at T gives false at exactly T+24h and true
     * one millisecond later.
     */
    private fun notificationTimeoutPassed(lastPushTimeStamp: Long): Boolean {
        return (System.currentTimeMillis() - lastPushTimeStamp
                > TimeUnit.DAYS.toMillis(1))
    }


    private fun checkLocationSettings() {
        // Throws NullPointerException if the location service is unavailable.
        val locationManager =
            Objects.requireNonNull(context.getSystemService(Context.LOCATION_SERVICE)) as LocationManager

        val locationEnabled = LocationManagerCompat.isLocationEnabled(locationManager)
        Timber.i("checkLocationSettings(), locationEnabled: $locationEnabled")

        if (locationEnabled) {
            // Resetting to 0 makes the next time location is found off notify immediately instead
            // of waiting a day.
            prefUtil.lastLocationNotificationTimestamp = 0L
            removeLocationServicesNotification()
        } else {
            val lastLocationNotificationTimestamp = prefUtil.lastLocationNotificationTimestamp
            if (lastLocationNotificationTimestamp == 0L) {
                sendLocationServicesOffNotification()

            } else if (notificationTimeoutPassed(lastLocationNotificationTimestamp)) {
                // A day has passed with location still off, so the old notification is cleared, a
                // new one is posted and the timestamp is renewed.
                removeLocationServicesNotification()
                sendLocationServicesOffNotification()
            }

        }
    }

    private fun isLocationPermissionAllowed(): Boolean {
        // On Android 10 (Q) and later only background location is checked, earlier only fine
        // location.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        } else {
            Manifest.permission.ACCESS_FINE_LOCATION
        }
        val permissionCheckResult = ContextCompat.checkSelfPermission(context, permission)
        return permissionCheckResult == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Same flow as checkLocationSettings, using the permission notification and its own stored
     * timestamp.
     */
    private fun checkLocationPermissions() {
        val permissionsAllowed = isLocationPermissionAllowed()
        Timber.i("SDF checkLocationPermissions(), permissionsAllowed: $permissionsAllowed")

        if (permissionsAllowed) {
            prefUtil.lastLocationPermissionNotificationTimestamp = 0L
            removeLocationPermissionNotification()
        } else {
            val lastLocationPermissionNotificationTimestamp = prefUtil.lastLocationPermissionNotificationTimestamp
            if (lastLocationPermissionNotificationTimestamp == 0L) {
                sendLocationPermissionsNotGrantedNotification()

            } else if (notificationTimeoutPassed(lastLocationPermissionNotificationTimestamp)) {
                removeLocationPermissionNotification()
                sendLocationPermissionsNotGrantedNotification()
            }
        }
    }


    private fun sendLocationServicesOffNotification() {
        Timber.i("Showing Location services off notification")
        val title: String = context.getString(R.string.app_name)
        val message: String = context.getString(R.string.location_services_off_notification_body)


        val resultIntent = Intent(context, RecordTripService::class.java)
        notificationUtil.sendLocalNotification(resultIntent, NotificationUtil.LOCAL_LOCATION_SERVICES_NOTIFICATION_ID, "LOCAL_LOCATION_SERVICES_NOTIFICATION_TYPE",
            title, message, false, false)
        // This send time is what notificationTimeoutPassed measures against on later checks.
        prefUtil.lastLocationNotificationTimestamp = System.currentTimeMillis()

    }

    private fun removeLocationServicesNotification() {
        notificationUtil.clearNotifications(NotificationUtil.LOCAL_LOCATION_SERVICES_NOTIFICATION_ID)
    }

    private fun sendLocationPermissionsNotGrantedNotification() {
        Timber.i("Showing Location permissions not granted notification")
        val title: String = context.getString(R.string.app_name)
        val message: String = context.getString(R.string.location_permission_off_notification_body)


        val resultIntent = Intent(context, RecordTripService::class.java)
        notificationUtil.sendLocalNotification(resultIntent,
            NotificationUtil.LOCAL_LOCATION_PERMISSIONS_NOTIFICATION_ID,
            "LOCAL_LOCATION_PERMISSIONS_NOTIFICATION_TYPE",
            title, message, false, false)
        // This send time is what notificationTimeoutPassed measures against on later permission
        // checks.
        prefUtil.lastLocationPermissionNotificationTimestamp = System.currentTimeMillis()

    }

    private fun removeLocationPermissionNotification() {
        notificationUtil.clearNotifications(NotificationUtil.LOCAL_LOCATION_PERMISSIONS_NOTIFICATION_ID)
    }


}

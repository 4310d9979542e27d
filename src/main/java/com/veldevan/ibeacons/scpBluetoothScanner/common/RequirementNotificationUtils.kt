package com.veldevan.ibeacons.scpBluetoothScanner.common

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import androidx.core.content.ContextCompat
import com.veldevan.common.utils.NotificationUtil
import com.veldevan.ibeacons.R
import com.veldevan.ibeacons.scpBluetoothScanner.SCPBluetoothScannerService
import com.veldevan.ibeacons.util.iBFPrefUtil
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * Utils class for showing/dismissing notifications for any error related to requirements.
 * E.g. LOCATION OFF
 * */
class RequirementNotificationUtils(val context: Context) {

    // Handler and Runnable needed to check whether Bluetooth was turned off and one day has passed
    // since Bluetooth has been turned off, then a notification will be sent reminding the user to
    // turn Bluetooth on
    private val handler = Handler()
    /**
     * Hourly loop. After the first reminder the stored timestamp holds the last reminder time, so
     * reminders repeat about daily. If Bluetooth goes off at 10:00 on day 1, the first check after
     * 10:00 on day 2 notifies, and the next one comes after 10:00 on day 3.
     */
    private val bluetoothOffReminderRunnable = object : Runnable {
        override fun run() {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            // A null adapter fails this test and is treated as off.
            if (bluetoothAdapter?.isEnabled == true) {
                prefUtil.bluetoothTurnedOffTimestamp = 0
            } else {
                val timestamp = prefUtil.bluetoothTurnedOffTimestamp
                // Zero means no off time was recorded, e.g. Bluetooth was already off before
                // bluetoothTurnedOff() ran, so no reminder is shown.
                if (timestamp > 0 && oneDayHasPassed(timestamp)) {
                    Timber.i("Showing Bluetooth OFF reminder notification")
                    removeBluetoothOffNotification() // Removing potential old notification
                    sendBluetoothOffNotification()
                    prefUtil.bluetoothTurnedOffTimestamp = System.currentTimeMillis() // Update last notification timestamp
                }
            }

            // Reposted whatever the state. Nothing in this class removes the callback, so the
            // check runs hourly while the handler's thread lives.
            handler.postDelayed(this, TimeUnit.HOURS.toMillis(1))
        }
    }

    private val notificationUtil = NotificationUtil(context)
    private val prefUtil = iBFPrefUtil.getInstance(context)

    init {
        // Must stay after prefUtil and notificationUtil are initialised, because the first run
        // starts at once on a new thread and reads both. Later runs go through handler, whose
        // no-argument constructor binds to the constructing thread's Looper, so this class must be
        // created on a thread that has one.
        setBluetoothOffReminder()
    }

    /**
     * Called when Bluetooth is turned off
     * */
    fun bluetoothTurnedOff() {
        // We set the timestamp for when Bluetooth was off, so if we find it is still off the next
        // day, we notify the user that Bluetooth needs to be turned on
        prefUtil.bluetoothTurnedOffTimestamp = System.currentTimeMillis()
        // Shown straight away; the runnable only repeats it after more than a day.
        sendBluetoothOffNotification()
    }

    /**
     * Called when Bluetooth is turned on
     * */
    fun bluetoothTurnedOn() {
        // Reset any needed value since Bluetooth has been turned on again
        prefUtil.bluetoothTurnedOffTimestamp = 0

        // Dismiss the notification
        removeBluetoothOffNotification()
    }

    /**
     * Called when Location Services state changes
     * */
    fun onLocationServices(isOn: Boolean) {
        Timber.i("On location services changed. Enabled - $isOn")

        if (isOn) {
            prefUtil.locationServicesOffTimestamp = 0
            removeLocationServicesNotification()
        } else {
            val timestamp = prefUtil.locationServicesOffTimestamp
            // Set on every off report, even when no notification goes out.
            prefUtil.shouldShowLocationServicesWereOffError = true

            // Unlike the permission checks, the timestamp here is written by this method, not by
            // the send function.
            if (timestamp == 0L) { // This is the first check since Location is off
                // We set the timestamp for when GPS was off, so if we find it is still off the next
                // day, we notify the user that GPS needs to be turned on
                prefUtil.locationServicesOffTimestamp = System.currentTimeMillis()
                sendLocationServicesOffNotification()
            } else if (
                oneDayHasPassed(timestamp) // One day has passed without turning Location on
            ) {
                Timber.i("Showing LOCATION SERVICES OFF reminder notification")
                removeLocationServicesNotification() // Remove potential old Location Services notification
                sendLocationServicesOffNotification()
                // Update last Location Services off notification timestamp
                prefUtil.locationServicesOffTimestamp = System.currentTimeMillis()
            }
        }
    }

    /**
     * Checks that the Location permissions are granted and notifies the user if they are not
     * */
    fun checkLocationPermissions() {
        val permissionsAllowed = isLocationPermissionAllowed()
        Timber.i("iBF checkLocationPermissions(), permissionsAllowed: $permissionsAllowed")

        if (!permissionsAllowed) {
            // Check if we have already sent a notification that the Location permission has been
            // revoked/not granted
            val timestamp = prefUtil.locationPermissionsOffTimestamp
            prefUtil.shouldShowLocationPermissionsWereOffError = true

            // Zero means no notification yet. sendLocationPermissionsNotGrantedNotification()
            // stores the timestamp, so the next reminder waits more than a day.
            if (timestamp == 0L) { // This is the first check since Location permission has been off
                sendLocationPermissionsNotGrantedNotification()
            } else if (
                oneDayHasPassed(timestamp) // One day has passed without granting Location permissions
            ) {
                Timber.i("Showing LOCATION PERMISSIONS OFF reminder notification - one day passed")
                removeLocationPermissionNotification() // Removing potential old notification
                sendLocationPermissionsNotGrantedNotification()

                // Update last Location Permission off notification timestamp
                prefUtil.locationPermissionsOffTimestamp = System.currentTimeMillis()
            }
        } else {
            // Reset any values related to Location permissions
            prefUtil.locationPermissionsOffTimestamp = 0

            // Dismiss any potential notification left from the past
            removeLocationPermissionNotification()
        }
    }

    /**
     * Checks that the Bluetooth permissions are granted and notifies the user if they are not
     * */
    fun checkBluetoothPermissions() {
        val scanPermissionAllowed = isBluetoothScanPermissionAllowed()
        val connectPermissionAllowed = isBluetoothConnectPermissionAllowed()
        Timber.i("iBF checkBluetoothPermissions(), BLUETOOTH_SCAN: $scanPermissionAllowed BLUETOOTH_CONNECT: $connectPermissionAllowed")

        if (scanPermissionAllowed && connectPermissionAllowed) {
            prefUtil.bluetoothScanPermissionOffTimestamp = 0
            prefUtil.bluetoothConnectPermissionOffTimestamp = 0
            removeBluetoothScanNotification()
            removeBluetoothConnectNotification()
        } else if (!scanPermissionAllowed) {
            val timestamp = prefUtil.bluetoothScanPermissionOffTimestamp
            if (timestamp == 0L) { // This is the first check since Bluetooth scan permission is not granted
                // The send function stores the current time, restarting the one-day window for the
                // next reminder.
                sendBluetoothScanPermissionNotification()
            } else if (oneDayHasPassed(timestamp)) {
                removeBluetoothScanNotification() // Removing potential old notification
                Timber.i("Showing BLUETOOTH_SCAN PERMISSION OFF reminder notification - one day passed")
                sendBluetoothScanPermissionNotification()
            }
        } else { // scan granted, connect still denied: the scan reminder is taken back
            prefUtil.bluetoothScanPermissionOffTimestamp = 0
            removeBluetoothScanNotification()
            val timestamp = prefUtil.bluetoothConnectPermissionOffTimestamp
            if (timestamp == 0L) { // This is the first check since Bluetooth connect permission is not granted
                sendBluetoothConnectPermissionNotification()
            } else if (oneDayHasPassed(timestamp)) {
                removeBluetoothConnectNotification() // Removing potential old notification
                Timber.i("Showing BLUETOOTH_CONNECT PERMISSION OFF reminder notification - one day passed")
                sendBluetoothConnectPermissionNotification()
            }
        }
    }

    /**
     * Notification to remind the user to turn Location services on
     * */
    private fun sendLocationServicesOffNotification() {
        Timber.i("Showing LOCATION SERVICES OFF notification")

        val title = context.getString(R.string.app_name)
        val body = context.getString(R.string.location_services_off_notification_body)
        val intent = Intent(context, SCPBluetoothScannerService::class.java)

        // Notification IDs 111 to 115 are one per requirement, and each must match its
        // clearNotifications() call or the notification cannot be dismissed.
        notificationUtil.sendLocalNotification(
            intent,
            NotificationUtil.LOCAL_LOCATION_SERVICES_NOTIFICATION_ID,
            "LOCAL_LOCATION_SERVICES_NOTIFICATION_TYPE",
            title,
            body,
            false,
            false
        )
    }

    private fun removeLocationServicesNotification() {
        notificationUtil.clearNotifications(NotificationUtil.LOCAL_LOCATION_SERVICES_NOTIFICATION_ID)
    }

    /**
     * Notification to remind the user to give the Location permissions
     * */
    private fun sendLocationPermissionsNotGrantedNotification() {
        Timber.i("Showing Location permissions not granted notification")

        // Save timestamp for Location permissions off
        prefUtil.locationPermissionsOffTimestamp = System.currentTimeMillis()

        val title = context.getString(R.string.app_name)
        val body = context.getString(R.string.location_permission_off_notification_body)
        val intent = Intent(context, SCPBluetoothScannerService::class.java)

        notificationUtil.sendLocalNotification(
            intent,
            NotificationUtil.LOCAL_LOCATION_PERMISSIONS_NOTIFICATION_ID,
            "LOCAL_LOCATION_PERMISSIONS_NOTIFICATION_TYPE",
            title,
            body,
            false,
            false
        )
    }

    private fun removeLocationPermissionNotification() {
        notificationUtil.clearNotifications(NotificationUtil.LOCAL_LOCATION_PERMISSIONS_NOTIFICATION_ID)
    }

    /**
     * Notification to remind the user to turn Bluetooth on
     * */
    private fun sendBluetoothOffNotification() {
        Timber.i("Showing BLUETOOTH OFF notification")

        val title = context.getString(R.string.app_name)
        val body = context.getString(R.string.bluetooth_off_notification_body)
        val intent = Intent(context, SCPBluetoothScannerService::class.java)

        notificationUtil.sendLocalNotification(
            intent,
            NotificationUtil.LOCAL_BLUETOOTH_OFF_NOTIFICATION_ID,
            "LOCAL_BLUETOOTH_OFF_NOTIFICATION_TYPE",
            title,
            body,
            false,
            false
        )
    }

    private fun removeBluetoothOffNotification() {
        notificationUtil.clearNotifications(NotificationUtil.LOCAL_BLUETOOTH_OFF_NOTIFICATION_ID)
    }

    /**
     * Checks if one day has passed since the given timestamp
     * */
    private fun oneDayHasPassed(timestamp: Long): Boolean {
        // Strictly more than 86,400,000 ms; exactly 24 hours later still returns false.
        return System.currentTimeMillis() - timestamp > TimeUnit.DAYS.toMillis(1)
    }

    /**
     * Starts the hourly check of whether Bluetooth was off and one day has passed since
     * Bluetooth has been turned off, then a notification will be sent reminding the user to turn
     * Bluetooth on
     * */
    private fun setBluetoothOffReminder() {
        // The runnable re-posts itself every hour
        Thread(bluetoothOffReminderRunnable).start()
    }

    private fun isLocationPermissionAllowed(): Boolean {
        // From Android 10 only background location counts, so fine location alone returns false
        // here.
        val permission = if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
        else
            android.Manifest.permission.ACCESS_FINE_LOCATION

        return ContextCompat.checkSelfPermission(
            context,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun isBluetoothScanPermissionAllowed(): Boolean {
        // Before Android 12 these permissions do not exist, so they count as granted.
        return if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED
        else
            true
    }

    private fun isBluetoothConnectPermissionAllowed(): Boolean {
        return if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED
        else
            true
    }

    private fun sendBluetoothScanPermissionNotification() {
        Timber.i("Showing BLUETOOTH_SCAN permission not granted notification")

        // Save timestamp for Bluetooth scan permission off
        prefUtil.bluetoothScanPermissionOffTimestamp = System.currentTimeMillis()

        val title = context.getString(R.string.app_name)
        val body = context.getString(R.string.bluetooth_scan_notification_body)
        val intent = Intent(context, SCPBluetoothScannerService::class.java)

        notificationUtil.sendLocalNotification(
            intent,
            NotificationUtil.LOCAL_BLUETOOTH_SCAN_NOTIFICATION_ID,
            "LOCAL_BLUETOOTH_SCAN_NOTIFICATION_TYPE",
            title,
            body,
            false,
            false
        )
    }

    private fun sendBluetoothConnectPermissionNotification() {
        Timber.i("Showing BLUETOOTH_CONNECT permission not granted notification")

        // Save timestamp for Bluetooth connect permission off
        prefUtil.bluetoothConnectPermissionOffTimestamp = System.currentTimeMillis()

        val title = context.getString(R.string.app_name)
        val body = context.getString(R.string.bluetooth_connect_notification_body)
        val intent = Intent(context, SCPBluetoothScannerService::class.java)

        notificationUtil.sendLocalNotification(
            intent,
            NotificationUtil.LOCAL_BLUETOOTH_CONNECT_NOTIFICATION_ID,
            "LOCAL_BLUETOOTH_CONNECT_NOTIFICATION_TYPE",
            title,
            body,
            false,
            false
        )
    }

    private fun removeBluetoothScanNotification() {
        notificationUtil.clearNotifications(NotificationUtil.LOCAL_BLUETOOTH_SCAN_NOTIFICATION_ID)
    }

    private fun removeBluetoothConnectNotification() {
        notificationUtil.clearNotifications(NotificationUtil.LOCAL_BLUETOOTH_CONNECT_NOTIFICATION_ID)
    }
}

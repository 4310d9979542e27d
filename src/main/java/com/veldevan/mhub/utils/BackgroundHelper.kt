/*
 * Keeps the app alive in the background and reports power and memory conditions. It does this by
 * holding a partial wakelock, scheduling a worker every 15 minutes and watching power-save and
 * device-idle changes. It also checks the battery-optimization exemption and posts high-priority
 * notifications for power-save mode and memory trimming. The wakelock and work-request fields
 * double as process-local guards, so repeated calls do nothing until `releaseWakeLock` clears the
 * lock. Each receiver is a single object field, so every observe(..., false) call must follow a
 * matching observe(..., true) with the same context.
 */
package com.veldevan.mhub.utils

import android.content.BroadcastReceiver
import android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND
import android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE
import android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.PowerManager

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.veldevan.common.utils.NotificationUtil
import com.veldevan.mhub.R
import com.veldevan.mhub.app.SCPSmartDriveManager
import com.veldevan.mhub.app.WakeUpWorker

import java.util.concurrent.TimeUnit

import timber.log.Timber

object BackgroundHelper {

    // -------------------------------------------------------
    // Wakelock
    // -------------------------------------------------------
    private var wakelock: PowerManager.WakeLock? = null
    private const val WAKELOCK_TAG = "LocationManagerService"
    /**
     * The lock counts as held while the field is set, not according to WakeLock.isHeld. Only
     * `releaseWakeLock` resets it.
     */
    private val isWakeLockAcquired: Boolean
        get() = wakelock != null
    // -------------------------------------------------------
    // WorkManager
    // -------------------------------------------------------
    private var wakeUpWorkerRequest: PeriodicWorkRequest? = null
    private const val WAKEUP_WORK_NAME = "PeriodicWakeUpCheck"
    /**
     * This guard lives only in memory and is null again after a process restart; the KEEP policy
     * below then keeps the already scheduled work.
     */
    private val isWakeUpWorkEnqueued: Boolean
        get() = wakeUpWorkerRequest != null
    // -------------------------------------------------------
    // Notification
    // -------------------------------------------------------
    private const val NOTIFICATION_POWER_SAVE_MODE = 3532
    /**
     * The two IDs differ, so each notification kind replaces its own earlier notice without
     * removing the other.
     */
    private const val NOTIFICATION_TRIM_MEMORY = 3531
    // -------------------------------------------------------
    // Check if system features enabled
    // -------------------------------------------------------
    @RequiresApi(Build.VERSION_CODES.M)
    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        // Below M, and when no PowerManager is available, the method returns true, so the caller
        // sees nothing to warn about.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val packageName = context.packageName
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
            if (pm != null) {
                val isIgnoring = pm.isIgnoringBatteryOptimizations(packageName)
                if (isIgnoring)
                    Timber.i("Battery optimization feature is disabled. Which is good.")
                else
                    Timber.i("Battery optimization feature is enabled. Which is bad!!!")
                return isIgnoring
            }
        }
        return true
    }

    fun enqueuePeriodicWakeUpWork(context: Context) {
        if (!isWakeUpWorkEnqueued) {
            // Fifteen minutes is the shortest interval WorkManager accepts for periodic work.
            wakeUpWorkerRequest =
                PeriodicWorkRequest.Builder(WakeUpWorker::class.java, 15, TimeUnit.MINUTES)
                    .addTag(WAKEUP_WORK_NAME).build()
            // With KEEP, if work under this unique name already exists, that work stays and this
            // new request is ignored.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WAKEUP_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                wakeUpWorkerRequest!!,
            )
        }
    }
    // -------------------------------------------------------
    // WAKELOCK
    // -------------------------------------------------------

    fun setWakeLock(context: Context) {
        // The lock is acquired without a timeout, so the CPU stays awake until `releaseWakeLock`
        // is called.
        if (!isWakeLockAcquired) {
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            if (pm != null) {
                wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG)
                wakelock?.acquire()
            }
        }
    }

    fun releaseWakeLock() {
        // The field is cleared after release so the next `setWakeLock` creates a fresh lock; with
        // no lock this only resets the field.
        wakelock?.release()
        wakelock = null
    }

    /**
     * The receiver ignores the intent contents and reads the current mode from PowerManager.
     * Enabling posts a loud notification and disabling removes it.
     */
    private val powerSaveModeReceiver = object : BroadcastReceiver() {
        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onReceive(context: Context, intent: Intent?) {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            if (powerManager != null) {
                val notificationUtil = NotificationUtil(context)
                if (powerManager.isPowerSaveMode) {
                    val notificationBuilder = notificationUtil.getNotification(
                        SCPSmartDriveManager.getInstance(context).appName,
                        context.getString(R.string.notification_power_save_mode),
                        R.drawable.ic_notification
                    )
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_LIGHTS)
                    // Reusing one ID means repeated power-save broadcasts replace the notification
                    // rather than stacking copies.
                    notificationUtil.notify(NOTIFICATION_POWER_SAVE_MODE, notificationBuilder)
                    Timber.i("Power save mode enabled.")
                } else {
                    notificationUtil.clearNotifications(NOTIFICATION_POWER_SAVE_MODE)
                    Timber.i("Power save mode disabled.")
                }
            }
        }
    }

    /**
     * This receiver only logs the current idle state and posts nothing.
     */
    private val deviceIdleModeReceiver = object : BroadcastReceiver() {
        @RequiresApi(Build.VERSION_CODES.M)
        override fun onReceive(context: Context, intent: Intent?) {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            if (powerManager != null) {
                if (powerManager.isDeviceIdleMode)
                    Timber.i("Device idle mode enabled.")
                else
                    Timber.i("Device idle mode disabled.")
            }
        }
    }

    fun onTrimMemory(context: Context, level: Int) {
        // Only these three levels produce a pair of log label and message resource; any other
        // level maps to null and nothing happens.
        val text = when(level) {
            TRIM_MEMORY_BACKGROUND -> {
                "TRIM_MEMORY_BACKGROUND" to R.string.notification_trim_memory_background
            }
            TRIM_MEMORY_MODERATE ->{
                "TRIM_MEMORY_MODERATE" to R.string.notification_trim_memory_moderate
            }
            TRIM_MEMORY_COMPLETE ->{
                "TRIM_MEMORY_COMPLETE" to R.string.notification_trim_memory_complete
            }
            else -> null
        }
        // For example, TRIM_MEMORY_MODERATE posts the moderate message under
        // `NOTIFICATION_TRIM_MEMORY`, replacing any earlier trim notice.
        text?.let {
            val notificationUtil = NotificationUtil(context)
            notificationUtil
                .getNotification(
                    SCPSmartDriveManager.getInstance(context).appName,
                    context.getString(it.second),
                    R.drawable.ic_notification
                )
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_LIGHTS)
                .also { builder ->
                    notificationUtil.notify(NOTIFICATION_TRIM_MEMORY, builder)
                }
            Timber.i("onTrimMemory: ${it.first}")
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun observePowerSaveMode(context: Context, observe: Boolean) {
        // The runtime check repeats the annotation, so on older releases both observe directions
        // do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (observe) {
                context.registerReceiver(
                    powerSaveModeReceiver,
                    IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
                )
            } else {
                // Android throws if this receiver was not registered on the same context, so this
                // call must follow a registering call.
                context.unregisterReceiver(powerSaveModeReceiver)
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    fun observeDeviceIdleMode(context: Context, observe: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (observe) {
                context.registerReceiver(
                    deviceIdleModeReceiver,
                    IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
                )
            } else {
                // As with power-save observation, unregistering throws unless an earlier
                // observe(context, true) registered this receiver.
                context.unregisterReceiver(deviceIdleModeReceiver)
            }
        }
    }

}

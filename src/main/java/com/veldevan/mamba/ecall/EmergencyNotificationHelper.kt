/*
 * Posts and clears one high-priority emergency notification that plays a bundled ringtone and
 * vibrates in a loop. A single helper is kept in the companion. createInstance stores it and
 * retrieveInstance returns it, so createInstance must run first. Callers build with
 * getNotification and may adjust the builder. They then pass it to notify, which starts vibration
 * and posts under a fixed ID. clearNotification undoes both.
 */
package com.veldevan.mamba.ecall

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Vibrator

import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.veldevan.mamba.R

import timber.log.Timber

class EmergencyNotificationHelper(context: Context) : ContextWrapper(context) {

    companion object {
        @Volatile private var instance: EmergencyNotificationHelper? = null

        @JvmStatic
        fun createInstance(context: Context): EmergencyNotificationHelper {
            // Returns the stored helper when there is one; otherwise builds a new one under the
            // companion's lock and stores it.
            return instance ?: synchronized(this) {
                val instanceFull = EmergencyNotificationHelper(context)
                instance = instanceFull
                instance!!
            }
        }

        @JvmStatic
        fun retrieveInstance(): EmergencyNotificationHelper? {
            // Returns null, after logging, when createInstance has not run yet.
            if (instance == null) {
                Timber.e("Retrieving EmergencyNotificationHelper failed - null")
            }
            return instance
        }

        const val EMERGENCY_CHANNEL_ID = "EMERGENCY_CHANNEL_ID"
        const val EMERGENCY_NOTIFICATION_ID = 10101
        /**
         * Index in the vibration pattern where repetition restarts; 0 loops the whole pattern.
         */
        const val REPEAT_VIBRATION = 0
    }

    private val notificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    private val vibrator by lazy {
        getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }

    init {
        // Builds an android.resource URI from the package name and the raw ringtone resource ID.
        val emergencyAccidentSound =
            Uri.parse("android.resource://" + applicationContext.packageName + "/" + R.raw.ecall_ringtone)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()

            // The channel ID doubles as the channel's user-visible name and, below, its
            // description.
            val mChannel = NotificationChannel(
                EMERGENCY_CHANNEL_ID,
                EMERGENCY_CHANNEL_ID,
                NotificationManager.IMPORTANCE_HIGH
            )

            mChannel.description = EMERGENCY_CHANNEL_ID
            mChannel.setSound(emergencyAccidentSound, audioAttributes)
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    fun getNotification(
        title: String,
        body: String,
        fullScreenPendingIntent: PendingIntent,
        @DrawableRes icon: Int
    ): NotificationCompat.Builder {
        // Returns the builder unbuilt so the caller can still change it. Ongoing with auto-cancel
        // off keeps the notification up until clearNotification cancels it.
        return NotificationCompat.Builder(
            applicationContext,
            EMERGENCY_CHANNEL_ID
        )
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(icon)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setFullScreenIntent(fullScreenPendingIntent, true)
            .setOngoing(true)
            .setAutoCancel(false)
    }

    fun notify(builder: NotificationCompat.Builder) {
        startVibrate()
        val notificationManager = NotificationManagerCompat.from(this)
        // Every post uses the same ID, so a second notify replaces the first instead of adding
        // another.
        notificationManager.notify(EMERGENCY_NOTIFICATION_ID, builder.build())
    }

    fun clearNotification() {
        stopVibrate()
        notificationManager.cancel(EMERGENCY_NOTIFICATION_ID)
    }

    fun stopVibrate() {
        vibrator.cancel()
    }

    // Repeats the pattern from index REPEAT_VIBRATION until stopVibrate() is called
    private fun startVibrate() {
        // Alternating off/on durations in milliseconds after a 0 ms delay: 100 on, 1000 off, 300
        // on, 200 off, 100 on, 500 off, 200 on, 100 off. One cycle lasts 2500 ms.
        val pattern = longArrayOf(0, 100, 1000, 300, 200, 100, 500, 200, 100)
        vibrator.vibrate(pattern, REPEAT_VIBRATION)
    }
}

/*
 * Builds and posts system notifications through a lazily obtained NotificationManager.
 * Constructing the helper registers two app-named channels on Android 8.0 and above: a
 * low-importance one, and a default-importance one that plays the default notification sound.
 * Callers take a builder from getNotification, adjust it, and pass it to notify with an id, which
 * clearNotifications can later cancel.
 */
package com.veldevan.mamba.pushNotifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.veldevan.mamba.R

class NotificationHelper(
        ctx: Context) : ContextWrapper(ctx) {
    /**
     * Resolved on first use, which on API 26 and above happens inside init when the channels are
     * registered.
     */
    private val manager: NotificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    init {
        // Channels exist only from API 26, and on older versions NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val primaryChannel = NotificationChannel(PRIMARY_CHANNEL,
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW)

            primaryChannel.lightColor = Color.GREEN
            primaryChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

            // Registering a channel id that already exists leaves its importance and sound as
            // first set, so edits here do not reach channels already on the device.
            manager.createNotificationChannel(primaryChannel)

            val primaryChannelWithSound = NotificationChannel(NOTIFICATION_CHANNEL_WITH_SOUND,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)

            primaryChannelWithSound.lightColor = Color.GREEN
            primaryChannelWithSound.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

            primaryChannelWithSound.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())

            manager.createNotificationChannel(primaryChannelWithSound)
        }
    }

    fun getNotification(title: String, body: String, icon: Int): NotificationCompat.Builder {
        // Every builder targets the sound channel, and auto-cancel removes the notification when
        // the user taps it.
        return NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL_WITH_SOUND)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(icon)
                .setAutoCancel(true)
    }

    fun notify(id: Int, notification: NotificationCompat.Builder) {
        // Posting with an id that is already showing replaces that notification instead of adding
        // a second one.
        manager.notify(id, notification.build())
    }

    fun clearNotifications(id: Int) {
        manager.cancel(id)
    }

    companion object {
        const val PRIMARY_CHANNEL = "default"
        const val NOTIFICATION_CHANNEL_WITH_SOUND = "NOTIFICATION_CHANNEL_WITH_SOUND"
    }
}

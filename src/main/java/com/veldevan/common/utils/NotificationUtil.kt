/*
 * Wraps a Context to set up notification channels, then build and post notifications on them.
 * Constructing an instance registers two channels on API 26 and later: a low-importance silent
 * channel and a default-importance channel using the device's default notification sound. Each
 * builder method targets one of these channel ids. sendLocalNotification builds an expanded-text
 * notification on the silent channel, optionally attaches a PendingIntent that opens the caller's
 * intent in a new task with the notification type stored as an extra, and posts it through notify.
 * clearNotifications removes a posted notification by the same id.
 */
package com.veldevan.common.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat
import com.veldevan.sharedclassesandroid.R

class NotificationUtil(
    ctx: Context
) : ContextWrapper(ctx) {
    companion object {

        /**
         * Ids passed to notify and clearNotifications; posting again with an id already on screen
         * replaces that notification instead of adding a second one.
         */
        const val LOCAL_DISTRACTED_DRIVING_NOTIFICATION_ID = 101
        const val LOCAL_BLUETOOTH_OFF_NOTIFICATION_ID = 111
        const val LOCAL_LOCATION_PERMISSIONS_NOTIFICATION_ID = 112
        const val LOCAL_LOCATION_SERVICES_NOTIFICATION_ID = 113
        const val LOCAL_BLUETOOTH_SCAN_NOTIFICATION_ID = 114
        const val LOCAL_BLUETOOTH_CONNECT_NOTIFICATION_ID = 115
        const val LOCAL_NOTIFICATION_ID = 123


        /**
         * Type strings stored in the launch intent under the NOTIFICATION_INTENT extra key, so the
         * opened activity can tell which notification was tapped.
         */
        const val LOCAL_DISTRACTED_DRIVING_NOTIFICATION_TYPE = "LOCAL_DISTRACTED_DRIVING_NOTIFICATION_TYPE"
        const val LOCAL_BLUETOOTH_OFF_NOTIFICATION_TYPE = "LOCAL_BLUETOOTH_OFF_NOTIFICATION_TYPE"
        const val LOCAL_BLUETOOTH_CONNECT_NOTIFICATION_TYPE = "LOCAL_BLUETOOTH_CONNECT_NOTIFICATION_TYPE"
        const val LOCAL_BLUETOOTH_SCAN_NOTIFICATION_TYPE = "LOCAL_BLUETOOTH_SCAN_NOTIFICATION_TYPE"
        const val LOCAL_LOCATION_PERMISSIONS_NOTIFICATION_TYPE =
            "LOCAL_LOCATION_PERMISSIONS_NOTIFICATION_TYPE"
        const val LOCAL_LOCATION_SERVICES_NOTIFICATION_TYPE = "LOCAL_LOCATION_SERVICES_NOTIFICATION_TYPE"
        const val LOCAL_NOTIFICATION_TYPE = "LOCAL_NOTIFICATION_TYPE"

        /**
         * Channel ids; each must match a channel created in init, or notifications sent to it will
         * not show on API 26 and later.
         */
        const val PRIMARY_CHANNEL = "default"

        const val NOTIFICATION_CHANNEL_WITH_SOUND = "NOTIFICATION_CHANNEL_WITH_SOUND"
        const val NOTIFICATION_INTENT = "NOTIFICATION_INTENT"
    }

    private val manager: NotificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }


    private val notificationChannelTitle: String = ctx.getString(R.string.notification_channel_title)

    /**
     * Creating a channel whose id already exists keeps its existing importance and sound, so
     * running this on every construction is harmless.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val primaryChannel = NotificationChannel(
                PRIMARY_CHANNEL,
                notificationChannelTitle, NotificationManager.IMPORTANCE_LOW
            )
            primaryChannel.lightColor = Color.GREEN
            // VISIBILITY_PRIVATE hides the notification's content on a secure lock screen.
            primaryChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            manager.createNotificationChannel(primaryChannel)

            val primaryChannelWithSound =
                NotificationChannel(
                    NOTIFICATION_CHANNEL_WITH_SOUND,
                    notificationChannelTitle,
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            primaryChannelWithSound.lightColor = Color.GREEN
            primaryChannelWithSound.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            // A channel's sound only takes effect when the channel is first created; later changes
            // here do not reach users who already have it.
            val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val att = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            primaryChannelWithSound.setSound(alarmSound, att)
            manager.createNotificationChannel(primaryChannelWithSound)
        }
    }

    fun getNotification(
        title: String,
        body: String,
        icon: Int,
    ): NotificationCompat.Builder {
        return NotificationCompat.Builder(applicationContext, PRIMARY_CHANNEL)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(icon)
            .setAutoCancel(true)
    }

    /**
     * The body is set only through BigTextStyle, so the full text appears when the notification is
     * expanded rather than being cut to one line.
     */
    fun getLocalNotification(
        title: String,
        body: String,
        icon: Int,
    ): NotificationCompat.Builder {
        return NotificationCompat.Builder(applicationContext, PRIMARY_CHANNEL)
            .setContentTitle(title)
            .setSmallIcon(icon)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
    }

    /**
     * Uses the channel with sound, so these alert audibly while the other builders stay silent.
     */
    fun getParkingMeterNotification(
        title: String,
        body: String,
        icon: Int,
    ): NotificationCompat.Builder {
        return NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL_WITH_SOUND)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(icon)
            .setAutoCancel(true)
    }

    /**
     * The autoCancel passed here overrides the true set in getLocalNotification, because the later
     * setter wins. onGoing true stops the user swiping it away. A null intent leaves the
     * notification with no tap action.
     */
    fun sendLocalNotification(
        notificationIntent: Intent?,
        notificationId: Int,
        notificationType: String,
        title: String,
        body: String,
        autoCancel: Boolean = false,
        onGoing: Boolean = false,
    ) {
        val builder = getLocalNotification(title, body, R.drawable.ic_notification)
            .setOngoing(onGoing)
            .setAutoCancel(autoCancel)
        if (notificationIntent != null) {
            builder.setContentIntent(
                getPendingIntentForNotification(
                    notificationType,
                    notificationIntent
                )
            )
        }
        notify(notificationId, builder)
    }

    /**
     * Replaces the caller's intent flags and adds the type extra in place. With request code 0 and
     * FLAG_UPDATE_CURRENT, intents that match apart from their extras share one PendingIntent. A
     * newer notification for the same activity therefore overwrites the type extra seen by an
     * older one.
     */
    private fun getPendingIntentForNotification(
        notificationType: String,
        notificationIntent: Intent,
    ): PendingIntent {

        // Get the flags set to start or reuse the activity

        notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        // Store the notification type to extras
        notificationIntent.putExtra(NOTIFICATION_INTENT, notificationType)

        // Create the pending intent
        val contentIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PendingIntent.getActivity(
                this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE or
                        PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {
            PendingIntent.getActivity(
                this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        return contentIntent
    }


    /**
     * Builds the notification only at post time, so the builder can be changed until this call.
     */
    fun notify(id: Int, notification: NotificationCompat.Builder) {
          manager.notify(id, notification.build())
    }

    /**
     * Does nothing if no notification with this id is showing.
     */
    fun clearNotifications(id: Int) {
        manager.cancel(id)
    }
}

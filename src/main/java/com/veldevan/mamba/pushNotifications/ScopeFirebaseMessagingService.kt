/*
 * Handles Firebase Cloud Messaging callbacks. New tokens are stored on the application object and
 * sent to the portal server when a user is logged in. Incoming messages take their title and body
 * from the notification payload and an optional type and id from the data payload.
 * showNotification then broadcasts the id locally and posts a notification, via
 * NotificationHelper, that opens SplashActivity. sendRegistrationToServer lives in the companion,
 * so it runs without a service instance.
 */
package com.veldevan.mamba.pushNotifications

import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.veldevan.lizy.utils.PrefUtils
import com.veldevan.mamba.MyApp
import com.veldevan.mamba.R
import com.veldevan.mamba.SplashActivity
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import timber.log.Timber

class ScopeFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(refreshedToken: String) {
        super.onNewToken(refreshedToken)
        Timber.d("Refreshed token: %s", refreshedToken)

        // Stored whether or not a user is logged in, and a successful sendRegistrationToServer
        // stores the same value again.
        MyApp.getInstance().fcmToken = refreshedToken

        val portalApiClient = PortalApiClient.getInstance()
        if (portalApiClient.isUserLoggedIn) {
            sendRegistrationToServer(refreshedToken)
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        var notificationType = ""
        var notification_id = 0
        val from = remoteMessage.from
        Timber.d("From: %s", from)

        // A missing notification payload, or a missing title or body, yields an empty string,
        // which titleAndBodyValid rejects, so data-only messages post nothing.
        val title: String = if (remoteMessage.notification?.title == null) {
            ""
        } else {
            remoteMessage.notification !!.title !!
        }

        val body: String = if (remoteMessage.notification?.body == null) {
            ""
        } else {
            remoteMessage.notification !!.body !!
        }

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Timber.d("Message data payload: %s", remoteMessage.data)

            val data = remoteMessage.data

            data["type"]?.let {
                notificationType = it
            }

            data["id"]?.let {
                // The id must be a decimal integer string for toInt. Without an id key the value
                // stays 0, so all such notifications share id 0 and replace one another.
                notification_id = it.toInt()
            }
        }

        // Both must contain non-whitespace text, so a title of "Hi" with a body of " " is dropped.
        if (titleAndBodyValid(title, body)) {
            showNotification(notification_id, title, body, notificationType)
        }
    }

    private fun titleAndBodyValid(title: String, body: String): Boolean {
        return title.isNotBlank() && body.isNotBlank()
    }

    private fun showNotification(id: Int, title: String, body: String, type: String) {
        val notificationIntent = Intent(this, SplashActivity::class.java)
        notificationIntent.putExtra("notification_id", id)

        val onForegroundPushIntent = Intent("com.veldevan.mamba.PUSH_FOREGROUND_BROADCAST_KEY")
        onForegroundPushIntent.putExtra("com.veldevan.mamba.PUSH_NOTIFICATION_ID_KEY", id)

        // Sent for every shown message before the notification is built, so any registered local
        // receiver gets the id whether or not the user taps.
        LocalBroadcastManager.getInstance(this).sendBroadcast(onForegroundPushIntent)

        val notificationHelper = NotificationHelper(this)

        // Using id as the request code keeps PendingIntents for different ids distinct.
        // FLAG_ONE_SHOT lets it fire only once, and FLAG_IMMUTABLE is required from Android 12.
        val contentIntent = PendingIntent.getActivity(this, id, notificationIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // On API 26 and above the channel's sound applies, and the builder's setSound matters only
        // on older versions. BigTextStyle shows the full body when expanded.
        val notificationBuilder = notificationHelper
                .getNotification(title, body, R.drawable.ic_notifications)
                .setSound(defaultSoundUri)
                .setContentIntent(contentIntent)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
        notificationHelper.notify(id, notificationBuilder)
    }

    enum class NotificationType(val label: String, val code: Int) {
        GROUP_MESSAGE("GroupMessage", 32),
        TRIAL_FINISHED("TrialFinished", 33),
        PLUGGED_OUT("PluggedOut", 10),
        PLUGGED_IN("PluggedIn", 11),
        PLACE_ENTRY("POIPlaceEntry", 56),
        PLACE_EXIT("POIPlaceExit", 57),
        DO_NOT_ENTER_PLACE("POIDoNotEnterPlace", 53),
        DO_NOT_EXIT_PLACE("POIDoNotExitPlace", 54),
        MUST_LEAVE_BY_TIME_RANGE("POIMustLeaveByTimeRange", 55),
        ARRIVE_IN_GIVEN_TIME("POIArriveInGivenTime", 52);
    }

    companion object {

        private const val TAG = "ScopeFCMService"

        fun sendRegistrationToServer(token: String) {
            PortalApiClient.getInstance().pushNotificationConfig(token, object : ServiceCallback<ServiceResponse<Void>> {
                override fun onResult(response: ServiceResponse<Void>) {
                    // On failure nothing happens, so the token, broadcast and preference flag are
                    // set only for a successful response.
                    if (response.isSuccessful) {
                        MyApp.getInstance().fcmToken = token

                        val onRegistrationCompleteIntent = Intent("com.Scope.Driver.REGISTRATION_COMPLETE")
                        LocalBroadcastManager.getInstance(MyApp.getInstance().applicationContext).sendBroadcast(onRegistrationCompleteIntent)

                        PrefUtils.setBooleanPreference(MyApp.getContext(), "FCM_NOTIFICATIONS_REGISTERED", true)
                    }
                }
            })
        }
    }
}

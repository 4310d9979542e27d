/*
 * Calls ScopeFirebaseMessagingService directly under Robolectric: tokens go to onNewToken, and
 * messages built with RemoteMessage.Builder go to onMessageReceived. The results are read from
 * MyApp, the portal server's user store, preferences and the shadow NotificationManager. Only the
 * token test starts the portal and logs in; the message tests need no server. A message's id data
 * field becomes both the notification id and the notification_id extra of the intent that opens
 * SplashActivity.
 */
package com.veldevan.mamba.pushNotifications

import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import com.veldevan.lizy.utils.PrefUtils
import com.veldevan.mamba.AppHost
import com.veldevan.mamba.MyApp
import com.veldevan.mamba.SplashActivity
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.InsuredPerson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The FCM service's new token (stored, sent when logged in) and its received messages. */
@RunWith(RobolectricTestRunner::class)
class PushNotificationsTest {

    /**
     * Built lazily on first use, so each test instance creates its service only when it first
     * touches it.
     */
    private val service by lazy { Robolectric.buildService(ScopeFirebaseMessagingService::class.java).create().get() }
    /**
     * A getter, so each access reads the notification manager's shadow anew.
     */
    private val notifications get() = shadowOf(AppHost.app.getSystemService(NotificationManager::class.java))

    /**
     * Each pair becomes one data entry; the message id is always m-1.
     */
    private fun message(vararg pairs: Pair<String, String>): RemoteMessage {
        val builder = RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId("m-1")
        pairs.forEach { builder.addData(it.first, it.second) }
        return builder.build()
    }

    @Test
    fun newTokenIsStoredAndSentOnceLoggedIn() {
        val server = AppHost.startPortal()
        AppHost.registerServices()
        val user = server.store().user("driver@example.com")

        // Before login the token is kept on MyApp but not sent: after half a second of idling the
        // user still has no push config.
        service.onNewToken("token-logged-out")
        assertEquals("token-logged-out", MyApp.getInstance().fcmToken)
        AppHost.idleUntil(500)
        assertTrue(user.pushConfigs.isEmpty())

        // The callback sets done whatever the result holds; idleUntil waits for it.
        var done = false
        PortalApiClient.getInstance().standardAuth("driver@example.com", "Drive2024!",
            object : ServiceCallback<ServiceResponse<InsuredPerson>> {
                override fun onResult(result: ServiceResponse<InsuredPerson>) { done = true }
            })
        AppHost.idleUntil { done }

        // Once logged in, a new token is sent: the server stores exactly one config with the token
        // and service Fcm, and the FCM_NOTIFICATIONS_REGISTERED preference becomes true.
        service.onNewToken("token-1")
        assertEquals("token-1", MyApp.getInstance().fcmToken)
        assertTrue(AppHost.idleUntil { user.pushConfigs.isNotEmpty() })
        val config = user.pushConfigs.values.single()
        assertEquals("token-1", config.get("PushNotificationToken").asString)
        assertEquals("Fcm", config.get("PushNotificationService").asString)
        assertTrue(AppHost.idleUntil {
            PrefUtils.getBooleanPreference(AppHost.app, "FCM_NOTIFICATIONS_REGISTERED", false) })
    }

    @Test
    fun messageWithTitleAndBodyPostsNotificationOpeningSplash() {
        // gcm.n.e set to 1 with both title and body gives a displayable notification; id 32
        // becomes its notification id.
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "Trip saved",
            "gcm.n.body" to "Your last trip is ready.", "type" to "GroupMessage", "id" to "32"))

        val posted = notifications.getNotification(32)
        assertEquals("Trip saved", posted.extras.getString("android.title"))
        assertEquals("Your last trip is ready.", posted.extras.getCharSequence("android.text").toString())
        // savedIntent is the Intent wrapped by the notification's PendingIntent.
        val opens = shadowOf(posted.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, opens.component!!.className)
        assertEquals(32, opens.getIntExtra("notification_id", 0))
    }

    @Test
    fun messageWithoutTitleOrBodyPostsNothing() {
        // Neither a data-only message nor one with a title but no body posts anything.
        service.onMessageReceived(message("type" to "GroupMessage", "id" to "5"))
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "Only a title", "id" to "6"))
        assertEquals(0, notifications.size())
        assertFalse(notifications.allNotifications.any())
    }

    /** Two notifications: each opens with its own id, and opening one leaves the other working. */
    @Test
    fun eachNotificationOpensWithItsOwnId() {
        // Ids 32 and 33 give two notifications; sending the first PendingIntent must leave the
        // second carrying 33.
        for (id in listOf("32", "33")) service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "Trip $id",
            "gcm.n.body" to "Ready.", "id" to id))
        notifications.getNotification(32).contentIntent.send()
        val second = notifications.getNotification(33).contentIntent
        second.send()
        assertEquals(33, shadowOf(second).savedIntent.getIntExtra("notification_id", 0))
    }
}

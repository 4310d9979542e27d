/*
 * Checks the three ways a session ends. The menu logout is picked from the account dialog. A
 * forced logout follows when the portal rejects both the expired token and the stored password. A
 * token registration must follow a later login. Every logout must start AfterTutorialActivity with
 * FLAG_ACTIVITY_CLEAR_TASK and leave the portal client logged out.
 */
package com.veldevan.mamba

import android.content.Intent
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.veldevan.lizy.utils.PrefUtils
import com.veldevan.mamba.models.MainMenuItem
import com.veldevan.mamba.pushNotifications.ScopeFirebaseMessagingService
import com.veldevan.mamba.tutorial.AfterTutorialActivity
import com.veldevan.portalapiclient.PortalApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Logout, from the menu and forced by the portal client's LOGOUT_BROADCAST. */
@RunWith(RobolectricTestRunner::class)
class LogoutTest {

    companion object {
        @JvmStatic @BeforeClass
        fun androidVm() = AppHost.androidVm()
    }

    @Before
    fun setUp() {
        AppHost.registerServices()
        AppHost.installProviders()
    }

    /**
     * Waits for the next started activity. next!! fails if nothing was started within idleUntil's
     * default ten seconds.
     */
    private fun assertLoggedOutToAfterTutorial() {
        var next: Intent? = null
        AppHost.idleUntil { shadowOf(AppHost.app).nextStartedActivity?.also { next = it } != null }
        assertEquals(AfterTutorialActivity::class.java.name, next!!.component!!.className)
        // The bitwise and isolates FLAG_ACTIVITY_CLEAR_TASK, so other flags on the intent do not
        // affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next!!.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        assertFalse(PortalApiClient.getInstance().isUserLoggedIn)
    }

    @Test
    fun menuLogout() {
        AppHost.startPortal()
        SplashRoutingTest.signIn()
        val main = AppHost.launch(Intent(AppHost.app, MainActivity::class.java))
        val menu = main.findViewById<ListView>(R.id.main_menu_list)
        // The click uses ACCOUNT's index in the menu's item list, so reordering the menu does not
        // break it.
        val position = MainMenuAdapter.menuItems.indexOf(MainMenuItem.ACCOUNT)
        menu.performItemClick(null, position, position.toLong())
        AppHost.idleUntil(300)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)
        assertLoggedOutToAfterTutorial()
    }

    /** The stored password no longer works (changed elsewhere) and the token has expired. */
    @Test
    fun refusedCredentials_logoutBroadcast() {
        val portal = AppHost.startPortal()
        SplashRoutingTest.signIn()
        // The stored password no longer matches, so re-authenticating with it must fail.
        portal.store().user("driver@example.com").password = "ChangedElsewhere1!"
        PortalApiClient.getInstance().setAuthToken("expired")
        // This call carries the expired token. With re-authentication refused, the client must log
        // out, and the result does not matter.
        PortalApiClient.getInstance().getUser { }
        assertLoggedOutToAfterTutorial()
    }

    /** Logged out after registering, then a new token and a new login: the main screen sends the new token. */
    @Test
    fun nextLoginRegistersItsToken() {
        // The stub user is kept so its push configs can be read after the second login.
        val user = AppHost.startPortal().store().user("driver@example.com")
        val fcm = Robolectric.buildService(ScopeFirebaseMessagingService::class.java).create().get()
        SplashRoutingTest.signIn()
        fcm.onNewToken("token-1")
        // The first token counts as registered only once the app stores
        // FCM_NOTIFICATIONS_REGISTERED.
        assertTrue(AppHost.idleUntil { PrefUtils.getBooleanPreference(AppHost.app, "FCM_NOTIFICATIONS_REGISTERED", false) })
        LocalBroadcastManager.getInstance(AppHost.app).sendBroadcast(Intent("com.veldevan.LOGOUT_BROADCAST"))
        // nextActivity launches the screen the logout started; the second login opens MainActivity
        // from it.
        val preLogin = AppHost.nextActivity()!!
        // The new token arrives while logged out, so it can only be sent after the next login.
        fcm.onNewToken("token-2")
        SplashRoutingTest.signIn()
        MainActivity.fetchConfigAndOpen(preLogin)
        assertTrue(AppHost.nextActivity() is MainActivity)
        // single() requires exactly one push config, so token-2 must have replaced the first
        // registration and not been added beside it.
        assertTrue(AppHost.idleUntil { user.pushConfigs.values.single().get("PushNotificationToken").asString == "token-2" })
    }
}

/*
 * Starts the app from its launcher intent under Robolectric and checks where SplashActivity
 * routes. With no saved consent choice it goes to the consent screen and the consent SDK's banner,
 * then to the tutorial. A logged-out user who has finished the tutorial goes to
 * AfterTutorialActivity, and a signed-in user whose data loads goes to MainActivity. Before
 * launching, each test starts the portal stub, registers services and installs providers, then
 * sets the login, tutorial flag, config type and saved consent choice. Stopping the stub covers
 * the case where the user cannot be loaded, and one test calls the token check directly to test
 * the 30-day rule.
 */
package com.veldevan.mamba

import android.content.Context
import android.content.Intent
import android.view.View
import com.onetrust.otpublishers.headless.Public.OTConsentScreenActivity
import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.veldevan.mamba.com.scope.mamba.utils.ConfigType
import com.veldevan.mamba.consents.ConsentsActivity
import com.veldevan.mamba.tutorial.AfterTutorialActivity
import com.veldevan.mamba.tutorial.TutorialActivity
import com.veldevan.mamba.utils.PrefUtil
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.PreferencesHelper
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
import java.util.concurrent.TimeUnit

/** The start from the launcher and its routing (SplashActivity, ConsentsActivity). */
@RunWith(RobolectricTestRunner::class)
class SplashRoutingTest {

    @Before
    fun setUp() {
        AppHost.startPortal()
        AppHost.registerServices()
        AppHost.installProviders()
    }

    private fun launchFromLauncher() {
        // getLaunchIntentForPackage returns the manifest's launcher entry, so this also checks
        // that SplashActivity is the declared launcher; the !! fails the test if no launcher is
        // declared.
        val launcher = AppHost.app.packageManager.getLaunchIntentForPackage(AppHost.app.packageName)!!
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context,
        // not from an activity.
        val splash = AppHost.launch(launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        assertTrue(splash is SplashActivity)
    }

    /** A returning user: the consent choice was saved on an earlier run. */
    private fun consentAlreadyGiven() {
        // commit() writes synchronously, so the flag is stored before the splash screen reads the
        // consent SDK's preferences.
        AppHost.app.getSharedPreferences(OTPublishersHeadlessSDK.PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean("choice_saved", true).commit()
    }

    @Test
    fun firstStartLoggedOut_consentBannerThenTutorial() {
        PreferencesHelper.getInstance().storeTutorialFinished(false)
        launchFromLauncher()
        assertTrue(AppHost.nextActivity() is ConsentsActivity)
        val banner = AppHost.nextActivity()
        assertTrue(banner is OTConsentScreenActivity)
        banner!!.findViewById<View>(R.id.stub_ot_accept_all).performClick()
        assertTrue(AppHost.nextActivity() is TutorialActivity)
        // After accept-all, the SDK reports no banner to show, so a later start skips it.
        assertFalse(OTPublishersHeadlessSDK(AppHost.app).shouldShowBanner())
    }

    /** "More options" then "Save choices" on the banner: the tutorial starts once and the banner does not come back. */
    @Test
    fun choiceSavedFromBanner_routesOnce() {
        PortalApiClient.getInstance().logout()
        PreferencesHelper.getInstance().storeTutorialFinished(false)
        launchFromLauncher()
        AppHost.nextActivity()
        val banner = AppHost.nextActivity()!!
        banner.findViewById<View>(R.id.stub_ot_more_options).performClick()
        banner.findViewById<View>(R.id.stub_ot_save_choices).performClick()
        // The fixed wait gives any second start caused by the two clicks time to happen before the
        // started activities are drained.
        AppHost.idleUntil(1_000)
        // This drains every activity left in the application's started queue. The expected list
        // has one entry, so a second tutorial start fails the test.
        val started = generateSequence { shadowOf(AppHost.app).nextStartedActivity }.map { it.component!!.className }
        assertEquals(listOf(TutorialActivity::class.java.name), started.toList())
    }

    @Test
    fun loggedIn_loadsUserThenMainScreen() {
        signIn()
        PrefUtil.configType = ConfigType.BLE
        consentAlreadyGiven()
        launchFromLauncher()
        assertTrue(AppHost.nextActivity() is MainActivity)
    }

    /** The user cannot be loaded (portal unreachable): the login is cleared and the logged-out route opens. */
    @Test
    fun loggedIn_userNotLoaded_opensLoggedOutRoute() {
        signIn()
        PrefUtil.configType = ConfigType.BLE
        PreferencesHelper.getInstance().storeTutorialFinished(true)
        consentAlreadyGiven()
        // startPortal() returns the stub server. Stopping it makes the user load fail while the
        // stored login is still present.
        AppHost.startPortal().stop()
        launchFromLauncher()
        assertTrue(AppHost.nextActivity() is AfterTutorialActivity)
        assertFalse(PortalApiClient.getInstance().isUserLoggedIn)
    }

    /** The same after the consent banner, which routes on its own. */
    @Test
    fun bannerChoice_userNotLoaded_opensLoggedOutRoute() {
        signIn()
        PreferencesHelper.getInstance().storeTutorialFinished(true)
        AppHost.startPortal().stop()
        launchFromLauncher()
        assertTrue(AppHost.nextActivity() is ConsentsActivity)
        AppHost.nextActivity()!!.findViewById<View>(R.id.stub_ot_accept_all).performClick()
        assertTrue(AppHost.nextActivity() is AfterTutorialActivity)
    }

    @Test
    fun loggedOutAfterTutorial_opensAfterTutorial() {
        consentAlreadyGiven()
        PreferencesHelper.getInstance().storeTutorialFinished(true)
        launchFromLauncher()
        assertTrue(AppHost.nextActivity() is AfterTutorialActivity)
    }

    /** Refresh date passed by 30 days or more: logout; by less: extended to now + 30 days. */
    @Test
    fun tokenExpiry_thirtyDayRule() {
        signIn()
        val client = PortalApiClient.getInstance()
        // The activity is built but not created, so validateTokenExpiryDate runs on its own,
        // without the routing done by the lifecycle.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).get()

        // Ten days past the refresh date is under the limit. The user stays logged in, and the
        // date becomes now plus 30 days, checked to within 0.01 day (about 14.4 minutes).
        client.storeTokenRefreshDate(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10))
        splash.validateTokenExpiryDate()
        assertTrue(client.isUserLoggedIn)
        val extended = client.tokenRefreshDate - System.currentTimeMillis()
        assertEquals(30.0, extended.toDouble() / TimeUnit.DAYS.toMillis(1), 0.01)

        // Exactly 30 days past falls on the logout side of the rule.
        client.storeTokenRefreshDate(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30))
        splash.validateTokenExpiryDate()
        assertFalse(client.isUserLoggedIn)
    }

    /** Logged out at a start after a 30-day absence, then signed in again: the next start keeps the user. */
    @Test
    fun signedInAgainAfterLongAbsence_nextStartOpensMain() {
        signIn()
        PrefUtil.configType = ConfigType.BLE
        consentAlreadyGiven()
        // Forty-five days past, so the first start below logs the user out.
        PortalApiClient.getInstance().storeTokenRefreshDate(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(45))
        launchFromLauncher()
        // This takes the screen opened by that first start, so the second start's screen is the
        // next one read.
        AppHost.nextActivity()
        assertFalse(PortalApiClient.getInstance().isUserLoggedIn)
        signIn()
        launchFromLauncher()
        assertTrue(AppHost.nextActivity() is MainActivity)
    }

    companion object {
        @JvmStatic @BeforeClass
        fun androidVm() = AppHost.androidVm()
        /** Signs the seeded user in through the portal client. */
        fun signIn() {
            // ok stays null until the callback runs. idleUntil waits for that, then the assertion
            // requires a successful sign-in.
            var ok: Boolean? = null
            PortalApiClient.getInstance().standardAuth("driver@example.com", "Drive2024!") { ok = it.isSuccessful }
            AppHost.idleUntil { ok != null }
            assertEquals(true, ok)
        }
    }
}

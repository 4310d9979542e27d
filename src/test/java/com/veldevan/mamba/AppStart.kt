package com.veldevan.mamba

import android.content.Intent
import android.view.View
import com.onetrust.otpublishers.headless.Public.OTConsentScreenActivity
import com.veldevan.mamba.com.scope.mamba.utils.ConfigType
import com.veldevan.mamba.utils.PrefUtil
import com.veldevan.portalapiclient.PortalApiClient
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README): the app under Robolectric from its launcher, with MyApp from the manifest and
 * the portal stand-in on this machine. Prints each screen reached (activity and visible texts), following the
 * activities the app starts until none comes.
 *
 *     mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 *
 * With -Dapp.login=user:password it first signs in through the portal client (as LoginActivity does,
 * storing the configuration type of the first vehicle). On the consent banner it chooses "Tout accepter" (accept all).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    companion object {
        @JvmStatic @BeforeClass
        fun androidVm() = AppHost.androidVm()
    }

    @Test
    fun start() {
        AppHost.startPortal()
        AppHost.registerServices()
        AppHost.installProviders()
        System.getProperty("app.login")?.let { login(it.substringBefore(':'), it.substringAfter(':')) }
        val launcher = AppHost.app.packageManager.getLaunchIntentForPackage(AppHost.app.packageName)!!
        var activity = AppHost.launch(launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        var screens = 0
        while (screens++ < 10) {
            println("== Screen: ${activity.javaClass.name}")
            AppHost.visibleTexts(activity).forEach { println("   $it") }
            if (activity is OTConsentScreenActivity) {
                println("   (choosing: Tout accepter)")
                activity.findViewById<View>(R.id.stub_ot_accept_all).performClick()
            }
            activity = AppHost.nextActivity() ?: break
        }
        println("== No further screen started.")
    }

    private fun login(user: String, password: String) {
        var done = false
        PortalApiClient.getInstance().standardAuth(user, password) { response ->
            println("== Login $user: ${if (response.isSuccessful) "ok" else response.errorCode}")
            response.result?.insuredVehicles?.firstOrNull()?.tripRecordingMode?.let {
                PrefUtil.configType = ConfigType.fromKey(it)
            }
            done = true
        }
        AppHost.idleUntil { done }
    }
}

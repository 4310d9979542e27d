package com.veldevan.mamba

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README): the app under Robolectric from its launcher, with MyApp from the manifest and
 * the portal stand-in on this machine. Prints each screen reached (activity and visible texts), following the
 * activities the app starts until none comes.
 *
 *     mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        AppHost.startPortal()
        AppHost.registerServices()
        val launcher = AppHost.app.packageManager.getLaunchIntentForPackage(AppHost.app.packageName)!!
        var activity = AppHost.launch(launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        var screens = 0
        while (screens++ < 10) {
            println("== Screen: ${activity.javaClass.name}")
            AppHost.visibleTexts(activity).forEach { println("   $it") }
            activity = AppHost.nextActivity() ?: break
        }
        println("== No further screen started.")
    }
}

/*
 * Tests the assistance tab of MainActivity against the portal stub, with a logged-in user and the
 * phone-call permission granted. Rows that call a number first start an AlertView confirmation.
 * Its result is handed back to MainActivity, and only an OK answer leads to an ACTION_CALL intent.
 * Other rows open EmbeddedWebView pages or the emergency services fragment, which the back button
 * leaves. Switching tabs while that fragment is shown must still reach the dashboard.
 */
package com.veldevan.mamba.assistance

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import com.veldevan.mamba.AppHost
import com.veldevan.mamba.R
import com.veldevan.mamba.ScreenType
import com.veldevan.mamba.com.scope.mamba.utils.ConfigType
import com.veldevan.mamba.dashboard.DashboardFragment
import com.veldevan.mamba.dashboard.MainTabs
import com.veldevan.mamba.models.AlertView
import com.veldevan.mamba.models.EmbeddedWebView
import com.veldevan.mamba.utils.PrefUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The assistance tab's rows. */
@RunWith(RobolectricTestRunner::class)
class AssistanceTest {

    companion object {
        @JvmStatic @BeforeClass
        fun androidVm() = MainTabs.androidVm()
    }

    @Before
    fun setUp() {
        MainTabs.startPortal()
        AppHost.registerServices()
        MainTabs.login()
        // ACTION_CALL needs this permission, so it is granted before any row is tapped.
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.CALL_PHONE)
    }

    private fun openAssistance() = MainTabs.openMain().also { MainTabs.show(it, ScreenType.ASSISTANCE) }

    /** Taps the row and answers the confirmation with [answer]; returns the call placed, if any. */
    private fun callAfterConfirmation(row: Int, answer: Int): Intent? {
        val main = openAssistance()
        AppHost.tap(main.findViewById(row))
        val alert = MainTabs.startedIntent()!!
        assertEquals(AlertView::class.java.name, alert.component!!.className)
        // The answer reaches MainActivity as the confirmation's result. After that, the
        // started-intent queue holds either the call or nothing.
        shadowOf(main).receiveResult(alert, answer, null)
        return MainTabs.startedIntent()
    }

    @Test
    fun taxiIsCalledAfterTheConfirmation() {
        val call = callAfterConfirmation(R.id.taxi_layout, Activity.RESULT_OK)!!
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:+33 100000000", call.data.toString())
    }

    @Test
    fun declined112PlacesNoCall() {
        // The same row is used twice: a cancelled answer places no call, then an OK answer dials
        // 112.
        assertNull(callAfterConfirmation(R.id.emergency_layout, Activity.RESULT_CANCELED))
        assertEquals("tel:112", callAfterConfirmation(R.id.emergency_layout, Activity.RESULT_OK)!!.data.toString())
    }

    @Test
    fun rowsOpenPagesAndEmergencyServices() {
        PrefUtil.configType = ConfigType.BLE
        val main = openAssistance()
        assertEquals("v.2.4.4(162)", main.findViewById<TextView>(R.id.app_version_textView).text.toString())
        assertTrue(main.findViewById<TextView>(R.id.consent_id).text.startsWith("Identifiant consentement"))
        // the six rows of the beacon user, each with its word
        val rows = listOf(R.id.contact_layout, R.id.assistance_layout, R.id.taxi_layout,
            R.id.emergency_services_layout, R.id.emergency_layout, R.id.send_logs_layout)
        // A row counts only if it is shown and contains text, so one hidden or blank row makes the
        // count drop below 6.
        assertEquals(6, rows.map { main.findViewById<ViewGroup>(it) }.count { it.isShown && AppHost.texts(it).isNotEmpty() })

        for (page in listOf(R.id.contact_layout, R.id.assistance_layout)) {
            AppHost.tap(main.findViewById(page))
            assertEquals(EmbeddedWebView::class.java.name, MainTabs.startedIntent()!!.component!!.className)
        }

        AppHost.tap(main.findViewById(R.id.emergency_services_layout))
        AppHost.idleUntil(300)
        assertTrue(MainTabs.fragment(main) is EmergencyServicesFragment)
        // Back from the emergency services fragment must return to the assistance fragment without
        // leaving the activity.
        main.onBackPressed()
        AppHost.idleUntil(300)
        assertTrue(MainTabs.fragment(main) is AssistanceFragment)
    }

    /** Leaving the tab from Emergency services: the consent id's answer comes after the view is gone. */
    @Test
    fun leavingFromEmergencyServicesOpensTheOtherTab() {
        val main = openAssistance()
        AppHost.tap(main.findViewById(R.id.emergency_services_layout))
        AppHost.idleUntil(300)
        // The tab switch happens right after the fragment opens, with no wait, so the late
        // consent-id answer arrives after its view is gone.
        MainTabs.show(main, ScreenType.DASHBOARD)
        assertTrue(MainTabs.fragment(main) is DashboardFragment)
    }
}

/*
 * Checks the driving-skills tab against PortalStubServer after the same setUp order as the other
 * tab tests: start the portal, register services, log in. The first test opens the main screen,
 * selects DRIVING_INFO, waits for the scores, switches to 30 days, and then taps the braking
 * category and its icon. It then inspects the events carried to DangerZonesActivity. The second
 * test calls onEventsLoaded directly with empty lists and reads the latest toast.
 */
package com.veldevan.mamba.drivingSkills

import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.veldevan.mamba.AppHost
import com.veldevan.mamba.R
import com.veldevan.mamba.ScreenType
import com.veldevan.mamba.dashboard.MainTabs
import com.veldevan.portalapiclient.models.Event
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The driving-skills tab: scores and feedback from the stand-in, a category's events on the map. */
@RunWith(RobolectricTestRunner::class)
class DrivingSkillsTest {

    companion object {
        @JvmStatic @BeforeClass
        fun androidVm() = MainTabs.androidVm()
    }

    @Before
    fun setUp() {
        MainTabs.startPortal()
        AppHost.registerServices()
        MainTabs.login()
    }

    @Test
    fun scoresFeedbackAndACategorysEventsOpenDangerZones() {
        val main = MainTabs.openMain()
        MainTabs.show(main, ScreenType.DRIVING_INFO)
        val fragment = MainTabs.fragment(main) as DrivingInfoFragment
        val view = fragment.requireView()
        // The braking stars rise above zero only once the scores are shown, so this wait marks the
        // load.
        assertTrue(AppHost.idleUntil { view.findViewById<RatingBar>(R.id.breaking_stars).rating > 0f })
        assertTrue(view.findViewById<TextView>(R.id.driving_assessment_distance_text).text.isNotEmpty())
        // 30 days: the tab shows chosen and the scores load again
        AppHost.tap(view.findViewById(R.id.month_tab))
        // Selection is checked right after the tap, before the reload finishes; the next line then
        // waits for the refresh to end.
        assertTrue(view.findViewById<View>(R.id.month_tab).isSelected && !view.findViewById<View>(R.id.seven_days_tab).isSelected)
        assertTrue(AppHost.idleUntil { !view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing })
        // Tapping the braking layout chooses that category, and the one-second idle lets its
        // feedback replace the one shown before.
        AppHost.tap(view.findViewById(R.id.breaking_layout))
        AppHost.idleUntil(1_000)
        // the braking advice (a random category's shows before)
        assertEquals("Freinage souple", view.findViewById<TextView>(R.id.feedback_title).text.toString())

        // The icon must start DangerZonesActivity with the category's events; the seeded data has
        // to yield exactly one event, with type id 55.
        AppHost.tap(view.findViewById(R.id.breakingIcon))
        val intent = MainTabs.startedIntent()!!
        assertEquals(DangerZonesActivity::class.java.name, intent.component!!.className)
        val events = intent.getParcelableArrayListExtra<Event>(DangerZonesActivity.EVENTS_EXTRA_KEY)!!
        assertEquals(listOf(55), events.map { it.eventTypeId })
        val zones = AppHost.launch(intent) as DangerZonesActivity
        assertEquals(1, zones.events.size)
    }

    @Test
    fun noEventsShowsTheCategorysMessage() {
        val main = MainTabs.openMain()
        MainTabs.show(main, ScreenType.DRIVING_INFO)
        val fragment = MainTabs.fragment(main) as DrivingInfoFragment
        // Both calls pass empty event lists, so only the type ids decide the toast: the test
        // expects 56 to give the cornering message, and an array holding 155 and 55 to give the
        // braking message.
        fragment.onEventsLoaded(arrayOf(56), emptyList())
        assertEquals(AppHost.app.getString(R.string.msg_no_cornering_events), ShadowToast.getTextOfLatestToast())
        fragment.onEventsLoaded(arrayOf(155, 55), emptyList())
        assertEquals(AppHost.app.getString(R.string.msg_no_braking_events), ShadowToast.getTextOfLatestToast())
    }
}

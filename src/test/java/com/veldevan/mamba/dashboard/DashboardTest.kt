package com.veldevan.mamba.dashboard

import android.app.Activity
import android.content.Intent
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.veldevan.mamba.AppHost
import com.veldevan.mamba.MainActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.ScreenType
import com.veldevan.mamba.drivingSkills.DrivingInfoFragment
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.PortalClientConfiguration
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.InsuredPerson
import com.veldevan.portalapiclient.models.Trip
import com.veldevan.portalstub.PortalStubServer
import com.google.android.material.tabs.TabLayout
import org.joda.time.DateTime
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import com.veldevan.mamba.dashboard.MainTabs.row
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Logs the seeded driver in through the client, as SplashActivity does, and opens MainActivity. */
internal object MainTabs {
    /** Retrofit answers on the main thread only where the VM is Android's; set before the app builds it. */
    fun androidVm() = AppHost.androidVm()

    private var own: PortalStubServer? = null

    /**
     * The stand-in on the settings' port, or, while another run holds that port, on a free one. The client (one
     * per run) is pointed at it each time.
     */
    fun startPortal(): PortalStubServer {
        own?.stop(); own = null
        val server = try {
            AppHost.startPortal()
        } catch (e: java.net.BindException) {
            PortalStubServer(0).start().also { own = it }
        }
        PortalApiClient.reconfigure(AppHost.app, PortalClientConfiguration.Builder()
            .baseUrl(server.baseUrl()).appId("YOUR_APP_ID").versionName("2.4.4").build())
        return server
    }

    fun login() {
        var user: ServiceResponse<InsuredPerson>? = null
        PortalApiClient.getInstance().standardAuth("driver@example.com", "Drive2024!", ServiceCallback {
            PortalApiClient.getInstance().getUser(ServiceCallback { user = it })
        })
        AppHost.idleUntil { user != null }
        assertTrue(user!!.isSuccessful)
    }

    /** Opens MainActivity as the app does after signing in: through the remote configuration (fetchConfigAndOpen). */
    fun openMain(): MainActivity {
        MainActivity.fetchConfigAndOpen(Robolectric.buildActivity(Activity::class.java).setup().get())
        var intent: Intent? = null
        AppHost.idleUntil { shadowOf(AppHost.app).nextStartedActivity?.takeIf { it.component?.className == MainActivity::class.java.name }?.also { intent = it } != null }
        return AppHost.launch(intent!!) as MainActivity
    }

    /** Selects the tab bar's tab of [screen]. */
    fun show(main: MainActivity, screen: ScreenType) {
        val tabs = main.findViewById<TabLayout>(R.id.main_tab_bar)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.tag == screen }.select()
        AppHost.idleUntil(300)
    }

    fun fragment(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.main_fragment_container)!!

    /** The holder of [position], laid out as the screen would. */
    fun row(list: RecyclerView, position: Int): RecyclerView.ViewHolder {
        list.measure(0, 0); list.layout(0, 0, 1080, 5000)
        return list.findViewHolderForAdapterPosition(position)!!
    }

    fun startedIntent(): Intent? {
        var intent: Intent? = null
        AppHost.idleUntil(5_000) { shadowOf(AppHost.app).nextStartedActivity?.also { intent = it } != null }
        return intent
    }
}

/** The dashboard tab with the stand-in's data, its trips, refresh and the avatar menu. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {

    companion object {
        @JvmStatic @BeforeClass
        fun androidVm() = MainTabs.androidVm()
    }

    private lateinit var server: PortalStubServer

    @Before
    fun setUp() {
        server = MainTabs.startPortal()
        AppHost.registerServices()
        MainTabs.login()
    }


    @Test
    fun dashboardShowsTheStandInsDataAndOpensATrip() {
        val main = MainTabs.openMain()
        assertTrue(MainTabs.fragment(main) is DashboardFragment)
        val recycler = main.findViewById<RecyclerView>(R.id.recycler_view)
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        // details, assessment, then the seeded trips' two days
        assertTrue(AppHost.idleUntil { recycler.adapter!!.itemCount == 4 && !swipe.isRefreshing })
        val assessment = { row(recycler, 1).itemView }
        assertTrue(AppHost.idleUntil(3_000) { assessment().findViewById<RatingBar>(R.id.driving_assessment_stars).rating > 0f })
        assertTrue(assessment().findViewById<TextView>(R.id.score_feedback_title).text.isNotEmpty())
        // the medals: one per reward of a completed round
        assertTrue(assessment().findViewById<TextView>(R.id.tv_medals).text.any { it.isDigit() })

        // 30 days, tapped as laid out with the assessment scrolled to the top: the same trips, the 30-day tab chosen
        val month = assessment().findViewById<android.view.View>(R.id.month_tab)
        (recycler.layoutManager as androidx.recyclerview.widget.LinearLayoutManager).scrollToPositionWithOffset(1, 0)
        AppHost.tap(month)
        assertTrue(AppHost.idleUntil { !swipe.isRefreshing && recycler.adapter!!.itemCount == 4 })
        assertTrue(assessment().run { findViewById<android.view.View>(R.id.month_tab).isSelected && !findViewById<android.view.View>(R.id.seven_days_tab).isSelected })

        // a day opens its trips; a trip opens its details
        row(recycler, 2).itemView.performClick()
        row(recycler, 2).itemView.performClick()
        val intent = MainTabs.startedIntent()!!
        assertEquals(TripDetailsActivity::class.java.name, intent.component!!.className)
        val trip = intent.getParcelableExtra<Trip>("TRIP_EXTRA_KEY")!!
        assertTrue(trip.totalPositionsList!!.size >= 5)
        assertTrue(trip.exceptions.isNotEmpty())
        val details = AppHost.launch(intent)
        AppHost.tap(details.findViewById(R.id.close_button))
        assertTrue(details.isFinishing)

        // pulling down reloads
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (pull.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(swipe.isRefreshing)
        assertTrue(AppHost.idleUntil { !swipe.isRefreshing })

        // the assessment opens the driving skills tab, tapped where the screen shows it (not at row()'s size)
        val shown = assessment().findViewById<android.view.View>(R.id.assessment_layout)
        recycler.requestLayout()
        AppHost.tap(shown)
        assertTrue(MainTabs.fragment(main) is DrivingInfoFragment)
    }

    @Test
    fun predefinedAvatarIsUploadedToTheStandIn() {
        val main = MainTabs.openMain()
        val recycler = main.findViewById<RecyclerView>(R.id.recycler_view)
        AppHost.idleUntil { recycler.adapter!!.itemCount == 4 }
        row(recycler, 1).itemView.findViewById<android.view.View>(R.id.iv_avatar).performClick()
        main.findViewById<android.view.View>(R.id.avatar_menu_change).performClick()

        val request = MainTabs.startedIntent()!!
        val change = AppHost.launch(request) as ChangeAvatarActivity
        val grid = change.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(31, grid.adapter!!.itemCount)
        row(grid, 3).itemView.performClick()
        AppHost.tap(change.findViewById(R.id.doneButton))
        val result = shadowOf(change).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(change).resultCode)

        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result)
        assertTrue(AppHost.idleUntil { server.store().user("driver@example.com").avatar != null })
    }

    @Test
    fun tripsAreGroupedPerCalendarDay() {
        fun trip(at: DateTime) = Gson().fromJson("{}", Trip::class.java).also {
            Trip::class.java.getDeclaredField("startLocalTimestamp").apply { isAccessible = true }.set(it, at)
        }
        val day = DateTime(2024, 3, 5, 8, 0)
        val groups = DashboardPresenter().groupTrips(listOf(trip(day), trip(day.plusHours(10)),
            trip(day.minusDays(1)), trip(day.minusYears(1))))
        assertEquals(listOf(2, 1, 1), groups.map { it.trips.size })
        assertTrue(DashboardPresenter().groupTrips(null).isEmpty())
    }
}

package com.veldevan.mamba

import android.content.Intent
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.tabs.TabLayout
import com.veldevan.mamba.com.scope.mamba.utils.ConfigType
import com.veldevan.mamba.account.ChangeEmailActivity
import com.veldevan.mamba.consents.ConsentsActivity
import com.veldevan.mamba.dashboard.DashboardFragment
import com.veldevan.mamba.models.EmbeddedWebView
import com.veldevan.mamba.models.MainMenuItem
import com.veldevan.mamba.utils.ConfigHelper
import com.veldevan.mamba.utils.PrefUtil
import com.veldevan.portalapiclient.PortalApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

/** The main screen: tabs from the configuration, and the side menu. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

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
     * fetched stays null until either callback fires. If neither fires within idleUntil's ten
     * seconds, fetched!! throws.
     */
    private fun fetchConfig(): Boolean {
        var fetched: Boolean? = null
        ConfigHelper.fetchConfigFile(object : ConfigHelper.ConfigHelperListener {
            override fun onConfigFileFetched() { fetched = true }
            override fun onConfigFileFetchFailed() { fetched = false }
        })
        AppHost.idleUntil { fetched != null }
        return fetched!!
    }

    private fun openMain(): MainActivity {
        AppHost.startPortal()
        SplashRoutingTest.signIn()
        assertTrue(fetchConfig())
        return AppHost.launch(Intent(AppHost.app, MainActivity::class.java)) as MainActivity
    }

    /**
     * The item's real row view comes from the adapter, so the click passes through the list's
     * normal handling. The return value is the activity the click started, or null when it started
     * none.
     */
    private fun clickMenu(main: MainActivity, item: MainMenuItem): Intent? {
        val menu = main.findViewById<ListView>(R.id.main_menu_list)
        val position = MainMenuAdapter.menuItems.indexOf(item)
        menu.performItemClick(menu.adapter.getView(position, null, menu), position, position.toLong())
        AppHost.idleUntil(300)
        return shadowOf(AppHost.app).nextStartedActivity
    }

    @Test
    fun tabsOfTheConfiguration_swapTheFragments() {
        val main = openMain()
        val tabs = main.findViewById<TabLayout>(R.id.main_tab_bar)
        // The seeded vehicle is a "Soft" unit: the remote configuration's Soft tab bar.
        assertEquals(listOf(ScreenType.DASHBOARD, ScreenType.DRIVING_INFO, ScreenType.PROGRESS,
            ScreenType.FIND_MY_CAR, ScreenType.ASSISTANCE), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.tag })
        // A lambda, so each call reads the fragment shown at that moment, after the tab changes.
        val container = { main.supportFragmentManager.findFragmentById(R.id.main_fragment_container) }
        assertTrue(container() is DashboardFragment)

        // Tab 1 is DRIVING_INFO in the Soft tab bar checked above.
        tabs.getTabAt(1)!!.select()
        AppHost.idleUntil(300)
        assertTrue(ScreenType.DRIVING_INFO.itemClass.isInstance(container()))
        assertEquals(main.getString(R.string.driving_skills), main.title)
    }

    @Test
    fun menuItems_openTheirScreens() {
        val main = openMain()
        assertEquals(FeedbackActivity::class.java.name, clickMenu(main, MainMenuItem.FEEDBACK)!!.component!!.className)
        val consents = clickMenu(main, MainMenuItem.CONSENTS)!!
        assertEquals(ConsentsActivity::class.java.name, consents.component!!.className)
        // The consents screen opened from the menu is not in banner mode; the false default means
        // a missing extra also passes.
        assertEquals(false, consents.getBooleanExtra(ConsentsActivity.CONSENTS_AS_BANNER_KEY, false))
        assertEquals(EmbeddedWebView::class.java.name, clickMenu(main, MainMenuItem.FAQ)!!.component!!.className)

        // ACCOUNT starts no activity; it opens a dialog, read next as the latest dialog.
        assertEquals(null, clickMenu(main, MainMenuItem.ACCOUNT))
        val account = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(3, account.listView.adapter.count)
        // Item 0 of the three-item account dialog leads to ChangeEmailActivity, which shows the
        // signed-in address.
        account.listView.performItemClick(null, 0, 0)
        AppHost.idleUntil(300)
        val changeEmail = AppHost.launch(shadowOf(AppHost.app).nextStartedActivity)
        assertTrue(changeEmail is ChangeEmailActivity)
        assertTrue(AppHost.visibleTexts(changeEmail).contains("driver@example.com"))
    }

    /** A UBI user signed in after a BLE user logged out gets the UBI menu: no Diagnostics. */
    @Test
    fun menuFollowsTheConfigTypeOfTheUserSignedIn() {
        val menu = { main: MainActivity ->
            main.findViewById<ListView>(R.id.main_menu_list).adapter.let { a -> (0 until a.count).map { a.getItem(it) } } }
        // The config type is set before each openMain, because the menu is built from it when
        // MainActivity is created.
        PrefUtil.configType = ConfigType.BLE
        assertTrue(menu(openMain()).contains(MainMenuItem.DIAGNOSTICS))
        MyApp.getInstance().logout()
        PrefUtil.configType = ConfigType.UBI
        assertFalse(menu(openMain()).contains(MainMenuItem.DIAGNOSTICS))
    }

    /** The side menu's web pages are served. */
    @Test
    fun menuWebPagesAnswer() {
        val main = openMain()
        for (item in listOf(MainMenuItem.FAQ, MainMenuItem.INFO, MainMenuItem.LEGAL, MainMenuItem.DATA_PROTECTION)) {
            // KEY_URL holds the page's address; a real HTTP request is made to it, so the stub
            // must serve every such page.
            val page = URL(clickMenu(main, item)!!.getStringExtra("KEY_URL")).openConnection() as HttpURLConnection
            assertEquals(200, page.responseCode)
        }
    }

    /** Per vehicle unit type (none: "default"; Soft), and the bundled raw/configuration when the fetch fails. */
    @Test
    fun tabBarItems_perConfigType_andFallback() {
        // No vehicle selected. (The client is a singleton kept from earlier tests: its LiveData may still
        // count a post that an earlier test's looper reset dropped, so logout's postValue would never land.)
        PortalApiClient.getInstance().logout()
        // Set directly, since logout's own postValue may never land (see the comment above).
        PortalApiClient.getInstance().selectedInsuredVehicleLive.value = null
        // Started and at once stopped, so the stale client reaches no server and the fetch fails.
        AppHost.startPortal().stop()
        assertEquals(false, fetchConfig())
        // On failure the bundled configuration gives four tabs, without FIND_MY_CAR.
        assertEquals(listOf(ScreenType.DASHBOARD, ScreenType.DRIVING_INFO, ScreenType.PROGRESS, ScreenType.ASSISTANCE),
            ConfigHelper.tabBarItems)

        AppHost.startPortal()
        assertTrue(fetchConfig())
        // With no vehicle selected, the fetched "default" bar has only three tabs.
        assertEquals(listOf(ScreenType.DASHBOARD, ScreenType.DRIVING_INFO, ScreenType.ASSISTANCE), ConfigHelper.tabBarItems)
        SplashRoutingTest.signIn()
        // Signing in selects the seeded Soft vehicle, and tabBarItems then reports that bar's five
        // tabs without a second fetch here.
        assertEquals(5, ConfigHelper.tabBarItems.size)
    }
}

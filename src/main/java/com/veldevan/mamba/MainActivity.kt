/*
 * Builds the main screen in onCreate: a side drawer menu, a tab bar whose tabs come from the
 * configuration, and one fragment container. Selecting or reselecting a tab clears the back stack
 * and shows a new fragment of that screen's class; menu entries open web pages, other activities
 * or an account dialog. Other flows enter through fetchConfigAndOpen, which opens this screen
 * whether or not the configuration load succeeds. Activity results reach the fragment currently in
 * the container.
 */
package com.veldevan.mamba

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.tabs.TabLayout
import com.veldevan.mamba.account.ChangeEmailActivity
import com.veldevan.mamba.account.ChangePhoneActivity
import com.veldevan.mamba.consents.ConsentsActivity
import com.veldevan.mamba.dashboard.DashboardFragment
import com.veldevan.mamba.diagnostics.DiagnosticsActivity
import com.veldevan.mamba.models.EmbeddedWebView
import com.veldevan.mamba.models.MainMenuItem
import com.veldevan.mamba.utils.ConfigHelper
import com.veldevan.mamba.utils.registerPushNotifications
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.models.post_body.UserContactInformation

/**
 * The main screen: the tab bar of the configuration's screens (ScreenType), the fragment container and the
 * side menu (MainMenuItem).
 */
class MainActivity : AbsActivity(), DashboardFragment.Listener {

    companion object {
        /**
         * Request code of both account screens; onActivityResult checks it to reload the user.
         */
        private const val ACCOUNT_REQUEST = 7

        /**
         * Loads the remote configuration (or, when that fails, the saved or bundled one), then opens the main
         * screen in a new task, so that the flows before it are left.
         */
        fun fetchConfigAndOpen(activity: Activity) {
            ConfigHelper.fetchConfigFile(object : ConfigHelper.ConfigHelperListener {
                override fun onConfigFileFetched() = open(activity)
                override fun onConfigFileFetchFailed() = open(activity)
            })
        }

        private fun open(activity: Activity) {
            // FLAG_ACTIVITY_CLEAR_TASK works only together with FLAG_ACTIVITY_NEW_TASK, and the
            // pair removes every activity already in the task, so Back from here does not return
            // to them.
            activity.startActivity(Intent(activity, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
    }

    /**
     * Both are set in onCreate before any listener that reads them can fire.
     */
    private lateinit var drawer: DrawerLayout
    private lateinit var tabBar: TabLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.main_toolbar))
        // The up button is reused as the drawer toggle; onOptionsItemSelected opens the drawer for
        // it.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        drawer = findViewById(R.id.main_drawer)

        val menuList = findViewById<ListView>(R.id.main_menu_list)
        menuList.adapter = MainMenuAdapter(this)
        // The position indexes MainMenuAdapter.menuItems, so the adapter's rows must keep that
        // list's order.
        menuList.setOnItemClickListener { _, _, position, _ ->
            drawer.closeDrawer(GravityCompat.START)
            openMenuItem(MainMenuAdapter.menuItems[position])
        }

        tabBar = findViewById(R.id.main_tab_bar)
        // An empty configured list falls back to every ScreenType in declaration order.
        val screens = ConfigHelper.tabBarItems.ifEmpty { ScreenType.values().toList() }
        for (screen in screens) {
            // Tabs are added unselected; the tag carries the ScreenType that the listener reads
            // back.
            tabBar.addTab(tabBar.newTab().setText(screen.titleResId).setIcon(screen.iconResId).setTag(screen), false)
        }
        // The listener is attached before tab 0 is selected below, so that selection already shows
        // its screen.
        tabBar.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showScreen(tab.tag as ScreenType)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            // Reselecting rebuilds the screen, which also drops pages pushed on top of it.
            override fun onTabReselected(tab: TabLayout.Tab) = showScreen(tab.tag as ScreenType)
        })
        tabBar.getTabAt(0)?.select()

        if (ConfigHelper.supportPushNotifications()) {
            registerPushNotifications()
        }
    }

    private fun showScreen(screen: ScreenType) {
        // The pop is queued like the commit in replaceFragment and runs before it, so a new tab
        // starts with an empty back stack.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        title = getString(screen.titleResId)
        // The screen class is created through its no-argument constructor and must be a Fragment,
        // otherwise this throws.
        replaceFragment(screen.itemClass.newInstance() as Fragment, false)
    }

    /**
     * With addToBackStack true, Back returns to the previous page; a tab selection clears all such
     * pages.
     */
    fun replaceFragment(fragment: Fragment, addToBackStack: Boolean) {
        val transaction = supportFragmentManager.beginTransaction().replace(R.id.main_fragment_container, fragment)
        if (addToBackStack) {
            transaction.addToBackStack(null)
        }
        // commit is asynchronous and throws when called after the activity's state has been saved.
        transaction.commit()
    }

    private fun openMenuItem(item: MainMenuItem) {
        when (item) {
            MainMenuItem.ACCOUNT -> openAccountMenu()
            MainMenuItem.FAQ -> EmbeddedWebView.show(this, getString(R.string.faq_url))
            MainMenuItem.INFO -> EmbeddedWebView.show(this, getString(R.string.info_url))
            MainMenuItem.LEGAL -> EmbeddedWebView.show(this, getString(R.string.legal_url))
            MainMenuItem.DATA_PROTECTION -> EmbeddedWebView.show(this, getString(R.string.data_protection_url))
            MainMenuItem.FEEDBACK -> startActivity(Intent(this, FeedbackActivity::class.java))
            // The result comes back through onActivityResult, which hands it to the shown
            // fragment.
            MainMenuItem.DIAGNOSTICS -> startActivityForResult(
                Intent(this, DiagnosticsActivity::class.java), DiagnosticsActivity.DIAGNOSTICS_REQUEST)
            MainMenuItem.CONSENTS -> startActivity(Intent(this, ConsentsActivity::class.java))
        }
    }

    private fun openAccountMenu() {
        // Item order sets the index read below: 0 e-mail, 1 phone, anything else logout.
        AlertDialog.Builder(this)
            .setTitle(R.string.account_item_title)
            .setItems(arrayOf(getString(R.string.change_email_title), getString(R.string.change_phone_title),
                getString(R.string.logout))) { _, which ->
                when (which) {
                    0 -> ChangeEmailActivity.open(this, ACCOUNT_REQUEST, userContactInformation())
                    1 -> ChangePhoneActivity.open(this, ACCOUNT_REQUEST, userContactInformation())
                    else -> MyApp.getInstance().logout()
                }
            }
            .show()
    }

    /** The contact details of the user the portal client loaded, as ChangeEmail/ChangePhone edit them. */
    private fun userContactInformation(): UserContactInformation {
        // With no loaded contacts every field below stays null.
        val contacts = PortalApiClient.getInstance().userContacts
        return UserContactInformation().apply {
            // The portal's firstName fills Name and its name fills Surname.
            Name = contacts?.firstName
            Surname = contacts?.name
            Email = contacts?.email
            Phone = contacts?.phone
            Address = contacts?.address
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            drawer.openDrawer(GravityCompat.START)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A changed e-mail or phone: the next account screen starts from the portal's current data.
        if (requestCode == ACCOUNT_REQUEST && resultCode == RESULT_OK) PortalApiClient.getInstance().getUser { }
        // Screens the tabs start with this activity (AlertView) answer to the shown tab.
        supportFragmentManager.findFragmentById(R.id.main_fragment_container)?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Back closes an open drawer first; otherwise the default handling pops a pushed page before
     * leaving the activity.
     */
    override fun onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onAssessmentClicked() {
        // Selects every tab tagged DRIVING_INFO; when none is configured nothing happens, and when
        // it is already shown its screen is rebuilt.
        for (i in 0 until tabBar.tabCount) {
            if (tabBar.getTabAt(i)?.tag == ScreenType.DRIVING_INFO) {
                tabBar.getTabAt(i)?.select()
            }
        }
    }

    override fun onOpenAvatarMenu() {
        // The tab bar stays hidden until onCloseAvatarMenu shows it again.
        tabBar.visibility = View.GONE
    }

    override fun onCloseAvatarMenu() {
        tabBar.visibility = View.VISIBLE
    }
}

/*
 * Tests that ChangeEmailActivity and ChangePhoneActivity send new values to the portal stub,
 * reading them back from the stub's stored Contacts object for the user. Setup starts the stub,
 * registers services, installs providers, signs in and waits for the sign-in to succeed. One test
 * opens each screen directly with a UserContactInformation extra. The other goes through
 * MainActivity's side menu and its account dialog. It passes each screen's result back to
 * MainActivity by hand and checks that screens opened later show the values saved earlier.
 */
package com.veldevan.mamba.account

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.veldevan.mamba.AppHost
import com.veldevan.mamba.MainActivity
import com.veldevan.mamba.MainMenuAdapter
import com.veldevan.mamba.R
import com.veldevan.mamba.models.AlertView
import com.veldevan.mamba.models.MainMenuItem
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.models.post_body.UserContactInformation
import com.veldevan.portalstub.PortalStubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The account's e-mail and phone are changed on the portal. */
@RunWith(RobolectricTestRunner::class)
class ChangeContactTest {

    companion object {
        @JvmStatic @BeforeClass
        fun androidVm() = AppHost.androidVm()
    }

    private lateinit var server: PortalStubServer

    @Before
    fun setUp() {
        server = AppHost.startPortal()
        AppHost.registerServices()
        AppHost.installProviders()
        var done = false
        PortalApiClient.getInstance().standardAuth("driver@example.com", "Drive2024!") { done = it.isSuccessful }
        // The result of idleUntil is asserted, so a sign-in that never succeeds fails here rather
        // than in a later step.
        assertTrue(AppHost.idleUntil { done })
    }

    private fun open(screen: Class<out Activity>, info: UserContactInformation) =
        AppHost.launch(Intent(AppHost.app, screen).putExtra("KEY_USER_INFO", info))

    private fun save(screen: Activity, field: Int, value: String) {
        screen.findViewById<EditText>(field).setText(value)
        // Save is an options-menu item, clicked through the activity's shadow.
        shadowOf(screen).clickMenuItem(R.id.save)
        // This waits at most 3 seconds for the screen to finish. A value the screen does not
        // accept leaves it open, which the phone test relies on.
        AppHost.idleUntil(3_000) { screen.isFinishing }
    }

    /** The account item of [main]'s side menu, then its entry [which] (0 e-mail, 1 phone): the screen started. */
    private fun fromAccountMenu(main: Activity, which: Int): Activity {
        val position = MainMenuAdapter.menuItems.indexOf(MainMenuItem.ACCOUNT)
        main.findViewById<ListView>(R.id.main_menu_list).performItemClick(null, position, position.toLong())
        // The short wait lets the account dialog appear before it is read as the latest dialog.
        AppHost.idleUntil(300)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, which, which.toLong())
        return AppHost.nextActivity()!!
    }

    /** Saves [screen] and hands its result to [main], as Android does; waits for a reload of the user, if any. */
    private fun saveFromMenu(main: Activity, screen: Activity, field: Int, value: String) {
        // This keeps the contacts object held before saving. The wait below compares by reference
        // and ends when the client holds a different object, or after 3 seconds if no reload
        // happens.
        val loaded = PortalApiClient.getInstance().userContacts
        save(screen, field, value)
        // The screen's own starting intent goes back as the result intent, with the screen's
        // result code and no data.
        shadowOf(main).receiveResult(screen.intent, shadowOf(screen).resultCode, null)
        AppHost.idleUntil(3_000) { PortalApiClient.getInstance().userContacts !== loaded }
    }

    private fun contacts() = server.store().user("driver@example.com").person.getAsJsonObject("Contacts")

    @Test
    fun changedEmailAndPhoneAreStored() {
        val info = UserContactInformation().apply { Email = "driver@example.com"; Phone = "0611111111" }
        val email = open(ChangeEmailActivity::class.java, info)
        save(email, R.id.newEmailView, "conducteur@example.com")
        assertEquals(Activity.RESULT_OK, shadowOf(email).resultCode)
        assertEquals("conducteur@example.com", contacts().get("Email").asString)

        val phone = open(ChangePhoneActivity::class.java, info)
        save(phone, R.id.newPhoneView, "0512345678")
        // The first phone number is not accepted: an AlertView starts and the screen stays open,
        // so the second save on the same screen must succeed.
        assertEquals(AlertView::class.java.name, shadowOf(AppHost.app).nextStartedActivity.component!!.className)
        assertTrue(!phone.isFinishing)
        save(phone, R.id.newPhoneView, "0798765432")
        assertEquals(Activity.RESULT_OK, shadowOf(phone).resultCode)
        assertEquals("0798765432", contacts().get("Phone").asString)
    }

    @Test
    fun accountMenu_startsFromThePortalsCurrentData() {
        val main = AppHost.launch(Intent(AppHost.app, MainActivity::class.java))
        saveFromMenu(main, fromAccountMenu(main, 0), R.id.newEmailView, "conducteur@example.com")
        val phone = fromAccountMenu(main, 1)
        // The phone screen must show the number the stub held for the user, not a value from the
        // screen opened before it.
        assertTrue(AppHost.visibleTexts(phone).contains("+33 1 23 45 67 89"))
        saveFromMenu(main, phone, R.id.newPhoneView, "0798765432")
        assertEquals("conducteur@example.com", contacts().get("Email").asString)
        // Each screen is reopened after both saves and must show the new value, so the menu reads
        // the portal's current data.
        assertTrue(AppHost.visibleTexts(fromAccountMenu(main, 0)).contains("conducteur@example.com"))
        assertTrue(AppHost.visibleTexts(fromAccountMenu(main, 1)).contains("0798765432"))
    }
}

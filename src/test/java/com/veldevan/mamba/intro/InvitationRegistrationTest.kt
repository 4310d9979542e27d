/*
 * Drives invited-driver registration with Robolectric against the portal server started in setUp.
 * The identity page of IntroActivity starts the terms group, and its consent page leads to
 * ContactInfoActivity, then AddressActivity, then DeviceOrderedActivity, whose tracking link opens
 * EmbeddedWebView. Each screen is launched through AppHost, and the next one is taken from the
 * shadow application's start queue, so a button must be clicked before started() or
 * AppHost.nextActivity() is called. The portal's user store is read directly to check what the
 * screens sent. A third test signs in through PortalApiClient instead and checks the link on the
 * registration-finished page.
 */
package com.veldevan.mamba.intro

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.veldevan.mamba.AppHost
import com.veldevan.mamba.R
import com.veldevan.mamba.login.AddressActivity
import com.veldevan.mamba.login.ContactInfoActivity
import com.veldevan.mamba.login.DeviceOrderedActivity
import com.veldevan.mamba.models.EmbeddedWebView
import com.veldevan.mamba.utils.PrefUtil
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalstub.PortalStubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** An invited driver accepts the terms, gives contacts and address, and is sent the unit. */
@RunWith(RobolectricTestRunner::class)
class InvitationRegistrationTest {

    /**
     * Set again in setUp for each test; its store and baseUrl are what the assertions compare
     * against.
     */
    private lateinit var server: PortalStubServer

    @Before
    fun setUp() {
        // Started before any screen is launched, since every test reaches it through the screens
        // or the API client.
        server = AppHost.startPortal()
        AppHost.registerServices()
    }

    /**
     * Waits through AppHost.idleUntil until the shadow application records an activity start, then
     * returns that intent. The also block keeps the intent because reading nextStartedActivity
     * removes it from the queue, so a second read would miss it. The !! fails the test if the wait
     * ends with nothing started.
     */
    private fun started(): Intent {
        var intent: Intent? = null
        AppHost.idleUntil { shadowOf(AppHost.app).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    /** The invited driver confirms the identity page; the intent of the terms group it starts. */
    private fun identityConfirmed(): Intent {
        // The user extra is the key under which the test later looks the user up in the portal
        // store.
        val identity = AppHost.launch(Intent(AppHost.app, IntroActivity::class.java)
            .putExtra(IntroActivity.GROUP_TYPE, IntroActivity.T_AND_C_TYPE)
            .putExtra("KEY_USER", "dominique@example.com")
            .putExtra("KEY_PASSWORD", "INVITE-2024"))
        // Confirming the identity starts a new IntroActivity rather than changing the page in
        // place, so its intent comes from the start queue.
        identity.findViewById<Button>(R.id.next_button).performClick()
        return started()
    }

    @Test
    fun invitationLeadsToTheOrderedDevice() {
        // Robolectric only records the start, so the test launches the recorded intent itself as a
        // fresh activity.
        val terms = AppHost.launch(identityConfirmed()) as IntroActivity
        terms.findViewById<Button>(R.id.next_button).performClick()
        // Idles the looper so the consent page, shown after the first next click, exists before
        // its check boxes are looked up.
        AppHost.idleUntil(500)
        terms.findViewById<CheckBox>(R.id.checkbox_1).performClick()
        terms.findViewById<CheckBox>(R.id.checkbox_2).performClick()
        // Both boxes must be checked before next is enabled and can lead on to the contact screen.
        assertTrue(terms.findViewById<Button>(R.id.next_button).isEnabled)
        terms.findViewById<Button>(R.id.next_button).performClick()

        val contact = AppHost.nextActivity() as ContactInfoActivity
        // Fetched once; the later assertions on password, phone and vehicle read this same record
        // after the screens have posted to the portal.
        val user = server.store().user("dominique@example.com")
        assertNotNull(user)
        contact.findViewById<EditText>(R.id.email_editText).setText("dominique.petit@example.com")
        contact.findViewById<EditText>(R.id.phone_editText).setText("0655443322")
        contact.findViewById<EditText>(R.id.password_editText).setText("Petit2025!")
        // The confirmation lacks the password's last character, so the first click must stop with
        // the mismatch toast.
        contact.findViewById<EditText>(R.id.confirm_password_editText).setText("Petit2025")
        contact.findViewById<Button>(R.id.next_button).performClick()
        assertEquals(contact.getString(R.string.msg_passwords_dont_match), ShadowToast.getTextOfLatestToast())
        contact.findViewById<EditText>(R.id.confirm_password_editText).setText("Petit2025!")
        // With matching passwords the click goes on to the address screen.
        contact.findViewById<Button>(R.id.next_button).performClick()

        val address = AppHost.nextActivity() as AddressActivity
        // Checked only once AddressActivity is up, by which point the contact update has reached
        // the portal.
        assertEquals("Petit2025!", user.password)
        assertEquals("0655443322", user.person.getAsJsonObject("Contacts").get("Phone").asString)
        address.findViewById<EditText>(R.id.street_editText).setText("3 rue du Port")
        address.findViewById<EditText>(R.id.postal_code_editText).setText("17000")
        address.findViewById<EditText>(R.id.city_editText).setText("La Rochelle")
        address.findViewById<Button>(R.id.next_button).performClick()

        val ordered = AppHost.nextActivity() as DeviceOrderedActivity
        // The tracking number the portal gave the first insured vehicle must be the one stored in
        // preferences, which the link uses.
        val tracking = user.person.getAsJsonArray("InsuredVehicles")[0].asJsonObject.get("TrackingNumber").asString
        assertEquals(tracking, PrefUtil.trackingNumber)
        val link = ordered.findViewById<TextView>(R.id.trackView)
        (link.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single().onClick(link) }
        val page = started()
        // The tracking page opens in EmbeddedWebView, with a URL made of the portal's base URL,
        // "tracking?number=" and the vehicle's number.
        assertEquals(EmbeddedWebView::class.java.name, page.component!!.className)
        assertEquals(server.baseUrl() + "tracking?number=" + tracking, page.getStringExtra("KEY_URL"))
    }

    /** The consent page, restored by the fragment manager when its activity is rebuilt (a rotation), still enables next. */
    @Test
    fun restoredConsentPageEnablesNextOnceBothBoxesAreChecked() {
        // Built with a controller rather than AppHost.launch so the activity can be recreated
        // below.
        val controller = Robolectric.buildActivity(IntroActivity::class.java, identityConfirmed()).setup()
        controller.get().findViewById<Button>(R.id.next_button).performClick()
        AppHost.idleUntil(500)

        // The old activity's views are gone after recreate, so every lookup below goes through the
        // new instance returned by get().
        val terms = controller.recreate().get()
        AppHost.idleUntil(300)
        terms.findViewById<CheckBox>(R.id.checkbox_1).performClick()
        terms.findViewById<CheckBox>(R.id.checkbox_2).performClick()
        assertTrue(terms.findViewById<Button>(R.id.next_button).isEnabled)
    }

    /** A signed-in driver's registration-finished page: its link, tapped as laid out, opens the tracking from the portal's address. */
    @Test
    fun registrationFinishedLinkOpensTheTracking() {
        // Set by the callback, because standardAuth reports asynchronously; the test waits on this
        // flag.
        var signedIn = false
        PortalApiClient.getInstance().standardAuth("driver@example.com", "Drive2024!", ServiceCallback { signedIn = true })
        assertTrue(AppHost.idleUntil { signedIn })
        // The number is set directly in preferences, so the page only has to obtain the portal's
        // tracking address.
        PrefUtil.trackingNumber = "XY123456789FR"
        val finished = AppHost.launch(Intent(AppHost.app, IntroActivity::class.java)
            .putExtra(IntroActivity.GROUP_TYPE, IntroActivity.REGISTRATION_FINISHED_TYPE))
        // The page fetches the tracking URL from the portal, so the tap waits until
        // PrefUtil.trackingUrl starts with the server's base URL; the assertion fails if it never
        // does.
        assertTrue(AppHost.idleUntil { PrefUtil.trackingUrl.startsWith(server.baseUrl()) })
        AppHost.tap(finished.findViewById(R.id.tv_tracking_link))
        // The expected URL is the base URL plus the tracking path and the number stored above.
        assertEquals(server.baseUrl() + "tracking?number=XY123456789FR", started().getStringExtra("KEY_URL"))
    }
}

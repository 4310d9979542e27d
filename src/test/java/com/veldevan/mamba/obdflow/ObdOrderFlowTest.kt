/*
 * Runs the OBD dongle ordering screens end to end under Robolectric against a local portal server.
 * Each test launches a screen with registration data under the KEY_SCOPE_REGISTRATION_DATA extra,
 * acts on its views, and then takes the next activity the app started, so each screen is reached
 * only through the one before it. The helper next() waits for that started intent, checks its
 * class and launches it. ssoRegistration signs in over HTTP to get an authorization code,
 * exchanges it through PortalApiClient and fills the driver, vehicle and phone choices, so setUp
 * must have started the server first.
 */
package com.veldevan.mamba.obdflow

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.veldevan.mamba.AppHost
import com.veldevan.mamba.MainActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.com.scope.mamba.obdflow.SuccessObdActivity
import com.veldevan.mamba.login.ConfirmDriverActivity
import com.veldevan.mamba.login.ConfirmEmailActivity
import com.veldevan.mamba.login.ScopeRegistrationData
import com.veldevan.mamba.login.TermsAndConditionsActivity
import com.veldevan.mamba.models.AlertView
import com.veldevan.mamba.utils.PrefUtil
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.macif.AuthenticationResult
import com.veldevan.portalapiclient.models.macif.CompleteAuthenticationData
import com.veldevan.portalapiclient.models.macif.Contacts
import com.veldevan.portalstub.PortalStubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Ordering the OBD dongle, from the e-mail step of the SSO registration to the main screen. */
@RunWith(RobolectricTestRunner::class)
class ObdOrderFlowTest {

    /**
     * Started afresh in setUp; the first test reads its user store to check what registration
     * sent.
     */
    private lateinit var server: PortalStubServer

    @Before
    fun setUp() {
        // The portal comes up before the services are registered, and ssoRegistration connects to
        // it on its default port.
        server = AppHost.startPortal()
        AppHost.registerServices()
    }

    @Test
    fun orderObd_keepAddress_thenInstall_activatedGoesToMain() {
        // The address typed here is the account the test later looks up in the server's store.
        val email = AppHost.launch(intentFor(ConfirmEmailActivity::class.java, ssoRegistration()))
        email.findViewById<EditText>(R.id.emailView).setText("nouveau@example.com")
        email.findViewById<Button>(R.id.submitButton).performClick()

        // The address shown here is checked again later, both on the server and in
        // PrefUtil.beaconOrderAddress.
        val keep = next<ConfirmOrUpdateAddressActivity>()
        assertEquals("5 avenue de Paris", keep.findViewById<TextView>(R.id.firstPartAddress).text.toString())
        AppHost.tap(keep.findViewById(R.id.confirmCurrentAddress))

        val confirm = next<ConfirmOrderAddressActivity>()
        assertTrue(confirm.findViewById<TextView>(R.id.beaconStateSubtitle).text.contains("5 avenue de Paris, 79000 Niort"))
        // Option two here, then option two and option one on the next two screens, is the path to
        // the terms; option one on this screen goes straight to the terms, as the second test
        // shows.
        AppHost.tap(confirm.findViewById(R.id.optionTwoContainer))
        AppHost.tap(next<ConfirmSuccessfulOrderAddressActivity>().findViewById(R.id.optionTwoContainer))
        AppHost.tap(next<OrderCaseNecessaryActivity>().findViewById(R.id.optionOneContainer))

        val terms = next<TermsAndConditionsActivity>()
        // The viewer must report its last page before both boxes are ticked and the terms
        // submitted.
        readTermsToTheEnd(terms)
        terms.findViewById<ImageView>(R.id.checkboxOptionOne).performClick()
        terms.findViewById<ImageView>(R.id.checkboxOptionTwo).performClick()
        terms.findViewById<Button>(R.id.submitButton).performClick()

        val success = next<OrderSuccessActivity>()
        AppHost.tap(success.findViewById(R.id.optionTwoContainer))
        // The install intent is kept rather than launched, so the activity can be built here and
        // its lifecycle driven by hand.
        val installIntent = nextIntent()
        assertEquals(InstallOrderedObdActivity::class.java.name, installIntent.component!!.className)
        // Submitting the terms is expected to have completed registration, with the kept address
        // in the user's contacts on the server.
        val user = server.store().user("nouveau@example.com")
        assertNotNull("registration completed on the portal", user)
        assertEquals("5 avenue de Paris", user!!.person.getAsJsonObject("Contacts").get("Address").asString)

        // Not activated yet: the screen stays and keeps the tracking number.
        val install = Robolectric.buildActivity(InstallOrderedObdActivity::class.java, installIntent).setup()
        // The condition is never true, so this just runs the looper for three seconds; no activity
        // may start while the vehicle has no activation date.
        AppHost.idleUntil(3000) { false }
        assertNull(shadowOf(AppHost.app).nextStartedActivity)
        assertEquals("5 avenue de Paris", PrefUtil.beaconOrderAddress)

        // Setting an activation date on the first insured vehicle in the store lets the screen's
        // next check see the box as activated.
        user.person.getAsJsonArray("InsuredVehicles")[0].asJsonObject.addProperty("UnitActivationDate", "2026-12-17T08:00:00+0000")
        install.pause().stop().restart().resume()  // restart() runs onStart
        val done = next<SuccessObdActivity>()
        done.findViewById<Button>(R.id.submitButton).performClick()
        assertEquals(MainActivity::class.java.name, nextIntent().component!!.className)
        // Finishing the flow clears the first-run OBD flag.
        assertEquals(false, PrefUtil.isFirstRunObd)
    }

    @Test
    fun updateAddress_incompleteRefused_thenNewAddressShown() {
        val data = ssoRegistration()
        // Starts directly at the keep-or-change screen with the same signed-in registration data.
        val keep = AppHost.launch(intentFor(ConfirmOrUpdateAddressActivity::class.java, data))
        AppHost.tap(keep.findViewById(R.id.changeAddressButton))
        val update = next<UpdateAddressActivity>()
        update.findViewById<EditText>(R.id.streetView).setText("12 rue Neuve")
        // The four-digit postal code 7500 is refused: the screen opens an AlertView instead of
        // moving on.
        update.findViewById<EditText>(R.id.postalCodeView).setText("7500")
        update.findViewById<EditText>(R.id.cityView).setText("Paris")
        update.findViewById<android.view.View>(R.id.submitButton).performClick()
        assertEquals(AlertView::class.java.name, nextIntent().component!!.className)

        // With five digits and additional info, the next screen joins street, additional info,
        // postal code and city as 12 rue Neuve, Bât B, 75001 Paris.
        update.findViewById<EditText>(R.id.postalCodeView).setText("75001")
        update.findViewById<EditText>(R.id.additionalInfoView).setText("Bât B")
        update.findViewById<android.view.View>(R.id.submitButton).performClick()
        val confirm = next<ConfirmOrderAddressActivity>()
        assertTrue(confirm.findViewById<TextView>(R.id.beaconStateSubtitle).text.contains("12 rue Neuve, Bât B, 75001 Paris"))
        // Option one goes straight to the terms.
        AppHost.tap(confirm.findViewById(R.id.optionOneContainer))
        assertEquals(TermsAndConditionsActivity::class.java.name, nextIntent().component!!.className)
    }

    @Test
    fun notReceivedObd_goesToConfirmDriver() {
        val screen = AppHost.launch(intentFor(NotReceivedObdActivity::class.java, ssoRegistration()))
        AppHost.tap(screen.findViewById(R.id.optionOneContainer))
        assertEquals(ConfirmDriverActivity::class.java.name, nextIntent().component!!.className)
    }

    /** The document viewer reports its last page: the terms can then be accepted. */
    private fun readTermsToTheEnd(terms: Activity) {
        val web = terms.findViewById<WebView>(R.id.conditionsWebView)
        // The terms screen's WebViewClient gets a resource load with page=10, and the 600 ms idle
        // lets the screen act on it before the boxes are ticked.
        shadowOf(web).webViewClient.onLoadResource(web, "https://docs.google.com/viewer?url=x&page=10")
        AppHost.idleUntil(600) { false }
    }

    /**
     * Every screen in these tests is launched with the registration data under this extra key.
     */
    private fun intentFor(type: Class<out Activity>, data: ScopeRegistrationData) =
            Intent(AppHost.app, type).putExtra("KEY_SCOPE_REGISTRATION_DATA", data)

    private fun nextIntent(): Intent {
        var intent: Intent? = null
        // nextStartedActivity removes the intent it returns, so the also block keeps it; reading
        // it a second time would give the following intent or null. Polling goes on for up to ten
        // seconds of idling.
        AppHost.idleUntil(10_000) { shadowOf(AppHost.app).nextStartedActivity?.also { intent = it } != null }
        // Fails the test when no activity started within the wait.
        return intent ?: throw AssertionError("no activity started")
    }

    /**
     * Reified so the started class can be compared with T before the intent is launched.
     */
    private inline fun <reified T : Activity> next(): T {
        val intent = nextIntent()
        assertEquals(T::class.java.name, intent.component!!.className)
        return AppHost.launch(intent) as T
    }

    companion object {
        /**
         * The same redirect URI is sent in the authorize request and in the code exchange, as
         * OAuth requires.
         */
        private const val REDIRECT = "insurerapp://insurerconnect"

        /**
         * SSO sign-in of nouveau.sso on the stand-in, then the data as StartRegistration builds it (option
         * one: no box received yet) and the driver, vehicle and phone steps fill it.
         */
        fun ssoRegistration(beaconNotReceived: Boolean = true): ScopeRegistrationData {
            // Asks the authorization endpoint on the default port, with the user's credentials in
            // the query.
            val page = URL("http://127.0.0.1:${PortalStubServer.DEFAULT_PORT}/as/authorization.oauth2?response_type=code" +
                    "&state=s1&redirect_uri=" + URLEncoder.encode(REDIRECT, "UTF-8") +
                    "&username=nouveau.sso&password=" + URLEncoder.encode("Sso2024!", "UTF-8"))
                    .openConnection() as HttpURLConnection
            page.instanceFollowRedirects = false
            val code = page.getHeaderField("Location").substringAfter("code=").substringBefore("&")
            var result: AuthenticationResult? = null
            // The callback only stores the result; idleUntil runs the looper until it has arrived.
            PortalApiClient.getInstance().authenticateMacif(code, REDIRECT,
                    ServiceCallback<ServiceResponse<AuthenticationResult>> { result = it.result })
            AppHost.idleUntil { result != null }
            val macif = result!!.data!!
            val scope = CompleteAuthenticationData()
            scope.invitationForProcessing = macif.invitationForProcessing
            // The first available driver and vehicle are chosen by their index fields, and a fixed
            // phone number fills the contacts step.
            scope.selectedDriverIndex = macif.availableDrivers!![0].index
            scope.selectedVehicleIndex = macif.availableVehicles!![0].index
            scope.contacts = Contacts().apply { phone = "0698765432" }
            return ScopeRegistrationData(result!!.connectStatus, macif, scope, beaconNotReceived = beaconNotReceived)
        }
    }
}

/*
 * Runs SSO login against the portal server started in setUp. The pre-login screen's connect button
 * opens LoginActivity, whose WebView loads the authorization page. signIn plays the user by
 * requesting that page with form fields appended and returns the 302 Location, and redirect hands
 * that URL to the WebView's client as a navigation would. Depending on the redirect, the app opens
 * MainActivity, goes back to the pre-login screen, ignores a mismatched state, or opens
 * LoginUnsuccessfulActivity. For a user who can complete, it continues through the registration
 * screens to RegistrationDoneActivity. Assertions read the started intents and the portal store.
 */
package com.veldevan.mamba.login

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.veldevan.mamba.models.AlertView
import com.veldevan.mamba.AppHost
import com.veldevan.mamba.MainActivity
import com.veldevan.mamba.MyApp
import com.veldevan.mamba.R
import com.veldevan.mamba.com.scope.mamba.utils.ConfigType
import com.veldevan.mamba.tutorial.AfterTutorialActivity
import com.veldevan.mamba.utils.PrefUtil
import com.veldevan.portalapiclient.PortalApiClient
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

/** SSO login from the pre-login screen through the stand-in's sign-in page. */
@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {

    private lateinit var server: PortalStubServer

    @Before
    fun setUp() {
        server = AppHost.startPortal()
        AppHost.registerServices()
    }

    /** The pre-login screen's connect button fetches the SSO settings and opens the login page. */
    private fun openLogin(): LoginActivity {
        // Built with setup(), so the pre-login screen has gone through create, start and resume
        // before its button is clicked.
        val preLogin = Robolectric.buildActivity(AfterTutorialActivity::class.java).setup().get()
        preLogin.findViewById<TextView>(R.id.connectButton).performClick()
        return AppHost.nextActivity() as LoginActivity
    }

    private fun webView(activity: Activity) = activity.findViewById<WebView>(R.id.webView)

    /** What the person does on the sign-in page: the page answers with the redirect to the app. */
    private fun signIn(login: LoginActivity, form: String): String {
        // The last URL the shadow WebView loaded is the authorization URL with its query already
        // present, so the form is appended with & rather than ?.
        val page = shadowOf(webView(login)).lastLoadedUrl
        val c = URL("$page&$form").openConnection() as HttpURLConnection
        // The 302 is read, not followed, because its Location is the redirect the app's WebView
        // client has to handle.
        c.instanceFollowRedirects = false
        assertEquals(302, c.responseCode)
        return c.getHeaderField("Location")
    }

    /** The WebView hands the redirect to its client, as it does for every navigation. */
    private fun redirect(login: LoginActivity, url: String) =
        shadowOf(webView(login)).webViewClient.shouldOverrideUrlLoading(webView(login), url)

    /**
     * Like started() in the other tests, but returns null when nothing starts within
     * AppHost.idleUntil's wait, which the ignored-state test relies on.
     */
    private fun nextStarted(): Intent? {
        var intent: Intent? = null
        AppHost.idleUntil { shadowOf(AppHost.app).nextStartedActivity?.also { intent = it } != null }
        return intent
    }

    @Test
    fun ssoLoginOfAnExistingUserOpensMain() {
        // Set before login so the push registration sent after sign-in carries this token, which
        // the last assertion looks for.
        MyApp.instance.fcmToken = "fcm-token-1"
        val login = openLogin()
        assertTrue(shadowOf(webView(login)).lastLoadedUrl.startsWith(server.baseUrl() + "as/authorization.oauth2?"))

        // shouldOverrideUrlLoading returning true means the client handled the redirect itself
        // instead of letting the WebView load it.
        assertTrue(redirect(login, signIn(login, "username=camille.sso&password=Sso2024!")))

        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(PortalApiClient.getInstance().isUserLoggedIn)
        assertEquals(ConfigType.BLE, PrefUtil.configType)
        // The SSO account resolves to the portal user read here. Push registration arrives after
        // MainActivity starts, so the test waits up to 3_000 for the store to receive it.
        AppHost.idleUntil(3_000) { server.store().user("driver@example.com").pushConfigs.isNotEmpty() }
        assertTrue(server.store().user("driver@example.com").pushConfigs.values.any { it.toString().contains("fcm-token-1") })
    }

    @Test
    fun cancelledSignInGoesBackToPreLogin() {
        val login = openLogin()
        // The cancel form makes the page redirect without a code; the app returns to the pre-login
        // screen and finishes the login activity.
        redirect(login, signIn(login, "cancel=1"))
        assertEquals(AfterTutorialActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(login.isFinishing)
    }

    @Test
    fun redirectWithAnotherStateIsIgnored() {
        val login = openLogin()
        // Only the state is changed and the code stays valid, so any action by the app would show
        // up as a started screen or a push registration.
        val url = signIn(login, "username=camille.sso&password=Sso2024!").replace(Regex("state=[0-9a-f]+"), "state=0bad")
        // The client still consumes the redirect, but it starts nothing and registers no push
        // config.
        assertTrue(redirect(login, url))
        assertNull(nextStarted())
        assertTrue(server.store().user("driver@example.com").pushConfigs.isEmpty())
    }

    @Test
    fun unknownCodeGoesToLoginUnsuccessful() {
        val login = openLogin()
        // A code the portal does not know makes the code exchange fail.
        val url = signIn(login, "username=camille.sso&password=Sso2024!").replace(Regex("code=[0-9a-f]+"), "code=unknown")
        redirect(login, url)
        assertEquals(LoginUnsuccessfulActivity::class.java.name, nextStarted()!!.component!!.className)

        // an error other than a refusal, with no code, ends there too
        val failed = openLogin()
        // The code parameter is replaced by error=server_error, so the redirect carries an error
        // and no code at all.
        redirect(failed, signIn(failed, "username=camille.sso&password=Sso2024!").replace(Regex("code=[0-9a-f]+"), "error=server_error"))
        assertEquals(LoginUnsuccessfulActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    /**
     * Class.cast throws if a different screen came up, and the failure names the unexpected type.
     */
    private fun <T : Activity> next(type: Class<T>): T = type.cast(AppHost.nextActivity())!!

    /**
     * Validation errors appear as an AlertView activity, identified here by its TITLE_KEY extra.
     */
    private fun assertDialog(title: Int) {
        val alert = nextStarted()!!
        assertEquals(AlertView::class.java.name, alert.component!!.className)
        assertEquals(AppHost.app.getString(title), alert.getStringExtra("TITLE_KEY"))
    }

    /** A user who can complete is taken from the SSO login through the registration screens. */
    @Test
    fun userWhoCanCompleteRegistersUpToRegistrationDone() {
        val login = openLogin()
        // This account is one the portal lets complete registration, so the login leads to
        // StartRegistrationActivity.
        redirect(login, signIn(login, "username=nouveau.sso&password=Sso2024!"))

        next(StartRegistrationActivity::class.java).findViewById<View>(R.id.optionTwoContainer).performClick()
        val driver = next(ConfirmDriverActivity::class.java)
        assertEquals("M. Alex BERNARD", driver.findViewById<TextView>(R.id.confirmDriverName).text.toString())
        driver.findViewById<View>(R.id.confirmDriverButton).performClick()

        next(AvailableVehiclesActivity::class.java).findViewById<ListView>(R.id.vehiclesList).apply {
            // performItemClick needs a row view, so the adapter's first row is built and clicked
            // at position 0; that index comes back as selectedVehicleIndex at the end.
            performItemClick(adapter.getView(0, null, this), 0, 0)
        }
        val phones = next(UserPhonesActivity::class.java)
        assertEquals("+33 6 98 76 54 32", phones.findViewById<TextView>(R.id.confirmPhoneNumber).text.toString())
        // Changing the number leads to the phone entry screen instead of keeping the number shown.
        phones.findViewById<View>(R.id.changeNumberButton).performClick()

        val phone = next(ConfirmPhoneActivity::class.java)
        phone.findViewById<EditText>(R.id.phoneView).setText("0123456789")
        phone.findViewById<Button>(R.id.submitButton).performClick()
        // The first number is refused with the incorrect-phone dialog and the screen stays, so the
        // field is retyped on the same activity.
        assertDialog(R.string.dlg_phone_incorrect_title)
        phone.findViewById<EditText>(R.id.phoneView).setText("0612345678")
        phone.findViewById<Button>(R.id.submitButton).performClick()

        val email = next(ConfirmEmailActivity::class.java)
        assertEquals("nouveau@example.com", email.findViewById<EditText>(R.id.emailView).text.toString())
        // An address without a top-level domain is refused the same way.
        email.findViewById<EditText>(R.id.emailView).setText("nouveau@example")
        email.findViewById<Button>(R.id.submitButton).performClick()
        assertDialog(R.string.dlg_email_incorrect_title)
        email.findViewById<EditText>(R.id.emailView).setText("alex.bernard@example.com")
        email.findViewById<Button>(R.id.submitButton).performClick()

        val terms = next(TermsAndConditionsActivity::class.java)
        val document = terms.findViewById<WebView>(R.id.conditionsWebView)
        // Waits up to 1_000 for the document to start loading, since its URL is needed to build
        // the page request below.
        AppHost.idleUntil(1_000) { shadowOf(document).lastLoadedUrl != null }
        // the viewer loads the document's pages one by one; the tenth is its end
        shadowOf(document).webViewClient.onLoadResource(document, shadowOf(document).lastLoadedUrl + "&page=10")
        // With the end of the document reported, checking both boxes enables submit.
        terms.findViewById<View>(R.id.checkboxOptionOne).performClick()
        terms.findViewById<View>(R.id.checkboxOptionTwo).performClick()
        assertTrue(terms.findViewById<Button>(R.id.submitButton).isEnabled)
        terms.findViewById<Button>(R.id.submitButton).performClick()

        val done = next(RegistrationDoneActivity::class.java)
        // Everything gathered along the way travels in this parcelable: the first driver and
        // vehicle (index 0), the accepted phone and e-mail, and the invitation.
        val data = done.intent.getParcelableExtra<ScopeRegistrationData>("KEY_SCOPE_REGISTRATION_DATA")!!
        assertEquals(0, data.scopeData!!.selectedDriverIndex)
        assertEquals(0, data.scopeData!!.selectedVehicleIndex)
        assertEquals("0612345678", data.scopeData!!.contacts!!.phone)
        assertEquals("alex.bernard@example.com", data.scopeData!!.contacts!!.email)
        assertNotNull(data.scopeData!!.invitationForProcessing)
    }
}

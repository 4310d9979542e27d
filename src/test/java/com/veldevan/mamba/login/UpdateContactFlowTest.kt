/*
 * Checks the contact and address update screens used in registration. Each screen is opened
 * directly with a ScopeRegistrationData extra that registrationData builds from a real
 * authorization and code exchange against the portal started in setUp. Each submit starts the next
 * screen with the updated data under the same extra, which carried reads back; invalid input
 * starts an AlertView instead. The tests launch the started intents themselves, so each step runs
 * on a fresh activity.
 */
package com.veldevan.mamba.login

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.veldevan.mamba.AppHost
import com.veldevan.mamba.R
import com.veldevan.mamba.models.AlertView
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.models.macif.AuthenticationResult
import com.veldevan.portalapiclient.models.macif.CompleteAuthenticationData
import com.veldevan.portalstub.PortalStubServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** A registering user updates phone and e-mail, or confirms or edits the delivery address. */
@RunWith(RobolectricTestRunner::class)
class UpdateContactFlowTest {

    private lateinit var server: PortalStubServer

    @Before
    fun setUp() {
        server = AppHost.startPortal()
    }

    /** The registration data of an SSO user who can complete, as the login hands it on. */
    private fun registrationData(): ScopeRegistrationData {
        // Used in both the authorization request and the code exchange; OAuth requires the two to
        // match.
        val redirect = "insurerapp://insurerconnect"
        // The account and password go into the query as the sign-in page's form would send them,
        // with the "!" percent-encoded as %21.
        val c = URL(server.baseUrl() + "as/authorization.oauth2?redirect_uri=$redirect&response_type=code&state=s" +
                "&username=nouveau.sso&password=Sso2024%21").openConnection() as HttpURLConnection
        // Not followed: the code is read from the Location header of the 302.
        c.instanceFollowRedirects = false
        val code = Uri.parse(c.getHeaderField("Location")).getQueryParameter("code")!!
        var result: AuthenticationResult? = null
        // The API client exchanges the code and reports the result through the callback, which the
        // next line waits for.
        PortalApiClient.getInstance().authenticateMacif(code, redirect) { result = it.result }
        AppHost.idleUntil { result != null }
        val data = result!!.data!!
        // Built like the login's registration data: connect status, the returned data, and
        // completion data that holds only the invitation to process.
        return ScopeRegistrationData(result!!.connectStatus, data,
            CompleteAuthenticationData().apply { invitationForProcessing = data.invitationForProcessing })
    }

    /**
     * Every screen receives the data under KEY_SCOPE_REGISTRATION_DATA, the same key the screens
     * pass on.
     */
    private fun open(screen: Class<out Activity>, data: ScopeRegistrationData) =
        AppHost.launch(Intent(AppHost.app, screen).putExtra("KEY_SCOPE_REGISTRATION_DATA", data))

    private fun started(): Intent {
        var intent: Intent? = null
        AppHost.idleUntil { shadowOf(AppHost.app).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    private fun carried(intent: Intent) = intent.getParcelableExtra<ScopeRegistrationData>("KEY_SCOPE_REGISTRATION_DATA")!!

    @Test
    fun updatedPhoneAndEmailGoToTheTerms() {
        // The phone screen hands the data to the e-mail screen, whose intent is checked and then
        // launched.
        val phone = open(UpdatePhoneActivity::class.java, registrationData())
        phone.findViewById<EditText>(R.id.phoneView).setText("0712345678")
        phone.findViewById<Button>(R.id.submitButton).performClick()
        val emailIntent = started()
        assertEquals(UpdateEmailActivity::class.java.name, emailIntent.component!!.className)

        val email = AppHost.launch(emailIntent)
        // The e-mail field is prefilled from the account.
        assertEquals("nouveau@example.com", email.findViewById<EditText>(R.id.emailView).text.toString())
        email.findViewById<EditText>(R.id.emailView).setText("alex@example.com")
        email.findViewById<Button>(R.id.submitButton).performClick()
        val terms = started()
        assertEquals(TermsAndConditionsActivity::class.java.name, terms.component!!.className)
        // Both updates arrive in the contacts of the data the terms screen receives.
        assertEquals("0712345678", carried(terms).scopeData!!.contacts!!.phone)
        assertEquals("alex@example.com", carried(terms).scopeData!!.contacts!!.email)
    }

    @Test
    fun ownerAddressIsConfirmedOrEdited() {
        val data = registrationData()
        val address = open(UserAddressActivity::class.java, data)
        // The owner address is shown as the street, then the postal code and city on a second
        // line.
        assertEquals("5 avenue de Paris\n79000 Niort", address.findViewById<TextView>(R.id.addressView).text.toString())
        // Confirming passes the shown address on as delivery details, split into postal code, city
        // and street.
        address.findViewById<Button>(R.id.submitButton).performClick()
        carried(started()).scopeData!!.deliveryDetails!!.let {
            assertEquals(listOf("79000", "Niort", "5 avenue de Paris"), listOf(it.zipCode, it.city, it.address))
        }

        // "another address" is a link in the description
        val link = address.findViewById<TextView>(R.id.descriptionView)
        (link.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single().onClick(link) }
        // The started intent is launched so the edit screen actually runs; its class is then
        // checked on the activity.
        val edit = AppHost.launch(started())
        assertEquals(EditUserAddressActivity::class.java.name, edit.javaClass.name)
        edit.findViewById<EditText>(R.id.streetView).setText("12 rue des Lilas")
        edit.findViewById<EditText>(R.id.infoView).setText("Bât. B")
        // A three-digit postal code is refused with the incorrect-address dialog.
        edit.findViewById<EditText>(R.id.postalCodeView).setText("790")
        edit.findViewById<EditText>(R.id.cityView).setText("Niort")
        edit.findViewById<Button>(R.id.submitButton).performClick()
        started().let {
            assertEquals(AlertView::class.java.name, it.component!!.className)
            assertEquals(edit.getString(R.string.dlg_address_incorrect_title), it.getStringExtra("TITLE_KEY"))
        }
        edit.findViewById<EditText>(R.id.postalCodeView).setText("79000")
        edit.findViewById<Button>(R.id.submitButton).performClick()
        carried(started()).scopeData!!.deliveryDetails!!.let {
            // The extra info is appended to the street after a comma, and the country is filled in
            // as France.
            assertEquals(listOf("79000", "Niort", "12 rue des Lilas, Bât. B", "France"), listOf(it.zipCode, it.city, it.address, it.country))
        }
        // With the info cleared, the address is the street alone, with no trailing comma.
        edit.findViewById<EditText>(R.id.infoView).setText("")
        edit.findViewById<Button>(R.id.submitButton).performClick()
        assertEquals("12 rue des Lilas", carried(started()).scopeData!!.deliveryDetails!!.address)
    }
}

/*
 * Signs the user in through an OAuth authorization code flow shown in a WebView, then routes them
 * to the screen that fits their account. onCreate makes a random state value, lets the launch
 * settings replace the server, client id and adapter id, and loads the authorization page. The
 * WebView client catches the redirect and hands it to handleRedirectUri, which checks the state
 * and exchanges the code through PortalApiClient. By connectStatus it then logs in via
 * makeLoginRequest, opens registration, or opens the failure screen. authenticationInProgress
 * links the exchange callback and onPageFinished so the progress view stays up.
 */
package com.veldevan.mamba.login

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.MainActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.com.scope.mamba.obdflow.SuccessObdActivity
import com.veldevan.mamba.com.scope.mamba.utils.ConfigType
import com.veldevan.mamba.models.AlertView
import com.veldevan.mamba.obdflow.InstallOrderedObdActivity
import com.veldevan.mamba.tutorial.AfterTutorialActivity
import com.veldevan.mamba.utils.PrefUtil
import com.veldevan.mamba.utils.registerPushNotifications
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.PreferencesHelper
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceError
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.InsuredPerson
import com.veldevan.portalapiclient.models.macif.AuthenticationResult
import com.veldevan.portalapiclient.models.macif.ConnectStatus
import com.veldevan.portalapiclient.models.macif.MacifSettings
import kotlinx.android.synthetic.main.activity_login.*
import timber.log.Timber
import java.security.SecureRandom

class LoginActivity : ActionBarActivity() {

    companion object {
        private const val KEY_MACIF_SETTINGS = "KEY_MACIF_SETTINGS"

        private const val REDIRECT_URI = "insurerapp://insurerconnect"
        private const val REDIRECT_SCHEME = "insurerapp"
        private const val REDIRECT_HOST = "insurerconnect"

        private const val RESPONSE_TYPE = "code"
        private const val SCOPE = "openid%20urn:macif:iard"
        private const val STATE_LENGTH_BYTES = 32
        private const val NONCE = "NONCE"

        private const val PATH = "as/authorization.oauth2"
        /**
         * These are vars in the companion object, so a value taken from one launch's settings
         * stays for every later LoginActivity in the process until replaced again.
         */
        private var SERVER = com.veldevan.mamba.MyApp.context.getString(R.string.sso_base_url)
        private var ENDPOINT = "$SERVER$PATH"
        private var CLIENT_ID = "YOUR_CLIENT_ID"
        private var PF_IDP_ADAPTER_ID = "InternautesSB"

        fun open(activity: Activity, macifSettings: MacifSettings) {
            Intent(activity, LoginActivity::class.java)
                .putExtra(KEY_MACIF_SETTINGS, macifSettings)
                .let { activity.startActivity(it) }
        }
    }

    override val contentLayoutResId: Int
        get() = R.layout.activity_login

    override val analyticsEvent: String get() = "LOGIN"

    /**
     * Set while the code exchange runs so that page loads finishing meanwhile do not hide the
     * progress view.
     */
    private var authenticationInProgress = false

    /**
     * Holds the state sent with the authorization request until a matching redirect arrives; it is
     * null before onCreate and after one redirect has been accepted.
     */
    private var authorizationState: String? = null

    private fun generateAuthorizationState(): String {
        val bytes = ByteArray(STATE_LENGTH_BYTES)
        SecureRandom().nextBytes(bytes)
        // Each byte becomes two lowercase hex digits, so 32 bytes give a 64 character string;
        // bytes 0x0a and 0xff, for example, give "0aff".
        return bytes.joinToString("") { "%02x".format(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val state = generateAuthorizationState()
        authorizationState = state

        // Each setting replaces its current value only when present and not empty; a null or empty
        // value keeps what the companion already holds.
        intent?.getParcelableExtra<MacifSettings>(KEY_MACIF_SETTINGS)?.apply {
            identityServerUrl?.let {
                if (it.isNotEmpty()) {
                    SERVER = it
                }
            }
            clientId?.let {
                if (it.isNotEmpty()) {
                    CLIENT_ID = it
                }
            }
            federationChoice?.let {
                if (it.isNotEmpty()) {
                    PF_IDP_ADAPTER_ID = it
                }
            }
        }

        findViewById<WebView>(R.id.webView)?.apply {
            settings.javaScriptEnabled = true

            webViewClient = object : WebViewClient() {

                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    showProgress(true)
                }

                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    if (!authenticationInProgress) {
                        showProgress(false)
                    }
                }

                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    url?.let {
                        val uri = Uri.parse(it)
                        uri?.let {
                            // Only the scheme is compared, so any URL with the redirect scheme is
                            // consumed here and never loaded by the WebView; everything else gets
                            // the default handling.
                            if (it.scheme == REDIRECT_SCHEME) {
                                handleRedirectUri(it)
                                return true
                            }
                        }
                    }
                    return super.shouldOverrideUrlLoading(view, url)
                }

            }

            // the server may have been replaced from the settings, so the endpoint is built here
            loadUrl(
                "$SERVER$PATH?" +
                        "redirect_uri=$REDIRECT_URI" +
                        "&client_id=$CLIENT_ID" +
                        "&response_type=$RESPONSE_TYPE" +
                        "&scope=$SCOPE" +
                        "&state=$state" +
                        "&nonce=$NONCE" +
                        "&pfidpadapterid=$PF_IDP_ADAPTER_ID"
            )
        }
    }

    private fun handleRedirectUri(uri: Uri) {

        val expectedState = authorizationState
        val returnedState = uri.getQueryParameter("state")
        // A redirect is accepted only if its state equals the one generated in onCreate; a missing
        // state, a different value, or any redirect after one was accepted is dropped with no
        // screen change.
        if (expectedState == null || returnedState != expectedState) {
            Timber.w("Ignoring authorization redirect with unexpected state")
            return
        }
        // Clearing the state makes it single use, which is what rejects later redirects in the
        // check above.
        authorizationState = null

        val error = uri.getQueryParameter("error")
        // A denial opens the pre-login screen and finishes this activity, but the method goes on;
        // with no code present neither later branch runs.
        if (error != null && error == "access_denied") {
            openPreLoginScreen()
        }

        val authorizationCode = uri.getQueryParameter("code")
        if (authorizationCode != null) {
            // From here the spinner stays visible until the exchange callback clears the flag.
            authenticationInProgress = true
            showProgress(true)

            // The flag is stored before the request is made, so it is set whatever the exchange
            // result.
            PreferencesHelper.getInstance().storeOtpAuthorizationUsedState(true)

            PortalApiClient.getInstance().authenticateMacif(
                authorizationCode,
                REDIRECT_URI,
                object :
                    ServiceCallback<ServiceResponse<AuthenticationResult>> {
                    override fun onResult(response: ServiceResponse<AuthenticationResult>) {
                        authenticationInProgress = false
                        showProgress(false)
                        if (response.isSuccessful) {
                            Timber.i("connectStatus: ${response.result?.connectStatus}")

                            response.result?.let {
                                // UserExists continues straight to a standard login, the three
                                // UserCanComplete statuses go to registration with the status and
                                // data, and every other status goes to the failure screen with
                                // whatever data came back.
                                when (it.connectStatus) {
                                    ConnectStatus.UserExists -> {
                                        // Nothing happens if the result carries no existing user;
                                        // the progress view has already been hidden.
                                        it.data?.existingUser?.let { user ->
                                            makeLoginRequest(user.username, user.password)
                                        }
                                    }
                                    ConnectStatus.UserCanComplete,
                                    ConnectStatus.UserCanCompleteRequestingUnit,
                                    ConnectStatus.UserCanCompleteSwitch ->
                                        it.data?.let { data ->
                                            StartRegistrationActivity.open(
                                                this@LoginActivity,
                                                it.connectStatus,
                                                data,
                                            )
                                        }
                                    else -> LoginUnsuccessfulActivity.open(
                                        this@LoginActivity,
                                        it.data
                                    )
                                }
                            }
                        } else {
                            // A failed exchange opens the failure screen without data.
                            LoginUnsuccessfulActivity.open(this@LoginActivity)
                        }
                    }
                }
            )
        } else if (error != null && error != "access_denied") {
            LoginUnsuccessfulActivity.open(this)
        }
    }

    private fun openPreLoginScreen() {
        Intent(this, AfterTutorialActivity::class.java)
            .let {
                startActivity(it)
                // Finishing removes the login page, so going back from the pre-login screen does
                // not return here.
                finish()
            }
    }

    private fun openTermsAndConditionsScreen() {
    }

    /**
     * Called only with credentials from a UserExists result. Progress is shown here and hidden
     * only on failure; on success the next screen opens instead.
     */
    private fun makeLoginRequest(username: String, password: String) {
        val portalApiClient = PortalApiClient.getInstance()
        showProgress(true)
        portalApiClient.standardAuth(username, password, object : ServiceCallback<ServiceResponse<InsuredPerson>>{
            override fun onResult(serviceResponse: ServiceResponse<InsuredPerson>) {
                if (serviceResponse.isSuccessful) {
                    // when login was successful, register for push notifications
                    this@LoginActivity.registerPushNotifications()
                    serviceResponse.result?.let { user ->
                        if (user.insuredVehicles.isNotEmpty()) {
                            // Only the first insured vehicle sets the trip recording mode; if it
                            // has none, or the user has no vehicles, PrefUtil.configType keeps its
                            // earlier value.
                            user.insuredVehicles[0].let {vehicle ->
                                vehicle.tripRecordingMode?.let {
                                    PrefUtil.configType = ConfigType.fromKey(it)
                                }
                            }
                        }
                    }
                    val selectedVehicle = portalApiClient.selectedVehicle
                    // BLE setups go straight to the main flow. Otherwise a vehicle whose unit has
                    // an activation date goes to main, or to SuccessObdActivity on the first OBD
                    // run, and one without a date goes to InstallOrderedObdActivity. That includes
                    // the case where no vehicle is selected.
                    if (PrefUtil.configType == ConfigType.BLE) {
                        MainActivity.fetchConfigAndOpen(this@LoginActivity)
                    } else {
                        if (selectedVehicle?.unitActivationDate != null) {
                            if (PrefUtil.isFirstRunObd) {
                                SuccessObdActivity.open(this@LoginActivity)
                            }
                            else {
                                MainActivity.fetchConfigAndOpen(this@LoginActivity)
                            }
                        } else {
                            InstallOrderedObdActivity.open(this@LoginActivity)
                        }
                    }
                } else {
                    showProgress(false)
                    // A message from the server wins; without one, authentication and not-found
                    // errors share one override text and other codes are mapped by
                    // ServiceError.getErrorMessage.
                    if (serviceResponse.errorMessage != null) {
                        AlertView.show(this@LoginActivity,
                            getString(R.string.error),
                            serviceResponse.errorMessage!!,
                            getString(R.string.ok),
                            null)
                    } else {
                        if (serviceResponse.errorCode == ServiceError.AUTHENTICATION_ERROR ||
                            serviceResponse.errorCode == ServiceError.NOT_FOUND) {
                            AlertView.show(this@LoginActivity,
                                getString(R.string.error),
                                getString(R.string.authentication_error_override),
                                getString(R.string.ok),
                                null)
                        } else {
                            AlertView.show(this@LoginActivity,
                                getString(R.string.error),
                                getString(ServiceError.getErrorMessage(serviceResponse.errorCode)),
                                getString(R.string.ok),
                                null)
                        }
                    }
                }
            }
        })
    }

    private fun showProgress(show: Boolean) {
        progressView.visibility = if (show) View.VISIBLE else View.GONE
    }
}

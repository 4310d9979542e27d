/*
 * Shows the OneTrust consent UI, applies the chosen consents to Firebase Analytics and
 * Crashlytics, and then routes the user onward. An intent extra picks banner mode or
 * preference-centre mode, and startSDK loads the SDK and shows the matching UI. The event listener
 * reacts to the user's choices by calling updateConsentSDKs or by routing directly. In banner mode
 * the next screen depends on login state, the tutorial flag and the loaded user's config and
 * vehicle; outside banner mode, choices lead to MainActivity and closing the preference centre
 * just finishes. The routedAfterBanner flag limits banner routing to a single run.
 */
package com.veldevan.mamba.consents

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.onetrust.otpublishers.headless.Public.OTCallback
import com.onetrust.otpublishers.headless.Public.OTEventListener
import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.onetrust.otpublishers.headless.Public.Response.OTResponse
import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.MainActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.com.scope.mamba.obdflow.SuccessObdActivity
import com.veldevan.mamba.com.scope.mamba.utils.ConfigType
import com.veldevan.mamba.obdflow.InstallOrderedObdActivity
import com.veldevan.mamba.tutorial.AfterTutorialActivity
import com.veldevan.mamba.tutorial.TutorialActivity
import com.veldevan.mamba.utils.PrefUtil
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.PreferencesHelper
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.InsuredPerson
import timber.log.Timber

class ConsentsActivity : ActionBarActivity() {

    companion object {
        const val DOMAIN_URL = "cdn.cookielaw.org"
        const val DOMAIN_ID = "YOUR_ONETRUST_DOMAIN_ID"
        const val LANGUAGE_CODE = "FR"

        /**
         * Intent extra read in onCreate. When it is absent, or the intent has no extras at all,
         * the screen runs in preference-centre mode.
         */
        const val CONSENTS_AS_BANNER_KEY = "CONSENTS_AS_BANNER_KEY"
        private const val SDK_FIREBASE_ANALYTICS = "7f44b60d-660e-44e1-8c0b-119fce69ae16"
        private const val SDK_FIREBASE_CRASHLYTICS = "af9fa22a-9592-4ae2-aeee-eb7fb7aeb7db"
        private const val SDK_GOOGLE_MAPS = "cae02a5d-a9dd-400c-bea8-74101c228156"
        /**
         * The consent status value treated as given. updateConsentSDKs turns collection off for
         * any other status the SDK returns.
         */
        private const val RESPONSE_CONSENT_GIVEN = 1
    }

    override val contentLayoutResId = R.layout.activity_consents
    override val titleResId: Int = R.string.consents_item_title

    /**
     * Assigned in startSDK, which onCreate calls, so listener and callback code can use it.
     * openBanner replaces it with a fresh instance.
     */
    private lateinit var otPublishersHeadlessSDK: OTPublishersHeadlessSDK
    private var consentsAsBanner: Boolean = false
    /**
     * Set on the first banner routing, so later calls to openMainScreenAfterBanner return at once.
     * This matters, for example, when a banner button triggers updateConsentSDKs and onHideBanner
     * then also fires.
     */
    private var routedAfterBanner: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras
        consentsAsBanner = extras?.getBoolean(CONSENTS_AS_BANNER_KEY) ?: false
        startSDK()
    }

    private fun startSDK() {
        otPublishersHeadlessSDK = OTPublishersHeadlessSDK(this)
        otPublishersHeadlessSDK.addEventListener(otEventListener)

        // onSuccess and onFailure both hide the loader, but only a failure shows the empty label.
        // In banner mode a failure still routes onward, so the user is not left on this screen.
        otPublishersHeadlessSDK.startSDK(DOMAIN_URL, DOMAIN_ID, LANGUAGE_CODE, null, object : OTCallback {

            override fun onSuccess(otSuccessResponse: OTResponse) {
                hideLoader()
                hideEmptyLabel()
                if (consentsAsBanner) {
                    otPublishersHeadlessSDK.showBannerUI(this@ConsentsActivity)
                } else {
                    otPublishersHeadlessSDK.showPreferenceCenterUI(this@ConsentsActivity)
                }
            }

            override fun onFailure(otErrorResponse: OTResponse) {
                Timber.e(otErrorResponse.toString())
                if (consentsAsBanner) {
                    openMainScreenAfterBanner()
                }
                hideLoader()
                showEmptyLabel()
            }
        })
    }

    /**
     * Initialised during construction, before onCreate runs, so it is already set when startSDK
     * registers it.
     */
    private val otEventListener: OTEventListener = object : OTEventListener {

        override fun onHideBanner() {
            openMainScreenAfterBanner()
        }

        // In banner mode, closing the preference centre sends a logged-in user to MainActivity.
        // For a logged-out user it re-runs startSDK, which shows the banner again.
        override fun onHidePreferenceCenter() {
            if (consentsAsBanner) {
                if (PortalApiClient.getInstance().isUserLoggedIn) {
                    openMainScreen()
                } else {
                    openBanner()
                }
            } else {
                finish()
            }
        }

        override fun onBannerClickedAcceptAll() {
            updateConsentSDKs()
        }

        override fun onBannerClickedRejectAll() {
            updateConsentSDKs()
        }

        // Per-purpose changes apply nothing here. Consents are only read when the user confirms
        // choices or accepts or rejects all.
        override fun onPreferenceCenterPurposeConsentChanged(
            purposeId: String,
            consentStatus: Int
        ) {

        }

        override fun onPreferenceCenterPurposeLegitimateInterestChanged(
            purposeId: String,
            legitInterest: Int
        ) {

        }

        override fun onPreferenceCenterConfirmChoices() {
            updateConsentSDKs()
        }

        override fun onPreferenceCenterAcceptAll() {
            updateConsentSDKs()
        }

        override fun onPreferenceCenterRejectAll() {
            updateConsentSDKs()
        }

        override fun onVendorConfirmChoices() {

        }

        override fun onVendorListVendorConsentChanged(vendorId: String, consentStatus: Int) {

        }

        override fun onVendorListVendorLegitimateInterestChanged(
            vendorId: String,
            legitInterest: Int
        ) {

        }

        override fun onShowBanner() {

        }

        override fun onShowPreferenceCenter() {

        }

        override fun onShowVendorList() {

        }

        override fun allSDKViewsDismissed(interactionType: String) {

        }

        override fun onHideVendorList() {

        }
    }

    private fun updateConsentSDKs() {
        // Statuses are read per SDK id after the user's choice, so each Firebase SDK follows its
        // own consent independently.
        val analyticsSDKConsent: Int = otPublishersHeadlessSDK.getConsentStatusForSDKId(SDK_FIREBASE_ANALYTICS)
        val crashlyticsSDKConsent: Int = otPublishersHeadlessSDK.getConsentStatusForSDKId(SDK_FIREBASE_CRASHLYTICS)

        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(analyticsSDKConsent == RESPONSE_CONSENT_GIVEN)

        // Crash collection follows the user's consent for the Crashlytics SDK
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(crashlyticsSDKConsent == RESPONSE_CONSENT_GIVEN)

        // Banner mode goes through the guarded routing. Otherwise MainActivity.fetchConfigAndOpen
        // runs on every call, and this activity does not call finish itself.
        if (consentsAsBanner) {
            openMainScreenAfterBanner()
        } else {
            openMainScreen()
        }
    }

    private fun openMainScreen() {
        MainActivity.fetchConfigAndOpen(this)
    }

    private fun openMainScreenAfterBanner() {
        if (routedAfterBanner) return
        routedAfterBanner = true
        // Logged-in users load their profile before a screen is chosen. Logged-out users go to the
        // tutorial or to the post-tutorial screen.
        if (PortalApiClient.getInstance().isUserLoggedIn) {
            loadUserDataAndOpenMainActivity()
        } else {
            openTutorialScreen()
        }
    }

    private fun openTutorialScreen() {
        // Both branches finish this activity after starting the next one, so Back does not return
        // to the consent screen.
        if (PreferencesHelper.getInstance().isTutorialFinished) {
            openAfterTutorial()
        } else {
            openTutorial()
        }
    }

    private fun openTutorial() {
        startActivity(Intent(this, TutorialActivity::class.java))
        finish()
    }

    private fun openAfterTutorial() {
        startActivity(Intent(this, AfterTutorialActivity::class.java))
        finish()
    }

    /**
     * Restarting creates a new SDK instance and adds the listener to it. Because consentsAsBanner
     * is still true, a successful start shows the banner again, but routing stays blocked if
     * routedAfterBanner was already set.
     */
    private fun openBanner() {
        startSDK()
    }

    /**
     * Routing after a successful getUser: BLE config opens the main screen. With an activation
     * date, the first OBD run opens the success screen and later runs open the main screen.
     * Without an activation date, the install flow opens. A failed getUser has cleared the login,
     * so it takes the logged-out route, as SplashActivity does.
     */
    private fun loadUserDataAndOpenMainActivity() {
        val rest = PortalApiClient.getInstance()
        rest.getUser(object : ServiceCallback<ServiceResponse<InsuredPerson>> {
            override fun onResult(serviceResponse: ServiceResponse<InsuredPerson>) {
                if (serviceResponse.isSuccessful) {
                    // Read only after getUser succeeds. A null vehicle or a missing activation
                    // date sends non-BLE users to the install flow.
                    val selectedVehicle = rest.getSelectedVehicle()
                    // BLE is checked first, so for that config the vehicle's activation date is
                    // not consulted.
                    if (PrefUtil.getConfigType() == ConfigType.BLE) {
                        MainActivity.fetchConfigAndOpen(this@ConsentsActivity)
                    } else if (selectedVehicle?.unitActivationDate != null) {
                        if (PrefUtil.isFirstRunObd) {
                            SuccessObdActivity.open(this@ConsentsActivity)
                        } else {
                            MainActivity.fetchConfigAndOpen(this@ConsentsActivity)
                        }
                    } else {
                        InstallOrderedObdActivity.open(this@ConsentsActivity)
                    }
                } else {
                    Timber.e("Failed to load user data")
                    openTutorialScreen()
                }
            }
        })
    }

    /**
     * Called only when the SDK fails to start, and serves as the fallback content of this screen.
     */
    private fun showEmptyLabel() {
        val consentsEmpty = findViewById<TextView>(R.id.consentsEmpty)
        consentsEmpty.visibility = View.VISIBLE
    }

    private fun hideEmptyLabel() {
        val consentsEmpty = findViewById<TextView>(R.id.consentsEmpty)
        consentsEmpty.visibility = View.GONE
    }

    private fun hideLoader() {
        val consentsProgressBar = findViewById<ProgressBar>(R.id.consentsProgressBar)
        consentsProgressBar.visibility = View.GONE
    }
}

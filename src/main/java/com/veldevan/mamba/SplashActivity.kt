/*
 * Decides where the app goes after launch. After a fixed one-second delay, loadScreen first
 * updates or expires the stored token refresh date, then starts the consent SDK. Its callbacks
 * show a consent banner or branch on login state. A logged-in user's profile is fetched, and the
 * configuration type and vehicle activation pick the next screen. Other users go to the tutorial
 * or the post-tutorial screen. Each route that leaves the splash through the tutorial or contact
 * helpers also calls finish(), so Back does not return here.
 */
package com.veldevan.mamba

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.veldevan.mamba.com.scope.mamba.obdflow.SuccessObdActivity
import com.veldevan.mamba.com.scope.mamba.utils.ConfigType
import com.veldevan.mamba.consents.ConsentsActivity
import com.veldevan.mamba.login.AddressActivity
import com.veldevan.mamba.login.ContactInfoActivity
import com.veldevan.mamba.obdflow.InstallOrderedObdActivity
import com.veldevan.mamba.tutorial.AfterTutorialActivity
import com.veldevan.mamba.tutorial.TutorialActivity
import com.veldevan.mamba.utils.PrefUtil
import com.onetrust.otpublishers.headless.Public.OTCallback
import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.onetrust.otpublishers.headless.Public.Response.OTResponse
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.PreferencesHelper
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.InsuredPerson

import java.util.concurrent.TimeUnit

import timber.log.Timber

class SplashActivity : AbsActivity() {

    internal fun loadScreen() {

        // DELAY is 1000 ms. Both the token check and the SDK start run only after that wait, on
        // the main-thread handler.
        Handler().postDelayed({
            // This runs before the consent callbacks read isUserLoggedIn, so any logout or new
            // refresh date is already stored by then.
            validateTokenExpiryDate()
            val otSDK =
                OTPublishersHeadlessSDK(this@SplashActivity)
            otSDK.startSDK("cdn.cookielaw.org",
                    "00000000-0000-0000-0000-000000000000",
                    "FR",
                    null,
                    object : OTCallback {
                        // On success the banner takes priority; only when no banner is needed does
                        // routing fall through to the login check.
                        override fun onSuccess(otSuccessResponse: OTResponse) {
                            if (otSDK.shouldShowBanner()) {
                                val intent = Intent(this@SplashActivity, ConsentsActivity::class.java)
                                intent.putExtra("CONSENTS_AS_BANNER_KEY", true)
                                startActivity(intent)
                            } else {
                                if (PortalApiClient.getInstance().isUserLoggedIn) {
                                    loadUserDataAndOpenMainActivity()
                                } else {
                                    openTutorialScreen()
                                }
                            }
                        }

                        // A consent failure is logged and then treated like "no banner needed", so
                        // startup still goes on.
                        override fun onFailure(otErrorResponse: OTResponse) {
                            Timber.e(otErrorResponse.toString())
                            if (PortalApiClient.getInstance().isUserLoggedIn) {
                                loadUserDataAndOpenMainActivity()
                            } else {
                                openTutorialScreen()
                            }
                        }
                    })
        }, DELAY);
    }

    /**
     * This is a sliding 30-day window. If the stored date is 0, or today is on or before it, or it
     * is less than 30 days past, the date moves to now plus 30 days. Only a lapse of 30 or more
     * whole days logs the user out.
     */
    internal fun validateTokenExpiryDate() {
        val tokenValidityDate: Long = PortalApiClient.getInstance().getTokenRefreshDate();
        val today: Long = System.currentTimeMillis()
        if (tokenValidityDate == 0L) {
            // FIRST LAUNCH
            // STORE 30 days expiry LATER
            extendTokenExpiryDate()
        } else {
            if (today > tokenValidityDate) {
                //TOKEN EXPIRATION DATE PASSED
                // CHECK IF WAS EXPIRED FROM MORE THAN 30 DAYS
                val tokenExpired30Plus =
                    TimeUnit.MILLISECONDS.toDays(today - tokenValidityDate) >= 30
                if (tokenExpired30Plus) {
                    //USER NEEDS TO LOGIN AGAIN
                    PortalApiClient.getInstance().logout()
                } else {
                    // STORE NEW DATE WITH +30 DAY STARTING FROM TODAY
                    extendTokenExpiryDate()
                }
            } else {
                //DATE NOT EXPIRED
                extendTokenExpiryDate()
            }
        }
    }

    private fun extendTokenExpiryDate() {
        // The value is an absolute epoch time in milliseconds. For example, if now is 1,000,000
        // ms, the stored value is 2,592,000,000 + 1,000,000.
        val refreshTime: Long = TimeUnit.DAYS.toMillis(30) + System.currentTimeMillis()
        PortalApiClient.getInstance().storeTokenRefreshDate(refreshTime)
    }

    /**
     * This runs only for a logged-in user. A failed profile request falls back to the tutorial
     * routing, as if the user were logged out.
     */
    internal fun loadUserDataAndOpenMainActivity() {
        val portalApiClient = PortalApiClient.getInstance()
        portalApiClient.getUser(object : ServiceCallback<ServiceResponse<InsuredPerson>> {
            override fun onResult(response: ServiceResponse<InsuredPerson>) {
                if (response.isSuccessful()) {
                    val selectedVehicle = portalApiClient.getSelectedVehicle()
                    // BLE configuration always goes straight to config fetch and the main screen.
                    // Every other configuration is handled as the OBD flow.
                    if (PrefUtil.getConfigType() == ConfigType.BLE) {
                        //OPEN MAIN ACTIVITY FLOW FOR BLE NORMAL
                        MainActivity.fetchConfigAndOpen(this@SplashActivity)
                    } else {
                        // OPEN OBD FLOW
                        if (selectedVehicle?.unitActivationDate != null) {
                            // CARTE ACTIVÉE
                            if (PrefUtil.isFirstRunObd) {
                                SuccessObdActivity.open(this@SplashActivity)
                            } else {
                                //OUVRIR ACTIVITY FETCH CONFIG THEN MAIN SCREEN
                                MainActivity.fetchConfigAndOpen(this@SplashActivity)
                            }
                        } else {
                            // CARTE PAS ACTIVÉ
                            InstallOrderedObdActivity.open(this@SplashActivity)
                        }
                    }
                } else {
                    Timber.e("Failed to load user data")
                    openTutorialScreen()
                }

            }

        })
    }

    /**
     * Reads contacts twice. Only when both email and phone are non-null does it go to the address
     * step; otherwise it goes to contact entry. Either way the splash is finished.
     */
    private fun checkUserContacts() {
        val preferencesHelper = PortalApiClient.getInstance()

        if (preferencesHelper.getUserContacts()?.email != null &&
                preferencesHelper.getUserContacts()?.phone != null) {
            startActivity(Intent(this, AddressActivity::class.java))
            finish()
        } else {
            startActivity(Intent(this, ContactInfoActivity::class.java))
            finish()
        }
    }

    companion object {
        private const val PLAY_SERVICES_RESOLUTION_REQUEST = 9000
        private val DELAY = TimeUnit.SECONDS.toMillis(1)

        /**
         * Returns true only when Play Services reports SUCCESS. On any other result it shows a
         * dialog and returns false. The dialog is the library's recovery dialog, using this
         * request code, when the error is user-resolvable, and a plain alert otherwise.
         */
        fun checkPlayServices(context: Activity): Boolean {
            val googleAPI = GoogleApiAvailability.getInstance()
            val result = googleAPI.isGooglePlayServicesAvailable(context)
            if (result != ConnectionResult.SUCCESS) {
                if (googleAPI.isUserResolvableError(result)) {
                    // getErrorDialog may return null, in which case nothing is shown but false is
                    // still returned.
                    googleAPI.getErrorDialog(context, result, PLAY_SERVICES_RESOLUTION_REQUEST)?.show()
                } else {
                    Timber.w("This device is not supported for Google Play Services.")
                    val builder = AlertDialog.Builder(context)
                    builder.setMessage("This device is not supported for Google Play Services.")
                            .setTitle(R.string.error)
                            .setNeutralButton(R.string.ok) { _, _ -> }
                    val alertDialog = builder.create()
                    alertDialog.show()

                }
                return false
            }
            return true
        }

    }

    /**
     * The tutorial-finished flag comes from the API client's preferences. Returning users skip
     * straight to the post-tutorial screen.
     */
    internal fun openTutorialScreen() {
        if (PreferencesHelper.getInstance().isTutorialFinished()) {
            openAfterTutorial()
        } else {
            openTutorial()
        }
    }

    private fun openAfterTutorial() {
        startActivity(Intent(this, AfterTutorialActivity::class.java))
        finish()
    }

    private fun openTutorial() {
        startActivity(Intent(this, TutorialActivity::class.java))
        finish()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each creation, including recreation after a configuration change, schedules another
        // delayed load.
        loadScreen()
    }

    private fun impersonateUser(token: String) {
        loadScreen()
    }

}

/*
 * Completes the registration once the beacon step is done. A tap on the submit button sends the
 * registration's scope data to complete the authentication, then signs in with the returned
 * username and password. On a successful sign-in it stores the trip recording config, registers
 * push notifications and calls checkSmartDrive. If the registration came with a paired beacon, it
 * links that beacon before opening MainActivity. The progress view shows from the tap until either
 * call fails; then it is hidden and an error toast is shown.
 */
package com.veldevan.mamba.beaconflow

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import com.veldevan.common.models.AccessoryBeacon
import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.MainActivity
import com.veldevan.mamba.MyApp
import com.veldevan.mamba.R
import com.veldevan.mamba.beaconflow.beacons.PairBeaconView
import com.veldevan.mamba.com.scope.mamba.utils.ConfigType
import com.veldevan.mamba.login.ScopeRegistrationData
import com.veldevan.mamba.utils.PrefUtil
import com.veldevan.mamba.utils.buildUserInfoString
import com.veldevan.mamba.utils.registerPushNotifications
import com.veldevan.mamba.utils.showServiceErrorToast
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.InsuredPerson
import com.veldevan.portalapiclient.models.macif.ExistingUser

class SuccessBeaconActivity : ActionBarActivity() {

    /**
     * Read once in onCreate from the intent extra, and null when the extra is absent;
     * problemHiddenMessage and the submit listener both depend on it.
     */
    private var registrationData: ScopeRegistrationData? = null
    override val contentLayoutResId = R.layout.activity_success_beacon
    override val showHelpButton = true
    override var showBackButton = true

    companion object {
        private const val KEY_REGISTRATION_DATA = "KEY_SCOPE_REGISTRATION_DATA"

        /**
         * ScopeRegistrationData travels as an intent extra and is read back with
         * getParcelableExtra, so it has to be Parcelable.
         */
        fun open(activity: Activity, registrationData: ScopeRegistrationData) {
            val intent = Intent(activity, SuccessBeaconActivity::class.java).putExtra(
                KEY_REGISTRATION_DATA, registrationData
            )
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registrationData = intent.getParcelableExtra(KEY_REGISTRATION_DATA)
        setClickListeners(registrationData)
    }

    /**
     * When the registration data is missing, null macifData is passed to buildUserInfoString.
     */
    override val problemHiddenMessage: String get() {
        return buildUserInfoString(registrationData?.macifData)
    }

    /**
     * The registration data is captured when the listener is set, so later changes to the field do
     * not reach it; the mutations below act on that captured object.
     */
    private fun setClickListeners(regData: ScopeRegistrationData?) {
        findViewById<Button>(R.id.submitButton).setOnClickListener {
            // Without registration data the tap does nothing and no progress view appears.
            if (regData == null) return@setOnClickListener

            // Only the error branches hide this view again; on success it stays up until
            // MainActivity opens.
            findViewById<FrameLayout>(R.id.progressView).visibility = View.VISIBLE

            val additionalInfo = regData.additionalInfo
            // This appends the extra detail to the delivery address, for example "12 Main St" and
            // "Apt 3" become "12 Main St, Apt 3". If scopeData or deliveryDetails is null, the
            // assignment is skipped.
            if (!additionalInfo.isNullOrEmpty() || !additionalInfo.isNullOrBlank()) {
                regData.scopeData?.deliveryDetails?.address += ", $additionalInfo"
                regData.additionalInfo = null // appended once: a retry sends the address as it is
            }

            PortalApiClient.getInstance()?.completeMacifAuthentication(regData.scopeData,
                    object : ServiceCallback<ServiceResponse<ExistingUser>> {
                        override fun onResult(response: ServiceResponse<ExistingUser>) {
                            if (response.isSuccessful) {
                                // The returned username and password are only used to sign in
                                // through authorize; a successful response with no result ends the
                                // flow here.
                                response.result?.let {
                                    authorize(it.username, it.password, regData.beacon)
                                }
                            } else {
                                findViewById<FrameLayout>(R.id.progressView).visibility = View.GONE
                                showServiceErrorToast(this@SuccessBeaconActivity, response)
                            }
                        }
                    })
        }
    }

    /**
     * This is the second step after completeMacifAuthentication. It signs in, then does the local
     * setup, optionally links the beacon, and finally opens MainActivity.
     */
    private fun authorize(username: String, password: String, beacon: PairBeaconView?) {
        PortalApiClient.getInstance()?.standardAuth(username, password,
                        object : ServiceCallback<ServiceResponse<InsuredPerson>> {
                            override fun onResult(response: ServiceResponse<InsuredPerson>) {
                                if (response.isSuccessful) {
                                    response.result?.let {
                                        // Only the first insured vehicle's tripRecordingMode
                                        // counts: its key is mapped through ConfigType.fromKey and
                                        // saved in PrefUtil. With no vehicles or a null mode, the
                                        // saved config is left as it was.
                                        if (it.insuredVehicles.isNotEmpty()) {
                                            it.insuredVehicles[0].tripRecordingMode?.let {
                                                val configType = ConfigType.fromKey(it)
                                                PrefUtil.configType = configType
                                            }
                                        }
                                    }

                                    registerPushNotifications()
                                    val app = MyApp.getInstance()
                                    app.checkSmartDrive()

                                    // Beacon linking happens only when a beacon was paired;
                                    // MainActivity opens in either case.
                                    if (beacon != null) {
                                        // A scanned beacon carries no subscription (0): link it to the signed-in vehicle's.
                                        PortalApiClient.getInstance().linkAccessoryBeacon(
                                            response.result?.insuredVehicles?.firstOrNull()?.policyVehicleUnitId ?: beacon.subscriptionId,
                                            AccessoryBeacon(mac = beacon.macAddress),
                                            object : ServiceCallback<ServiceResponse<Void>> {
                                                // The link result is not inspected, so MainActivity
                                                // opens whether linking succeeded or failed.
                                                override fun onResult(response: ServiceResponse<Void>) {
                                                    MainActivity.fetchConfigAndOpen(this@SuccessBeaconActivity)
                                                }
                                            }
                                        )
                                    } else {
                                        MainActivity.fetchConfigAndOpen(this@SuccessBeaconActivity)
                                    }
                                } else {
                                    findViewById<FrameLayout>(R.id.progressView).visibility = View.GONE
                                    showServiceErrorToast(this@SuccessBeaconActivity, response)
                                }
                            }
                        })
    }
}

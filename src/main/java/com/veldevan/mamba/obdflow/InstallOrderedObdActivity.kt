/*
 * Shows the waiting screen after a device order, with the delivery address and two options that
 * open parcel tracking or an installation guide in an embedded web view. The address comes from
 * PrefUtil.beaconOrderAddress when set; otherwise it is derived from the registration extra and
 * saved there, so later visits show it even without the extra. On each onStart the screen asks
 * PortalApiClient for the user; once the selected vehicle has an activation date it moves on to
 * SuccessObdActivity or MainActivity, otherwise it stores the tracking number in PrefUtil for the
 * tracking option. onResume clears both option checkboxes.
 */
package com.veldevan.mamba.obdflow

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.MainActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.com.scope.mamba.obdflow.SuccessObdActivity
import com.veldevan.mamba.login.ScopeRegistrationData
import com.veldevan.mamba.models.EmbeddedWebView
import com.veldevan.mamba.utils.logAnalyticsEvent
import com.veldevan.mamba.utils.PrefUtil
import com.veldevan.mamba.utils.buildUserInfoString
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.InsuredPerson

class InstallOrderedObdActivity : ActionBarActivity() {

    /**
     * May stay null, because open accepts a null registration; then only a previously stored
     * address can be shown.
     */
    private var registrationData: ScopeRegistrationData? = null

    override val contentLayoutResId: Int
        get() = R.layout.activity_install_ordered_obd
    override val showHelpButton
        get() = true
    override var showBackButton: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        registrationData = intent.getParcelableExtra(KEY_REGISTRATION_DATA)

        // A stored address takes priority over the extra, so the first derived address stays on
        // screen across later launches.
        if (PrefUtil.beaconOrderAddress.isNotEmpty() && !PrefUtil.beaconOrderAddress.isBlank()) {
            val address = PrefUtil.beaconOrderAddress
            //Update address
            findViewById<TextView>(R.id.beaconStateSubtitle).text =
                getString(R.string.order_success_subtitle, address)
        } else {
            registrationData?.let {
                // After an address change the scopeData delivery address is used, otherwise policy
                // owner line4; a missing value falls back to a dash, which is then saved like a
                // real address.
                val address = if (it.addressChanged) {
                    it.scopeData?.deliveryDetails?.address ?: "-"
                } else {
                    it.macifData?.policyOwner?.address?.line4 ?: "—"
                }
                PrefUtil.beaconOrderAddress = address
                //Update address
                findViewById<TextView>(R.id.beaconStateSubtitle).text =
                    getString(R.string.order_success_subtitle, address)
            }
        }

        findViewById<ConstraintLayout>(R.id.optionOneContainer).setOnClickListener {
            resetCheckbox()
            val compatDraw =
                ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option_checked)
            findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(compatDraw)
            // The tracking link appends PrefUtil.trackingNumber, or nothing if checkDeviceStatus
            // has not yet stored one.
            logAnalyticsEvent("CLICKED_ON_TRACKING_PACKAGE")
            EmbeddedWebView.show(
                this,
                "https://www.laposte.fr/outils/track-a-parcel?code=" + (PrefUtil.trackingNumber ?: "")
            )
        }

        findViewById<ConstraintLayout>(R.id.optionTwoContainer).setOnClickListener {
            resetCheckbox()
            val compatDraw =
                ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option_checked)
            findViewById<ImageView>(R.id.checkboxOptionTwo).setImageDrawable(compatDraw)
            logAnalyticsEvent("ON_INSTALL_TUTORIAL_LINK_CLICK")
            EmbeddedWebView.show(
                this,
                "https://guide.example/v2/app-drivers/Guide%20d'installation/Guide_Installation.html"
            )
        }
    }

    /**
     * Querying in onStart repeats the status check each time the screen becomes visible again, for
     * example after closing the web view.
     */
    override fun onStart() {
        super.onStart()
        checkDeviceStatus()
    }

    override fun onResume() {
        super.onResume()
        resetCheckbox()
    }

    override val problemHiddenMessage: String get() {
        return buildUserInfoString(registrationData?.macifData)
    }

    private fun resetCheckbox() {
        val compatDraw = ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option)
        findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(compatDraw)
        findViewById<ImageView>(R.id.checkboxOptionTwo).setImageDrawable(compatDraw)
    }

    private fun checkDeviceStatus() {
        val sdk = PortalApiClient.getInstance()
        // The progress overlay is shown before the request and hidden on every result, successful
        // or not, before any branching.
        findViewById<FrameLayout>(R.id.progressView).visibility = View.VISIBLE
        sdk.getUser(object : ServiceCallback<ServiceResponse<InsuredPerson>> {
            override fun onResult(response: ServiceResponse<InsuredPerson>) {
                findViewById<FrameLayout>(R.id.progressView).visibility = View.GONE
                // An unsuccessful response only hides the overlay; the screen stays as it is with
                // no message.
                if (response.isSuccessful) {
                    val selectedObd = sdk.selectedVehicle
                    // A non-null unitActivationDate leads onward: PrefUtil.isFirstRunObd selects
                    // SuccessObdActivity, otherwise MainActivity.fetchConfigAndOpen is called.
                    if (selectedObd?.unitActivationDate != null) {
                        if (PrefUtil.isFirstRunObd) {
                            SuccessObdActivity.open(this@InstallOrderedObdActivity)
                        } else {
                            MainActivity.fetchConfigAndOpen(
                                this@InstallOrderedObdActivity
                            )
                        }
                    } else {
                        // Also reached when selectedVehicle is null, in which case null is stored
                        // as the tracking number.
                        PrefUtil.trackingNumber = selectedObd?.trackingNumber
                    }
                }
            }
        })
    }

    companion object {

        private const val KEY_REGISTRATION_DATA = "KEY_SCOPE_REGISTRATION_DATA"

        /**
         * With the default null registration, onCreate reads no data and relies on the stored
         * address for the subtitle.
         */
        fun open(
            activity: Activity,
            registrationData: ScopeRegistrationData? = null
        ) {
            val intent =
                Intent(activity, InstallOrderedObdActivity::class.java).putExtra(
                    KEY_REGISTRATION_DATA,
                    registrationData
                )
            activity.startActivity(intent)
        }
    }
}

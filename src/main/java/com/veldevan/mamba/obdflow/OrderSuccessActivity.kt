/*
 * Shows the final step after an order, with a subtitle holding the delivery address and two
 * options. The address comes from the delivery details when addressChanged is set, and otherwise
 * from the policy owner's address lines. Option one logs an analytics event and opens an embedded
 * web page for the stored tracking number. Option two shows the progress view and calls
 * completeMacifAuthentication with the scope data. On success it passes the returned credentials
 * to authorize, which calls standardAuth, may set PrefUtil.configType, and then opens
 * InstallOrderedObdActivity. Each failure callback hides the progress view and shows a service
 * error toast.
 */
package com.veldevan.mamba.obdflow

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.MyApp
import com.veldevan.mamba.R
import com.veldevan.mamba.com.scope.mamba.utils.ConfigType
import com.veldevan.mamba.login.ScopeRegistrationData
import com.veldevan.mamba.models.EmbeddedWebView
import com.veldevan.mamba.utils.PrefUtil
import com.veldevan.mamba.utils.buildUserInfoString
import com.veldevan.mamba.utils.logAnalyticsEvent
import com.veldevan.mamba.utils.registerPushNotifications
import com.veldevan.mamba.utils.showServiceErrorToast
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.InsuredPerson
import com.veldevan.portalapiclient.models.macif.ExistingUser

class OrderSuccessActivity : ActionBarActivity() {

    override val contentLayoutResId: Int = R.layout.activity_order_success

    override val showHelpButton = true

    override var showBackButton = true

    var registrationData: ScopeRegistrationData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        registrationData = intent.getParcelableExtra(KEY_REGISTRATION_DATA)
        registrationData?.also {
            // Example with addressChanged true, address "1 Rue X", additionalInfo "Bat B", zipCode
            // "75001" and city "Paris": the result is "1 Rue X, Bat B, 75001 Paris". With blank
            // additionalInfo the result is "1 Rue X, 75001 Paris".
            val deliveryAddress = if(it.addressChanged) {
                val street = it.scopeData?.deliveryDetails?.address.toString()
                val zipCode = it.scopeData?.deliveryDetails?.zipCode.toString()
                val city = it.scopeData?.deliveryDetails?.city.toString()
                val additionalInfo = it.additionalInfo ?: ""
                if (additionalInfo.isNotBlank()) {
                    "$street, $additionalInfo, $zipCode $city"
                } else {
                    "$street, $zipCode $city"
                }
            } else {
                val ownerLine4 = it.macifData?.policyOwner?.address?.line4 ?: ""
                val ownerLine6 = it.macifData?.policyOwner?.address?.line6 ?: ""
                // line6 is appended after a comma only when it is not blank, otherwise line4 is
                // used alone.
                if (ownerLine6.isNotBlank()) "$ownerLine4, $ownerLine6" else ownerLine4
            }

            findViewById<TextView>(R.id.beaconStateSubtitle).run {
                text = getString(R.string.order_success_subtitle, deliveryAddress)
            }
        }

        findViewById<ConstraintLayout>(R.id.optionOneContainer).setOnClickListener {
            resetCheckbox()
            val drawable: Drawable? = ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option_checked)
            findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(drawable)

            // Both the event and the web view are skipped when registration data is missing.
            registrationData?.apply {
                logAnalyticsEvent("CLICKED_ON_TRACKING_PACKAGE")

                EmbeddedWebView.show(this@OrderSuccessActivity,
                        "https://www.laposte.fr/outils/track-a-parcel?code=" + (PrefUtil.trackingNumber ?: "")
                )
            }
        }

        findViewById<ConstraintLayout>(R.id.optionTwoContainer).setOnClickListener {
            resetCheckbox()
            val drawable: Drawable? = ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option_checked)
            findViewById<ImageView>(R.id.checkboxOptionTwo).setImageDrawable(drawable)

            registrationData?.also { regData ->
                val progressView = findViewById<FrameLayout>(R.id.progressView)
                // The view stays visible on the success path, because the chain ends by opening
                // the next activity.
                progressView.isVisible = true


                PortalApiClient.getInstance()?.also { client ->
                    regData.additionalInfo?.also{
                        // additionalInfo is merged into the delivery address of scopeData before
                        // that object is sent, so the request carries "street, info" in one field.
                        if(it.isNotEmpty() && it.isNotBlank()) {
                            regData.scopeData?.also {
                                val line1 = it.deliveryDetails?.address
                                val extra = ", ${regData.additionalInfo}"
                                // This guards against a second append when option two is tapped
                                // again after a failed request, because the edit changes scopeData
                                // in place. Example: "1 Rue X" with info "Bat B" becomes "1 Rue X,
                                // Bat B". A later tap sees the suffix ", Bat B" and leaves it
                                // unchanged.
                                if (line1?.endsWith(extra) != true) {
                                    it.deliveryDetails?.address = "${line1}${extra}"
                                }
                            }

                        }
                    }


                    // The username and password returned in ExistingUser are the credentials that
                    // authorize sends to standardAuth.
                    client.completeMacifAuthentication(regData.scopeData, object : ServiceCallback<ServiceResponse<ExistingUser>> {
                        override fun onResult(response: ServiceResponse<ExistingUser>) {
                            if (!response.isSuccessful) {
                                progressView.isVisible = false
                                showServiceErrorToast(this@OrderSuccessActivity, response)
                                return
                            }

                            // authenticate insured user to Scope Portal API
                            response.result?.also { user ->
                                authorize(user.username, user.password, regData)
                            }
                        }
                    })
                }

            }
        }
    }

    override fun onResume() {
        super.onResume()
        resetCheckbox()
    }

    override val problemHiddenMessage: String get() = registrationData?.macifData.buildUserInfoString()

    /**
     * The same drawable is applied to both checkboxes. Every option click calls this before
     * checking its own box, so at most one option shows as checked.
     */
    fun resetCheckbox() {
        val drawable: Drawable? = ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option)
        findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(drawable)
        findViewById<ImageView>(R.id.checkboxOptionTwo).setImageDrawable(drawable)
    }

    /**
     * This is called only from the success branch of completeMacifAuthentication. It looks the
     * progress view up again so it can hide it if the request fails.
     */
    fun authorize(username: String?, password: String?, regData: ScopeRegistrationData) {
        val progressView = findViewById<FrameLayout>(R.id.progressView)

        PortalApiClient.getInstance()?.standardAuth(username, password, object : ServiceCallback<ServiceResponse<InsuredPerson>> {
            override fun onResult(response: ServiceResponse<InsuredPerson>) {
                if (response.isSuccessful) {

                    // use tripRecording mode determined by the insured's vehicle
                    response.result?.also { person ->
                        if (person.insuredVehicles.isNotEmpty()) {
                            // Only the first insured vehicle decides the mode. With no vehicles,
                            // or a null tripRecordingMode, PrefUtil.configType keeps its current
                            // value.
                            person.insuredVehicles[0].also { vehicle ->
                                vehicle.tripRecordingMode?.also { configKey ->
                                    PrefUtil.configType = ConfigType.fromKey(configKey)
                                }
                            }
                        }
                    }

                    // These run only after a successful standardAuth, in this order, before the
                    // flow moves to InstallOrderedObdActivity with the same registration data.
                    registerPushNotifications()
                    MyApp.getInstance().checkSmartDrive()
                    InstallOrderedObdActivity.open(this@OrderSuccessActivity, regData)
                } else {
                    progressView.isVisible = false
                    showServiceErrorToast(this@OrderSuccessActivity, response)
                }
            }
        })
    }

    companion object {

        /**
         * This holds the same string as OrderCaseNecessaryActivity's key, so both screens take the
         * extra under one name.
         */
        private const val KEY_REGISTRATION_DATA = "KEY_SCOPE_REGISTRATION_DATA"

        fun open(activity: Activity, registrationData: ScopeRegistrationData) {
            val intent = Intent(activity, OrderSuccessActivity::class.java)
                    .putExtra(KEY_REGISTRATION_DATA, registrationData)
            activity.startActivity(intent)
        }
    }
}

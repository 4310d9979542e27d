/*
 * Shows a confirmation screen for a registration received as a parcelable extra, building a
 * one-line delivery address from it and offering two follow-up choices. onCreate reads the extra
 * once into registrationData, which the address text, both click handlers and problemHiddenMessage
 * then share. Each option click clears both checkbox images, marks the chosen one and, when data
 * is present, forwards the same ScopeRegistrationData to TermsAndConditionsActivity or
 * OrderCaseNecessaryActivity. onResume clears the checkboxes again, so coming back from either
 * screen shows neither option checked.
 */
package com.veldevan.mamba.obdflow

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.login.ScopeRegistrationData
import com.veldevan.mamba.login.TermsAndConditionsActivity
import com.veldevan.mamba.utils.buildUserInfoString

class ConfirmSuccessfulOrderAddressActivity : ActionBarActivity() {

    /**
     * Null until onCreate reads the extra; if the intent lacks it, the subtitle keeps its layout
     * text and neither option navigates anywhere.
     */
    private var registrationData: ScopeRegistrationData? = null

    override val contentLayoutResId: Int
        get() = R.layout.activity_confirm_successful_order_address
    override val showHelpButton
        get() = true
    override var showBackButton: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        registrationData = intent.getParcelableExtra(KEY_REGISTRATION_DATA)

        registrationData?.let {
            // With addressChanged set, the address comes from the scopeData delivery details;
            // otherwise it comes from the line4 and line6 fields of the macifData policy owner.
            // Example: address "1 Rue A", zip "75001", city "Paris" and blank additionalInfo give
            // "1 Rue A, 75001 Paris".
            val destinationAddress: String = if (it.addressChanged) {
                val address = it.scopeData?.deliveryDetails?.address.toString()
                val zipCode = it.scopeData?.deliveryDetails?.zipCode.toString()
                val city = it.scopeData?.deliveryDetails?.city.toString()
                val additionalInfo = it.additionalInfo ?: ""
                // Non-blank additionalInfo is inserted between street and zip, e.g. "1 Rue A, Bat
                // 2, 75001 Paris".
                if (additionalInfo.isNotEmpty() && !additionalInfo.isBlank()) {
                    "$address, $additionalInfo, $zipCode $city"
                } else {
                    "$address, $zipCode $city"
                }
            } else {
                val address = it.macifData?.policyOwner?.address?.line4 ?: ""
                val city = it.macifData?.policyOwner?.address?.line6 ?: ""
                // A blank city drops the comma, so line4 "3 Rue B" with empty line6 yields just "3
                // Rue B"; if both are missing the result is an empty string.
                if (city.isNotEmpty() && !city.isBlank()) {
                    "$address, $city"
                } else {
                    address
                }
            }
            //Update address
            findViewById<TextView>(R.id.beaconStateSubtitle).text =
                getString(R.string.confirm_order_address_successful_subtitle, destinationAddress)
        }

        findViewById<ConstraintLayout>(R.id.optionOneContainer).setOnClickListener {
            // Clearing both images first keeps at most one option shown as checked.
            resetCheckbox()
            val compatDraw =
                ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option_checked)
            findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(compatDraw)
            registrationData?.let { regData ->
                TermsAndConditionsActivity.open(this, regData)
            }
        }

        findViewById<ConstraintLayout>(R.id.optionTwoContainer).setOnClickListener {
            resetCheckbox()
            val compatDraw =
                ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option_checked)
            findViewById<ImageView>(R.id.checkboxOptionTwo).setImageDrawable(compatDraw)
            registrationData?.let { regData ->
                OrderCaseNecessaryActivity.open(this, regData)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        resetCheckbox()
    }

    /**
     * Built from the macifData of the received registration; receives null when no registration
     * arrived.
     */
    override val problemHiddenMessage: String get() {
        return buildUserInfoString(registrationData?.macifData)
    }

    private fun resetCheckbox() {
        val compatDraw = ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option)
        findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(compatDraw)
        findViewById<ImageView>(R.id.checkboxOptionTwo).setImageDrawable(compatDraw)
    }

    companion object {

        private const val KEY_REGISTRATION_DATA = "KEY_SCOPE_REGISTRATION_DATA"

        /**
         * Starts this screen with the registration stored under KEY_REGISTRATION_DATA, the same
         * key onCreate reads back.
         */
        fun open(
            activity: Activity,
            registrationData: ScopeRegistrationData
        ) {
            val intent =
                Intent(activity, ConfirmSuccessfulOrderAddressActivity::class.java).putExtra(
                    KEY_REGISTRATION_DATA,
                    registrationData
                )
            activity.startActivity(intent)
        }
    }
}

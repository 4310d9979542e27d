/*
 * Shows the delivery address the order will use and lets the user either open the terms and
 * conditions screen or the successful-order screen. The address text depends on the addressChanged
 * flag in the registration data. When the flag is set, the text is built from the delivery details
 * plus any additional info, and otherwise from the policy owner's two address lines. onCreate
 * reads the data from the intent once, and either option passes it on unchanged. The checkbox
 * images are reset on each click and on resume, so only the tapped option shows as checked.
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

class ConfirmOrderAddressActivity : ActionBarActivity() {

    override val contentLayoutResId: Int = R.layout.activity_confirm_order_address

    override val showHelpButton: Boolean = true

    override var showBackButton: Boolean = true

    /**
     * Null when the intent has no extra, in which case the subtitle keeps its layout text and
     * neither option navigates.
     */
    private var registrationData: ScopeRegistrationData? = null

    override val problemHiddenMessage: String
        get() = registrationData?.macifData.buildUserInfoString()

    companion object {
        private const val KEY_REGISTRATION_DATA = "KEY_SCOPE_REGISTRATION_DATA"
        // Uses the same extra key string as the previous screen, and onCreate reads it back from
        // the intent.
        fun open(activity: Activity, registrationData: ScopeRegistrationData) {
            val intent = Intent(activity, ConfirmOrderAddressActivity::class.java)
                .putExtra(KEY_REGISTRATION_DATA, registrationData)
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        registrationData =
            intent.getParcelableExtra(KEY_REGISTRATION_DATA) as ScopeRegistrationData?
        registrationData?.let {
            // With the flag set, for example street "12 rue X", additional info "Bât B", zip
            // "75001" and city "Paris" give "12 rue X, Bât B, 75001 Paris".
            val deliveryAddress: String = if (it.addressChanged) {
                val street = it.scopeData?.deliveryDetails?.address.toString()
                val zipCode = it.scopeData?.deliveryDetails?.zipCode.toString()
                val city = it.scopeData?.deliveryDetails?.city.toString()
                val additionalInfo = it.additionalInfo ?: ""
                // Blank additional info is left out so no empty segment appears between commas.
                if (additionalInfo.isNotBlank()) {
                    "$street, $additionalInfo, $zipCode $city"
                } else {
                    "$street, $zipCode $city"
                }
            } else {
                // Owner path: line4 alone, with ", " and line6 appended only when line6 is not
                // blank, so "12 rue X" and "75001 Paris" give "12 rue X, 75001 Paris". When both
                // lines are missing, the result is empty.
                var ownerAddress = it.macifData?.policyOwner?.address?.line4 ?: ""
                val postalCodeAndCity =
                    it.macifData?.policyOwner?.address?.line6 ?: ""

                if (postalCodeAndCity.isNotBlank()) {
                    ownerAddress += ", $postalCodeAndCity"
                }
                ownerAddress
            }
            // The assembled address fills the placeholder of the subtitle format string.
            findViewById<TextView>(R.id.beaconStateSubtitle).also { view ->
                view.text = getString(R.string.confirm_order_address_subtitle, deliveryAddress)
            }
        }

        findViewById<ConstraintLayout>(R.id.optionOneContainer).also {
            it.setOnClickListener {
                resetCheckbox()
                val drawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_checkbox_option_checked
                )
                findViewById<ImageView>(R.id.checkboxOptionOne).also { view ->
                    view.setImageDrawable(drawable)
                }
                // Only navigates when registration data was loaded.
                registrationData?.let { data ->
                    TermsAndConditionsActivity.open(this, data)
                }
            }
        }

        findViewById<ConstraintLayout>(R.id.optionTwoContainer).also {
            it.setOnClickListener {
                resetCheckbox()
                val drawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_checkbox_option_checked
                )
                findViewById<ImageView>(R.id.checkboxOptionTwo).also { view ->
                    view.setImageDrawable(drawable)
                }
                // Both options forward the same registration data, differing only in the
                // destination screen.
                registrationData?.let { data ->
                    ConfirmSuccessfulOrderAddressActivity.open(this, data)
                }
            }
        }

    }

    override fun onResume() {
        super.onResume()
        resetCheckbox()
    }

    /**
     * Both option images get the unchecked drawable before a click handler marks the tapped one.
     */
    private fun resetCheckbox() {
        val drawable = ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option)
        findViewById<ImageView>(R.id.checkboxOptionOne).also { view ->
            view.setImageDrawable(drawable)
        }
        findViewById<ImageView>(R.id.checkboxOptionTwo).also { view ->
            view.setImageDrawable(drawable)
        }
    }
}

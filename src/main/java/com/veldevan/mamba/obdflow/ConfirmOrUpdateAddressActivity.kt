/*
 * Shows the policy owner's address from the registration data passed in the launching intent and
 * offers two choices. Confirming copies that address into the delivery details, clears the changed
 * flag and opens the order confirmation screen. Choosing to change it hands the same data to the
 * address update screen. onCreate reads the data once and both click handlers share it, while two
 * checkbox images mark the picked option and are cleared on every click and on resume.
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
import com.veldevan.mamba.utils.buildUserInfoString
import com.veldevan.portalapiclient.models.macif.DeliveryDetails

class ConfirmOrUpdateAddressActivity : ActionBarActivity() {

    override val contentLayoutResId: Int = R.layout.activity_confirm_or_update_address

    override val showHelpButton: Boolean = true

    override var showBackButton: Boolean = true

    /**
     * Stays null if the intent carries no extra, in which case the labels keep their layout text
     * and neither option navigates.
     */
    private var registrationData: ScopeRegistrationData? = null

    override val problemHiddenMessage: String
        get() = registrationData?.macifData.buildUserInfoString()

    companion object {
        private const val KEY_REGISTRATION_DATA = "KEY_SCOPE_REGISTRATION_DATA"
        // Passes the data as a parcelable extra under the key that onCreate reads back.
        fun open(activity: Activity, registrationData: ScopeRegistrationData) {
            val intent = Intent(activity, ConfirmOrUpdateAddressActivity::class.java)
                .putExtra(KEY_REGISTRATION_DATA, registrationData)
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        registrationData =
            intent.getParcelableExtra(KEY_REGISTRATION_DATA) as ScopeRegistrationData?

        registrationData?.let {
            // A missing address line shows a dash instead of an empty label.
            val firstPartAddress = it.macifData?.policyOwner?.address?.line4 ?: "—"
            val secondPartAddress = it.macifData?.policyOwner?.address?.line6 ?: "—"

            findViewById<TextView>(R.id.firstPartAddress).also { view ->
                view.text = firstPartAddress
            }
            findViewById<TextView>(R.id.secondPartAddress).also { view ->
                view.text = secondPartAddress
            }
        }

        findViewById<ConstraintLayout>(R.id.confirmCurrentAddress).also {
            it.setOnClickListener {
                resetCheckbox()
                // The delivery details split line6 at its first space, so "75001 Paris" gives
                // "75001" and "Paris", and a line with no space yields the whole line for both
                // parts. The country is always "France".
                val drawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_checkbox_option_checked
                )
                findViewById<ImageView>(R.id.checkboxOptionOne).also { view ->
                    view.setImageDrawable(drawable)
                }

                // Update registration data before going further
                registrationData?.let { data ->
                    data.macifData?.policyOwner?.address?.let { address ->
                        data.scopeData?.deliveryDetails =
                            DeliveryDetails(
                                address.line6?.substringBefore(" "),
                                "France",
                                address.line6?.substringAfter(" "),
                                address.line4,
                            )
                        // With the flag false, the order confirmation screen describes the owner's
                        // address lines rather than the delivery details.
                        data.addressChanged = false
                    }
                    // Opens even when the owner has no address, in which case the delivery details
                    // and flag are left as they were.
                    ConfirmOrderAddressActivity.open(this, data)
                }
            }
        }

        // Choosing a new address goes straight to the update screen without touching the delivery
        // details here.
        findViewById<ConstraintLayout>(R.id.changeAddressButton).also {
            it.setOnClickListener {
                resetCheckbox()
                val drawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_checkbox_option_checked
                )
                findViewById<ImageView>(R.id.checkboxOptionTwo).also { view ->
                    view.setImageDrawable(drawable)
                }
                registrationData?.let { data ->
                    UpdateAddressActivity.open(this, data)
                }
            }
        }

    }

    /**
     * Clears any mark left by an earlier tap, for example after coming back from a later step.
     */
    override fun onResume() {
        super.onResume()
        resetCheckbox()
    }

    /**
     * Click handlers call this before setting the checked image, so only the tapped option appears
     * selected.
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

/*
 * Shows the policy owner's postal address from the registration data and lets the user confirm it
 * or choose another. Confirming through the submit button or the address card calls submit, which
 * fills scopeData's delivery details from the address and opens TermsAndConditionsActivity. The
 * link in the description text opens EditUserAddressActivity with the same data instead.
 */
package com.veldevan.mamba.login

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.utils.buildUserInfoString
import com.veldevan.mamba.utils.setTextWithLink
import com.veldevan.portalapiclient.models.macif.DeliveryDetails
import com.veldevan.portalapiclient.models.macif.MacifAddress

class UserAddressActivity : ActionBarActivity() {

    override val showHelpButton get() = true
    private var registrationData: ScopeRegistrationData? = null
    override val contentLayoutResId: Int
        get() = R.layout.activity_user_address

    companion object {
        private const val KEY_REGISTRATION_DATA = "KEY_SCOPE_REGISTRATION_DATA"

        fun open(activity: android.app.Activity, registrationData: ScopeRegistrationData) {

            val intent =
                Intent(activity, UserAddressActivity::class.java)
                    .putExtra(KEY_REGISTRATION_DATA, registrationData)
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registrationData = intent.getParcelableExtra(KEY_REGISTRATION_DATA)
        // The regData label lets the nested lambdas reach the registration data while this refers
        // to the address inside the inner apply.
        registrationData?.apply regData@{
            macifData?.policyOwner?.address?.apply {
                val address = StringBuilder()
                // Each non-empty line from line2 to line6 is appended with a newline and the last
                // newline is stripped below, so line2 X and line6 75001 Paris display as two lines
                // with no trailing blank line.
                if (!line2.isNullOrEmpty()) address.append(line2 + '\n')
                if (!line3.isNullOrEmpty()) address.append(line3 + '\n')
                if (!line4.isNullOrEmpty()) address.append(line4 + '\n')
                if (!line5.isNullOrEmpty()) address.append(line5 + '\n')
                if (!line6.isNullOrEmpty()) address.append(line6 + '\n')
                findViewById<TextView>(R.id.addressView).text = address.removeSuffix("\n")
                // The confirm listeners are attached only when an address exists; without one, the
                // button and card do nothing.
                findViewById<Button>(R.id.submitButton).setOnClickListener {
                    submit(this@regData, this)
                }
                findViewById<CardView>(R.id.addressLayout).setOnClickListener {
                    submit(this@regData, this)
                }
            }
            // Set whenever the registration data is present, even if it has no address, so editing
            // stays reachable.
            findViewById<TextView>(R.id.descriptionView).setTextWithLink(getString(R.string.user_address_another)) {
                EditUserAddressActivity.open(this@UserAddressActivity, this@regData)
            }
        }
    }

    override val problemHiddenMessage: String
        get() = buildUserInfoString(registrationData?.macifData)

    /**
     * line6 75001 Saint Denis splits at its first space into 75001 and Saint Denis; with no space,
     * both calls return the whole of line6. If scopeData is null, nothing is stored but the terms
     * screen still opens.
     */
    fun submit(regData: ScopeRegistrationData, address: MacifAddress) {
        regData.scopeData?.apply {
            // line6 holds the postal code followed by the city, separated by a space
            deliveryDetails =
                DeliveryDetails(
                    address.line6?.substringBefore(" "),
                    "France",
                    address.line6?.substringAfter(" "),
                    address.line4
                )
        }
        TermsAndConditionsActivity.open(this@UserAddressActivity, regData)
    }

    override val analyticsEvent: String
        get() = "REGISTRATION_CONFIRM_ADDRESS"

}

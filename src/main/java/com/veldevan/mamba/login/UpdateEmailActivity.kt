/*
 * Shows an email field, filled from the policy owner's email when one exists, before registration
 * continues. On submit the entered text must match the platform email pattern, or an alert is
 * shown and nothing changes. A valid address is stored in scopeData.contacts, an analytics event
 * is logged if it differs from the policy owner's email, and beaconNotReceived chooses between the
 * address screen and the terms screen.
 */
package com.veldevan.mamba.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText

import androidx.core.util.PatternsCompat

import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.models.AlertView
import com.veldevan.mamba.obdflow.ConfirmOrUpdateAddressActivity
import com.veldevan.mamba.utils.buildUserInfoString
import com.veldevan.mamba.utils.logAnalyticsEvent

/**
 * Confirm Or update user email address screen.
 */
class UpdateEmailActivity : ActionBarActivity() {

    companion object {
        private const val KEY_REGISTRATION_DATA = "KEY_SCOPE_REGISTRATION_DATA"

        /**
         * Passes the registration data as a parcelable extra under the key that onCreate reads
         * back.
         */
        fun open(activity: Activity, registrationData: ScopeRegistrationData) {
            val intent =
                Intent(activity, UpdateEmailActivity::class.java)
                    .putExtra(KEY_REGISTRATION_DATA, registrationData)

            activity.startActivity(intent)
        }
    }

    /**
     * The saved registration data
     */
    private var registrationData: ScopeRegistrationData? = null

    /* -----------------------------------------------------------------------------------------------------------*/

    override val contentLayoutResId: Int = R.layout.activity_user_email

    override val showHelpButton: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get registration data
        registrationData = intent.getParcelableExtra(KEY_REGISTRATION_DATA)

        // Fill the current user email if defined
        val userEmail = registrationData?.macifData?.policyOwner?.email
        userEmail?.let {
            // The field is filled only when an email is present; otherwise it keeps its layout
            // content.
            findViewById<EditText>(R.id.emailView).setText(it)
        }

        // Verify the user inputs and start ConfirmOrUpdateAddressActivity or TermsAndConditionsActivity
        findViewById<Button>(R.id.submitButton).setOnClickListener {
            if (checkData()) {
                // The entered text goes into scopeData.contacts while policyOwner.email stays
                // unchanged, which keeps the original available as the baseline for the comparison
                // below. If scopeData or contacts is null, nothing is stored.
                registrationData?.scopeData?.contacts?.email =
                    findViewById<EditText>(R.id.emailView).text.toString()

                // report that the user has changed its email
                val oldEmail = registrationData?.macifData?.policyOwner?.email
                val newEmail = registrationData?.scopeData?.contacts?.email
                if (oldEmail != newEmail)
                    "REGISTRATION_EMAIL_HAS_BEEN_CHANGED".logAnalyticsEvent()

                registrationData?.let { regData ->
                    if (regData.beaconNotReceived)
                        // If beaconNotReceived is true, the address screen comes before the terms;
                        // otherwise the user goes straight to TermsAndConditionsActivity. Null
                        // data means no navigation.
                        ConfirmOrUpdateAddressActivity.open(this@UpdateEmailActivity, regData)
                    else
                        TermsAndConditionsActivity.open(this@UpdateEmailActivity, regData)
                }
            }
        }
    }

    /**
     * @return the screen analytics event
     */
    override val analyticsEvent get() = "REGISTRATION_CONFIRM_EMAIL"

    /**
     * Custom User information message string.
     */
    override val problemHiddenMessage get() = registrationData?.macifData.buildUserInfoString()

    /**
     * Check user inputs syntax.
     */
    private fun checkData(): Boolean {
        // Test email syntax
        val email = findViewById<EditText>(R.id.emailView).text.toString()
        // The whole untrimmed text must match, so empty input or input with surrounding spaces
        // fails.
        val isValidEmail = PatternsCompat.EMAIL_ADDRESS.matcher(email).matches()
        if (!isValidEmail) {
            AlertView.show(
                context = this,
                title = getString(R.string.dlg_email_incorrect_title),
                details = getString(R.string.dlg_email_incorrect_msg),
                buttonTitle = getString(R.string.ok)
            )
            // Returning false keeps the user on the screen without writing any email into the
            // registration data.
            return false
        }

        return true
    }
}

/*
 * Collects the contact email during registration and prefills it with the policy owner's email
 * when one exists. Typing only switches the submit icon between ready and wait, and styles the
 * field, depending on whether the field is empty; the format check happens on submit. A valid
 * submit stores the email in the scope contacts and logs an event if it differs from the policy
 * owner's email. It then forwards the registration data to address confirmation or to the terms
 * screen.
 */
package com.veldevan.mamba.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.core.util.PatternsCompat
import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.models.AlertView
import com.veldevan.mamba.obdflow.ConfirmOrUpdateAddressActivity
import com.veldevan.mamba.utils.logAnalyticsEvent
import com.veldevan.mamba.utils.buildUserInfoString

class ConfirmEmailActivity : ActionBarActivity() {

    override val contentLayoutResId: Int = R.layout.activity_user_email
    override val showHelpButton: Boolean = true
    override var showBackButton = true

    private var registrationData: ScopeRegistrationData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        registrationData = intent.getParcelableExtra(KEY_REGISTRATION_DATA)

        registrationData?.macifData?.policyOwner?.email?.let {
            findViewById<EditText>(R.id.emailView).setText(it)
            // Validate the field and update the submit button state
            validateEmailField()
        }

        findViewById<Button>(R.id.submitButton).setOnClickListener {
            if (checkData()) {
                // The safe calls skip this write when scopeData or contacts is null, and the
                // comparison below then sees null on that side.
                registrationData?.scopeData?.contacts?.email =
                        findViewById<EditText>(R.id.emailView).text.toString()
                // Compares the original policy owner email with the submitted one, so a prefilled
                // address submitted unchanged logs nothing.
                if (registrationData?.macifData?.policyOwner?.email !=
                        registrationData?.scopeData?.contacts?.email) {
                    logAnalyticsEvent("REGISTRATION_EMAIL_HAS_BEEN_CHANGED")
                }
                registrationData?.let {
                    // When beaconNotReceived is set, address confirmation comes first; otherwise
                    // the terms and conditions screen is next.
                    if (it.beaconNotReceived)
                        ConfirmOrUpdateAddressActivity.open(this, it)
                    else
                        TermsAndConditionsActivity.open(this, it)
                }
            }
        }

        findViewById<EditText>(R.id.emailView).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) = validateEmailField()
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }

    override val problemHiddenMessage: String
        get() = buildUserInfoString(registrationData?.macifData)

    /**
     * Checks only whether the field is empty: "abc" already shows the ready icon but is rejected
     * by checkData on submit. Emptying the field again restores only the wait icon; the color and
     * gravity changes stay.
     */
    private fun validateEmailField() {
        if (findViewById<EditText>(R.id.emailView).text.toString().isNotEmpty()) {
            findViewById<Button>(R.id.submitButton).setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.ic_button_ready, 0
            )
            findViewById<EditText>(R.id.emailView).setTextColor(
                    ContextCompat.getColor(this, R.color.colorPrimary)
            )
            findViewById<EditText>(R.id.emailView).setTextColor(
                    ContextCompat.getColor(this, R.color.colorPrimary)
            )
            findViewById<EditText>(R.id.emailView).gravity = Gravity.CENTER
        } else {
            findViewById<Button>(R.id.submitButton).setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.ic_button_wait, 0
            )
        }
    }

    /**
     * Uses the platform email pattern. On a mismatch it shows an alert and returns false, so the
     * click handler stores nothing and stays on this screen.
     */
    private fun checkData(): Boolean {
        val email = findViewById<EditText>(R.id.emailView).text.toString()
        if (!PatternsCompat.EMAIL_ADDRESS.matcher(email).matches()) {
            AlertView.show(
                    this,
                    getString(R.string.dlg_email_incorrect_title),
                    getString(R.string.dlg_email_incorrect_msg),
                    getString(R.string.ok)
            )
            return false
        }
        return true
    }

    override val analyticsEvent: String get() = "REGISTRATION_CONFIRM_EMAIL"

    companion object {

        /**
         * Must match the key read in onCreate.
         */
        private const val KEY_REGISTRATION_DATA = "KEY_SCOPE_REGISTRATION_DATA"

        fun open(
                activity: Activity,
                registrationData: ScopeRegistrationData
        ) {
            activity.startActivity(
                    Intent(activity, ConfirmEmailActivity::class.java)
                            .putExtra(KEY_REGISTRATION_DATA, registrationData)
            )
        }
    }
}

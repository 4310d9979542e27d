/*
 * Asks for a new contact phone number during registration, then forwards the registration data to
 * the email confirmation screen. A text watcher switches the submit icon between ready and wait
 * depending on whether the field is empty. On submit, a prefix-and-length check runs before the
 * number is stored.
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
import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.models.AlertView
import com.veldevan.mamba.utils.logAnalyticsEvent
import com.veldevan.mamba.utils.buildUserInfoString
import com.veldevan.portalapiclient.models.macif.Contacts

class ConfirmPhoneActivity : ActionBarActivity() {

    override val contentLayoutResId: Int = R.layout.activity_confirm_phone_number
    override val showHelpButton: Boolean = true
    override var showBackButton = true

    private var registrationData: ScopeRegistrationData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        registrationData = intent.getParcelableExtra(KEY_REGISTRATION_DATA)

        findViewById<Button>(R.id.submitButton).setOnClickListener {
            if (checkData()) {
                // Assigns a new Contacts instance holding only the phone, so the other contact
                // fields are those of a fresh instance. The email screen opened next sets the
                // email on it.
                registrationData?.scopeData?.contacts = Contacts().apply {
                    phone = findViewById<EditText>(R.id.phoneView).text.toString()
                }
                // Logged on every valid submit; no comparison with an earlier number is made.
                logAnalyticsEvent("REGISTRATION_PHONE_HAS_BEEN_CHANGED")
                registrationData?.let {
                    ConfirmEmailActivity.open(this, it)
                }
            }
        }

        // Update the submit button and the field style on text edit
        findViewById<EditText>(R.id.phoneView).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // On non-empty text, applies the color, 0.7 letter spacing and centered gravity.
                // Emptying the field restores only the wait icon; the styling stays.
                if (findViewById<EditText>(R.id.phoneView).text.toString().isNotEmpty()) {
                    findViewById<Button>(R.id.submitButton).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_button_ready, 0)
                    findViewById<EditText>(R.id.phoneView).setTextColor(ContextCompat.getColor(this@ConfirmPhoneActivity, R.color.colorPrimary))
                    findViewById<EditText>(R.id.phoneView).apply {
                        setTextColor(ContextCompat.getColor(this@ConfirmPhoneActivity, R.color.colorPrimary))
                        letterSpacing = 0.7f
                        gravity = Gravity.CENTER
                    }
                } else {
                    findViewById<Button>(R.id.submitButton).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_button_wait, 0)
                }
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }

    override val problemHiddenMessage: String
        get() = buildUserInfoString(registrationData?.macifData)

    private fun checkData(): Boolean {
        val phone = findViewById<EditText>(R.id.phoneView).text.toString()
        // Accepts at least 10 characters starting with 06 or 07: "0612345678" passes, while
        // "0512345678" and "061234" fail. The length test comes first so that && skips
        // subSequence(0, 2), which would throw on text shorter than two characters. Digits are not
        // checked and there is no maximum length.
        if (phone.length >= 10
                && (phone.subSequence(0, 2) == "06" || phone.subSequence(0, 2) == "07")) {
            return true
        }
        // Reached for every rejected input. It shows the alert and returns false, so the click
        // handler neither stores the number nor navigates.
        AlertView.show(
                this,
                getString(R.string.dlg_phone_incorrect_title),
                getString(R.string.dlg_phone_incorrect_msg),
                getString(R.string.ok)
        )

        return false
    }

    override val analyticsEvent: String get() = "REGISTRATION_CHANGE_PHONE"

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
                    Intent(activity, ConfirmPhoneActivity::class.java)
                            .putExtra(KEY_REGISTRATION_DATA, registrationData)
            )
        }
    }
}

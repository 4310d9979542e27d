/*
 * Asks the user to confirm the mobile number on file for the policy owner or to change it.
 * onCreate shows that number, or placeholder text with the change option hidden when none exists,
 * and wires two options. Confirming stores the number as scopeData contacts and opens
 * ConfirmEmailActivity, while changing opens ConfirmPhoneActivity. Each option marks its checkbox
 * when tapped, and onResume clears both so they look unchecked on return.
 */
package com.veldevan.mamba.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.utils.buildUserInfoString
import com.veldevan.portalapiclient.models.macif.Contacts

open class ValidatePhoneNumberActivity : ActionBarActivity() {

    override val contentLayoutResId: Int
        get() = R.layout.activity_validate_phone_number
    override val showHelpButton: Boolean
        get() = true
    override var showBackButton: Boolean = true

    override val problemHiddenMessage: String
        get() = buildUserInfoString(registrationData?.macifData)

    private var registrationData: ScopeRegistrationData? = null

    companion object {

        private const val KEY_REGISTRATION_DATA = "KEY_SCOPE_REGISTRATION_DATA"

        fun open(activity: android.app.Activity, registrationData: ScopeRegistrationData) {

            val intent =
                Intent(activity, ValidatePhoneNumberActivity::class.java)
                    .putExtra(KEY_REGISTRATION_DATA, registrationData)
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stays null if the extra is missing; then neither option navigates, though tapping still
        // marks its checkbox.
        registrationData = intent.getParcelableExtra(KEY_REGISTRATION_DATA)
        registrationData?.apply {
            macifData?.policyOwner?.phone?.apply {
                findViewById<TextView>(R.id.confirmPhoneNumber).text = this
            }
        }
        // Computed once, before the placeholder is written, and captured by the confirm listener,
        // so the placeholder text, which is no longer empty, is never stored as the phone number.
        val isPhoneNumberEmpty = findViewById<TextView>(R.id.confirmPhoneNumber).text.toString().isEmpty() || findViewById<TextView>(R.id.confirmPhoneNumber).text.toString().isBlank()
        if (isPhoneNumberEmpty) {
            findViewById<TextView>(R.id.confirmPhoneNumber).text = "Numéro de téléphone portable"
            findViewById<ConstraintLayout>(R.id.changeNumberButton).visibility = View.GONE
        } else {
            findViewById<ConstraintLayout>(R.id.changeNumberButton).visibility = View.VISIBLE
        }
        findViewById<ConstraintLayout>(R.id.confirmCurrentNumber).setOnClickListener {
            val icon =
                ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option_checked)
            findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(icon)
            registrationData?.apply {

                // Without a number on file, confirming sends the user to the change screen
                // instead.
                if (isPhoneNumberEmpty) openChangeNumberScreen(registrationData!!)
                else {
                    // If scopeData is null no contacts are set, yet the email screen still opens.
                    scopeData?.also {
                        val phone = Contacts()
                        phone.phone = findViewById<TextView>(R.id.confirmPhoneNumber).text.toString()
                        scopeData?.contacts = phone
                    }
                    openConfirmEmail(registrationData!!)
                }
            }
        }
        findViewById<ConstraintLayout>(R.id.changeNumberButton).setOnClickListener {
            val icon =
                ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option_checked)
            findViewById<ImageView>(R.id.checkboxOptionTwo).setImageDrawable(icon)
            registrationData?.apply {
                openChangeNumberScreen(registrationData!!)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs after the first onCreate, so the checkboxes start unchecked, and a
        // mark set before leaving is cleared when the user comes back.
        checkboxReset()
    }

    private fun checkboxReset() {
        val icon =
            ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option)
        findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(icon)
        findViewById<ImageView>(R.id.checkboxOptionTwo).setImageDrawable(icon)
    }

    private fun openChangeNumberScreen(regData: ScopeRegistrationData) {
        ConfirmPhoneActivity.open(this, regData)
    }

    private fun openConfirmEmail(regData: ScopeRegistrationData) {
        ConfirmEmailActivity.open(this, regData)
    }
}

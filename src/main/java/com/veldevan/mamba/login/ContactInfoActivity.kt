/*
 * Collects email, phone and password during registration and validates them locally before any
 * network call. Once validation passes, it copies the values into registrationData and chains two
 * PortalApiClient requests: it updates the contact information first and changes the password only
 * after that succeeds. When both succeed, it opens AddressActivity with the data under the
 * "REGISTRATION_DATA" extra. Any failed response shows a service error toast and keeps the user
 * here. The back button is disabled.
 */
package com.veldevan.mamba.login

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.veldevan.mamba.AbsActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.utils.showServiceErrorToast
import com.veldevan.portalapiclient.PortalApiClient
import kotlinx.android.synthetic.main.activity_contact_info.*

class ContactInfoActivity: AbsActivity() {

    // Filled from the fields only after checkData passes, then sent to AddressActivity as an
    // extra.
    internal var registrationData = RegistrationData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_info)

        next_button.setOnClickListener {
            // On failure, checkData has already shown its own toast, so nothing more is done here.
            if (checkData()) {
                registrationData.email = email_editText.text.toString()
                registrationData.phone = phone_editText.text.toString()
                registrationData.password = password_editText.text.toString()

                val client = PortalApiClient.getInstance()
                showProgress(true)
                // Only email and phone are sent; the other three arguments are passed as null.
                client.updateUserContactInformation(
                    null, null, registrationData.email, registrationData.phone, null
                ) { response ->
                    showProgress(false)
                    if (response.isSuccessful) {
                        // The password change runs only after the contact update succeeds. If it
                        // fails, the new email and phone have already been saved and a retry sends
                        // them again.
                        client.changePassword(registrationData.password) { resp ->
                            if (resp.isSuccessful) {
                                val intent = Intent(this, AddressActivity::class.java)
                                intent.putExtra("REGISTRATION_DATA", registrationData)
                                startActivity(intent)

                                // Must follow startActivity to apply the slide animation to this
                                // transition.
                                overridePendingTransition(R.anim.right_in, R.anim.left_out)
                            } else {
                                showServiceErrorToast(this, resp)
                            }
                        }
                    } else {
                        showServiceErrorToast(this, response)
                    }
                }
            }
        }
    }

    // Back presses are swallowed, so the only way off this screen is forward through a successful
    // submit.
    override fun onBackPressed() {
        // disable back button
    }

    // Runs three checks in order and stops at the first failure with one toast: any blank field
    // (whitespace-only counts as blank, and the field's hint names it in the message), then the
    // email format, then whether the password matches its confirmation.
    internal fun checkData(): Boolean {
        val email = email_editText.text.toString()
        val password = password_editText.text.toString()
        val confirmPassword = confirm_password_editText.text.toString()

        listOf<EditText>(email_editText, phone_editText, password_editText, confirm_password_editText).forEach {
            if (it.text.isNullOrBlank()) {
                Toast.makeText(this, getString(R.string.msg_fill_field, it.hint), Toast.LENGTH_SHORT).show()
                return false
            }
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(this, R.string.msg_invalid_email, Toast.LENGTH_SHORT).show()
            return false
        }

        // This is an exact string comparison with no trimming, so "abc" and "abc " do not match.
        if (password != confirmPassword) {
            Toast.makeText(this, R.string.msg_passwords_dont_match, Toast.LENGTH_SHORT).show()
            return false
        }

        return true
    }

    // Visibility is set at once and again when the alpha animation ends. When hiding, the view
    // becomes GONE immediately, before the fade to 0 has run.
    internal fun showProgress(show: Boolean) {
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        progress.visibility = if (show) View.VISIBLE else View.GONE
        progress.animate().setDuration(shortAnimTime.toLong()).alpha(
            if (show) 1f else 0f).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                progress.visibility = if (show) View.VISIBLE else View.GONE
            }
        })
    }
}

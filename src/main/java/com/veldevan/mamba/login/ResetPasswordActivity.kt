/*
 * Lets the user request a password reset by email, then leads on to the screen where a new
 * password is set. attemptReset reads the email field, shows the progress bar, disables the submit
 * button and calls PortalApiClient.resetPassword. In the callback it restores both views and then
 * picks one of three alerts from the response. The disabled submit button is the only guard
 * against a second request, and the editor action checks it before calling attemptReset. A
 * successful request shows its dialog for result, after which onActivityResult opens
 * NewPasswordActivity, while the have-code button goes there directly.
 */
package com.veldevan.mamba.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar

import com.veldevan.mamba.AbsActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.models.AlertView
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceError
import com.veldevan.portalapiclient.ServiceResponse

class ResetPasswordActivity : AbsActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)

        findViewById<Button>(R.id.submit_button).setOnClickListener { attemptReset() }
        // Runs on every editor action, whatever its actionId, while no reset is pending, and
        // returns true so the keyboard never handles the action itself.
        findViewById<EditText>(R.id.email_editText).setOnEditorActionListener { v, actionId, event ->
            if (findViewById<Button>(R.id.submit_button).isEnabled) attemptReset()
            true
        }

        findViewById<Button>(R.id.back_button).setOnClickListener {
            closeActivity()
        }

        findViewById<Button>(R.id.have_code_button).setOnClickListener {
            openNewPasswordActivity()
        }
    }

    companion object {
        /**
         * Request code passed to AlertView.showForResult and matched again in onActivityResult.
         */
        private val REQUEST_SUCCESS_DIALOG: Int = 1
        /**
         * Compared for exact, case-sensitive equality with the server's errorMessage to pick the
         * user-not-found alert.
         */
        private val USER_NOT_FOUND_ERROR: String = "User not found!"
    }

    override fun onBackPressed() {
        closeActivity()
    }

    private fun closeActivity() {
        // Slide-back animation applied right after finish so the screen leaves to the right, and
        // onBackPressed takes the same path.
        finish()
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right)
    }

    private fun attemptReset() {
        val emailEditText: EditText = findViewById(R.id.email_editText)
        val email: String = emailEditText.text.toString()
        // An empty field never reaches the server and shows the empty-username alert instead;
        // whitespace-only input is not empty and is sent.
        if (email.isNotEmpty()) {
            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            progressBar.visibility = View.VISIBLE

            val submitBtn = findViewById<Button>(R.id.submit_button)
            // Stays disabled until onResult runs, so the editor action cannot start a second
            // request in the meantime.
            submitBtn.isEnabled = false

            PortalApiClient.getInstance().resetPassword(findViewById<EditText>(R.id.email_editText).text.toString(), object : ServiceCallback<ServiceResponse<Void?>?> {
                override fun onResult(response: ServiceResponse<Void?>?) {
                    val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                    progressBar.visibility = View.GONE

                    val submitBtn = findViewById<Button>(R.id.submit_button)
                    // Re-enabled before any alert is shown, so the user can retry after an error.
                    submitBtn.isEnabled = true

                    // NO_DATA counts as success: the request went through without a body
                    if (response!!.isSuccessful || response.errorCode == ServiceError.NO_DATA) {
                        AlertView.showForResult(this@ResetPasswordActivity,
                                REQUEST_SUCCESS_DIALOG,
                                getString(R.string.request_pw_reset_successful_title),
                                getString(R.string.request_pw_reset_successful_msg),
                                getString(R.string.ok))
                    } else if (response.errorMessage.equals(USER_NOT_FOUND_ERROR)) {
                        AlertView.show(this@ResetPasswordActivity,
                                getString(R.string.error),
                                getString(R.string.user_not_found_error),
                                getString(R.string.ok))
                    } else {
                        // Shows the server's message when present, otherwise the text resource
                        // that ServiceError maps the error code to.
                        AlertView.show(this@ResetPasswordActivity,
                                getString(R.string.error),
                                response.errorMessage ?: getString(ServiceError.getErrorMessage(response.errorCode)),
                                getString(R.string.ok))
                    }
                }
            })
        } else {
            AlertView.show(this@ResetPasswordActivity,
                    getString(R.string.error),
                    getString(R.string.username_empty_error),
                    getString(R.string.ok))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The success dialog's result leads to NewPasswordActivity whatever its resultCode; other
        // request codes go to the superclass.
        when (requestCode) {
            REQUEST_SUCCESS_DIALOG ->
                openNewPasswordActivity()
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Starts NewPasswordActivity without finishing this screen, sliding the new one in from the
     * right.
     */
    private fun openNewPasswordActivity() {
        Intent(this, NewPasswordActivity::class.java).also {
            startActivity(it)
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
        }
    }

    override val analyticsEvent: String? get() {
        return "RESET_PASSWORD"
    }
}

/*
 * Lets the user set a new password with a reset code, either taken from the link that opened the
 * screen or typed in. Submitting runs checkData, then sends the code and password through
 * PortalApiClient while the submit button is disabled; the callback re-enables it and shows either
 * an error alert or a success dialog. Closing that success dialog comes back through
 * onActivityResult with REQUEST_SUCCESS_DIALOG, which moves on to AfterTutorialActivity.
 */
package com.veldevan.mamba.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.veldevan.mamba.AbsActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.models.AlertView
import com.veldevan.mamba.tutorial.AfterTutorialActivity
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceError
import com.veldevan.portalapiclient.ServiceResponse

class NewPasswordActivity : AbsActivity() {

    companion object {
        private const val REQUEST_SUCCESS_DIALOG = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_new_password)
        findViewById<Button>(R.id.submit_button).setOnClickListener { attemptReset() }
        // Returning true consumes the keyboard action, so submitting from the confirm field does
        // not also trigger the default action. No second reset is sent while one is pending.
        findViewById<EditText>(R.id.confirm_pw_editText).setOnEditorActionListener { _, _, _ ->
            if (findViewById<Button>(R.id.submit_button).isEnabled) attemptReset()
            true
        }
        findViewById<Button>(R.id.back_button).setOnClickListener { closeActivity() }

        // With a link, its last path segment becomes the code and the code field is hidden, so the
        // user only enters the two passwords.
        val data = intent.data
        if (data != null) {
            findViewById<TextView>(R.id.description_text).setText(R.string.title_new_pw)
            findViewById<EditText>(R.id.code_editText).setText(data.lastPathSegment)
            findViewById<EditText>(R.id.code_editText).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.description_text).setText(R.string.title_code_and_new_pw)
            findViewById<EditText>(R.id.code_editText).visibility = View.VISIBLE
        }
    }

    /**
     * Back uses the same exit as the back button, so both leave with the same slide animation.
     */
    override fun onBackPressed() {
        closeActivity()
    }

    private fun closeActivity() {
        finish()
        // Called right after finish so the closing screen slides out to the right instead of using
        // the default transition.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right)
    }

    private fun attemptReset() {
        if (checkData()) {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            // Disabling the button blocks a second request, and the keyboard action checks
            // isEnabled too; both are restored in onResult.
            findViewById<Button>(R.id.submit_button).isEnabled = false

            PortalApiClient.getInstance().resetPasswordWithCode(findViewById<EditText>(R.id.code_editText).text.toString(),
                    findViewById<EditText>(R.id.pw_editText).text.toString(), object : ServiceCallback<ServiceResponse<Void>> {
                override fun onResult(response: ServiceResponse<Void>) {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    findViewById<Button>(R.id.submit_button).isEnabled = true

                    // A failure whose code is NO_DATA takes the success branch, so only other
                    // failures show an error.
                    if (!response.isSuccessful && response.errorCode != ServiceError.NO_DATA) {
                        AlertView.show(
                            this@NewPasswordActivity,
                            getString(R.string.error),
                            response.errorMessage ?: getString(ServiceError.getErrorMessage(response.errorCode)),
                            getString(R.string.ok)
                        )
                    } else {
                        // Shown for a result so that closing it calls onActivityResult with
                        // REQUEST_SUCCESS_DIALOG.
                        AlertView.showForResult(
                            this@NewPasswordActivity,
                            REQUEST_SUCCESS_DIALOG,
                            getString(R.string.password_reset_successful_title),
                            getString(R.string.password_reset_successful_msg),
                            getString(R.string.ok)
                        )
                    }
                }
            })
        }
    }

    /**
     * Fields are checked in order and it stops at the first blank one, naming it by its hint; for
     * example, a filled code with an empty password shows the password field's hint and never
     * reaches the match check.
     */
    private fun checkData(): Boolean {
        // Verificar se qualquer campo está vazio.
        for (field in listOf(findViewById<EditText>(R.id.code_editText), findViewById<EditText>(R.id.pw_editText), findViewById<EditText>(R.id.confirm_pw_editText))) {
            if (field.text.isNullOrBlank()) {
                AlertView.show(
                    this,
                    getString(R.string.error),
                    getString(R.string.msg_fill_field, field.hint),
                    getString(R.string.ok)
                )
                return false
            }
        }

        // Verificar se as senhas são iguais.
        if (findViewById<EditText>(R.id.pw_editText).text.toString() != findViewById<EditText>(R.id.confirm_pw_editText).text.toString()) {
            AlertView.show(
                this,
                getString(R.string.error),
                getString(R.string.msg_passwords_dont_match),
                getString(R.string.ok)
            )
            return false
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_SUCCESS_DIALOG -> {
                val intent = Intent(this@NewPasswordActivity, AfterTutorialActivity::class.java)
                // CLEAR_TOP finishes any screens above an AfterTutorialActivity already in the
                // stack, rather than stacking a second copy over them.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                overridePendingTransition(R.anim.right_in, R.anim.left_out)
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

}

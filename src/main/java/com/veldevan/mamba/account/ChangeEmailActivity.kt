/*
 * Lets the user replace the email in a UserContactInformation received from the caller and save it
 * through PortalApiClient. The caller starts it with open and a request code, and onCreate reads
 * the object back from the intent and prefills the views. The save menu item validates the new
 * text with checkData, writes it into the object and sends the whole object. The callback returns
 * RESULT_OK and closes on success, or shows an error toast and stays open on failure.
 */
package com.veldevan.mamba.account

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.util.PatternsCompat

import com.veldevan.mamba.OldActionBarActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.models.AlertView
import com.veldevan.mamba.utils.showServiceErrorToast
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.post_body.UserContactInformation

class ChangeEmailActivity : OldActionBarActivity() {
    companion object {
        private const val KEY_USER_INFO = "KEY_USER_INFO"

        /**
         * Starts for a result, so after a successful save the caller's onActivityResult gets this
         * request code with RESULT_OK. The object travels as a Serializable extra.
         */
        fun open(context: Activity, requestCode: Int, userInfo: UserContactInformation) {
            context.startActivityForResult(
                Intent(context, ChangeEmailActivity::class.java)
                    .putExtra(KEY_USER_INFO, userInfo),
                requestCode)
        }
    }

    override val contentLayoutResId: Int get() = R.layout.activity_change_email
    override val titleResId: Int get() = R.string.change_email_title

    private lateinit var userInfo: UserContactInformation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The activity must be opened through open, because without the extra this casts null to a
        // non-null type and throws.
        userInfo = intent.getSerializableExtra(KEY_USER_INFO) as UserContactInformation

        // Both views are filled only when the email is non-null; otherwise they keep what the
        // layout gives them.
        userInfo.Email?.let {

            this.findViewById<TextView>(R.id.currentEmailView).text = it
            this.findViewById<EditText>(R.id.newEmailView).setText(it)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.change_phone, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> finish()
            R.id.save -> {
                // When the input is invalid, checkData has already shown a dialog, so nothing is
                // sent.
                if (checkData()) {
                    this.findViewById<FrameLayout>(R.id.progressView).visibility = View.VISIBLE

                    val service = PortalApiClient.getInstance()

                    // Set before the call because the whole object is the request body.
                    userInfo.Email = this.findViewById<EditText>(R.id.newEmailView).text.toString()
                    service.updateUserContactInformation(userInfo, ServiceCallback<ServiceResponse<*>> { result ->
                        this@ChangeEmailActivity.findViewById<FrameLayout>(R.id.progressView).visibility = View.GONE

                        if (result.isSuccessful()) {
                            setResult(Activity.RESULT_OK)
                            finish()
                        } else {
                            showServiceErrorToast(this@ChangeEmailActivity, result)
                        }
                    })
                }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun checkData(): Boolean {
        val newEmailView = this.findViewById<EditText>(R.id.newEmailView)
        val newEmail = newEmailView.text.toString()

        // The pattern must match the entire text, so input without an @, or with spaces around the
        // address, fails.
        return if (PatternsCompat.EMAIL_ADDRESS.matcher(newEmail).matches()) {
            true
        } else {
            AlertView.show(this, getString(R.string.dlg_email_incorrect_title), getString(R.string.dlg_email_incorrect_msg), getString(R.string.ok))
            false
        }
    }

}

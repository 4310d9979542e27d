/*
 * Shows a feedback form whose typed message is sent to the portal through
 * PortalApiClient.sendUnauthorizedUserFeedback. onCreate reads the caller's layout id from the
 * intent and uses it to choose the subject and the analytics tag logged after a successful send.
 * It then wires three things: the log-sending label, the submit button and a text watcher on the
 * message field. Submit calls checkData first and shows the progress overlay. The callback hides
 * the overlay, then either logs the tag, toasts and finishes, or shows a service error toast.
 */
package com.veldevan.mamba.login

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat

import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.utils.logAnalyticsEvent
import com.veldevan.mamba.utils.sendLogFiles
import com.veldevan.mamba.utils.showServiceErrorToast
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse

class ProblemActivity : ActionBarActivity() {
    override val contentLayoutResId = R.layout.activity_problem
    override var showBackButton = true
    /**
     * Set in onCreate before any listener exists, then read when the submit click builds the
     * request.
     */
    private var emailSubject = ""

    /**
     * Fixed event for opening the screen, separate from the tag logged after a successful send.
     */
    override val analyticsEvent: String
        get() = "SUPPORT_FEEDBACK_OPENED"
    /**
     * Overwritten in onCreate with logTag; callers whose layout hits no specific branch keep this
     * same default value.
     */
    private var analyticsEventTag = "SUPPORT_FEEDBACK_SENT"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra yields 0, which matches none of the generated layout ids below, so it
        // falls to the else branch.
        val contentLayout = intent.getIntExtra(EXTRA_CONTENT_LAYOUT_RES_ID, 0)

        // Default subject; the else branch assigns the same string again.
        emailSubject = getString(R.string.feedback_type_problem)

        var logTag = "SUPPORT_FEEDBACK_SENT"

        // Registration screens choose the subject and the analytics tag sent with the feedback
        when (contentLayout) {
            // These registration layouts change only the subject, so the generic
            // SUPPORT_FEEDBACK_SENT tag is still logged.
            R.layout.activity_turn_on_phone_calls,
            R.layout.activity_turn_on_location,
            R.layout.activity_turn_on_bluetooth,
            R.layout.activity_turn_on_beacon,
            R.layout.activity_validate_phone_number,
            R.layout.activity_update_address,
            R.layout.activity_edit_user_address,
            R.layout.activity_stick_beacon_on_window,
            R.layout.activity_beacon_scanning,
            R.layout.activity_confirm_or_update_address,
            R.layout.activity_congratulation_stick_beacon_on_window,
            R.layout.activity_register_tutorial,
            R.layout.activity_start_registration,
            R.layout.activity_order_case_necessary,
            R.layout.activity_obd_success,
            R.layout.activity_success_beacon,
            R.layout.activity_beacon_not_received,
            R.layout.activity_registration_done,
            R.layout.activity_login_unsuccessful,
            R.layout.activity_confirm_successful_order_address,
            R.layout.activity_order_success,
            R.layout.activity_battery_optimization,
            R.layout.activity_install_ordered_obd -> {
            emailSubject = getString(R.string.feedback_type_registration_problem)
            }
            R.layout.activity_terms_and_conditions -> {
                emailSubject = getString(R.string.feedback_type_registration_problem)
                logTag = "HELP_REGISTRATION_CGU"
            }
            R.layout.activity_confirm_phone_number,
            R.layout.activity_user_phones -> {
                emailSubject = getString(R.string.feedback_type_registration_problem)
                logTag = "HELP_REGISTRATION_SELECT_PHONE"
            }
            R.layout.activity_device_ordered -> {
                emailSubject = getString(R.string.feedback_type_registration_problem)
                logTag = "HELP_REGISTRATION_INSTALL"
            }
            R.layout.activity_available_drivers,
            R.layout.activity_confirm_driver -> {
                emailSubject = getString(R.string.feedback_type_registration_problem)
                logTag = "HELP_REGISTRATION_SELECT_DRIVER"
            }
            R.layout.activity_available_vehicles,
            R.layout.activity_confirm_vehicle -> {
                emailSubject = getString(R.string.feedback_type_registration_problem)
                logTag = "HELP_REGISTRATION_SELECT_VEHICLE"
            }
            R.layout.activity_user_address -> {
                emailSubject = getString(R.string.feedback_type_registration_problem)
                logTag = "HELP_REGISTRATION_SELECT_ADRESS"
            }
            R.layout.activity_user_email -> {
                emailSubject = getString(R.string.feedback_type_registration_problem)
                logTag = "HELP_REGISTRATION_SELECT_EMAIL"
            }
            else ->
                emailSubject = getString(R.string.feedback_type_problem)
        }
        // Copied into the field because the asynchronous callback reads analyticsEventTag, not the
        // local variable.
        analyticsEventTag = logTag

        findViewById<TextView>(R.id.sendLogsLabel).setOnClickListener { sendLogFiles(this@ProblemActivity, false) }
        findViewById<Button>(R.id.submitButton).setOnClickListener {
            // On an empty message checkData toasts and returns false, so no request is made and
            // the overlay stays hidden.
            if (checkData()) {
                findViewById<FrameLayout>(R.id.progressView).visibility = View.VISIBLE
                // The email falls back to an empty string when the client has none. The body is
                // the hidden extra plus a newline, then the typed text; for example, hidden "id=5"
                // and typed "help" give "id=5\nhelp", and no hidden extra gives just "help".
                PortalApiClient.getInstance().sendUnauthorizedUserFeedback(
                    PortalApiClient.getInstance().email ?: "",
                    emailSubject,
                    (intent.getStringExtra(EXTRA_HIDDEN_MESSAGE)?.let { "$it\n" } ?: "") + findViewById<AppCompatEditText>(R.id.msgView).text.toString(),
                    null,
                    object : ServiceCallback<ServiceResponse<Any>> {
                        override fun onResult(response: ServiceResponse<Any>) {
                            // Hidden before branching, so the overlay clears on both success and
                            // failure.
                            findViewById<FrameLayout>(R.id.progressView).visibility = View.GONE
                            if (response.isSuccessful) {
                                logAnalyticsEvent(analyticsEventTag)
                                Toast.makeText(this@ProblemActivity, R.string.problem_screen_msg_sent, Toast.LENGTH_SHORT).show()
                                // Only success closes the screen; on failure the typed message
                                // stays in place for another attempt.
                                finish()
                            }
                            else {
                                showServiceErrorToast(this@ProblemActivity, response)
                            }
                        }
                    })
            }
        }
        findViewById<AppCompatEditText>(R.id.msgView).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Reads the field itself rather than s; both hold the same text after a change.
                if (findViewById<AppCompatEditText>(R.id.msgView).text.toString().isNotEmpty()) {
                    findViewById<Button>(R.id.submitButton)
                        .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_button_ready, 0)
                    findViewById<AppCompatEditText>(R.id.msgView).setTextColor(
                        ContextCompat.getColor(
                            this@ProblemActivity,
                            R.color.colorPrimary
                        )
                    )
                } else {
                    // An empty field switches the submit icon back to the waiting drawable.
                    findViewById<Button>(R.id.submitButton)
                        .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_button_wait, 0)
                }
            }

            // Only afterTextChanged does work; these two callbacks are required by TextWatcher.
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

        })
    }

    /**
     * Returns true only for a non-empty message; whitespace alone counts as non-empty.
     */
    private fun checkData(): Boolean {
        if (findViewById<AppCompatEditText>(R.id.msgView).text.toString().isEmpty()) {
            Toast.makeText(this, R.string.feedback_toast_fill_message, Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    companion object {
        /**
         * Callers pass their own layout id under this key to pick the subject and tag;
         * EXTRA_HIDDEN_MESSAGE text is placed above the typed message.
         */
        const val EXTRA_CONTENT_LAYOUT_RES_ID = "EXTRA_CONTENT_LAYOUT_RES_ID"
                const val EXTRA_HIDDEN_MESSAGE = "EXTRA_HIDDEN_MESSAGE"
    }
}

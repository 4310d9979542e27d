/*
 * Collects a mood rating, a feedback type and a free-text message from a form, and sends them as
 * authorized user feedback through the portal API client. The send button runs checkData first.
 * Only when all three inputs are present does it build the message from msgHeader plus the typed
 * text, show the progress bar and call the client. The callback hides the progress bar and shows
 * either a success alert or an error alert. The success alert is launched for result, and its
 * return through onActivityResult finishes the activity. The subject, mood code and header getters
 * read the radio groups each time they are called, so they always reflect the current selection.
 */
package com.veldevan.mamba

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.Toast
import com.veldevan.mamba.models.AlertView
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceError
import com.veldevan.portalapiclient.ServiceResponse
import java.util.Formatter

class FeedbackActivity : OldActionBarActivity() {

    override val contentLayoutResId = R.layout.activity_feedback
    override val titleResId = R.string.feedback_title

    companion object {
        /**
         * Request code that links the success alert to onActivityResult, which closes the screen
         * when the alert returns.
         */
        private const val REQUEST_SUCCESS_DIALOG = 1
        private const val EMAIL = "feedback@app.example"
        private const val SUBJECT = "#Feedback : [%s]"
        private const val TYPE_PROBLEM = "Un problème"
        private const val TYPE_SUGGESTION = "Suggestion"
    }

    override val analyticsEvent: String
        get() = "USER_RECOMMENDATION"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btn_send).setOnClickListener {
            // checkData shows its own toast on failure, so the click only returns and nothing is
            // sent.
            if (!checkData()) {
                return@setOnClickListener
            }

            // The message is the header, one space, then the typed text, for example "<header>
            // Great app" when the user typed "Great app".
            val msg = "$msgHeader ${findViewById<EditText>(R.id.etext_msg).text}"

            // The progress bar is shown before the call, and the callback hides it first, whatever
            // the outcome.
            showProgress(true)
            PortalApiClient.getInstance().sendAuthorizedUserFeedback(subject, msg, moodCode.toString(),
                    object : ServiceCallback<ServiceResponse<Any>> {
                        override fun onResult(response: ServiceResponse<Any>) {
                            showProgress(false)

                            if (response.isSuccessful) {
                                // Shown for result so that dismissing it comes back through
                                // onActivityResult with REQUEST_SUCCESS_DIALOG.
                                AlertView.showForResult(
                                        this@FeedbackActivity, REQUEST_SUCCESS_DIALOG,
                                        getString(R.string.feedback_popup_title),
                                        getString(R.string.feedback_popup_msg_success),
                                        getString(R.string.ok))
                            } else {
                                // On failure, ServiceError turns the error code into readable
                                // text, and the screen stays open so the user can send again.
                                AlertView.show(
                                        this@FeedbackActivity,
                                        getString(R.string.feedback_popup_title),
                                        ServiceError.getErrorText(this@FeedbackActivity, response.errorCode),
                                        getString(R.string.ok))
                            }
                        }
                    })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Any return from the success dialog finishes the activity, whatever its resultCode.
            REQUEST_SUCCESS_DIALOG -> finish()
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar home button closes the screen, the same as the cancel button.
            android.R.id.home -> {
                this.finish()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Checks mood, then type, then message, and stops at the first missing one so only one toast
     * appears; -1 is RadioGroup's value for no checked button.
     */
    private fun checkData(): Boolean {
        val rgroupMood = findViewById<RadioGroup>(R.id.rgroup_mood)
        if (rgroupMood.checkedRadioButtonId == -1) {
            Toast.makeText(this, R.string.feedback_toast_choose_mood, Toast.LENGTH_SHORT).show()
            return false
        }

        val rgroupType = findViewById<RadioGroup>(R.id.rgroup_type)
        if (rgroupType.checkedRadioButtonId == -1) {
            Toast.makeText(this, R.string.feedback_toast_choose_type, Toast.LENGTH_SHORT).show()
            return false
        }

        val textToSend = findViewById<EditText>(R.id.etext_msg).text
        // Only an empty field is rejected, so text made only of spaces passes.
        if (textToSend.isEmpty()) {
            Toast.makeText(this, R.string.feedback_toast_fill_message, Toast.LENGTH_SHORT).show()
            return false
        }

        return true
    }

    private val emailSubject: String
        get() {
            val rgroupType = findViewById<RadioGroup>(R.id.rgroup_type)
            val subjectType = if (rgroupType.checkedRadioButtonId == R.id.radio_type_suggestion)
                TYPE_SUGGESTION
            else
                TYPE_PROBLEM
            return Formatter().format(SUBJECT, subjectType).toString()
        }

    private val emailMsgHeader: String
        get() {
            return "DriveApp_Android 2.4.4\nAndroid ${Build.VERSION.RELEASE}(API ${Build.VERSION.SDK_INT})"
        }

    /**
     * Maps the five mood buttons to 1 to 5 and returns 0 when none is checked; checkData ensures a
     * button is checked before sending.
     */
    internal val moodCode: Int
        get() {
            val rgroupMood = findViewById<RadioGroup>(R.id.rgroup_mood)
            when (rgroupMood.checkedRadioButtonId) {
                R.id.radio_mood_1 -> return 1
                R.id.radio_mood_2 -> return 2
                R.id.radio_mood_3 -> return 3
                R.id.radio_mood_4 -> return 4
                R.id.radio_mood_5 -> return 5
                else -> return 0
            }
        }

    /**
     * Any state other than the suggestion button, including no selection, gives the problem label.
     */
    internal val subject: String
        get() {
            val rgroupType = findViewById<RadioGroup>(R.id.rgroup_type)
            return if (rgroupType.checkedRadioButtonId == R.id.radio_type_suggestion)
                TYPE_SUGGESTION
            else
                TYPE_PROBLEM
        }

    /**
     * Joins the app label with the Android release and API level using a single space, for example
     * "... Android 13(API 33)".
     */
    internal val msgHeader: String
        get() {
            var header = "DriveApp_Android 2.4.4"
            header += " "
            header += "Android ${Build.VERSION.RELEASE}(API ${Build.VERSION.SDK_INT})"
            return header
        }

    private fun showProgress(show: Boolean) {
        // Fade the progress spinner in or out.
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        // Visibility is set right away and set again to the same value when the alpha animation
        // ends.
        findViewById<ProgressBar>(R.id.progress).visibility = if (show) View.VISIBLE else View.GONE
        findViewById<ProgressBar>(R.id.progress).animate()
                .setDuration(shortAnimTime.toLong())
                .alpha(if (show) 1f else 0f)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        findViewById<ProgressBar>(R.id.progress).visibility = if (show) View.VISIBLE else View.GONE
                    }
                })
    }
}

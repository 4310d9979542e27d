/*
 * Shows the screen reached after an unsuccessful sign-in, started through open with optional
 * authentication data carried in the intent. onCreate reads that data back, and
 * problemHiddenMessage turns it into a user-info string; the contact button opens ProblemActivity.
 */
package com.veldevan.mamba.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.utils.buildUserInfoString
import com.veldevan.portalapiclient.models.macif.AuthenticationData

class LoginUnsuccessfulActivity : ActionBarActivity() {

    companion object {
        private const val KEY_AUTH_DATA = "KEY_AUTH_DATA"

        fun open(activity: Activity, authData: AuthenticationData? = null) {
            val intent = Intent(activity, LoginUnsuccessfulActivity::class.java)
            intent.putExtra(KEY_AUTH_DATA, authData)
            // CLEAR_TASK together with NEW_TASK empties the existing task before this screen
            // starts, so Back cannot return to the screens that led here.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
        }
    }

    override val contentLayoutResId: Int
        get() = R.layout.activity_login_unsuccessful

    override var showBackButton: Boolean = true

    override val showHelpButton = true

    private var authData: AuthenticationData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Null when open was called without authentication data, and that null is what
        // buildUserInfoString then receives.
        authData = intent.getParcelableExtra(KEY_AUTH_DATA)

        findViewById<TextView>(R.id.notEligibleContactButton).setOnClickListener {
            val intent = Intent(this, ProblemActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * A getter rather than a stored value, so it is built on each read from authData, which is
     * only set once onCreate has run.
     */
    override val problemHiddenMessage: String get() = buildUserInfoString(authData)
    override val analyticsEvent = "SSO_FAILED"
}

/*
 * Shows the registration-complete screen with one option and takes a ScopeRegistrationData from
 * the intent. Tapping the option container marks its checkbox and opens TurnOnBeaconActivity with
 * that data. onResume resets the checkbox, so returning to this screen shows it unchecked again.
 * The help screen's hidden message is built from the same data.
 */
package com.veldevan.mamba.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.beaconflow.TurnOnBeaconActivity
import com.veldevan.mamba.utils.buildUserInfoString

class RegistrationDoneActivity : ActionBarActivity() {

    override val contentLayoutResId = R.layout.activity_registration_done
    override val showHelpButton = true
    override var showBackButton = true
    /**
     * Computed on each read, so it uses registrationData only after onCreate has read the extra;
     * before that buildUserInfoString receives null.
     */
    override val problemHiddenMessage: String?
        get() = buildUserInfoString(registrationData?.macifData)

    private var registrationData: ScopeRegistrationData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stays null when the extra is absent.
        registrationData = intent.getParcelableExtra(KEY_REGISTRATION_DATA)
        setClickListeners(registrationData)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including after coming back from the beacon screen, so the box
        // never stays checked.
        resetCheckbox()
    }

    private fun resetCheckbox() {
        val checkbox = ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option)
        findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(checkbox)
    }

    private fun setClickListeners(data: ScopeRegistrationData?) {
        // Loaded once and reused by every click.
        val checkbox = ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option_checked)
        findViewById<ConstraintLayout>(R.id.optionOneContainer).setOnClickListener {
            findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(checkbox)
            // The box shows as checked even when data is null, but navigation is skipped in that
            // case.
            val nonNullData = data ?: return@setOnClickListener
            TurnOnBeaconActivity.open(this, nonNullData)
        }
    }

    companion object {
        /**
         * open is the only place that writes this key, so launching the screen any other way
         * leaves registrationData null.
         */
        private const val KEY_REGISTRATION_DATA = "KEY_SCOPE_REGISTRATION_DATA"

        fun open(activity: Activity, registrationData: ScopeRegistrationData) {
            val intent = Intent(activity, RegistrationDoneActivity::class.java)
                .putExtra(KEY_REGISTRATION_DATA, registrationData)
            activity.startActivity(intent)
        }
    }
}

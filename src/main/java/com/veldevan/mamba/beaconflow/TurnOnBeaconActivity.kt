/*
 * Shows one tappable option on the beacon step of registration. A tap marks the option's box as
 * checked and forwards the registration data to TurnOnBluetoothActivity. The data arrives as a
 * Parcelable extra set by open() and is read in onCreate. onResume puts the unchecked box back, so
 * returning from the next screen shows the option unchecked again.
 */
package com.veldevan.mamba.beaconflow

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.login.ScopeRegistrationData
import com.veldevan.mamba.utils.buildUserInfoString

class TurnOnBeaconActivity : ActionBarActivity() {

    private var registrationData: ScopeRegistrationData? = null
    override val contentLayoutResId = R.layout.activity_turn_on_beacon
    override val showHelpButton = true
    override var showBackButton = true

    companion object {
        private const val KEY_REGISTRATION_DATA = "KEY_SCOPE_REGISTRATION_DATA"

        fun open(activity: Activity, registrationData: ScopeRegistrationData) {
            val intent = Intent(activity, TurnOnBeaconActivity::class.java).putExtra(
                KEY_REGISTRATION_DATA, registrationData
            )
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registrationData = intent.getParcelableExtra(KEY_REGISTRATION_DATA)
        setClickListeners(registrationData)
    }

    override fun onResume() {
        super.onResume()
        // This runs on first display as well as on every return, replacing the checked image set
        // by a tap.
        resetCheckbox()
    }

    override val problemHiddenMessage: String get() {
        return buildUserInfoString(registrationData?.macifData)
    }

    private fun resetCheckbox() {
        val checkboxOption: Drawable? = ContextCompat.getDrawable(this@TurnOnBeaconActivity,
                        R.drawable.ic_checkbox_option)
        findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(checkboxOption)
    }

    private fun setClickListeners(regData: ScopeRegistrationData?) {
        // The checked drawable is loaded once when the listener is set and is reused on every tap.
        val checkboxCheckedOption: Drawable? = ContextCompat.getDrawable(this@TurnOnBeaconActivity,
                R.drawable.ic_checkbox_option_checked)

        findViewById<ConstraintLayout>(R.id.optionOneContainer).setOnClickListener {
            findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(checkboxCheckedOption)
            // Without registration data the box still turns checked, but no next screen opens.
            if (regData != null) {
                TurnOnBluetoothActivity.open(this@TurnOnBeaconActivity, regData)
            }
        }
    }
}

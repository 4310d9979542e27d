/*
 * Shows a one-option step whose tap ticks the checkbox and opens the success screen, forwarding
 * the registration data this screen was started with. open writes the data into the intent extra,
 * and onCreate reads it and hands it to setClickListeners. onResume puts the unchecked image back
 * every time the activity resumes, including right after the first start.
 */
package com.veldevan.mamba.beaconflow

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.login.ScopeRegistrationData
import com.veldevan.mamba.utils.buildUserInfoString

class StickBeaconOnWindowActivity : ActionBarActivity() {
    /**
     * Stays null when the extra is missing. problemHiddenMessage tolerates this because
     * buildUserInfoString runs on a nullable receiver.
     */
    private var registrationData: ScopeRegistrationData? = null

    override val contentLayoutResId: Int = R.layout.activity_stick_beacon_on_window

    override val showHelpButton: Boolean = true

    override var showBackButton: Boolean = true

    override val problemHiddenMessage: String
        get() = registrationData?.macifData.buildUserInfoString()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        registrationData = intent.getParcelableExtra(KEY_REGISTRATION_DATA)
        setClickListeners(registrationData)
    }

    override fun onResume() {
        super.onResume()

        resetCheckbox()
    }

    private fun setClickListeners(regData: ScopeRegistrationData?) {
        val checkboxCheckedOption = ContextCompat.getDrawable(
            this,
            R.drawable.ic_checkbox_option_checked
        )

        findViewById<ConstraintLayout>(R.id.optionOneContainer).setOnClickListener {
            findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(checkboxCheckedOption)
            // Nothing opens if regData is null, and the ticked image stays until onResume next
            // clears it.
            regData?.let { SuccessBeaconActivity.open(this, it) }
        }
    }

    private fun resetCheckbox() {
        ContextCompat.getDrawable(
            this,
            R.drawable.ic_checkbox_option
        ).run {
            findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(this)
        }
    }

    companion object {
        private const val KEY_REGISTRATION_DATA = "KEY_SCOPE_REGISTRATION_DATA"

        /**
         * Pairs with getParcelableExtra in onCreate. Both sides use KEY_REGISTRATION_DATA, so the
         * data arrives as the same Parcelable type.
         */
        fun open(activity: Activity, registrationData: ScopeRegistrationData) {
            activity.startActivity(
                Intent(activity, StickBeaconOnWindowActivity::class.java)
                    .putExtra(KEY_REGISTRATION_DATA, registrationData)
            )
        }
    }
}

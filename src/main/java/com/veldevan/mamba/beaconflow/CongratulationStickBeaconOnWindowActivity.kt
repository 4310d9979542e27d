/*
 * Shows a single-option confirmation step that ticks its checkbox on tap and opens the success
 * screen with the registration data it received. The data comes in through the companion's open,
 * is read in onCreate and is captured by the click listener. onResume resets the checkbox each
 * time the screen is shown.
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

class CongratulationStickBeaconOnWindowActivity : ActionBarActivity() {
    /**
     * Null if the intent carried no extra under the key. problemHiddenMessage still builds a
     * string in that case, because buildUserInfoString accepts a null receiver.
     */
    private var registrationData: ScopeRegistrationData? = null

    override val contentLayoutResId: Int = R.layout.activity_congratulation_stick_beacon_on_window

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

        // Clears the tick left by the previous tap when the user comes back from the success
        // screen.
        resetCheckbox()
    }

    private fun setClickListeners(regData: ScopeRegistrationData?) {
        val checkboxCheckedOption = ContextCompat.getDrawable(
            this,
            R.drawable.ic_checkbox_option_checked
        )

        findViewById<ConstraintLayout>(R.id.optionOneContainer).setOnClickListener {
            findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(checkboxCheckedOption)
            // The listener uses the value read in onCreate; without data, the tap only ticks the
            // box.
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

        fun open(activity: Activity, registrationData: ScopeRegistrationData) {
            activity.startActivity(
                Intent(activity, CongratulationStickBeaconOnWindowActivity::class.java)
                    .putExtra(KEY_REGISTRATION_DATA, registrationData)
            )
        }
    }
}

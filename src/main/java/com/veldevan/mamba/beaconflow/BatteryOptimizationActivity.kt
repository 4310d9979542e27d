/*
 * Shows a battery-optimization step with one tappable option and an info link, and passes the
 * registration data it was opened with on to the beacon scanning screen. The companion's open
 * stores that data in the intent. onCreate reads it back and hands it to the click listeners, and
 * onResume clears the checkbox whenever the screen comes back into view.
 */
package com.veldevan.mamba.beaconflow

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.login.ScopeRegistrationData
import com.veldevan.mamba.utils.buildUserInfoString

class BatteryOptimizationActivity : ActionBarActivity() {
    /**
     * Stays null when the intent has no extra under the key, and problemHiddenMessage may read it
     * at any point after that.
     */
    private var registrationData: ScopeRegistrationData? = null

    override val contentLayoutResId: Int = R.layout.activity_battery_optimization

    override val showHelpButton: Boolean = true

    override var showBackButton: Boolean = true

    /**
     * buildUserInfoString is called on a nullable receiver, so it still runs when registrationData
     * or its macifData is null.
     */
    override val problemHiddenMessage: String
        get() = registrationData?.macifData.buildUserInfoString()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        registrationData = intent.getParcelableExtra(KEY_REGISTRATION_DATA)
        setClickListeners(registrationData)
    }

    override fun onResume() {
        super.onResume()

        // This runs again when the user returns from the scanning screen, so the option shows
        // unchecked instead of keeping the tick from the earlier tap.
        resetCheckbox()
    }

    private fun setClickListeners(regData: ScopeRegistrationData?) {
        val checkboxCheckedOption = ContextCompat.getDrawable(
            this,
            R.drawable.ic_checkbox_option_checked
        )

        findViewById<ConstraintLayout>(R.id.optionOneContainer).setOnClickListener {
            findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(checkboxCheckedOption)
            // Without registration data the tap only ticks the checkbox and opens nothing.
            regData?.let { BeaconScanningActivity.open(this, it) }
        }

        findViewById<TextView>(R.id.infoButton).setOnClickListener {
            openInformationDialog()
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

    private fun openInformationDialog() {
        // This check skips a second show while a dialog with this tag is already in the fragment
        // manager, for example after a double tap.
        if (supportFragmentManager.findFragmentByTag(BatteryOptimizationInfoDialog.TAG) == null) {
            BatteryOptimizationInfoDialog
                .createInstance()
                .show(supportFragmentManager, BatteryOptimizationInfoDialog.TAG)
        }
    }

    companion object {
        private const val KEY_REGISTRATION_DATA = "KEY_SCOPE_REGISTRATION_DATA"

        fun open(activity: Activity, registrationData: ScopeRegistrationData) {
            activity.startActivity(
                Intent(activity, BatteryOptimizationActivity::class.java)
                    .putExtra(KEY_REGISTRATION_DATA, registrationData)
            )
        }
    }
}

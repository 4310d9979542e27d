/*
 * Shows a screen for a device that has not arrived, with a single option leading to driver
 * confirmation. onCreate reads the registration extra into registrationData; tapping the option
 * marks its checkbox and, when data is present, passes the registration to ConfirmDriverActivity
 * through openConfirmDriverScreen. onResume restores the unchecked image, so returning to this
 * screen shows the option cleared.
 */
package com.veldevan.mamba.obdflow

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.login.ConfirmDriverActivity
import com.veldevan.mamba.login.ScopeRegistrationData
import com.veldevan.mamba.utils.buildUserInfoString

class NotReceivedObdActivity : ActionBarActivity() {

    /**
     * Null when the intent carries no registration; the option then only changes its checkbox
     * image.
     */
    private var registrationData: ScopeRegistrationData? = null

    override val contentLayoutResId: Int
        get() = R.layout.activity_beacon_not_received
    override val showHelpButton
        get() = true
    override var showBackButton: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        registrationData = intent.getParcelableExtra(KEY_REGISTRATION_DATA)

        // With only one checkbox there is nothing else to clear before marking it checked.
        findViewById<ConstraintLayout>(R.id.optionOneContainer).setOnClickListener {
            val compatDraw =
                ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option_checked)
            findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(compatDraw)
            registrationData?.let { regData ->
                openConfirmDriverScreen(regData)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        resetCheckbox()
    }

    /**
     * Built from the macifData of the received registration, or from null when none arrived.
     */
    override val problemHiddenMessage: String get() {
        return buildUserInfoString(registrationData?.macifData)
    }

    private fun resetCheckbox() {
        val compatDraw = ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option)
        findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(compatDraw)
    }

    private fun openConfirmDriverScreen(regData: ScopeRegistrationData) {
        ConfirmDriverActivity.open(this, regData)
    }

    companion object {

        private const val KEY_REGISTRATION_DATA = "KEY_SCOPE_REGISTRATION_DATA"

        /**
         * Stores the registration under the key that onCreate reads back.
         */
        fun open(
            activity: Activity,
            registrationData: ScopeRegistrationData
        ) {
            val intent =
                Intent(activity, NotReceivedObdActivity::class.java).putExtra(
                    KEY_REGISTRATION_DATA,
                    registrationData
                )
            activity.startActivity(intent)
        }
    }
}

/*
 * Lets a user who has authenticated choose between two registration paths and starts the chosen
 * one. open() launches this screen as the root of a fresh task, carrying a ConnectStatus and the
 * AuthenticationData as extras. Picking an option ticks its checkbox, clears the other and builds
 * a ScopeRegistrationData from the extras. The first option sets beaconNotReceived and goes to
 * NotReceivedObdActivity, and the second goes to ConfirmDriverActivity. onResume clears both
 * checkboxes, so returning to this screen shows no choice.
 */
package com.veldevan.mamba.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.obdflow.NotReceivedObdActivity
import com.veldevan.mamba.utils.buildUserInfoString
import com.veldevan.portalapiclient.models.macif.AuthenticationData
import com.veldevan.portalapiclient.models.macif.CompleteAuthenticationData
import com.veldevan.portalapiclient.models.macif.ConnectStatus

class StartRegistrationActivity : ActionBarActivity() {

    /**
     * Kept from the intent only for problemHiddenMessage; the option handlers read the extra
     * again.
     */
    private var macifRegistrationData: AuthenticationData? = null

    companion object {
        private const val KEY_CONNECT_STATUS = "KEY_CONNECT_STATUS"
        private const val KEY_MACIF_REGISTRATION_DATA = "KEY_MACIF_REGISTRATION_DATA"

        fun open(activity: Activity, connectStatus: ConnectStatus, macifRegistrationData: AuthenticationData) {
            Intent(activity, StartRegistrationActivity::class.java).apply {
                putExtra(KEY_CONNECT_STATUS, connectStatus as Parcelable)
                putExtra(KEY_MACIF_REGISTRATION_DATA, macifRegistrationData)

                // Clearing the task drops every activity below this one, so it starts as the only
                // screen of a new task.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(this)
            }
        }
    }

    override val contentLayoutResId: Int = R.layout.activity_start_registration

    override var showBackButton: Boolean = true

    override val showHelpButton: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        macifRegistrationData = intent.getParcelableExtra(KEY_MACIF_REGISTRATION_DATA)
        setClickListeners()
    }

    override fun onResume() {
        super.onResume()
        resetCheckbox()
    }

    override val analyticsEvent: String? get() = "SSO_SUCCESS"

    /**
     * Gives buildUserInfoString the stored AuthenticationData, which stays null if the extra was
     * missing.
     */
    override val problemHiddenMessage: String? get() {
        return buildUserInfoString(macifRegistrationData)
    }

    /**
     * Runs on every resume, so after coming back from either next screen both options show
     * unchecked again.
     */
    private fun resetCheckbox() {
        val checkbox = ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option)
        findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(checkbox)
        findViewById<ImageView>(R.id.checkboxOptionTwo).setImageDrawable(checkbox)
    }

    /**
     * The drawables are loaded once here and shared by both listeners; each click marks one option
     * checked and the other unchecked before navigating.
     */
    private fun setClickListeners() {
        val checkboxOption = ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option)
        val checkboxCheckedOption = ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option_checked)

        findViewById<ConstraintLayout>(R.id.optionOneContainer).setOnClickListener {
            findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(checkboxCheckedOption)
            findViewById<ImageView>(R.id.checkboxOptionTwo).setImageDrawable(checkboxOption)
            openNoBeaconReceivedYetScreen()
        }

        findViewById<ConstraintLayout>(R.id.optionTwoContainer).setOnClickListener {
            findViewById<ImageView>(R.id.checkboxOptionTwo).setImageDrawable(checkboxCheckedOption)
            findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(checkboxOption)
            openConfirmDriverScreen()
        }
    }

    private fun openConfirmDriverScreen() {
        val connectStatus = intent.getSerializableExtra(KEY_CONNECT_STATUS) as ConnectStatus
        val macifRegistrationData = intent.getParcelableExtra<AuthenticationData>(KEY_MACIF_REGISTRATION_DATA)
        // A fresh CompleteAuthenticationData gets only invitationForProcessing copied across,
        // which stays null when the AuthenticationData extra is absent.
        val scopeRegistrationData = CompleteAuthenticationData()
        scopeRegistrationData.invitationForProcessing = macifRegistrationData?.invitationForProcessing
        val registrationData =  ScopeRegistrationData(connectStatus, macifRegistrationData, scopeRegistrationData)
        ConfirmDriverActivity.open(this, registrationData)
    }

    private fun openNoBeaconReceivedYetScreen() {
        val connectStatus = intent.getSerializableExtra(KEY_CONNECT_STATUS) as ConnectStatus
        val macifRegistrationData = intent.getParcelableExtra<AuthenticationData>(KEY_MACIF_REGISTRATION_DATA)
        val scopeRegistrationData = CompleteAuthenticationData()
        scopeRegistrationData.invitationForProcessing = macifRegistrationData?.invitationForProcessing
        // Same construction as openConfirmDriverScreen, except that beaconNotReceived is set to
        // true before handing off to NotReceivedObdActivity.
        val registrationData = ScopeRegistrationData(connectStatus, macifRegistrationData, scopeRegistrationData, beaconNotReceived = true)
        NotReceivedObdActivity.open(this, registrationData)
    }

}

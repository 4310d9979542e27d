/*
 * Confirms the vehicle during registration, using the ScopeRegistrationData that open() places in
 * the launching intent. The confirm button records the first available vehicle's index as the
 * selected vehicle on that same data object. It then passes the object on to UserPhonesActivity
 * when the policy owner already has a phone number, and to ConfirmPhoneActivity when not.
 */
package com.veldevan.mamba.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.utils.buildUserInfoString
import kotlinx.android.synthetic.main.activity_confirm_vehicle.*

class ConfirmVehicleActivity: ActionBarActivity() {

    companion object {
        private const val KEY_REGISTRATION_DATA = "KEY_SCOPE_REGISTRATION_DATA"

        /**
         * Starting through open() matters because onCreate reads the data back from this extra
         * key; without it registrationData stays null and the button gets no listener.
         */
        fun open(activity: Activity, registrationData: ScopeRegistrationData) {
            val intent = Intent(activity, ConfirmVehicleActivity::class.java)
                .putExtra(KEY_REGISTRATION_DATA, registrationData)
            activity.startActivity(intent)
        }
    }

    override val contentLayoutResId: Int
        get() = R.layout.activity_confirm_vehicle

    override val showHelpButton: Boolean
        get() = true

    // Built from macifData, so it is null-based until onCreate has loaded registrationData.
    override val problemHiddenMessage: String?
        get() = buildUserInfoString(registrationData?.macifData)

    override val analyticsEvent: String get() {
        return "REGISTRATION_CONFIRM_VEHICLE";
    }

    internal var registrationData: ScopeRegistrationData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registrationData = intent.getParcelableExtra(KEY_REGISTRATION_DATA)

        // The listener is attached only when availableVehicles is present; if it is null, the
        // confirm button does nothing. Only the first listed vehicle can ever be selected here.
        registrationData?.macifData?.availableVehicles?.get(0)?.let { vehicle ->
            confirmButton.setOnClickListener {
                registrationData?.let {
                    // This changes scopeData in place before the object is handed on, so the next
                    // screen receives the selection.
                    it.scopeData?.selectedVehicleIndex = vehicle.index

                    val phone = it.macifData?.policyOwner?.phone
                    // A non-empty owner phone skips phone confirmation; null and "" both lead to
                    // ConfirmPhoneActivity.
                    if (!phone.isNullOrEmpty()) {
                        UserPhonesActivity.open(this, it)
                    } else {
                        ConfirmPhoneActivity.open(this, it)
                    }
                }
            }
        }
    }
}

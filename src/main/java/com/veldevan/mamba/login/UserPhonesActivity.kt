package com.veldevan.mamba.login

import android.app.Activity
import android.content.Intent
import com.veldevan.mamba.R

/**
 * The phone choice after the vehicle: the policy owner's number or another one. Same flow as
 * ValidatePhoneNumberActivity, in its own layout (ProblemActivity tags its help requests apart).
 */
class UserPhonesActivity : ValidatePhoneNumberActivity() {

    override val contentLayoutResId: Int
        get() = R.layout.activity_user_phones

    companion object {
        private const val KEY_REGISTRATION_DATA = "KEY_SCOPE_REGISTRATION_DATA"

        fun open(activity: Activity, registrationData: ScopeRegistrationData) {
            activity.startActivity(
                Intent(activity, UserPhonesActivity::class.java)
                    .putExtra(KEY_REGISTRATION_DATA, registrationData)
            )
        }
    }
}

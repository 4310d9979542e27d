/*
 * Shows a one-option step of the registration flow and forwards the ScopeRegistrationData it was
 * started with to TermsAndConditionsActivity. It is started through open, which stores that data
 * under KEY_REGISTRATION_DATA. onCreate reads the data back and wires the option container. A tap
 * marks the checkbox checked and then navigates. onResume puts the unchecked image back, so the
 * option looks unselected whenever the screen returns to the foreground.
 */
package com.veldevan.mamba.obdflow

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
import com.veldevan.mamba.login.TermsAndConditionsActivity
import com.veldevan.mamba.utils.buildUserInfoString

class OrderCaseNecessaryActivity : ActionBarActivity() {

    override val contentLayoutResId: Int = R.layout.activity_order_case_necessary

    override val showHelpButton = true

    override var showBackButton = true

    /**
     * This is null when the intent carries no extra under KEY_REGISTRATION_DATA. In that case a
     * tap only changes the checkbox image.
     */
    private var registrationData: ScopeRegistrationData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        registrationData = intent.getParcelableExtra(KEY_REGISTRATION_DATA)


        findViewById<ConstraintLayout>(R.id.optionOneContainer).setOnClickListener {
            // The reset first, then the checked image, so the same code path can be reused by more
            // options.
            resetCheckbox()
            val drawable: Drawable? = ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option_checked)
            findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(drawable)

            // Navigation happens only when registration data is present.
            registrationData?.let {
                TermsAndConditionsActivity.open(this@OrderCaseNecessaryActivity, it)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Without this, coming back from the terms screen would still show the option as checked.
        resetCheckbox()
    }

    override val problemHiddenMessage: String get() = registrationData?.macifData.buildUserInfoString()

    private fun resetCheckbox() {
        val drawable: Drawable? = ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option)
        findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(drawable)
    }

    companion object {

        /**
         * This holds the same string as OrderSuccessActivity's key, and onCreate reads only this
         * key.
         */
        private const val KEY_REGISTRATION_DATA = "KEY_SCOPE_REGISTRATION_DATA"

        fun open(activity: Activity, registrationData: ScopeRegistrationData) {
            val intent = Intent(activity, OrderCaseNecessaryActivity::class.java)
                    .putExtra(KEY_REGISTRATION_DATA, registrationData)
            activity.startActivity(intent)
        }
    }
}

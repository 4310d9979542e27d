/*
 * Asks for READ_PHONE_STATE as the next onboarding step and, once it is held, opens
 * BatteryOptimizationActivity with the same registration data. A tap on the option container
 * checks the box, then either advances or unchecks it and shows the permission prompt. onResume
 * unchecks the box every time, and a permission result unchecks it while the permission is still
 * missing.
 */
package com.veldevan.mamba.beaconflow

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.login.ScopeRegistrationData
import com.veldevan.mamba.utils.buildUserInfoString
import timber.log.Timber

class TurnOnPhoneCallsActivity : ActionBarActivity() {

    companion object {
        /**
         * Same string as in TurnOnLocationActivity, so both screens carry the registration under
         * one key name.
         */
        private const val KEY_REGISTRATION_DATA = "KEY_SCOPE_REGISTRATION_DATA"

        fun open(activity: Activity, registrationData: ScopeRegistrationData) {
            val intent =
                Intent(activity, TurnOnPhoneCallsActivity::class.java).putExtra(
                    KEY_REGISTRATION_DATA,
                    registrationData
                )
            activity.startActivity(intent)
        }
    }

    override val contentLayoutResId: Int
        get() = R.layout.activity_turn_on_phone_calls

    override val showHelpButton: Boolean
        get() = true

    override var showBackButton: Boolean = true
        set(value) {
            field = value
        }

    private var registrationData: ScopeRegistrationData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when started without the extra; the tap then never navigates.
        registrationData = intent.getParcelableExtra(TurnOnPhoneCallsActivity.KEY_REGISTRATION_DATA)

        setClickListeners(registrationData)
    }

    override fun onResume() {
        super.onResume()
        // Each return to this screen, for example back from the battery step, shows the box
        // unchecked until it is tapped again.
        resetCheckbox()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // requestCode and grantResults are ignored. The permission is re-read, and any result that
        // still leaves READ_PHONE_STATE missing unchecks the box; a tap on the option asks again.
        if (!phoneCallPermissionGiven()) {
            resetCheckbox()
        }
    }

    /**
     * Same user-info text as the previous screen, built from macifData, which is null when no
     * registration arrived.
     */
    override val problemHiddenMessage: String get() = buildUserInfoString(registrationData?.macifData)

    private fun setClickListeners(regData: ScopeRegistrationData?) {
        val checkedDrawable =
            ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option_checked)

        findViewById<ConstraintLayout>(R.id.optionOneContainer).setOnClickListener {
            // Checked before the test, so with the permission already held the box shows checked
            // while the next screen opens.
            findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(checkedDrawable)
            if (phoneCallPermissionGiven()) {
                // Without registration data the box stays checked and nothing else happens.
                regData?.let { data ->
                    BatteryOptimizationActivity.open(this, data)
                }
            } else {
                // Unchecked before the prompt; the result alone does not advance, so the user
                // needs a second tap after granting.
                resetCheckbox()
                requestPhoneCallPermission()
            }
        }
    }

    private fun resetCheckbox() {
        val uncheckedDrawable =
            ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option)
        findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(uncheckedDrawable)
    }

    private fun phoneCallPermissionGiven(): Boolean {
        // A one-element list, so the count must reach 1 for true; the filter below only feeds the
        // log.
        val permissionGiven: MutableList<String> = arrayListOf(Manifest.permission.READ_PHONE_STATE)

        var grantResults = 0
        permissionGiven.forEach {
            if (ContextCompat.checkSelfPermission(
                    this,
                    it
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                grantResults++
            }
        }

        val isGrant = permissionGiven.size == grantResults
        Timber.i("phone call permissions granted: $isGrant")
        if (!isGrant) {
            permissionGiven.filter {
                ContextCompat.checkSelfPermission(this, it) != PermissionChecker.PERMISSION_GRANTED
            }.forEach {
                Timber.i("phone call permission not granted: $it")
            }
        }

        return isGrant
    }

    private fun requestPhoneCallPermission() {
        val needActionList: MutableList<String> = arrayListOf(Manifest.permission.READ_PHONE_STATE)
        // Only permissions still missing are requested, so no prompt appears when the list filters
        // down to empty; 1 is the request code.
        needActionList.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }.also {
            if (it.size > 0) {
                ActivityCompat.requestPermissions(
                    this@TurnOnPhoneCallsActivity,
                    it.toTypedArray(),
                    1
                )
            }
        }
    }
}

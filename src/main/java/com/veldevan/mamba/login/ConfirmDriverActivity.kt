/*
 * Shows the first available driver from the registration data passed in the intent, records that
 * driver's index as the selected driver, and waits for confirmation. Confirming ticks the checkbox
 * and forwards the same registration data to phone validation or to vehicle selection, chosen by
 * the connect status. onResume clears the tick each time the screen comes back to the front.
 */
package com.veldevan.mamba.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.utils.buildUserInfoString
import com.veldevan.portalapiclient.models.macif.ConnectStatus
import com.veldevan.portalapiclient.models.macif.MacifDriver
import org.joda.time.format.DateTimeFormat

class ConfirmDriverActivity : ActionBarActivity() {

    override val contentLayoutResId: Int = R.layout.activity_confirm_driver
    override val showHelpButton: Boolean = true
    override var showBackButton = true

    /**
     * Read once in onCreate from the intent extra. If the extra is absent it stays null, the
     * driver views keep their layout values and the confirm button does nothing.
     */
    private var registrationData: ScopeRegistrationData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        registrationData = intent.getParcelableExtra(KEY_REGISTRATION_DATA)

        // Set the name, birthdate and selected driver index, assuming there's only one driver
        registrationData?.macifData?.availableDrivers?.firstOrNull()?.let {
            findViewById<TextView>(R.id.confirmDriverName).text = retrieveName(it)
            val birthDate = it.birthDateTime
            if (birthDate != null) {
                findViewById<TextView>(R.id.confirmDriverBirthday).text =
                        DateTimeFormat.forPattern("dd/MM/yyyy").print(birthDate)
                // Set only when a birth date exists, so otherwise the prefix and date keep their
                // layout text. The title string is picked by isFemale.
                findViewById<TextView>(R.id.confirmDriverBirthdayPrefix).text = getString(
                        if (it.isFemale()) R.string.account_birth_date_title_female
                        else R.string.account_birth_date_title_male
                )
            }
            // Written into the same object that is forwarded on confirm, so the next screens see
            // this driver as selected.
            registrationData?.scopeData?.selectedDriverIndex = it.index
        }

        findViewById<ConstraintLayout>(R.id.confirmDriverButton).setOnClickListener {
            // Check the box
            val checkImage = ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option_checked)
            findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(checkImage)
            // Open the next screen depending on the connect status
            registrationData?.let {
                // Only UserCanCompleteRequestingUnit and UserCanCompleteSwitch lead to phone
                // validation; every other status, null included, leads to vehicle selection.
                when (it.connectStatus) {
                    ConnectStatus.UserCanCompleteRequestingUnit,
                    ConnectStatus.UserCanCompleteSwitch ->
                        openPhoneScreen(it)
                    else ->
                        openVehicleScreen(it)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate and again on return from the next screen, so the tick set on confirm
        // does not persist.
        resetCheckbox()
    }

    override val problemHiddenMessage: String
        get() = buildUserInfoString(registrationData?.macifData)

    private fun resetCheckbox() {
        val checkImage = ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option)
        findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(checkImage)
    }

    private fun openVehicleScreen(validateDriverResponse: ScopeRegistrationData) {
        AvailableVehiclesActivity.open(this, validateDriverResponse)
    }

    private fun openPhoneScreen(validateDriverResponse: ScopeRegistrationData) {
        ValidatePhoneNumberActivity.open(this, validateDriverResponse)
    }

    /**
     * Lowercases the title and first name, capitalizes each and adds a trailing space, then
     * uppercases the surname. For example "MR", "ALEX" and "smith" give "Mr Alex SMITH". Null
     * parts are skipped, so all null gives an empty string.
     */
    private fun retrieveName(driver: MacifDriver): String {
        var name = ""
        driver.title?.let { name += (it.toLowerCase().capitalize() + " ") }
        driver.firstName?.let { name += (it.toLowerCase().capitalize() + " ") }
        driver.name?.let { name += it.toUpperCase() }
        return name
    }

    override val analyticsEvent: String get() = "REGISTRATION_CONFIRM_DRIVER"

    companion object {
        /**
         * Must match the key read in onCreate.
         */
        private const val KEY_REGISTRATION_DATA = "KEY_SCOPE_REGISTRATION_DATA"

        fun open(
                activity: Activity,
                registrationData: ScopeRegistrationData
        ) {
            activity.startActivity(
                    Intent(activity, ConfirmDriverActivity::class.java)
                            .putExtra(KEY_REGISTRATION_DATA, registrationData)
            )
        }
    }
}

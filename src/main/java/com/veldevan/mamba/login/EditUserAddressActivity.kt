/*
 * Collects a postal address during registration and passes the registration data on to the terms
 * and conditions step. The data arrives as a parcelable extra that open puts there, and is kept in
 * registrationData. When submit is pressed, checkData validates the three required fields and the
 * address is written into scopeData as new DeliveryDetails. An analytics event is then logged, and
 * the same object is handed to TermsAndConditionsActivity.
 */
package com.veldevan.mamba.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.models.AlertView
import com.veldevan.mamba.utils.buildUserInfoString
import com.veldevan.mamba.utils.logAnalyticsEvent
import com.veldevan.portalapiclient.models.macif.DeliveryDetails
import kotlinx.android.synthetic.main.activity_edit_user_address.*

class EditUserAddressActivity : ActionBarActivity() {

    companion object {
        private const val KEY_REGISTRATION_DATA = "KEY_SCOPE_REGISTRATION_DATA"

        /**
         * Launching through open is what puts the data under KEY_REGISTRATION_DATA; an Intent
         * without it leaves registrationData null, and submitting then only logs the event.
         */
        fun open(activity: Activity, registrationData: ScopeRegistrationData) {
            Intent(activity, EditUserAddressActivity::class.java)
                .putExtra(KEY_REGISTRATION_DATA, registrationData)
                .let { activity.startActivity(it) }
        }
    }

    override val contentLayoutResId: Int
        get() = R.layout.activity_edit_user_address

    override val showHelpButton: Boolean = true

    override val problemHiddenMessage: String get() {
        // The safe call stops at macifData, so buildUserInfoString is called on a value that is
        // null when no registration data was passed.
        return registrationData?.macifData.buildUserInfoString()
    }

    private var registrationData: ScopeRegistrationData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        registrationData = intent.getParcelableExtra(KEY_REGISTRATION_DATA)

        findViewById<Button>(R.id.submitButton)
            .setOnClickListener {
                if (checkData()) {
                    registrationData
                        ?.scopeData
                        ?.apply {
                            val postalCode = postalCodeView.text.toString()
                            val city = cityView.text.toString()
                            // The street and the extra info are joined with a comma. "12 rue A"
                            // and "Bat B" give "12 rue A, Bat B"; an empty info field adds nothing.
                            val street = if (infoView.text.isEmpty()) "${streetView.text}" else "${streetView.text}, ${infoView.text}"
                            deliveryDetails = DeliveryDetails(
                                zipCode = postalCode,
                                city = city,
                                address = street,
                                country = "France"
                            )
                        }

                    logAnalyticsEvent("REGISTRATION_ADDRESS_HAS_BEEN_CHANGED")

                    registrationData?.let { TermsAndConditionsActivity.open(this, it) }
                }
            }
    }

    private fun checkData(): Boolean {
        val street = streetView.text.toString()
        val postalCode = postalCodeView.text.toString()
        val city = cityView.text.toString()

        // A street of only spaces counts as missing, and the field's hint text names it in the
        // alert.
        if (street.isEmpty() || street.isBlank()) {
            val message = getString(R.string.msg_fill_field, streetView.hint.toString())
            AlertView.show(this, message, null, getString(R.string.ok))
            return false
        }

        // Only a minimum length is enforced: "7500" is rejected, while "75001" or any longer text
        // passes.
        if (postalCode.length < 5) {
            val title = getString(R.string.dlg_address_incorrect_title)
            val message = getString(R.string.dlg_address_incorrect_msg)
            AlertView.show(this, title, message, getString(R.string.ok))
            return false
        }

        if (city.isEmpty() || city.isBlank()) {
            val message = getString(R.string.msg_fill_field, cityView.hint.toString())
            AlertView.show(this, message, null, getString(R.string.ok))
            return false
        }

        return true
    }

    override val analyticsEvent: String get() = "REGISTRATION_CHANGE_ADDRESS"
}

/*
 * An Android screen where the user edits a delivery address during registration. It reads a
 * ScopeRegistrationData from the intent extra that open sets. As the user types, it recolors
 * filled fields and swaps the submit button's icon. On submit, checkData validates street, postal
 * code and city. If they pass, the address is written into the registration data's scope data with
 * the country fixed to "France", the additional info and addressChanged flag are set, and the same
 * object is handed to ConfirmOrderAddressActivity.
 */
package com.veldevan.mamba.obdflow

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.core.content.ContextCompat
import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.login.ScopeRegistrationData
import com.veldevan.mamba.models.AlertView
import com.veldevan.mamba.utils.buildUserInfoString
import com.veldevan.mamba.utils.logAnalyticsEvent
import com.veldevan.portalapiclient.models.macif.DeliveryDetails
import kotlinx.android.synthetic.main.activity_update_address.*

class UpdateAddressActivity : ActionBarActivity() {

    // Stays null if the intent has no extra under this key; the safe-call chains in the submit
    // handler then skip every update and open no confirmation screen.
    private var registrationData: ScopeRegistrationData? = null

    override val contentLayoutResId: Int = R.layout.activity_update_address
    override val showHelpButton = true
    override var showBackButton = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registrationData = intent.getParcelableExtra(KEY_REGISTRATION_DATA)

        submitButton.setOnClickListener {
            if (checkData()) {
                logAnalyticsEvent("REGISTRATION_ADDRESS_HAS_BEEN_CHANGED")
                // The scope data is changed in place before the apply below, so the object passed
                // on carries the new address as well as the additional info and flag.
                registrationData?.scopeData?.apply {
                    // Arguments are positional: postal code, fixed country, city, street.
                    // Reordering them would store text in the wrong fields.
                    this.deliveryDetails = DeliveryDetails(
                            postalCodeView.text.toString(),
                            "France",
                            cityView.text.toString(),
                            streetView.text.toString());
                }

                registrationData?.apply {
                    this.additionalInfo = additionalInfoView.text.toString()
                    this.addressChanged = true
                }?.also {
                    // Runs only when registrationData is non-null, because the preceding ?.apply
                    // yields null otherwise.
                    ConfirmOrderAddressActivity.open(this, it)
                }
            }
        }
        // No validation runs here, so the button icon and text colors stay as the layout defines
        // them until the first edit.
        addChangeListener()
    }

    override val analyticsEvent = "REGISTRATION_CHANGE_ADDRESS"
    override val problemHiddenMessage get() = registrationData?.macifData.buildUserInfoString()

    // Each watcher does work only in afterTextChanged and re-evaluates all fields, not just the
    // edited one.
    private fun addChangeListener() {
        streetView.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) {}

            override fun afterTextChanged(editable: Editable) {
                validateMandatoryFields()
            }
        })

        postalCodeView.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) {}

            override fun afterTextChanged(editable: Editable) {
                validateMandatoryFields()
            }
        })

        cityView.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) {

            }

            override fun afterTextChanged(editable: Editable) {
                validateMandatoryFields()
            }
        })

        // Additional info is not mandatory, but its watcher still revalidates so that its own text
        // color updates.
        additionalInfoView.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) {

            }

            override fun afterTextChanged(editable: Editable) {
                validateMandatoryFields()
            }
        })
    }

    // Text colors are only ever set to primary, never reset, so a field that is filled and then
    // cleared keeps the highlight. Emptiness is checked without trimming, so a street of "  "
    // counts as filled and shows the ready icon, although checkData still rejects it.
    private fun validateMandatoryFields() {
        val street = streetView.text.toString()
        val postalCode = postalCodeView.text.toString()
        val city = cityView.text.toString()
        val otherInfo = additionalInfoView.text.toString()

        val fillAllMandatoryFields =
                street.isNotEmpty() && postalCode.isNotEmpty() && city.isNotEmpty()

        // Highlight filled fields and show on the submit button whether all mandatory fields are entered.
        if (street.isNotEmpty()) {
            streetView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
        }

        if (postalCode.isNotEmpty()) {
            postalCodeView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
        }

        if (city.isNotEmpty()) {
            cityView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
        }

        if (otherInfo.isNotEmpty()) {
            additionalInfoView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
        }

        if (fillAllMandatoryFields) {
            submitButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_button_ready, 0)
        } else {
            submitButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_button_wait, 0)
        }
    }

    // Fields are checked in order: street, postal code, city. Only the first failure shows an
    // alert. The postal code check looks only at length: "7500" fails, "75001" passes. Its content
    // is not examined, and an empty code gets the incorrect-address dialog rather than the
    // fill-field message.
    private fun checkData(): Boolean {
        val street = streetView.text.toString()
        val postalCode = postalCodeView.text.toString()
        val city = cityView.text.toString()
        when {
            street.isEmpty() || street.isBlank() -> {
                AlertView.show(this,
                        getString(R.string.msg_fill_field, streetView.hint.toString()),
                        null,
                        getString(R.string.ok))

                return false
            }
            postalCode.length < 5 -> {
                AlertView.show(this,
                        getString(R.string.dlg_address_incorrect_title),
                        getString(R.string.dlg_address_incorrect_msg),
                        getString(R.string.ok))
                return false
            }
            city.isEmpty() || city.isBlank() -> {
                AlertView.show(this,
                        getString(R.string.msg_fill_field, cityView.hint.toString()),
                        null,
                        getString(R.string.ok))

                return false
            }
            else -> {
                return true
            }
        }
    }

    companion object {
        /**
         * Both open and onCreate go through this constant, so the two sides always agree on the
         * key.
         */
        private const val KEY_REGISTRATION_DATA = "KEY_SCOPE_REGISTRATION_DATA"

        /**
         * The calling activity is not finished, so it stays on the back stack beneath this screen.
         */
        fun open(activity: Activity, registrationData: ScopeRegistrationData) {
            val i = Intent(activity, UpdateAddressActivity::class.java)
                    .putExtra(KEY_REGISTRATION_DATA, registrationData)
            activity.startActivity(i)
        }
    }
}

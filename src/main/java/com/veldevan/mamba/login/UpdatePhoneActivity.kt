/*
 * Collects a replacement phone number during registration. The registration data arrives as a
 * parcelable extra set by open and is kept in a field. On submit, checkData validates the entry, a
 * new Contacts holding it is written into the data's scopeData, an analytics event is logged, and
 * the same mutated object is passed on to UpdateEmailActivity.
 */
package com.veldevan.mamba.login

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.models.AlertView
import com.veldevan.mamba.utils.buildUserInfoString
import com.veldevan.mamba.utils.logAnalyticsEvent
import com.veldevan.portalapiclient.models.macif.Contacts

class UpdatePhoneActivity : ActionBarActivity() {
    override val contentLayoutResId: Int
        get() = R.layout.activity_confirm_phone_number
    override val showHelpButton: Boolean
        get() = true
    override val problemHiddenMessage: String
        get() = buildUserInfoString(registrationData?.macifData)
    override val analyticsEvent: String
        get() = "REGISTRATION_CHANGE_PHONE"

    private var registrationData: ScopeRegistrationData? = null

    companion object {

        private const val KEY_REGISTRATION_DATA = "KEY_SCOPE_REGISTRATION_DATA"

        fun open(activity: android.app.Activity, registrationData: ScopeRegistrationData) {
            val intent =
                Intent(activity, UpdatePhoneActivity::class.java)
                    .putExtra(KEY_REGISTRATION_DATA, registrationData)
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when the extra is absent; the submit handler then still logs its event but opens no
        // further screen.
        registrationData = intent.getParcelableExtra(KEY_REGISTRATION_DATA)
        findViewById<Button>(R.id.submitButton).setOnClickListener {
            if (checkData()) {
                // apply mutates the received object in place and returns it, so data is that same
                // instance; if scopeData is null no phone is stored, but data is still forwarded.
                val data = registrationData?.apply {
                    scopeData?.apply {
                        val phone = Contacts()
                        phone.phone = findViewById<EditText>(R.id.phoneView).text.toString()
                        contacts = phone
                    }
                }
                logAnalyticsEvent("REGISTRATION_PHONE_HAS_BEEN_CHANGED")
                if (data != null) {
                    UpdateEmailActivity.open(
                        this@UpdatePhoneActivity,
                        data
                    )
                }
            }
        }
    }


    /**
     * Returns true when the first two characters are 06 or 07 and the length, counting every
     * character, is 10 or more: 0612345678 passes, while 0512345678 and 061234 fail.
     */
    private fun checkData(): Boolean {
        val input = findViewById<EditText>(R.id.phoneView).text.toString()
        val okResponse = getString(R.string.ok)
        val error = getString(R.string.dlg_phone_incorrect_title)
        val errorMsg = getString(R.string.dlg_phone_incorrect_msg)
        // Accept only mobile numbers of at least 10 digits starting with 06 or 07
        if (input.length >= 10 && (input.subSequence(0, 2) == "06" || input.subSequence(
                0,
                2
            ) == "07")
        )
            return true
        // On rejection an alert with the incorrect-phone title and message is shown, and returning
        // false keeps the submit handler from storing or navigating.
        AlertView.show(
            this,
            title = error,
            buttonTitle = okResponse,
            details = errorMsg
        )
        return false
    }
}

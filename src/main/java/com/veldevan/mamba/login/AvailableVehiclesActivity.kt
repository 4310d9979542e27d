/*
 * Lists one row per vehicle in the registration data that open passes in, labelled with make,
 * model and registration number. Tapping a row stores that vehicle's index in the scope data. It
 * then opens UserPhonesActivity when the policy owner has a phone, else ConfirmPhoneActivity, and
 * both get the same registration data. The hidden help text is the user info string of that data.
 */
package com.veldevan.mamba.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.utils.buildUserInfoString

/**
 * Lists the vehicles of the policy; the one tapped becomes the selected vehicle, then the phone
 * step follows as after ConfirmVehicleActivity.
 */
class AvailableVehiclesActivity : ActionBarActivity() {

    override val contentLayoutResId: Int = R.layout.activity_available_vehicles
    override val showHelpButton: Boolean = true
    override val analyticsEvent: String = "REGISTRATION_SELECT_VEHICLE"

    private var registrationData: ScopeRegistrationData? = null

    override val problemHiddenMessage: String
        get() = buildUserInfoString(registrationData?.macifData)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when the extra is missing; the list is then empty and taps do nothing.
        registrationData = intent.getParcelableExtra(KEY_REGISTRATION_DATA)

        val vehicles = registrationData?.macifData?.availableVehicles.orEmpty()
        val labels = vehicles.map {
            // Null parts are skipped, so a vehicle with no model is labelled with just its make
            // and number.
            listOfNotNull(it.make, it.model, it.registrationNumber).joinToString(" ")
        }
        findViewById<ListView>(R.id.vehiclesList).apply {
            adapter = ArrayAdapter(this@AvailableVehiclesActivity, android.R.layout.simple_list_item_1, labels)
            setOnItemClickListener { _, _, position, _ ->
                registrationData?.let {
                    // position indexes the same list the labels came from, so rows and vehicles
                    // line up. The value stored is the vehicle's own index field, not the row
                    // position.
                    it.scopeData?.selectedVehicleIndex = vehicles[position].index
                    // Same branch as ConfirmVehicleActivity: a known owner phone is offered first
                    if (!it.macifData?.policyOwner?.phone.isNullOrEmpty()) {
                        UserPhonesActivity.open(this@AvailableVehiclesActivity, it)
                    } else {
                        ConfirmPhoneActivity.open(this@AvailableVehiclesActivity, it)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Same key string as UserPhonesActivity, so the data is passed along under one name.
         */
        private const val KEY_REGISTRATION_DATA = "KEY_SCOPE_REGISTRATION_DATA"

        fun open(activity: Activity, registrationData: ScopeRegistrationData) {
            activity.startActivity(
                Intent(activity, AvailableVehiclesActivity::class.java)
                    .putExtra(KEY_REGISTRATION_DATA, registrationData)
            )
        }
    }
}

/*
 * Lets the user pick a response once an emergency countdown has finished. The first option opens
 * the dialer with E_CALL and closes the screen. The other two show a loader and build an
 * assistance request from a UTC timestamp, a reason code and the last known location. They send it
 * through PortalApiClient for the selected vehicle, or for the user's first insured vehicle after
 * refreshing the user. Once the request is answered, or no vehicle id can be found, openDial hides
 * the loader, opens the dialer with B_CALL and finishes.
 */
package com.veldevan.mamba.ecall

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.R
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.InsuredPerson
import com.veldevan.portalapiclient.models.mzone.RequestAssistance
import com.veldevan.portalapiclient.models.mzone.RequestAssistanceBody

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

class EmergencyTimerDoneActivity : ActionBarActivity() {
    override val contentLayoutResId = R.layout.activity_emergency_timer_done
    override var showBackButton = false
    override val showHelpButton = false

    private lateinit var fusedLocationClient: FusedLocationProviderClient

    override fun onResume() {
        super.onResume()
        // Clears every checkbox whenever the screen returns to the front, so a choice made before
        // leaving no longer shows.
        resetCheckbox()
    }

    companion object {
        /**
         * Starts the screen from the given activity with no extras.
         */
        fun open(activity: Activity) {
            val intent = Intent(activity, EmergencyTimerDoneActivity::class.java)
            activity.startActivity(intent)
        }

        private const val E_CALL = "112"
        private const val B_CALL = "+33000000000"
        private const val ACCIDENT_TYPE_WITH_INJURIES = 1
        private const val ACCIDENT_TYPE_WITH_OUT_INJURIES = 4
        private const val ACCIDENT_TYPE_BREAKDOWN = 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        findViewById<ConstraintLayout>(R.id.optionOneContainer).setOnClickListener {
            // Each option first clears all three checkboxes so only the tapped one shows as
            // checked.
            resetCheckbox()
            val res = ContextCompat.getDrawable(
                this,
                R.drawable.ic_checkbox_option_checked
            )
            findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(res)
            // Only opens the dialer with the number filled in; this option sends no assistance
            // request.
            callUsingDialPad(E_CALL)
            finish()
        }

        findViewById<ConstraintLayout>(R.id.optionTwoContainer).setOnClickListener {
            resetCheckbox()
            // The loader stays visible until openDial hides it after the request path ends.
            findViewById<ProgressBar>(R.id.loader).visibility = View.VISIBLE
            val res = ContextCompat.getDrawable(
                this,
                R.drawable.ic_checkbox_option_checked
            )
            findViewById<ImageView>(R.id.checkboxOptionTwo).setImageDrawable(res)
            callEmergencyApi(ACCIDENT_TYPE_WITH_OUT_INJURIES)
        }

        findViewById<ConstraintLayout>(R.id.optionThreeContainer).setOnClickListener {
            resetCheckbox()
            findViewById<ProgressBar>(R.id.loader).visibility = View.VISIBLE
            val res = ContextCompat.getDrawable(
                this,
                R.drawable.ic_checkbox_option_checked
            )
            findViewById<ImageView>(R.id.checkboxOptionThree).setImageDrawable(res)
            callEmergencyApi(ACCIDENT_TYPE_BREAKDOWN)
        }
    }

    private fun callEmergencyApi(accidentReason: Int) {
        // Read before the location lookup. It is null when no vehicle is selected, and
        // callAssistance handles that by refreshing the user.
        val selectedVehicleId = PortalApiClient.getInstance().selectedVehicle?.getMZoneVehicleId()

        // Either fine or coarse location permission is enough; without both, the request is sent
        // with 0.0 for latitude and longitude.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // The cached last location can be null even on success, in which case both coordinates
            // fall back to 0.0.
            fusedLocationClient.lastLocation.addOnSuccessListener { locationFull ->
                val requestAssistance = RequestAssistance(
                    retrieveDateFormat(),
                    accidentReason,
                    locationFull?.longitude ?: 0.0,
                    locationFull?.latitude ?: 0.0
                )
                val requestAssistanceBody = RequestAssistanceBody(requestAssistance)

                callAssistance(selectedVehicleId, requestAssistanceBody)
            }.addOnFailureListener {
                // If the location lookup fails, the request is still sent, with 0.0 for both
                // coordinates.
                Timber.i("ETDA: Did not get any location from cache before requesting emergency")
                val requestAssistance = RequestAssistance(
                    retrieveDateFormat(),
                    accidentReason,
                    0.0,
                    0.0
                )
                callAssistance(selectedVehicleId, RequestAssistanceBody(requestAssistance))
            }
        } else {
            Timber.i("ETDA: Did not get any location from cache - missing permissions")
            val requestAssistance = RequestAssistance(
                retrieveDateFormat(),
                accidentReason,
                0.0,
                0.0
            )
            val requestAssistanceBody = RequestAssistanceBody(requestAssistance)

            callAssistance(selectedVehicleId, requestAssistanceBody)
        }
    }

    private fun callAssistance(
        mZoneVehicleId: String?,
        emergencyBody: RequestAssistanceBody
    ) {
        // Runs on a background dispatcher; the API calls report back through ServiceCallback
        // rather than a returned value.
        GlobalScope.launch(Dispatchers.Default) {
            // A blank id counts as missing here, so the user profile is fetched to look for a
            // vehicle id.
            if (!mZoneVehicleId.isNullOrBlank()) {
                PortalApiClient.getInstance()
                    .requestAssistance(mZoneVehicleId, emergencyBody,
                        object : ServiceCallback<ServiceResponse<Void>> {
                            override fun onResult(result: ServiceResponse<Void>) {
                                Timber.e("EMERGENCY RESPONSE: ${result}")
                                // The result is only logged; the dialer opens whether the request
                                // succeeded or not.
                                openDial()
                            }
                        })
            } else {
                Timber.i("mZoneVehicleId is missing still. Refreshing /self.")
                PortalApiClient.getInstance().getUser(object :
                    ServiceCallback<ServiceResponse<InsuredPerson?>> {
                    override fun onResult(responseResultFull: ServiceResponse<InsuredPerson?>) {
                        val selectedVehicleId =
                            retrieveVehicleId(mZoneVehicleId, responseResultFull)

                        Timber.i("Retrieved vehicle id: $selectedVehicleId")

                        // With no vehicle id found, the dialer still opens but no assistance
                        // request is sent.
                        if (selectedVehicleId.isNullOrEmpty()){
                            openDial()
                        } else {
                            PortalApiClient.getInstance().requestAssistance(
                                selectedVehicleId, emergencyBody,
                                object : ServiceCallback<ServiceResponse<Void>> {
                                    override fun onResult(result: ServiceResponse<Void>) {
                                        Timber.e("EMERGENCY RESPONSE: ${result}")
                                        openDial()
                                    }
                                })
                        }
                    }
                })
            }
        }
    }

    fun openDial() {
        findViewById<ProgressBar>(R.id.loader).visibility = View.GONE
        callUsingDialPad(B_CALL)
        finish()
    }

    /**
     * Returns the passed id when it is not empty. Otherwise it returns the first insured vehicle's
     * id from the fetched profile, or null when the profile has no result or no vehicles.
     */
    fun retrieveVehicleId(passedVehicleIdFullFull: String?, responseResultFull: ServiceResponse<InsuredPerson?>): String? {
        var passedVehicleIdFull = passedVehicleIdFullFull
        if (passedVehicleIdFull.isNullOrEmpty()) {
            val insuredVehicles =
                responseResultFull.result?.insuredVehicles
            if (!insuredVehicles.isNullOrEmpty()) {
                passedVehicleIdFull = insuredVehicles.first().getMZoneVehicleId()
            } else {
                Timber.e("User does not have vehicles, could not make IMA request")
                return null
            }
        }
        return passedVehicleIdFull
    }

    /**
     * Formats the current time in UTC to seconds, with ASCII digits, then appends a literal "Z"
     * that marks it as UTC.
     */
    private fun retrieveDateFormat(): String {
        val dateFormat =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        return "${dateFormat}Z"
    }

    private fun resetCheckbox() {
        // One drawable instance is set on all three checkbox views.
        val res = ContextCompat.getDrawable(
            this,
            R.drawable.ic_checkbox_option
        )
        findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(res)
        findViewById<ImageView>(R.id.checkboxOptionTwo).setImageDrawable(res)
        findViewById<ImageView>(R.id.checkboxOptionThree).setImageDrawable(res)
    }

    private fun callUsingDialPad(phoneNumber: String) {
        try {
            // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call
            // to the user. A failure to start it, such as no dialer app, is logged, and the caller
            // still finishes the screen.
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:$phoneNumber")
            startActivity(intent)
        } catch (e: Exception){
            Timber.e(e)
        }
    }
}

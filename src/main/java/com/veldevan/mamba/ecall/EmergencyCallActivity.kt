/*
 * Shows a two-minute emergency countdown over the lock screen and sends an assistance request for
 * the user's vehicle when it runs out. onCreate starts a CountDownTimer whose ticks update a
 * seconds label and a progress wheel from counters kept in the companion object. Because those
 * counters outlive one instance, maxOutProgress and onDestroy reset them. When the timer ends on
 * its own, onFinish reads the last known location if a location permission is held and passes a
 * timestamped request to callAssistance. Tapping either option cancels the timer and closes the
 * screen, and the second option also opens EmergencyTimerDoneActivity.
 */
package com.veldevan.mamba.ecall

import android.Manifest
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.WindowManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.utils.removeEmergencyNotification
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.InsuredPerson
import com.veldevan.portalapiclient.models.InsuredVehicle
import com.veldevan.portalapiclient.models.mzone.RequestAssistance
import com.veldevan.portalapiclient.models.mzone.RequestAssistanceBody
import kotlinx.android.synthetic.main.activity_emergency_call.*
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class EmergencyCallActivity : ActionBarActivity() {

    companion object {
        /**
         * Countdown length in seconds. It sets both the timer duration and the starting value of
         * the seconds counter.
         */
        private val SECONDS: Long = 120
        /**
         * Wheel percentage added on each one-second tick. For example, after 10 ticks the wheel is
         * at 30 and the label shows 110.
         */
        private val ONE_STEP_IN_PERCENTAGE: Int = 3
        private val MAX_PERCENTAGE: Int = 350

        /**
         * These counters are static, so they keep their values across activity instances until
         * maxOutProgress or onDestroy resets them.
         */
        private var currentProgressInPercentage = 0
        private var currentProgressInSeconds = SECONDS.toInt()
        var COUNT_DOWN_INTERVAL = TimeUnit.SECONDS.toMillis(1)
        var COUNT_DOWN_IN_MILLIS: Long = TimeUnit.SECONDS.toMillis(SECONDS)
    }

    override var showBackButton = false

    override val showHelpButton = false

    override val contentLayoutResId = R.layout.activity_emergency_call

    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Stays true until finishTimer sets it to false. onFinish reads it to choose between sending
     * the assistance request and the other branch.
     */
    private var timerFinishedNaturally = true

    private val timer = object : CountDownTimer(COUNT_DOWN_IN_MILLIS, COUNT_DOWN_INTERVAL) {
        override fun onTick(millisUntilFinished: Long) {
            // The counters are changed before the views are updated, so the first tick already
            // shows 119 and 3.
            --currentProgressInSeconds
            currentProgressInPercentage += ONE_STEP_IN_PERCENTAGE

            // The absolute value keeps a minus sign off the label if the counter drops below zero.
            secondsLeft.text = Math.abs(currentProgressInSeconds).toString()
            wheelProgress.setPercentage(currentProgressInPercentage)
        }

        override fun onFinish() {
            if (timerFinishedNaturally) {
                // The counters are shared by all runs and the notification would restart the
                // countdown, so both are reset here too.
                maxOutProgress()
                removeEmergencyNotification()
                // May be null when no vehicle is selected. callAssistance then looks the id up
                // from the user profile.
                val plugInVehicleId = PortalApiClient.getInstance().selectedVehicle?.mZoneVehicleId
                val context = this@EmergencyCallActivity

                // The location is skipped only when neither fine nor coarse permission is granted.
                // The request then carries 0.0 for both coordinates.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Timber.i("Did not get any location from cache - missing permissions")
                    val locationRequest = RequestAssistance(retrieveDateFormat(), 1, 0.0, 0.0)
                    callAssistance(plugInVehicleId, RequestAssistanceBody(locationRequest))
                } else {
                    // A successful lastLocation can still be null, so missing coordinates default
                    // to 0.0. Longitude is passed before latitude in RequestAssistance.
                    fusedLocationClient.lastLocation
                            .addOnSuccessListener { location: Location? ->
                                val locationRequest = RequestAssistance(retrieveDateFormat(), 1, location?.longitude ?: 0.0, location?.latitude ?: 0.0)
                                callAssistance(plugInVehicleId, RequestAssistanceBody(locationRequest))
                            }
                            .addOnFailureListener {
                                // A failed lookup still sends the request, with zero coordinates,
                                // so the call for help is not dropped.
                                Timber.i("Did not get any location from cache before requesting emergency")
                                val locationRequest = RequestAssistance(retrieveDateFormat(), 1, 0.0, 0.0)
                                callAssistance(plugInVehicleId, RequestAssistanceBody(locationRequest))
                            }
                }

            } else {
                maxOutProgress()
                optionOneContainer.performClick()
            }
        }
    }

    /**
     * Sends the request with the given vehicle id, or first fetches the user profile to find one.
     * Every path ends by closing the activity once a response arrives or no id can be found.
     */
    internal fun callAssistance(plugInVehicleId: String?, locationRequest: RequestAssistanceBody) {
        // isBlank already rejects empty strings, so this branch runs only for an id with at least
        // one non-whitespace character.
        if (plugInVehicleId != null && !plugInVehicleId.isBlank() && plugInVehicleId.isNotEmpty()) {
            PortalApiClient.getInstance()
                    .requestAssistance(plugInVehicleId, locationRequest, object : ServiceCallback<ServiceResponse<Void>> {
                        override fun onResult(result: ServiceResponse<Void>) {
                            Timber.e("EMERGENCY RESPONSE: $result")
                            finish()
                        }
                    })
        } else {
            Timber.i("mZoneVehicleId is missing still. Refreshing /self.")
            // Falls back to the user profile when no usable id was selected. The request is then
            // sent only if the profile yields an id.
            PortalApiClient.getInstance().getUser(object : ServiceCallback<ServiceResponse<InsuredPerson>> {
                override fun onResult(result: ServiceResponse<InsuredPerson>) {
                    val vehicleId: String? = retrieveVehicleId(plugInVehicleId, result)

                    Timber.i("Retrieved vehicle id: $vehicleId")

                    // Without any vehicle id no request is sent and the screen simply closes.
                    if (vehicleId == null || vehicleId.isEmpty()) {
                        finish()
                    } else {
                        PortalApiClient.getInstance()
                                .requestAssistance(vehicleId, locationRequest,
                                        object : ServiceCallback<ServiceResponse<Void>> {
                                            override fun onResult(result: ServiceResponse<Void>) {
                                                Timber.e("EMERGENCY RESPONSE: $result")
                                                finish()
                                            }
                                        })
                    }
                }
            })
        }
    }

    /**
     * Returns the given id unchanged unless it is null or empty. In that case it takes the first
     * insured vehicle's id, or returns null when the profile has no vehicles or no result.
     */
    internal fun retrieveVehicleId(plugInVehicleId: String?, result: ServiceResponse<InsuredPerson>): String? {
        var vehicleId: String? = plugInVehicleId
        if (plugInVehicleId == null || plugInVehicleId.isEmpty()) {
            val iVehicles: List<InsuredVehicle>? = result.result?.insuredVehicles

            if (!iVehicles.isNullOrEmpty()) {
                vehicleId = iVehicles.first().mZoneVehicleId
            } else {
                Timber.e("User does not have vehicles, could not make IMA request")
                vehicleId = null
            }
        }
        return vehicleId
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // From API 27 the activity's own methods show it over the lock screen and wake the screen.
        // Older versions use the equivalent window flags, which also keep the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val keyguardManager: KeyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            keyguardManager.requestDismissKeyguard(this, null)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD.or(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED).or(
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON).or(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))
        }

        wheelProgress.setPercentage(0)
        timer.start()

        // Cancels the countdown and closes the screen without sending any request.
        optionOneContainer.setOnClickListener {
            resetCheckbox()
            finishTimer()
            maxOutProgress()
            checkboxOptionOne.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option_checked))
            removeEmergencyNotification()
            finish()
        }

        // Cancels the countdown, closes this screen and opens EmergencyTimerDoneActivity. Calling
        // finish first still leaves this activity usable as the context for open.
        optionTwoContainer.setOnClickListener {
            resetCheckbox()
            finishTimer()
            maxOutProgress()
            checkboxOptionTwo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option_checked))
            finish()
            removeEmergencyNotification()
            EmergencyTimerDoneActivity.open(this)
        }

    }

    override fun onResume() {
        super.onResume()
        // Clears both checkbox images each time the screen comes back to the foreground.
        resetCheckbox()
    }

    override fun onStop() {
        super.onStop()
        // The helper instance may be absent, in which case nothing is stopped.
        EmergencyNotificationHelper.retrieveInstance()?.stopVibrate()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the timer and resets the shared counters so the next instance starts again from
        // 120 seconds and 0 percent.
        finishTimer()
        currentProgressInSeconds = SECONDS.toInt()
        currentProgressInPercentage = 0
    }

    /**
     * Shows a finished state, with a label of 0 and the wheel at MAX_PERCENTAGE. It also resets
     * the shared counters for the next run.
     */
    internal fun maxOutProgress() {
        secondsLeft.text = "0"
        wheelProgress.setPercentage(MAX_PERCENTAGE)
        currentProgressInSeconds = SECONDS.toInt()
        currentProgressInPercentage = 0
    }

    private fun finishTimer() {
        // Cleared before cancelling, so onFinish treats the timer as not having finished on its
        // own.
        timerFinishedNaturally = false
        timer.cancel()
    }

    internal fun retrieveDateFormat(): String {
        // This formats the current time in UTC as "yyyy-MM-dd'T'HH:mm:ss" and
        // then appends a literal "Z".
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date()) + "Z"
    }

    private fun resetCheckbox() {
        // The same drawable instance is set on both checkbox views.
        val checkboxOption = ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option)
        checkboxOptionOne.setImageDrawable(checkboxOption)
        checkboxOptionTwo.setImageDrawable(checkboxOption)
    }
}

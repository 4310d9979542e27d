/*
 * Walks the user through granting location permission and turning on device location, then passes
 * the registration data to TurnOnPhoneCallsActivity. While the screen is resumed, settingsRunnable
 * calls checkLocationSettings every 5 seconds. If permissions are missing, that call shows a
 * dialog or a runtime prompt; otherwise a settings-client check runs, and it can pop up the system
 * resolution dialog. Tapping the option container checks the box and advances only when permission
 * is held and location is on.
 */
package com.veldevan.mamba.beaconflow

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.com.scope.mamba.beaconflow.TurnOnLocationDialog
import com.veldevan.mamba.login.ScopeRegistrationData
import com.veldevan.mamba.utils.buildUserInfoString
import java.util.concurrent.TimeUnit
import timber.log.Timber

class TurnOnLocationActivity : ActionBarActivity() {

    companion object {
        private const val KEY_REGISTRATION_DATA = "KEY_SCOPE_REGISTRATION_DATA"
        private const val REQUEST_ENABLE_LOCATION = 100
        private const val REQUEST_CODE_CHECK_SETTINGS = 101
        /**
         * onRequestPermissionsResult accepts both permission codes, and it reads which permissions
         * came back rather than the code to decide what to ask next.
         */
        private const val REQUEST_FINE_LOCATION_PERMISSION = 200
        private const val REQUEST_BACKGROUND_LOCATION_PERMISSION = 300

        /**
         * ScopeRegistrationData is only Parcelable, so putExtra takes its Parcelable overload.
         * onCreate reads the value back under the same key.
         */
        fun open(activity: Activity, registrationData: ScopeRegistrationData) {
            val intent = Intent(activity, TurnOnLocationActivity::class.java)
                .putExtra(KEY_REGISTRATION_DATA, registrationData)
            activity.startActivity(intent)
        }
    }

    /**
     * The activity is constructed on the main thread, so the no-argument Handler takes that
     * thread's Looper and settingsRunnable can touch views and show dialogs.
     */
    var handler: Handler = Handler()
    /**
     * enableLocationSettings sets this from the GPS provider state, and the location dialog's
     * negative button clears it.
     */
    var locationEnabled = false
    /**
     * Keeps showEnabledLocationDialog from stacking dialogs; either button clears it, and so does
     * a return from settings with REQUEST_ENABLE_LOCATION.
     */
    private var locationDialogShown = false

    override val contentLayoutResId: Int
        get() = R.layout.activity_turn_on_location

    override val showHelpButton: Boolean
        get() = true

    override var showBackButton: Boolean = true
        set(value) {
            field = value
        }

    private var registrationData: ScopeRegistrationData? = null

    /**
     * Reposts itself after each run, so the single post from onResume becomes a check at 5 s, 10
     * s, 15 s and so on, until onPause removes it.
     */
    private val settingsRunnable: Runnable = object : Runnable {
        override fun run() {
            checkLocationSettings()
            handler.postDelayed(this, 5000)
        }
    }

    private fun checkLocationSettings() {
        if (locationPermissionsGiven()) {
            enableLocationSettings()
        } else {
            // Case-insensitive match on Build.MANUFACTURER; on matching devices a dialog is shown
            // instead of the runtime permission prompt.
            val isXiaomi = "xiaomi".equals(Build.MANUFACTURER, true)
            if (isXiaomi) {
                Timber.i("TurnOnLocationActivity isXiaomi: $isXiaomi")
                openTurnOnLocationPermissionDialog()
            } else {
                Timber.i("TurnOnLocationActivity requestLocationPermissions")
                requestLocationPermissions()
            }
        }
    }

    private fun openTurnOnLocationPermissionDialog() {
        // The tag lookup keeps the 5-second loop from adding a second dialog while one is still
        // attached.
        if (supportFragmentManager.findFragmentByTag("TurnOnLocationDialog") == null) {
            TurnOnLocationDialog.createInstance()
                .show(supportFragmentManager, "TurnOnLocationDialog")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when the activity was started without the extra; the tap then never navigates, and
        // problemHiddenMessage gets null macifData.
        registrationData = intent.getParcelableExtra(KEY_REGISTRATION_DATA)

        setClickListeners(registrationData)
    }

    override fun onResume() {
        super.onResume()
        // Unchecks the box on every return, for example after backing out of the next screen, so
        // the next tap re-evaluates the state.
        resetCheckbox()
        // The first check runs 5 seconds after resuming, not at once; removeCallbacks in onPause
        // limits the chain to the time the screen is in the foreground.
        handler.postDelayed(settingsRunnable, 5000)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(settingsRunnable)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (listOf(REQUEST_FINE_LOCATION_PERMISSION, REQUEST_BACKGROUND_LOCATION_PERMISSION)
                .contains(requestCode)
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                var fineLocationGranted = false
                var backgroundLocationGranted = false
                // Grants are matched by permission name, not by position. Example: a code 200
                // request returns only ACCESS_FINE_LOCATION as granted, background stays false,
                // and background access is asked next. A code 300 request returns only
                // ACCESS_BACKGROUND_LOCATION, so fine stays false and nothing more is asked.
                permissions.forEachIndexed { index, s ->
                    if (s == Manifest.permission.ACCESS_FINE_LOCATION) {
                        fineLocationGranted = grantResults[index] == PackageManager.PERMISSION_GRANTED
                    }
                    if (s == Manifest.permission.ACCESS_BACKGROUND_LOCATION) {
                        backgroundLocationGranted = grantResults[index] == PackageManager.PERMISSION_GRANTED
                    }
                }
                if (fineLocationGranted && !backgroundLocationGranted) {
                    requestPermissions(
                        arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                        REQUEST_BACKGROUND_LOCATION_PERMISSION
                    )
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_ENABLE_LOCATION -> {
                locationDialogShown = false
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Built from the registration's macifData, which is passed on as null when no registration
     * arrived.
     */
    override val problemHiddenMessage: String get() = buildUserInfoString(registrationData?.macifData)

    private fun resetCheckbox() {
        val uncheckedDrawable =
            ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option)
        findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(uncheckedDrawable)
    }

    private fun setClickListeners(regData: ScopeRegistrationData?) {
        val checkedDrawable =
            ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option_checked)

        findViewById<ConstraintLayout>(R.id.optionOneContainer).setOnClickListener {
            // The box is checked before any test and reverted only when permission is missing;
            // with permission but location off, it stays checked while the settings check runs.
            findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(checkedDrawable)

            if (locationPermissionsGiven()) {
                if (isLocationEnabled()) {
                    showLocationGoodState()

                    // Without registration data the box stays checked and the screen does not
                    // change.
                    regData?.let { data ->
                        TurnOnPhoneCallsActivity.open(this, data)
                    }

                } else {
                    enableLocationSettings()
                }
            } else {
                // Unchecked before prompting, because the prompt's outcome is handled in
                // onRequestPermissionsResult and the user must tap again to advance.
                resetCheckbox()
                requestLocationPermissions()
            }
        }
    }

    private fun showLocationGoodState() {
        val beaconEnabledDrawable =
            ContextCompat.getDrawable(this, R.drawable.ic_beacon_location)
        findViewById<ImageView>(R.id.beaconImage).setImageDrawable(beaconEnabledDrawable)
    }

    /**
     * Asks for one permission per call. Example: on Q or later with nothing granted, it asks for
     * fine location with code 200; once fine is held, it asks for background location with code
     * 300. Below Q it asks for fine location.
     */
    private fun requestLocationPermissions() {
        var permissionToAsk =
            Manifest.permission.ACCESS_FINE_LOCATION
        var permissionId = REQUEST_FINE_LOCATION_PERMISSION

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                permissionToAsk = Manifest.permission.ACCESS_BACKGROUND_LOCATION
                permissionId = REQUEST_BACKGROUND_LOCATION_PERMISSION
            }
        }

        requestPermissions(arrayOf(permissionToAsk), permissionId)
    }

    /**
     * On Q and later both fine and background access are required, and below Q fine access alone.
     * The result is true only when the granted count equals the list size, so 1 of 2 on Q gives
     * false.
     */
    private fun locationPermissionsGiven(): Boolean {
        val requiredPermissions: MutableList<String>

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requiredPermissions =
                arrayListOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                )
        } else {
            requiredPermissions = arrayListOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        var grantedCount = 0
        requiredPermissions.forEach {
            if (ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED) {
                grantedCount++
            }
        }

        val allGranted = requiredPermissions.size == grantedCount
        Timber.i("location permissions granted: $allGranted")
        if (!allGranted) {
            requiredPermissions.filter {
                ContextCompat.checkSelfPermission(this, it) != PermissionChecker.PERMISSION_GRANTED
            }.forEach {
                Timber.i("location permission not granted: $it")
            }
        }

        return allGranted
    }

    private fun isLocationEnabled(): Boolean {
        val locationManager =
            getSystemService(Context.LOCATION_SERVICE) as LocationManager

        return LocationManagerCompat.isLocationEnabled(locationManager)
    }

    private fun enableLocationSettings() {
        val locManager =
            getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Sets the accuracy and 1-second rate that the settings check must support; this request
        // is only added to the builder and receives no updates.
        val locationRequest = LocationRequest.create()
            .setInterval(TimeUnit.SECONDS.toMillis(1))
            .setFastestInterval(TimeUnit.SECONDS.toMillis(1))
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)

        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)

        // The check is asynchronous, and the activity-scoped listener overloads drop the callbacks
        // when the activity stops.
        LocationServices.getSettingsClient(this)
            .checkLocationSettings(builder.build())
            .addOnSuccessListener(
                this,
                OnSuccessListener {
                    showLocationGoodState()
                }
            )
            .addOnFailureListener(
                this,
                OnFailureListener { exception ->
                    if (exception is ResolvableApiException) {
                        try {
                            // Shows the system dialog for changing the missing settings; its
                            // outcome comes back through onActivityResult with
                            // REQUEST_CODE_CHECK_SETTINGS.
                            exception.startResolutionForResult(
                                this,
                                REQUEST_CODE_CHECK_SETTINGS
                            )
                        } catch (sendEx: IntentSender.SendIntentException) {
                        }
                    }
                }
            )

        // Read right after the asynchronous check starts, so it reflects the GPS provider before
        // the user answers any resolution dialog; any exception counts as disabled.
        locationEnabled = try {
            locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (ex: Exception) {
            false
        }

        Timber.i("TurnOnLocation enableLocationsSettings(), locationGPSEnabled: $locationEnabled")
    }

    private fun showEnabledLocationDialog() {
        // isFinishing keeps a dialog from opening on a closing activity, and the flag allows only
        // one dialog at a time.
        if (!isFinishing && !locationDialogShown) {
            getAlertDialogBuilder()
                .setMessage(R.string.gps_turned_off_error_message)
                .setPositiveButton(
                    android.R.string.yes,
                    DialogInterface.OnClickListener { _, _ ->
                        val onGPS = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        // Opens the system location settings screen; on return, onActivityResult
                        // clears the flag again under REQUEST_ENABLE_LOCATION.
                        startActivityForResult(onGPS, REQUEST_ENABLE_LOCATION)
                        locationDialogShown = false
                    }
                )
                .setNegativeButton(
                    android.R.string.cancel,
                    DialogInterface.OnClickListener { _, _ ->
                        locationDialogShown = false
                        locationEnabled = false
                    }
                )
                .show()
            locationDialogShown = true
        }
    }

    private fun getAlertDialogBuilder(): AlertDialog.Builder {
        return AlertDialog.Builder(
            this,
            R.style.AlertDialog
        )
    }
}

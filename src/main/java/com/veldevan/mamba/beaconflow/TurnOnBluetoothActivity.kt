/*
 * Screen that gets the user to turn Bluetooth on and grant Bluetooth permissions, then moves on to
 * TurnOnLocationActivity. open() puts the registration data in the intent, onCreate reads it back,
 * and the option container's click listener does the checking and navigation. The poller, the
 * permission callback and the enable-Bluetooth result all end by calling performClick on that
 * container, so every success path runs through the same listener. The poller starts in onResume
 * and stops in onPause.
 */
package com.veldevan.mamba.beaconflow

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.login.ScopeRegistrationData
import com.veldevan.mamba.utils.PermissionsUtils
import com.veldevan.mamba.utils.buildUserInfoString

class TurnOnBluetoothActivity : ActionBarActivity() {

	@LayoutRes
	override val contentLayoutResId = R.layout.activity_turn_on_bluetooth

	override val showHelpButton = true

	override var showBackButton = true

	var handler: Handler = Handler()

	// Re-checks the Bluetooth state every 3 seconds while the screen is resumed
	private val settingsRunnable = object : Runnable{
		// Every branch reposts the runnable, so polling continues until onPause removes it.
		override fun run() {
			if(isBluetoothEnabled()){
				if (!with(PermissionsUtils) { this@TurnOnBluetoothActivity.isBluetoothPermissionsEnabled() }){
					requestBluetoothScannerPermissions()
				} else {
					showBluetoothGoodState()
					// Running the container's click listener re-checks both conditions and opens
					// the location screen when registration data is present.
					findViewById<ConstraintLayout>(R.id.optionOneContainer).performClick()
				}
			} else {
				showBluetoothWarningState()
				resetCheckbox()
				askToTurnOnBluetooth()
			}

			handler.postDelayed(this, 3000)
		}
	}

	private var registrationData: ScopeRegistrationData? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// If the extra is absent this stays null, and the click listener then never navigates.
		registrationData = intent.getParcelableExtra(KEY_REGISTRATION_DATA)
		setClickListeners(registrationData)
	}

	override fun onRequestPermissionsResult(
		requestCode: Int,
		permissions: Array<out String>,
		grantResults: IntArray
	) {
		// Reads the current permission state instead of grantResults or the request code, so
		// partial grants count as failure.
		if(!with(PermissionsUtils) { this@TurnOnBluetoothActivity.isBluetoothPermissionsEnabled() }) {
			resetCheckbox()
			showBluetoothWarningState()
			return
		}
		showBluetoothGoodState()
		findViewById<ConstraintLayout>(R.id.optionOneContainer).performClick()
	}

	override fun onResume() {
		super.onResume()
		// The checkbox is reset here, so returning to this screen always shows it unchecked until
		// a check passes.
		resetCheckbox()
		// The first check happens 3 seconds after resuming, not immediately.
		handler.postDelayed(settingsRunnable, 3000)
	}

	override fun onPause() {
		super.onPause()
		// Without this the runnable would keep reposting itself while the screen is not visible.
		handler.removeCallbacks(settingsRunnable)
	}

	override val problemHiddenMessage: String get() {
		return buildUserInfoString(registrationData?.macifData)
	}

	private fun resetCheckbox() {
		val checkBoxUnchecked = ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option)
		findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(checkBoxUnchecked)
	}

	/**
	 * Created as a property initializer, so it is registered before the activity is started, as
	 * the Activity Result API requires.
	 */
	var enableBluetooth = registerForActivityResult(
		ActivityResultContracts.StartActivityForResult()
	) { result ->
		if (result.resultCode == RESULT_OK) {
			findViewById<ConstraintLayout>(R.id.optionOneContainer).performClick()
			showBluetoothGoodState()
		} else {
			showBluetoothWarningState()
		}
	}

	private fun setClickListeners(regData: ScopeRegistrationData?) {
		val checkboxCheckedOption =  ContextCompat.getDrawable(this,R.drawable.ic_checkbox_option_checked)
		findViewById<ConstraintLayout>(R.id.optionOneContainer).setOnClickListener {
			// The checked image is set first and is reset again below if Bluetooth turns out to be
			// off.
			findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(checkboxCheckedOption)

			if (!isBluetoothEnabled()){
				showBluetoothWarningState()
				resetCheckbox()
				askToTurnOnBluetooth()
			} else {
				if(!with(PermissionsUtils) { this@TurnOnBluetoothActivity.isBluetoothPermissionsEnabled() })
				{
					requestBluetoothScannerPermissions()
				} else {
					showBluetoothGoodState()
					// With no registration data the screen stays open in the good state.
					if(regData != null)
					{
						TurnOnLocationActivity.open(this, regData)
					}
				}
			}
		}
	}

	private fun askToTurnOnBluetooth() {
		// On API 31 and later, ACTION_REQUEST_ENABLE needs BLUETOOTH_CONNECT, so permissions are
		// requested before asking to enable.
		if(with(PermissionsUtils) { this@TurnOnBluetoothActivity.isBluetoothPermissionsEnabled() }) {
			val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
			enableBluetooth.launch(enableBtIntent)
		} else {
			requestBluetoothScannerPermissions()
		}
	}

	private fun showBluetoothWarningState() {
		val beaconImageOn = ContextCompat.getDrawable(this, R.drawable.ic_beacon_bluetooth_alert)
		findViewById<ImageView>(R.id.beaconImage).setImageDrawable(beaconImageOn)
		findViewById<TextView>(R.id.beaconStateTitle).text = getString(R.string.turn_on_bluetooth_title_warning)
		findViewById<TextView>(R.id.beaconStateSubtitle).visibility = View.VISIBLE
	}

	private fun showBluetoothGoodState() {
		val beaconImageOn = ContextCompat.getDrawable(this, R.drawable.ic_beacon_bluetooth)
		findViewById<ImageView>(R.id.beaconImage).setImageDrawable(beaconImageOn)
		findViewById<TextView>(R.id.beaconStateTitle).text = getString(R.string.turn_on_bluetooth_title)
		findViewById<TextView>(R.id.beaconStateSubtitle).visibility = View.GONE
	}

	private fun isBluetoothEnabled(): Boolean {
		val bluetoothManager: BluetoothManager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter: BluetoothAdapter = bluetoothManager.adapter
		return bluetoothAdapter.isEnabled
	}

	private fun requestBluetoothScannerPermissions() {
		// Runtime Bluetooth permissions exist only from API 31; below that they are treated as
		// granted and the flow goes on through performClick.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			val permissions = arrayListOf(
				Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN
			)

			val permissionsToRequest = ArrayList<String>()
			// Only the permissions still missing are requested; for example, if SCAN is granted
			// and CONNECT is not, the request contains only CONNECT.
			for (permission in permissions) {
				if (ActivityCompat.checkSelfPermission(
						this,
						permission
					) != PackageManager.PERMISSION_GRANTED
				) {
					permissionsToRequest.add(permission)
				}
			}

			// When nothing is missing, no request is made and onRequestPermissionsResult is not
			// called.
			if (permissionsToRequest.size > 0) {
				ActivityCompat.requestPermissions(
					this,
					permissionsToRequest.toTypedArray(),
					1
				)
			}
		} else {
			showBluetoothGoodState()
			findViewById<ConstraintLayout>(R.id.optionOneContainer).performClick()
		}
	}

	companion object {
		private const val POSITIVE_RESPONSE_FROM_REQUEST = -1
		private const val REQUEST_ENABLE_BT = 1234
		private const val KEY_REGISTRATION_DATA = "KEY_SCOPE_REGISTRATION_DATA"
		/**
		 * Starts this screen with the registration data that onCreate reads back under
		 * KEY_REGISTRATION_DATA.
		 */
		fun open(activity: Activity, registrationData: ScopeRegistrationData) {
			activity.startActivity(
				Intent(activity, TurnOnBluetoothActivity::class.java)
					.putExtra(KEY_REGISTRATION_DATA, registrationData)
			)
		}
	}
}

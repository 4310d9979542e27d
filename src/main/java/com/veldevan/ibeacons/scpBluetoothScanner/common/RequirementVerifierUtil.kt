/*
 * Watches the runtime requirements for Bluetooth scanning and hands each result to
 * RequirementNotificationUtils. From construction, a task on the given handler re-checks location
 * and Bluetooth permissions. Once initiateReceivers has registered the receiver, location-provider
 * broadcasts are debounced through a private handler and end in checkLocationSettings. Bluetooth
 * state is either pushed in through bluetoothStateChanges or polled through checkBluetooth.
 */
package com.veldevan.ibeacons.scpBluetoothScanner.common

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Handler
import android.os.Message
import androidx.core.location.LocationManagerCompat
import com.veldevan.ibeacons.util.iBFPrefUtil
import java.util.concurrent.TimeUnit

class RequirementVerifierUtil(val context: Context, handler: Handler) {

    private val requirementNotificationUtil = RequirementNotificationUtils(context)

    private val checkLocationPermissionChangesRunnable: Runnable = object : Runnable {
        override fun run() {
            requirementNotificationUtil.let {
                it.checkLocationPermissions()
                it.checkBluetoothPermissions()
            }
            // Reposting itself makes the permission check repeat every 30 seconds for as long as
            // the handler's looper keeps running.
            handler.postDelayed(this, TimeUnit.SECONDS.toMillis(30L))
        }
    }

    init {
        handler.post(checkLocationPermissionChangesRunnable)
    }

    fun initiateReceivers() {
        val systemUpdatesIntentFilter = IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
        systemUpdatesIntentFilter.addAction(Intent.ACTION_PROVIDER_CHANGED)
        context.registerReceiver(locationBroadcastReceiver, systemUpdatesIntentFilter)
    }

    fun removeReceivers() {
        // Android throws if the receiver is not currently registered, so call this only after a
        // matching initiateReceivers.
        context.unregisterReceiver(locationBroadcastReceiver)
    }

    private val locationBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // Only PROVIDERS_CHANGED_ACTION leads to a check; any other action that passes the
            // filter is ignored.
            if (LocationManager.PROVIDERS_CHANGED_ACTION == action) {
                // Debounce provider changes before re-checking location settings
                locationBroadcastHandler.removeMessages(1)
                locationBroadcastHandler.sendEmptyMessageDelayed(1, 2000L)
            }
        }
    }

    /**
     * Uses the Looper of the constructing thread. Message 1 is the debounced location check, so a
     * burst of provider broadcasts gives one checkLocationSettings call 2 seconds after the last
     * of them.
     */
    private var locationBroadcastHandler : Handler = Handler { msg: Message ->
        when (msg.what) {
            1 -> {
                handler.removeMessages(1)
                checkLocationSettings()
            }
        }
        true
    }

    fun bluetoothStateChanges(enabled: Boolean) {
        if (enabled) requirementNotificationUtil.bluetoothTurnedOn()
        else {
            // The preference flag is set before bluetoothTurnedOff runs, so it is already stored
            // when the notification is updated.
            iBFPrefUtil.getInstance(context).shouldShowBluetoothWasOffError = true
            requirementNotificationUtil.bluetoothTurnedOff()
        }
    }

    fun checkBluetooth() {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // A null adapter, as on a device without Bluetooth, counts as off.
        val bluetoothIsOn = bluetoothAdapter?.isEnabled ?: false
        if (bluetoothIsOn) requirementNotificationUtil.bluetoothTurnedOn() else requirementNotificationUtil.bluetoothTurnedOff()
    }

    fun checkLocationSettings() {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val locationEnabled = LocationManagerCompat.isLocationEnabled(locationManager)

        requirementNotificationUtil.onLocationServices(locationEnabled)
    }

}

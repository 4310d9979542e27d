/*
 * Backs a beacon pairing screen by exposing, as LiveData, the beacons worth showing and a busy
 * flag. While scanning is on, a main-thread Handler reruns a status check every five seconds.
 * After a pairing request, a 30-second countdown pauses that loop and polls for a connected paired
 * beacon, then hands control back to the loop. pairBeacon links the chosen beacon to the first
 * active insured vehicle on the portal and re-pairs locally, while invalidateLinkedBeacon brings
 * local pairing in line with whatever beacon the portal reports. The scanStopped flag keeps late
 * callbacks from restarting the loop once scanning has been stopped.
 */
package com.veldevan.mamba.diagnostics

import android.app.Application
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.veldevan.common.models.AccessoryBeacon
import com.veldevan.ibeacons.SCPBeaconManager
import com.veldevan.ibeacons.model.ScpBeacon
import com.veldevan.ibeacons.scpBluetoothScanner.SCPBluetoothScannerManager
import com.veldevan.ibeacons.scpBluetoothScanner.sbeacon.SBeaconManager
import com.veldevan.mamba.utils.SmartDriveHelper
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.InsuredVehicle

class BeaconPairViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Filled only by checkBeaconsRunnable, and each pass replaces the whole list.
     */
    private val _beacons = MutableLiveData<List<ScpBeacon>>()
    var beacons: LiveData<List<ScpBeacon>> = _beacons
    /**
     * Set true when pairBeacon or invalidateLinkedBeacon starts, and set false by the timer, by a
     * failed link request or when reconciliation ends.
     */
    private val _inProgress = MutableLiveData<Boolean>()
    var inProgress: LiveData<Boolean> = _inProgress
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by stopScan and cleared by startScan and invalidateLinkedBeacon; every path that would
     * restart the status loop checks it first.
     */
    private var scanStopped = false

    companion object {
        /**
         * Used both as the loop delay and as the timer's tick interval.
         */
        private const val CHECK_BEACONS_PERIOD = 5000L
        /**
         * A beacon last updated 45 s ago stays listed, while one updated 61 s ago drops out unless
         * it is paired.
         */
        private const val BEACON_IN_RANGE_LIFETIME = 60000L
    }

    /**
     * Reposts itself at the end of each run, so one post starts a loop that ends only through
     * removeCallbacks.
     */
    private val checkBeaconsRunnable = object : Runnable {
        override fun run() {
            val now = System.currentTimeMillis()
            val sBeaconManager =
                    SCPBluetoothScannerManager.retrieveInstance()?.sBeaconManager
            // Without a scanner manager this yields an empty list, which clears the screen's list.
            val beacons = sBeaconManager?.allSBeacons() ?: listOf()
            // Keep paired beacons and those seen recently enough to count as in range
            val activeBeacons = beacons.filter {
                it.paired || now - it.lastTimeUpdated < BEACON_IN_RANGE_LIFETIME
            }
            _beacons.postValue(activeBeacons)
            handler.postDelayed(this, CHECK_BEACONS_PERIOD)
        }
    }

    /**
     * Counts down 30000 ms with ticks every CHECK_BEACONS_PERIOD, which gives roughly six
     * connection checks before onFinish.
     */
    private val checkBeaconConnectionTimer = object : CountDownTimer(30000, CHECK_BEACONS_PERIOD) {
        override fun onTick(millisUntilFinished: Long) {
            val sBeaconManager =
                    SCPBluetoothScannerManager.retrieveInstance()?.sBeaconManager
            // Only a beacon that is both paired and connected ends the wait early.
            val beaconsToPair = sBeaconManager?.allSBeacons()?.filter {
                it.paired && sBeaconManager.isSBeaconConnected(it)
            } ?: listOf()

            when {
                beaconsToPair.isNotEmpty() -> {
                    // After cancel, onFinish is not called, so this branch repeats the loop
                    // restart and the flag reset itself.
                    cancel()
                    if (!scanStopped) startCheckingBeaconStatuses()
                    _inProgress.value = false
                }
                else -> sBeaconManager?.tryAutomaticallyConnectToBeacons()
            }
        }

        override fun onFinish() {
            if (!scanStopped) startCheckingBeaconStatuses()
            _inProgress.value = false
        }
    }

    /**
     * Returns the result of forceScanningBeacons and does not start the status loop, which only
     * the timer or invalidateLinkedBeacon starts.
     */
    fun startScan() = SmartDriveHelper.forceScanningBeacons().also { scanStopped = false }

    fun stopScan() {
        // Set before the loop is removed, so callbacks that arrive later see the flag and do not
        // restart the loop.
        scanStopped = true
        stopCheckingBeaconStatuses()
        SmartDriveHelper.releaseScanningBeacons()
    }

    private fun startCheckingBeaconStatuses() {
        // Removing any pending run first means that repeated starts never leave two loops posting.
        handler.removeCallbacks(checkBeaconsRunnable)
        handler.post(checkBeaconsRunnable)
    }

    private fun stopCheckingBeaconStatuses() {
        handler.removeCallbacks(checkBeaconsRunnable)
    }

    fun isBeaconConnected(beacon: ScpBeacon): Boolean {
        val sBeaconManager = SCPBluetoothScannerManager.retrieveInstance()?.sBeaconManager
        // Returns false when there is no scanner manager.
        return sBeaconManager?.isSBeaconConnected(beacon) == true
    }

    fun pairBeacon(mac: String) {
        _inProgress.value = true

        val unifiedBeacons = SCPBeaconManager.getInstance(getApplication())
        // The beacon is matched by MAC address among all beacons known to SCPBeaconManager.
        val beaconToPair = unifiedBeacons.allBeacons.firstOrNull { it.macAddress == mac }
        if (beaconToPair != null) {
            // Picks the first vehicle with no termination dates whose policy has already started;
            // first throws NoSuchElementException when none matches.
            val insuredVehicle = PortalApiClient.getInstance().insuredVehiclesList.first {
                it.policyTerminationDate == null &&
                        it.terminationDate == null &&
                        it.policyStartDate.isBeforeNow
            }

            PortalApiClient.getInstance().linkAccessoryBeacon(
                insuredVehicle.policyVehicleUnitId,
                AccessoryBeacon(beaconToPair.macAddress),
                object : ServiceCallback<ServiceResponse<Void>> {
                    override fun onResult(result: ServiceResponse<Void>) {
                        // On failure only the busy flag is cleared; local pairing is untouched and
                        // the status loop is not restarted here.
                        if (!result.isSuccessful) {
                            _inProgress.value = false
                            return
                        }
                        val sBeaconManager =
                                SCPBluetoothScannerManager.retrieveInstance()?.sBeaconManager
                        // Every currently paired beacon is disconnected if needed and then
                        // unpaired before the new one is paired, so this step leaves the chosen
                        // beacon as the one it pairs.
                        unifiedBeacons.allBeacons
                                .filter { it.paired }
                                .forEach {
                                    if (sBeaconManager?.isSBeaconConnected(it) == true) {
                                        sBeaconManager.disconnectFromBeacon(it)
                                    }
                                    unifiedBeacons.unpairAccessoryBeacon(it)
                                }
                        unifiedBeacons.pairAccessoryBeacon(
                                beaconToPair,
                                insuredVehicle.policyVehicleUnitId,
                                insuredVehicle.unitSerialNumber)
                        // The status loop pauses while the timer waits for the connection; the
                        // timer restarts it once one is seen or the wait ends.
                        stopCheckingBeaconStatuses()
                        checkBeaconConnectionTimer.start()
                    }
                },
            )
        }
    }

    /**
     * Asks the portal which beacon is linked to the active vehicle and reconciles local pairing
     * with it. For example, if A and B are paired locally and the portal reports B, then A is
     * unpaired and B is kept; if the portal reports C, then both are unpaired and C is paired.
     */
    fun invalidateLinkedBeacon(callback: () -> Unit) {
        _inProgress.value = true
        scanStopped = false
        // Uses the same active-vehicle rule as pairBeacon, with the same exception when no vehicle
        // matches.
        val insuredVehicle = PortalApiClient.getInstance().insuredVehiclesList.first {
            it.policyTerminationDate == null &&
                    it.terminationDate == null &&
                    it.policyStartDate.isBeforeNow
        }
        PortalApiClient.getInstance().getAccessoryBeacon(
                insuredVehicle.policyVehicleUnitId,
                false,
                false,
                object : ServiceCallback<ServiceResponse<AccessoryBeacon>> {
                    override fun onResult(result: ServiceResponse<AccessoryBeacon>) {
                        // On failure nothing is unpaired or paired, but the status loop still
                        // restarts and the callback still runs, unless the scan was stopped while
                        // the request was out.
                        if (result.isSuccessful) {
                            val accessoryBeacon = result.result
                            val unifiedBeacons =
                                    SCPBeaconManager.getInstance(getApplication())
                            val sBeaconManager =
                                SCPBluetoothScannerManager.retrieveInstance()?.sBeaconManager
                            val listOfBeaconsToUnPair = unifiedBeacons.allBeacons.filter { it.paired }
                            // A successful response with no beacon means nothing is linked, so
                            // every local pairing is removed.
                            if (accessoryBeacon == null) {
                                listOfBeaconsToUnPair.forEach {
                                    if (sBeaconManager?.isSBeaconConnected(it) == true) {
                                        sBeaconManager.disconnectFromBeacon(it)
                                    }
                                    unifiedBeacons.unpairAccessoryBeacon(it)
                                }
                            } else {
                                listOfBeaconsToUnPair
                                        .filter { it.macAddress != accessoryBeacon.mac }
                                        .forEach {
                                            if (sBeaconManager?.isSBeaconConnected(it) == true) {
                                                sBeaconManager.disconnectFromBeacon(it)
                                            }
                                            unifiedBeacons.unpairAccessoryBeacon(it)
                                        }
                                // Pairs only when the reported beacon was not already paired
                                // locally, so an existing pairing is kept rather than rebuilt.
                                if (listOfBeaconsToUnPair.firstOrNull {
                                            it.macAddress ==
                                                    accessoryBeacon.mac
                                        } == null) {
                                    // Built from portal data alone, so it can be paired even if
                                    // the scanner has not seen it.
                                    val beaconToPair = ScpBeacon().apply {
                                        subscriptionId = insuredVehicle.policyVehicleUnitId
                                        subscriptionUnitSerialNumber =
                                                insuredVehicle.unitSerialNumber
                                        UUId = accessoryBeacon.uuid
                                        majorId = accessoryBeacon.majorId
                                        minorId = accessoryBeacon.minorId
                                        macAddress = accessoryBeacon.mac
                                        paired = true
                                        isSBeacon = true
                                    }
                                    unifiedBeacons.pairAccessoryBeacon(
                                        beaconToPair,
                                        beaconToPair.subscriptionId,
                                        beaconToPair.subscriptionUnitSerialNumber)
                                }
                            }
                        }
                        if (!scanStopped) startCheckingBeaconStatuses()
                        _inProgress.value = false
                        // The callback is skipped when scanning was stopped while the request was
                        // out.
                        if (!scanStopped) callback()
                    }
                }
        )
    }
}

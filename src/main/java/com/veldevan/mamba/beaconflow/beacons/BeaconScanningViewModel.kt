/*
 * Runs a timed beacon scan for a pairing screen and exposes its progress, results and screen state
 * as LiveData. startBeaconScanning starts a ten-second countdown alongside the BLE scan, and each
 * tick raises the progress. The finish callback gathers beacons the scanner manager saw recently,
 * stops scanning, refreshes the SCP manager's beacon list, and posts the view mode and content.
 * Pairing, bonding and connection checks are passed on to the SCP and scanner managers.
 */
package com.veldevan.mamba.beaconflow.beacons

import android.app.Application
import android.os.CountDownTimer
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.veldevan.ibeacons.BLEBeaconManager
import com.veldevan.ibeacons.SCPBeaconManager
import com.veldevan.ibeacons.model.ScpBeacon
import com.veldevan.ibeacons.scpBluetoothScanner.SCPBluetoothScannerManager
import timber.log.Timber

class BeaconScanningViewModel(val app: Application) : AndroidViewModel(app) {

    /**
     * Progress in percent; it is reset to 0 on each start and on finish, so a restarted scan
     * counts up from zero.
     */
    var progressValue = 0
    private var beaconViews = arrayListOf<BeaconView>()

    private val _scanningProgressValue = MutableLiveData<Int>()
    private val _beaconsContent = MutableLiveData<ArrayList<BeaconView>>()
    private val _beaconsViewMode = MutableLiveData<ViewMode>()
    private val _allBeacons = MutableLiveData<ArrayList<ScpBeacon>>()

    val scanningProgressValue: LiveData<Int>
        get() = _scanningProgressValue

    val beaconsContent: LiveData<ArrayList<BeaconView>>
        get() = _beaconsContent

    val beaconsViewMode: LiveData<ViewMode>
        get() = _beaconsViewMode

    val allBeacons: LiveData<ArrayList<ScpBeacon>>
        get() = _allBeacons

    private val scpBeaconManager = SCPBeaconManager.getInstance(app)
    private val bleBeaconManager = BLEBeaconManager.getInstance(app.applicationContext)

    private val scpBluetoothScannerManager = SCPBluetoothScannerManager.retrieveInstance()

    private val beaconScanningTimer = object : CountDownTimer(SCANNING_TIME_MILLIS, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            // Each one-second tick adds 10 percent, so ten ticks would reach 100 by the end of the
            // ten-second run.
            progressValue += SCANNING_INTERVAL
            _scanningProgressValue.postValue(progressValue)
        }

        override fun onFinish() {
            progressValue = 0
            // Posts 100 directly so the bar completes even if the last tick was skipped.
            _scanningProgressValue.postValue(100)
            onBeaconScanningFinished()
        }
    }

    fun startBeaconScanning() {
        progressValue = 0
        _beaconsViewMode.postValue(ViewMode.SCANNING)
        beaconScanningTimer.start()
        bleBeaconManager.startScan()
    }

    fun pairBeacon(beacon: BeaconView) {
        Timber.i("pairBeacon: $beacon")
        scpBeaconManager.pairAccessoryBeacon(
            beacon.beacon,
            beacon.subscriptionId, beacon.subscriptionUnitSerialNumber
        )
    }

    fun bondBeacon() {
        Timber.i("bondBeacon()")
        // The flag is set before the task runs; with no scanner manager, both calls are skipped.
        scpBluetoothScannerManager?.readyForAutoConnection = true
        scpBluetoothScannerManager?.runAutoConnectionTask()
    }

    fun connectedWithBeaconAlready(): Boolean {
        val connectedDevicesList = scpBluetoothScannerManager?.connectedDevices()
        // A missing manager or a null list counts as not connected.
        return !connectedDevicesList.isNullOrEmpty()
    }

    fun beaconBondedAlready(beaconMac: String): Boolean {
        return scpBluetoothScannerManager?.isPeripheralBondedAlready(beaconMac) ?: false
    }

    fun stopBeaconScanning() {
        beaconScanningTimer.cancel()
        bleBeaconManager.stopScan()
    }

    private fun onBeaconScanningFinished() {
        val currentTime = System.currentTimeMillis()
        val manager = SCPBluetoothScannerManager.retrieveInstance()
        val sBeaconManager = manager?.sBeaconManager
        val allBeacons = sBeaconManager?.allSBeacons()
        // Only beacons seen during the last scanning period are kept
        val scannedBeacons = if (sBeaconManager != null && allBeacons != null) {
            allBeacons.filter {
                // A beacon updated 3000 ms ago passes (3000 < 10000); one updated 12000 ms ago is
                // dropped.
                currentTime - it.lastTimeUpdated < SCANNING_TIME_MILLIS
            }
        } else emptyList()

        // Stops the BLE scan; the timer has already finished, so cancelling it has no further
        // effect.
        stopBeaconScanning()
        // The manager's list is emptied and refilled so that it holds only this run's beacons.
        scpBeaconManager.beacons.clear()
        scpBeaconManager.beacons.addAll(scannedBeacons)

        val scpBeacons = scannedBeacons.map {
            // The license plate starts as Unknown and the view state as NONE.
            BeaconView(it, it.subscriptionId, it.subscriptionUnitSerialNumber, "Unknown")
        }
        beaconViews.clear()
        beaconViews.addAll(scpBeacons)

        if (beaconViews.isEmpty())
            _beaconsViewMode.postValue(ViewMode.NOTHING_FOUND)
        else _beaconsViewMode.postValue(ViewMode.READY_TO_PAIR)

        Timber.i("Beacon scanning finished.")
        Timber.i("Scanned beacons: ${scannedBeacons.firstOrNull()?.minorId}, To be shown: ${beaconViews.size}")
        _beaconsContent.postValue(beaconViews)
        updateBeacons()
    }

    fun updateBeacons() {
        val beacons = scpBeaconManager.allBeacons
        // Copies into a new list so observers get a snapshot of the manager's beacons.
        _allBeacons.postValue(ArrayList(beacons))
    }

    enum class ViewMode {
        READY_TO_PAIR, NOTHING_FOUND, SCANNING, PAIR
    }

    override fun onCleared() {
        super.onCleared()
        // Stops the timer and the BLE scan when the ViewModel is destroyed.
        stopBeaconScanning()
    }

    companion object {
        private const val SCANNING_TIME_MILLIS = 10000L
        private const val SCANNING_INTERVAL = 10
    }
}

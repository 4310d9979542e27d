/*
 * Runs a diagnostics check of Bluetooth, location services, location permission, network, the car
 * beacon's pairing, beacon battery and MAC addresses, and unsent trips, and publishes each result
 * as an event stream. readInitialValues reads a fresh snapshot, and updateCurrentStatus turns the
 * stored values into exactly one show-banner or hide-banner event. startMonitoringSensorChanges
 * attaches broadcast receivers and LiveData observers that keep these values current, and
 * stopMonitoringSensorChanges stops the scan and unregisters the receivers.
 * solveBeaconConnectionLost finds the beacon locally or fetches it from the server, then starts a
 * connection attempt through the scanner manager, bracketed by start and stop events and limited
 * by a 45-second timer. startBeaconScan runs a separate 10-second scan and reports whether one
 * expected beacon was seen.
 */
package com.veldevan.mamba.diagnostics

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import com.veldevan.common.utils.SingleLiveEvent
import com.veldevan.ibeacons.BLEBeaconManager
import com.veldevan.ibeacons.SCPBeaconManager
import com.veldevan.ibeacons.db.IBDatabaseHelper
import com.veldevan.ibeacons.model.ScpBeacon
import com.veldevan.ibeacons.scpBluetoothScanner.SCPBluetoothScannerManager
import com.veldevan.ibeacons.scpBluetoothScanner.sbeacon.SCPPeripheralCallback
import com.veldevan.mamba.beaconflow.beacons.BeaconScanningViewModel
import com.veldevan.mamba.com.scope.mamba.utils.NetworkConnectionLiveData
import com.veldevan.mamba.utils.SmartDriveHelper
import com.veldevan.mamba.utils.isIgnoringBatteryOptimizations
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.RestClientUtils
import es.dmoral.toasty.Toasty
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Every observe call in this class uses the supplied lifecycleOwner, so the observers end with
 * that owner's lifecycle. The receivers are registered on the application context instead, so they
 * stay active until stopMonitoringSensorChanges unregisters them.
 */
class DiagnosticsViewModel(val app: Application, private val lifecycleOwner: LifecycleOwner) : AndroidViewModel(app) {

    /**
     * Stays null until startMonitoringSensorChanges creates it. Before that, getBeacons returns
     * null, the battery and MAC checks in readInitialValues see no beacons, and startBeaconScan's
     * scan calls do nothing.
     */
    private var beaconViewModel: BeaconScanningViewModel? = null

    private val _bluetoothEnabled = SingleLiveEvent<Boolean>()
    val bluetoothEnabled: LiveData<Boolean>
        get() = _bluetoothEnabled

    private val _locationEnabled = SingleLiveEvent<Boolean>()
    val locationEnabled: LiveData<Boolean>
        get() = _locationEnabled

    private val _locationPermission = SingleLiveEvent<Boolean>()
    val locationPermission: LiveData<Boolean>
        get() = _locationPermission

    private val _currentDiagnosticsStatus = SingleLiveEvent<Boolean>()
    val currentDiagnosticsStatus: LiveData<Boolean>
        get() = _currentDiagnosticsStatus

    /**
     * These events carry no payload. Each updateCurrentStatus call posts exactly one of show or
     * hide.
     */
    private val _showDiagnosticsBanner = SingleLiveEvent<Void?>()
    val showDiagnosticsBanner: LiveData<Void?>
        get() = _showDiagnosticsBanner

    private val _hideDiagnosticsBanner = SingleLiveEvent<Void?>()
    val hideDiagnosticsBanner: LiveData<Void?>
        get() = _hideDiagnosticsBanner

    private val _myCarBeaconPaired = SingleLiveEvent<Boolean>()
    val myCarBeaconPaired: LiveData<Boolean>
        get() = _myCarBeaconPaired

    private val _beaconBatteryStatus = SingleLiveEvent<Boolean>()
    val beaconBatteryStatus: LiveData<Boolean>
        get() = _beaconBatteryStatus

    private val _beaconMacAddressStatus = SingleLiveEvent<Boolean>()
    val beaconMacAddressStatus: LiveData<Boolean>
        get() = _beaconMacAddressStatus

    private val _tripCount = SingleLiveEvent<Int>()
    val tripCount: LiveData<Int>
        get() = _tripCount

    /**
     * Set to true by sendTrips and back to false by the tripSendingFinished observer. It stays
     * null until the first send.
     */
    private val _sendingInProgress = SingleLiveEvent<Boolean>()
    val sendingInProgress: LiveData<Boolean>
        get() = _sendingInProgress

    /**
     * Marks the start of a beacon repair attempt. The stop event below ends it on success, on
     * failure, on the timeout, or on an unsuccessful server lookup.
     */
    internal val _startSolvingConnectionIssue = SingleLiveEvent<Void?>()
    val startSolvingConnectionIssue: LiveData<Void?>
        get() = _startSolvingConnectionIssue

    internal val _stopSolvingConnectionIssue = SingleLiveEvent<Void?>()
    val stopSolvingConnectionIssue: LiveData<Void?>
        get() = _stopSolvingConnectionIssue

    internal val scpBeaconManager = SCPBeaconManager.getInstance(app)
    internal val bleBeaconManager = BLEBeaconManager.getInstance(app.applicationContext)

    /**
     * Only one 10-second scan window runs at a time; startBeaconScan sets this flag and its
     * delayed block clears it.
     */
    var scannerIsActive = false

    /**
     * Nullable, and every use is a safe call. When it is null, the connect, bond and
     * auto-connection steps are skipped and userHasPairedMyCarBeacon reports false.
     */
    internal val scpBluetoothScannerManager: SCPBluetoothScannerManager? =
        SCPBluetoothScannerManager.retrieveInstance()

    // System event observers
    var networkConnectionStatus: NetworkConnectionLiveData =
        NetworkConnectionLiveData(app.applicationContext)

    /**
     * Registered only for the length of one connectBeacon attempt. Both outcomes cancel the
     * timeout, remove this callback and post the stop event, but only a successful connection
     * rereads all values and re-evaluates the banner.
     */
    private val scpPeripheralCallback = object : SCPPeripheralCallback {
        override fun onBeaconConnectedSuccessfully() {
            Timber.i("Beacon connection successful")
            // Reports the new my-car status through the beacon manager before the diagnostics
            // values are reread.
            scpBluetoothScannerManager?.sBeaconManager?.notifyCurrentMyCarStatus()
            connectionTimeoutTimer.cancel()
            scpBluetoothScannerManager?.removeCallback(this)
            _stopSolvingConnectionIssue.postCall()
            recheckItems()
        }

        override fun onBeaconConnectionFailed() {
            Timber.i("Beacon connection failed")
            Toasty.error(app, "Beacon connection failed", Toast.LENGTH_LONG).show()
            connectionTimeoutTimer.cancel()
            scpBluetoothScannerManager?.removeCallback(this)
            _stopSolvingConnectionIssue.postCall()
        }
    }

    /**
     * Also used to refresh the screen after a beacon reconnects, through the success callback.
     */
    fun init() {
        recheckItems()
    }

    // recheck values and update current status
    fun recheckItems() {
        // Order matters: values are read first so updateCurrentStatus judges the fresh snapshot.
        readInitialValues()
        updateCurrentStatus()
    }

    fun getBeacons(): ArrayList<ScpBeacon>? {
        return beaconViewModel?.allBeacons?.value
    }

    // Starts observing beacons, network, trips, bluetooth and location changes
    fun startMonitoringSensorChanges() {
        // start scanning for beacons
        beaconViewModel = BeaconScanningViewModel(app)
        // Refreshes the stored beacon list and then starts scanning, so allBeacons can change
        // while the scan runs.
        beaconViewModel?.updateBeacons()
        beaconViewModel?.startBeaconScanning()

        // monitor network connectivity changes
        networkConnectionStatus.observe(lifecycleOwner, Observer {
            // Only the banner is re-evaluated here, because updateCurrentStatus checks the network
            // state itself each time rather than keeping it in a stored field.
            updateCurrentStatus()
        })

        // monitor unsent trip count
        SmartDriveHelper.unsentTripCount.observe(lifecycleOwner, Observer {
            _tripCount.value = it
        })

        // monitor unsent trip sending progress
        SmartDriveHelper.tripSendingFinished.observe(lifecycleOwner, Observer {
            _sendingInProgress.value = false
        })

        // The per-beacon checks below use different battery rules from batteryStatus: here a
        // reading under 20 counts as low and 0 is ignored.
        beaconViewModel?.allBeacons?.let { beaconLiveData ->
            beaconLiveData.observe(lifecycleOwner, Observer { beacons ->
                val beaconPairingChanged = userHasPairedMyCarBeacon() != _myCarBeaconPaired.value
                var dataChanged: Boolean = beaconPairingChanged
                var beaconBatteryIsOk = true
                var beaconsHaveMac = true

                // check if any battery or beacon mac status changed
                for (beacon in beacons) {
                    if (beacon.macAddress == null) {
                        beaconsHaveMac = false
                    }
                    // For example, 15 marks the battery as bad, 20 does not, and 0 is treated as
                    // no reading.
                    if (beacon.batteryVoltage < 20 && beacon.batteryVoltage != 0f) {
                        beaconBatteryIsOk = false
                    }
                }

                // The stored value is null until readInitialValues runs, so the first list always
                // stores its result and counts as a change.
                if (beaconBatteryIsOk != _beaconBatteryStatus.value) {
                    _beaconBatteryStatus.value = beaconBatteryIsOk
                    dataChanged = true
                }

                if (beaconsHaveMac != _beaconMacAddressStatus.value) {
                    _beaconMacAddressStatus.value = beaconsHaveMac
                    dataChanged = true
                }

                // if pairing, beacon battery or mac status changed then recheck the banner
                if (dataChanged) {
                    updateCurrentStatus()
                }
            })
        }

        // monitor turning on/off bluetooth
        val bluetoothStateFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        // Registered on the application context, so the receiver outlives any single screen until
        // it is explicitly unregistered.
        app.applicationContext.registerReceiver(bluetoothBroadcastReceiver, bluetoothStateFilter)

        // monitor turning on/off location services
        val providerChangedIntentFilter = IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
        providerChangedIntentFilter.addAction("android.intent.action.PROVIDER_CHANGED")
        app.applicationContext.registerReceiver(locationBroadcastReceiver, providerChangedIntentFilter)

        // Takes the first full snapshot after all the observers are attached.
        readInitialValues()
        updateCurrentStatus()
    }

    fun stopMonitoringSensorChanges() {
        try {
            beaconViewModel?.stopBeaconScanning()
            // Both receivers are unregistered in one try block, so an exception from the first
            // call skips the second.
            app.applicationContext.unregisterReceiver(bluetoothBroadcastReceiver)
            app.applicationContext.unregisterReceiver(locationBroadcastReceiver)
        }
        catch (exception: IllegalArgumentException) {
            // the receivers may already have been unregistered
            Timber.i("Trying to unregister locationBroadcastReceiver and/or bluetoothBroadcastReceiver: ${exception.localizedMessage}")
        }
    }

    /**
     * Emits a value and re-evaluates the banner only when the permission result differs from the
     * stored value.
     */
    fun checkLocationPermission() {
        val permissionGranted = isLocationPermissionGranted()
        if (_locationPermission.value != permissionGranted) {
            _locationPermission.value = permissionGranted
            updateCurrentStatus()
        }
    }

    // Bluetooth state change receiver
    @SuppressLint("MissingPermission")
    private val bluetoothBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action

            if (action != null && action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                // A missing extra defaults to ERROR, which matches neither branch. The in-between
                // TURNING_ON and TURNING_OFF states are ignored as well.
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR)

                when (state) {
                    BluetoothAdapter.STATE_OFF -> {
                        Timber.i("STATE_OFF")
                        _bluetoothEnabled.value = false
                        updateCurrentStatus()
                    }
                    BluetoothAdapter.STATE_ON -> {
                        Timber.i("STATE_ON")
                        _bluetoothEnabled.value = true
                        updateCurrentStatus()
                    }
                }
            }
        }
    }

    private val locationBroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (LocationManager.PROVIDERS_CHANGED_ACTION == intent.action) {
                // Reads the current location state instead of using the intent's extras, and
                // updates the value and the banner only when that state has changed.
                val enabled = isLocationEnabled()
                if (_locationEnabled.value != enabled) {
                    _locationEnabled.value = enabled
                    updateCurrentStatus()
                }
            }
        }
    }

    /**
     * Runs 45 seconds with ticks ignored. Started by connectBeacon and cancelled by either
     * callback outcome, so onFinish runs only if neither callback fires in time.
     */
    val connectionTimeoutTimer = object: CountDownTimer(45000, 1000) {
        override fun onFinish() {
            disconnectAllBeacons()
        }

        override fun onTick(p0: Long) { }
    }

    // Reconnects to the user's beacon, fetching it from the server if it is not known locally.
    fun solveBeaconConnectionLost() {
        // Scanning is stopped for the repair attempt and is not restarted by this method.
        beaconViewModel?.stopBeaconScanning()

        // Runs in viewModelScope, so the coroutine is cancelled when the ViewModel is cleared. The
        // vehicle lookup below uses first, which throws NoSuchElementException when no vehicle has
        // both termination dates null and a start date in the past.
        viewModelScope.launch {
            _startSolvingConnectionIssue.postCall()

            // get the beacons that we know about
            var beacons = scpBluetoothScannerManager?.sBeaconManager?.allValidSBeacons() ?: ArrayList<ScpBeacon>()

            // pick the first active insured vehicle
            val insuredVehicle = PortalApiClient.getInstance().insuredVehiclesList
                .first { vehicle ->
                    vehicle.policyTerminationDate == null &&
                    vehicle.terminationDate == null &&
                    vehicle.getPolicyStartDate().isBeforeNow
                }

            // if we cannot find any beacons locally, then read them from server
            if (beacons.isEmpty()) {
                // The server lookup is keyed by the vehicle's policyVehicleUnitId, and its result
                // arrives in the callback below.
                val serialNumber = insuredVehicle.policyVehicleUnitId
                val dbHelper = IBDatabaseHelper.getHelper(app)

                PortalApiClient.getInstance()
                    .getAccessoryBeacon(serialNumber, true, true) { serviceResponse ->
                        if (!serviceResponse.isSuccessful) {
                            Timber.i("We could not find any beacons on Server for you...")
                            // Ends the repair state so the screen stops waiting.
                            _stopSolvingConnectionIssue.postCall()
                        }
                        else {
                            serviceResponse.result?.let {
                                val beacon = ScpBeacon()
                                beacon.subscriptionId = it.subscriptionId
                                // The server's serial number is used when present; otherwise the
                                // vehicle's unitSerialNumber fills it in.
                                beacon.subscriptionUnitSerialNumber = it.subscriptionUnitSerialNumber ?: insuredVehicle.unitSerialNumber
                                beacon.UUId = it.uuid
                                beacon.majorId = it.majorId
                                beacon.minorId = it.minorId
                                beacon.macAddress = it.mac
                                // The beacon is marked as paired and as an SBeacon before it is
                                // handed to pairAccessoryBeacon.
                                beacon.paired = true
                                beacon.isSBeacon = true

                                // remove any local beacon with the same minor and major before pairing
                                dbHelper.allBeacons.firstOrNull {
                                    // Major and minor together identify a beacon here, and only
                                    // the first local match is deleted before the new record is
                                    // paired.
                                    it.minorId == beacon.minorId && it.majorId == beacon.majorId
                                }?.let { foundExistingBeacon ->
                                    IBDatabaseHelper.getHelper(app).deleteBeacon(foundExistingBeacon)
                                }

                                scpBeaconManager.pairAccessoryBeacon(beacon, beacon.subscriptionId, beacon.subscriptionUnitSerialNumber)
                                // connectBeacon uses the beacon only for logging. The connection
                                // itself goes through the scanner manager's automatic connect.
                                connectBeacon(beacon)
                            }
                        }
                    }
            }
            else {
                // Picks the same beacon that userHasPairedMyCarBeacon checks: the first valid
                // SBeacon.
                val beacon = beacons.first()

                // make sure the beacon is assigned to the vehicle's serial number
                if (beacon.subscriptionUnitSerialNumber == null) {
                    // Fills in the missing serial number and saves the change locally before
                    // connecting.
                    beacon.subscriptionUnitSerialNumber = insuredVehicle.unitSerialNumber
                    bleBeaconManager.updateBeaconChangesLocally(beacon)
                }

                connectBeacon(beacon)
            }
        }
    }

    private fun disconnectAllBeacons() {
        // Called only from the timer's onFinish. It detaches the callback so a late outcome no
        // longer reaches this ViewModel.
        Timber.i("Disconnect all beacon connections - we are stuck")
        scpBluetoothScannerManager?.removeCallback(scpPeripheralCallback)
        _stopSolvingConnectionIssue.postCall()
    }

    internal fun connectBeacon(beacon: ScpBeacon) {
        Timber.i("[FIX IT] fixing beacon connection, beacon that we should connect to: ${beacon.macAddress}, minorId: ${beacon.minorId}, paired: ${beacon.paired}, SBeacon: ${beacon.isSBeacon}")

        // The timer starts even when the scanner manager is null. In that case nothing connects,
        // and the stop event arrives after 45 seconds.
        connectionTimeoutTimer.start()
        scpBluetoothScannerManager?.addCallback(scpPeripheralCallback)
        scpBluetoothScannerManager?.sBeaconManager?.tryAutomaticallyConnectToBeacons()
    }

    fun disableAutomaticConnection() {
        Timber.i("disableAutomaticConnection()")
        // Toggles the scanner manager's readyForAutoConnection flag; this does nothing when the
        // manager is null.
        scpBluetoothScannerManager?.readyForAutoConnection = false
    }

    fun enableAutomaticConnection() {
        Timber.i("enableAutomaticConnection()")
        scpBluetoothScannerManager?.readyForAutoConnection = true
    }

    // this method is using the BeaconScanningViewModel
    fun startBeaconScan(expectedBeacon: ScpBeacon?, listener: DiagnosticsBLEScannerListener) {
        // A call made while a window is running is ignored, and its listener is never notified.
        if (!scannerIsActive) {
            beaconViewModel?.startBeaconScanning()
            scannerIsActive = true

            // After 10000 ms, scanning is stopped and the flag is cleared before the results are
            // checked.
            Handler().postDelayed({
                beaconViewModel?.stopBeaconScanning()
                scannerIsActive = false
                beaconViewModel?.updateBeacons()

                // check if we found the beacon
                getBeacons()?.let { allBeacons ->
                    for (beacon in allBeacons) {
                        // Check our beacon in the list of beacons
                        expectedBeacon?.run {
                               // A match needs the same minor and major and a non-null MAC
                               // address. A null expectedBeacon never matches, so the scan always
                               // ends in failure.
                               if (minorId == beacon.minorId && majorId == beacon.majorId && beacon.macAddress != null) {
                                listener.onScannerFinishedWithSuccess()
                                // The labelled return leaves the delayed block, so the failure
                                // callback below is not also called.
                                return@postDelayed
                            }
                        }
                    }
                }

                // no we didn't find it
                listener.onScannerFinishedWithFailure()
            }, 10000)
        }
    }

    fun batteryOptimisationDisabled() : Boolean {
        return app.applicationContext.isIgnoringBatteryOptimizations()
    }

    fun isAppPinned(activityManager: ActivityManager): Boolean {
        // On M and later, any mode other than NONE counts as pinned. On Lollipop the older boolean
        // is used, and earlier versions report false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) activityManager.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) activityManager.isInLockTaskMode
                else false
    }

    fun sendTrips() {
        // Sending starts unless a send is in progress (the flag is null before the first send).
        if (_sendingInProgress.value != true) {
            _sendingInProgress.value = true
            // The flag stays true until the tripSendingFinished observer clears it, so repeated
            // taps don't start parallel sends.
            SmartDriveHelper.sendAllTrips(app.applicationContext)
        }
    }

    /**
     * Every value is set even if it is unchanged. userHasPairedMyCarBeacon also calls
     * updateCurrentStatus, so the banner is evaluated here and again by callers such as
     * recheckItems.
     */
    fun readInitialValues() {
        _bluetoothEnabled.value = isBluetoothEnabled()
        _locationEnabled.value = isLocationEnabled()
        _locationPermission.value = isLocationPermissionGranted()
        _myCarBeaconPaired.value = userHasPairedMyCarBeacon()
        _beaconBatteryStatus.value = batteryStatus(beaconViewModel?.allBeacons?.value)
        _beaconMacAddressStatus.value = beaconsAddressStatus(beaconViewModel?.allBeacons?.value)
        _tripCount.value = SmartDriveHelper.getUnsentTripCount(app.applicationContext)
    }

    /**
     * A null value compared with false gives false, so a check that has not been read yet never
     * raises the banner. For example, Bluetooth off makes the first entry true and posts show; all
     * values true with the network up posts hide.
     */
    fun updateCurrentStatus() {
        val dataChanged: MutableList<Boolean> = mutableListOf(
            // any 'true' entry means the diagnostics banner should be shown
            _bluetoothEnabled.value == false,
            false,
            _beaconMacAddressStatus.value == false,
            _myCarBeaconPaired.value == false,
            _locationEnabled.value == false,
            _locationPermission.value == false,
            isNetworkEnabled() == false,
            false
        )

        // let's check each data point in the list
        var dataChangedFound = false
        // Stops at the first true entry, because one failing check is enough to show the banner.
        for (dataPoint in dataChanged) {
            if (dataPoint) {
                dataChangedFound = true
                break
            }
        }

        // fire the banner event
        if (dataChangedFound) {
            _showDiagnosticsBanner.postCall()
        }
        else {
            _hideDiagnosticsBanner.postCall()
        }
    }

    private fun isBluetoothEnabled() : Boolean {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // A device with no Bluetooth adapter reports disabled.
        return adapter != null && adapter.isEnabled
    }

    fun isNetworkEnabled() : Boolean {
        return RestClientUtils.isNetworkAvailable(app)
    }

    private fun isLocationEnabled() : Boolean {
        val locationManager = app.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return LocationManagerCompat.isLocationEnabled(locationManager)
    }

    // returns 'true' if the user's first valid beacon is paired, bonded and connected
    fun userHasPairedMyCarBeacon(): Boolean {
        // Requires all three conditions on the first valid beacon. For example, a beacon that is
        // paired and bonded but not connected gives false, and an empty list gives false.
        var hasBeaconPaired = false

        // get the current paired beacon
        val beacons = scpBluetoothScannerManager?.sBeaconManager?.allValidSBeacons() ?: ArrayList<ScpBeacon>()

        if (!beacons.isEmpty()) {
            val beacon = beacons.first()

            val beaconPaired = beacon.paired
            val beaconIsBonded = if (scpBluetoothScannerManager != null) scpBluetoothScannerManager!!.isPeripheralBondedAlready(beacon.macAddress) else false
            val beaconIsConnected = if (scpBluetoothScannerManager != null) scpBluetoothScannerManager!!.isDeviceConnectedAlready(beacon.macAddress) else false
            Timber.i("Diagnostics beacon connected? Paired: $beaconPaired, Bonded: $beaconIsBonded, Connected: $beaconIsConnected")

                if (beaconPaired && beaconIsBonded && beaconIsConnected) {
                    hasBeaconPaired = true
                }
        }

        // let everyone know of the current beacon pairing status
        _myCarBeaconPaired.value = hasBeaconPaired
        // Has side effects: each call stores the pairing result and re-evaluates the banner before
        // returning.
        updateCurrentStatus()

        return hasBeaconPaired
    }

    private fun batteryStatus(beacons: ArrayList<ScpBeacon>?): Boolean {
        // For example, a beacon at 40 with a recorded update is low and one at 41 is fine. A
        // lastBatteryUpdate of 0 skips the beacon, and a null or empty list returns true.
        beacons?.let { beacons ->
            for (beacon in beacons) {
                // a beacon that has reported a battery level of 40 or less is low
                if (beacon.batteryVoltage <= 40 && beacon.lastBatteryUpdate > 0) {
                    return false
                }
            }
        }
        return true
    }

    private fun beaconsAddressStatus(beacons: ArrayList<ScpBeacon>?): Boolean {
        // A null or empty list returns true. Any beacon without a MAC address makes the result
        // false.
        beacons?.let { beacons ->
            for (beacon in beacons) {
                if (beacon.macAddress == null) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * On Android Q and later, background location is the permission checked; on earlier versions,
     * fine location is checked.
     */
    private fun isLocationPermissionGranted() =
        ContextCompat.checkSelfPermission(
            app.applicationContext,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Manifest.permission.ACCESS_BACKGROUND_LOCATION
            else Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
}

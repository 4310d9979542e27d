/*
 * Coordinates Bluetooth LE scanning, connecting and bonding for the beacon and hub managers
 * through one blessed BluetoothCentralManager. Central callbacks sort each peripheral by address
 * with getDeviceType, hand the event to MHubManager or SBeaconManager, and post the outcome to
 * onConnectionResult, while scan events go to every manager in scanningManagers, chosen from
 * preferences at construction. scannerState records start, pause and stop, and most public
 * operations return early without scanner permissions. Bonding shares bondingState,
 * bondingNotificationShown and a 30-second CountDownTimer, and either opens BondingCallActivity or
 * posts a full-screen notification. A companion singleton is built by createInstance and cleared
 * by destroy.
 */
package com.veldevan.ibeacons.scpBluetoothScanner

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.veldevan.ibeacons.R
import com.veldevan.ibeacons.dfu.DfuService
import com.veldevan.ibeacons.interaction.SDHelper
import com.veldevan.ibeacons.scpBluetoothScanner.common.CommandUtils
import com.veldevan.ibeacons.scpBluetoothScanner.common.RequirementVerifierUtil
import com.veldevan.ibeacons.scpBluetoothScanner.common.iBFPermissionUtil
import com.veldevan.ibeacons.scpBluetoothScanner.mhub.MHubManager
import com.veldevan.ibeacons.scpBluetoothScanner.sbeacon.SBeaconManager
import com.veldevan.ibeacons.scpBluetoothScanner.sbeacon.SCPBeaconUtils
import com.veldevan.ibeacons.scpBluetoothScanner.sbeacon.SCPPeripheralCallback
import com.veldevan.ibeacons.scpBluetoothScanner.ui.BondingCallActivity
import com.veldevan.ibeacons.util.iBFPrefUtil
import com.welie.blessed.BluetoothCentralManager
import com.welie.blessed.BluetoothCentralManagerCallback
import com.welie.blessed.BluetoothPeripheral
import com.welie.blessed.BluetoothPeripheralCallback
import com.welie.blessed.HciStatus
import com.welie.blessed.ScanFailure

import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmStatic

import timber.log.Timber

class SCPBluetoothScannerManager @JvmOverloads constructor(
    val context: Context,
    var smartDriveHelper: SDHelper? = null
) {

    enum class ScannerState {
        STARTED, PAUSED, STOPPED
    }

    enum class DeviceType {
        SBEACON, MHUB, UNKNOWN
    }

    enum class BondingState {
        NOT_BONDING, BONDING
    }

    enum class BondingResult {
        SUCCESSFUL, FAILED, UNKNOWN
    }

    enum class ConnectionResult {
        SUCCESSFUL, FAILED
    }

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so this class must
     * be built on a thread that has one; restart() schedules its delayed rescan on this handler.
     */
    val handler = Handler()


    /**
     * Starts as STOPPED. Only start, pause and stop change it; restart leaves it as it is.
     */
    var scannerState = ScannerState.STOPPED
    val sBeaconManager: SBeaconManager = SBeaconManager(this)
    val mhubManager: MHubManager = MHubManager(this)
    val requirementVerifierUtil: RequirementVerifierUtil =
        RequirementVerifierUtil(context, handler)

    /**
     * Property initializers run in declaration order, so sBeaconManager and mhubManager must stay
     * declared above this line, because getRequiredManagers adds those instances to the list.
     */
    val scanningManagers: List<SCPBluetoothScannerContract> = getRequiredManagers()

    /**
     * Guards createBondWithDevice and createBond against a second bond request. The bonding
     * timer's onFinish sets it back to NOT_BONDING.
     */
    var bondingState = BondingState.NOT_BONDING
    /**
     * Observers get UNKNOWN when a bond attempt starts and FAILED when the bonding timer runs out
     * while still BONDING. postValue allows posting from any thread.
     */
    val onBondingResult: MutableLiveData<BondingResult> by lazy { MutableLiveData() }
    var deviceToBeBonded: BluetoothPeripheral? = null

    /**
     * Becomes true on the timer's first onTick, not at start(), and false on cancel or finish.
     */
    private var bondingTimeoutTimerStarted = false

    /**
     * When true, showBondingDetailsNotification does nothing. It is set after posting and when the
     * device is already bonded, and cleared by a new bond attempt, the success notification or
     * deleteNotification.
     */
    private var bondingNotificationShown = false

    /**
     * Gates only the beacon half of runAutoConnectionTask; hub auto-connection ignores it.
     */
    var readyForAutoConnection = false

    val onConnectionResult: MutableLiveData<ConnectionResult> by lazy { MutableLiveData() }

    /**
     * Stays null until the first addCallback.
     */
    var scpPeripheralCallbackListeners: ArrayList<SCPPeripheralCallback>? = null

    private val bluetoothCentralCallback: BluetoothCentralManagerCallback =
        object : BluetoothCentralManagerCallback() {
            // An UNKNOWN device type still posts SUCCESSFUL; only the matching manager is
            // notified.
            override fun onConnectedPeripheral(peripheral: BluetoothPeripheral) {
                when (getDeviceType(peripheral.address)) {
                    DeviceType.MHUB -> mhubManager.onMHubConnected(peripheral)
                    DeviceType.SBEACON -> sBeaconManager.onSBeaconConnected(peripheral)
                    else -> {}
                }
                onConnectionResult.postValue(ConnectionResult.SUCCESSFUL)
                Timber.i("Connected  ${peripheral.address}")
            }

            override fun onConnectionFailed(peripheral: BluetoothPeripheral, status: HciStatus) {
                when (getDeviceType(peripheral.address)) {
                    DeviceType.MHUB -> mhubManager.onMHubConnectionFailed(peripheral)
                    DeviceType.SBEACON -> sBeaconManager.onSBeaconConnectionFailed(peripheral)
                    else -> {}
                }
                onConnectionResult.postValue(ConnectionResult.FAILED)
                Timber.e("Connection ${peripheral.address} failed with status ${status.name}")
            }

            override fun onDisconnectedPeripheral(
                peripheral: BluetoothPeripheral,
                status: HciStatus
            ) {
                // A disconnect is reported as FAILED on onConnectionResult, the same value as a
                // failed connection attempt.
                when (getDeviceType(peripheral.address)) {
                    DeviceType.MHUB -> mhubManager.onMHubDisconnected(peripheral)
                    DeviceType.SBEACON -> sBeaconManager.onSBeaconDisconnected(peripheral)
                    else -> {}
                }
                // Each manager with a firmware update in progress gets onFirmwareUpdate on every
                // disconnect, whatever device disconnected.
                scanningManagers.forEach {
                    if (it.isFirmwareUpdateInProgress()) {
                        Timber.i("On firmware update..")
                        it.onFirmwareUpdate()
                    }

                }
                onConnectionResult.postValue(ConnectionResult.FAILED)
                Timber.i("Disconnected ${peripheral.address} with status ${status.name}")

            }

            override fun onDiscoveredPeripheral(
                peripheral: BluetoothPeripheral,
                scanResult: ScanResult
            ) {
                // Every discovery goes to all required managers, and each decides whether the
                // peripheral is its own.
                scanningManagers.forEach {
                    it.onSCPPeripheralDiscovered(peripheral, scanResult)
                }
            }

            override fun onScanFailed(scanFailure: ScanFailure) {
                super.onScanFailed(scanFailure)
                scanningManagers.forEach {
                    it.onScannerFailed(scanFailure)
                }
            }

            override fun onBluetoothAdapterStateChanged(state: Int) {
                super.onBluetoothAdapterStateChanged(state)
                // Only the TURNING_ON and TURNING_OFF transitions are handled; STATE_ON, STATE_OFF
                // and others fall through. Turning off also closes every manager.
                when (state) {
                    BluetoothAdapter.STATE_TURNING_ON -> {
                        requirementVerifierUtil.bluetoothStateChanges(true)
                    }
                    BluetoothAdapter.STATE_TURNING_OFF -> {
                        requirementVerifierUtil.bluetoothStateChanges(false)
                        scanningManagers.forEach {
                            it.onClose()
                        }
                    }
                }

            }
        }

    /**
     * Declared after bluetoothCentralCallback so the callback object exists when the central is
     * built. It gets its own Handler on the constructing thread.
     */
    val central = BluetoothCentralManager(context, bluetoothCentralCallback, Handler())


    /**
     * Runs after central is built but before bondingTimeoutTimer, which is declared further down;
     * nothing here uses the timer.
     */
    init {
        Timber.i("Initializing SCPBluetoothScanner Manager")
        scanningManagers.forEach {
            it.initialize()
        }
        requirementVerifierUtil.initiateReceivers()
        requirementVerifierUtil.checkBluetooth()
        requirementVerifierUtil.checkLocationSettings()
        createBondingDeviceNotificationChannel()
    }

    fun start() {
        // Stops early only when scanning is both marked STARTED and really running. A state of
        // STARTED with a dead scan passes through and is restarted. The scan is stopped first so
        // scanForPeripherals starts clean.
        if (iBFPermissionUtil.bluetoothScannerPermissionsGranted(context).not()) {
            Timber.e("SCPBluetoothScannerManager cannot be started, we're missing mandatory permissions!")
            return
        }
        if (scannerState == ScannerState.STARTED && isCurrentlyScanning()) {
            return
        }
        Timber.i("Starting SCPBluetoothScanner Manager")
        scannerState = ScannerState.STARTED
        central.stopScan()
        central.startPairingPopupHack()
        central.scanForPeripherals()
        scanningManagers.forEach {
            it.onScannerStarted()
        }

    }

    fun startQuickScan(){
        // Does not touch scannerState or the central; each manager runs its own quickScan.
        if (iBFPermissionUtil.bluetoothScannerPermissionsGranted(context)) {
            scanningManagers.forEach {
                it.quickScan()
            }
        }
    }
    /**
     * Returns true as soon as one manager needs scanning; false for an empty manager list.
     */
    fun managersRequiresScanning(): Boolean {
        scanningManagers.forEach {
            if (it.currentlyRequiresScanning()) {
                return true
            }
        }
        return false
    }

    /**
     * return@forEach skips only the manager that is mid-update and moves on to the next one. Hubs
     * always try the last hub; beacons try only when readyForAutoConnection is true.
     */
    fun runAutoConnectionTask() {
        scanningManagers.forEach {
            if (it.isFirmwareUpdateInProgress()) {
                return@forEach
            }
            if (it == mhubManager) {
                mhubManager.tryAutomaticallyConnectToLastMHub()
            } else if (it == sBeaconManager && readyForAutoConnection) {
                sBeaconManager.tryAutomaticallyConnectToBeacons()
            }
        }
    }

    /**
     * Peripherals already in the adapter's bonded set get a direct connect. All others, including
     * every case where BLUETOOTH_CONNECT is missing on Android 12+, go through the central's
     * auto-connect path.
     */
    fun connectPeripheral(
        peripheral: BluetoothPeripheral,
        peripheralCallback: BluetoothPeripheralCallback
    ) {
        if (isPeripheralBondedAlready(peripheral.address)) {
            defaultConnectPeripheral(peripheral, peripheralCallback)
        } else {
            autoConnectPeripheral(peripheral, peripheralCallback)
        }

    }

    /**
     * Only the beacon manager reports status, and only if preferences made it a required manager.
     */
    fun runPeriodicInRangeStatusUpdates() {
        scanningManagers.forEach {
            if (it == sBeaconManager) {
                sBeaconManager.notifyCurrentConnectedBeaconStatus()
            }
        }
    }

    fun runFirmwareUpdate() {
        scanningManagers.forEach {
            it.startFirmwareUpdate()
        }
    }

    fun onFirmwareUpdateCompleted(successfully: Boolean) {
        scanningManagers.forEach {
            it.onFirmwareUpdateFinished()
        }
    }

    /**
     * Pausing is refused while any manager still requires scanning. The managers are not told
     * about a pause, unlike stop.
     */
    fun pause() {
        if (iBFPermissionUtil.bluetoothScannerPermissionsGranted(context).not()) {
            return
        }
        if (scannerState == ScannerState.PAUSED) {
            return
        }
        var canPause = true
        scanningManagers.forEach {
            if (it.currentlyRequiresScanning()) {
                canPause = false
            }
        }
        if (!canPause) {
            return
        }
        Timber.i("Pausing SCPBluetoothScanner Manager")
        scannerState = ScannerState.PAUSED
        central.stopScan()
    }

    fun stop() {
        if (iBFPermissionUtil.bluetoothScannerPermissionsGranted(context).not()) {
            return
        }
        if (scannerState == ScannerState.STOPPED) {
            return
        }
        Timber.i("Stopping SCPBluetoothScanner Manager")
        // The state must be STOPPED before callStopScanWithCallback runs, because that method only
        // notifies managers when the state is STOPPED.
        scannerState = ScannerState.STOPPED
        callStopScanWithCallback()
    }

    /**
     * Stops scanning now and checks again 5000 ms later on handler. If something else started a
     * scan in the meantime, no second scan is started.
     */
    fun restart() {
        if (iBFPermissionUtil.bluetoothScannerPermissionsGranted(context).not()) {
            return
        }
        central.stopScan()
        Timber.i("Restarting SCPBluetoothScanner Manager")
        handler.postDelayed({
            if (!isCurrentlyScanning()) {
                central.startPairingPopupHack()
                central.scanForPeripherals()
            } else {
                Timber.i("SCPBluetoothScanner Manager is still scanning, no restart necessary")
            }
        }, 5000)
    }

    fun logout() {
        scanningManagers.forEach {
            it.logout()
        }
    }

    /**
     * After close, INSTANCE is cleared so the next createInstance builds a fresh manager with new
     * receivers.
     */
    fun destroy() {
        scanningManagers.forEach {
            it.onClose()
        }
        central.close()
        removeReceivers()
        INSTANCE = null
    }

    /**
     * Returns after logging if the stored preference parses to null or Uri.EMPTY. Otherwise the
     * device and file go to DfuService.start.
     */
    fun loadFirmwareFileToDevice(device: BluetoothPeripheral) {
        val uri = getFirmwareFileUri()
        if (uri == null || Uri.EMPTY == uri) {
            Timber.e("Trying to update firmware, but file parsing failed")
            return
        }
        DfuService.start(context, device, uri)
    }

    fun defaultConnectPeripheral(
        peripheral: BluetoothPeripheral,
        peripheralCallback: BluetoothPeripheralCallback
    ) {
        // The adapter check comes before the permission check. Both fail silently to callers,
        // apart from a log line for the adapter.
        if (!isReadyToDoConnection()) {
            return
        }
        if (iBFPermissionUtil.bluetoothScannerPermissionsGranted(context).not()) {
            return
        }
        Timber.i("Default connect peripheral")
        central.connectPeripheral(peripheral, peripheralCallback)
    }

    fun autoConnectPeripheral(
        peripheral: BluetoothPeripheral,
        peripheralCallback: BluetoothPeripheralCallback
    ) {
        if (!isReadyToDoConnection()) {
            return
        }
        if (iBFPermissionUtil.bluetoothScannerPermissionsGranted(context).not()) {
            return
        }
        Timber.i("Auto connect peripheral")
        central.autoConnectPeripheral(peripheral, peripheralCallback)
    }

    /**
     * Names map to the shared manager instances in preference order. Unknown names are ignored, a
     * repeated name adds the same manager twice, and no names leaves the list empty, so no manager
     * receives events.
     */
    private fun getRequiredManagers(): List<SCPBluetoothScannerContract> {
        val requiredManagers = mutableListOf<SCPBluetoothScannerContract>()
        iBFPrefUtil.getInstance(context).requiredBluetoothManagers.forEach {
            when (it) {
                "SBeaconManager" -> {
                    requiredManagers.add(sBeaconManager)
                }
                "MHubManager" -> {
                    requiredManagers.add(mhubManager)
                }
            }
        }
        return requiredManagers.toList()
    }


    /**
     * Stops the scan for any state but calls onScannerStopped only when the state is STOPPED,
     * which today happens only through stop().
     */
    private fun callStopScanWithCallback() {
        if (iBFPermissionUtil.bluetoothScannerPermissionsGranted(context).not()) {
            return
        }
        central.stopScan()
        if (scannerState == ScannerState.STOPPED) {
            scanningManagers.forEach {
                it.onScannerStopped()
            }
        }
    }


    private fun removeReceivers() {
        // Both unregistrations share one try, so an IllegalArgumentException from the hub receiver
        // skips requirementVerifierUtil.removeReceivers().
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mhubManager.mHubRequestReceiver)
            requirementVerifierUtil.removeReceivers()
        } catch (e: IllegalArgumentException) {
            Timber.i("Trying to unregister adapterStateReceiver: %s", e.localizedMessage)
        }
    }

    /**
     * Case-insensitive substring test, e.g. "Beacon_dfu" gives true and "Beacon" gives false.
     */
    fun isDFUDevice(deviceName: String): Boolean {
        return deviceName.contains("DFU", true)
    }

    fun getFirmwareFileUri(): Uri {
        return Uri.parse(iBFPrefUtil.getInstance(context).firmwareFileUriString)
    }

    fun getDeviceType(address: String): DeviceType {
        // Holds the lock on mHubProcesses while reading it. Hub lists are checked before beacon
        // lists, so an address in both, e.g. a hub process and a valid beacon, gives MHUB. A
        // device in neither gives UNKNOWN.
        return synchronized(mhubManager.mHubProcesses) {
            var isMHubDevice =
                mhubManager.mHubProcesses.any { mHubItem -> mHubItem.peripheralAddress == address }
            if (!isMHubDevice && mhubManager.allMhubs != null) {
                Timber.i("Checking All MHubs")
                isMHubDevice = mhubManager.allMhubs!!.any { mHubItem -> mHubItem.peripheralAddress == address }
            }
            var isSBeaconDevice =
                sBeaconManager.devicesWaitingToBeConnected.any { (bluetoothDevice) -> bluetoothDevice.address == address }
            if (!isSBeaconDevice) {
                isSBeaconDevice =
                    sBeaconManager.allValidSBeacons().any { validBeacon -> validBeacon.macAddress == address }
            }
            when {
                isMHubDevice -> DeviceType.MHUB
                isSBeaconDevice -> DeviceType.SBEACON
                else -> {
                    Timber.i("UNKNOWN DEVICE TYPE")
                    DeviceType.UNKNOWN
                }
            }
        }
    }

    fun isPeripheralBondedAlready(peripheralAddress: String?): Boolean {
        // On Android 12 (S) and up, reading bondedDevices needs BLUETOOTH_CONNECT, so without it
        // the answer is false. A null address never matches, so it also gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                Timber.e("We're missing BLUETOOTH_CONNECT permission. isPeripheralBondedAlready returns false by default")
                return false
            }
            Timber.i("Android 12 checking bonding state")
        } else {
            Timber.i("Android 11 checking bonding state")
        }
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bondedDevices.forEach {
            if (it.address == peripheralAddress) {
                return true
            }
        }
        return false
    }

    fun isDeviceConnectedAlready(peripheralAddress: String): Boolean {
        // Logs the connected addresses only when the list isn't empty, then does a linear match on
        // the address.
        central.connectedPeripherals.map { it.address }.let {
            if (it.isNotEmpty()) {
                Timber.i("Connected Devices currently: ${it.joinToString(", ")}")
            }
        }

        central.connectedPeripherals.forEach {
            if(it.address == peripheralAddress){
                return true
            }
        }
        return false
    }

    fun connectedDevices():List<BluetoothPeripheral>{
        return central.connectedPeripherals
    }

    fun retrieveConnectedDeviceDate(peripheralAddress: String): Long {
        // UNKNOWN devices yield 0L rather than a date.
        return when (getDeviceType(peripheralAddress)) {
            DeviceType.MHUB -> mhubManager.retrieveDeviceFirmwareDate(peripheralAddress)
            DeviceType.SBEACON -> sBeaconManager.retrieveDeviceFirmwareDate(peripheralAddress)
            else -> 0L
        }
    }

    fun onClearBondingInformation(peripheral: BluetoothPeripheral) {
        Timber.d("Clearing bonding information! Address: %s", peripheral.address)
        CommandUtils.clearDeviceBondingInformation(peripheral)
    }

    /**
     * Creates the list on first use. The same listener can be added twice, and removeCallback
     * removes one occurrence per call.
     */
    fun addCallback(listener: SCPPeripheralCallback) {
        if (scpPeripheralCallbackListeners == null) {
            scpPeripheralCallbackListeners = ArrayList()
        }
        scpPeripheralCallbackListeners?.add(listener)
    }

    fun removeCallback(listener: SCPPeripheralCallback) {
        scpPeripheralCallbackListeners?.remove(listener)
    }

    fun createBondWithDevice(peripheral: BluetoothPeripheral?) {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (!bluetoothAdapter.isEnabled) {
            Timber.d("Skipping bonding with device: ${peripheral?.address}")
            return
        }

        // Already-bonded devices set bondingNotificationShown so no bonding prompt appears.
        // Otherwise stale bond data is cleared and the PIN is looked up before deciding. If the
        // process is at least STARTED (in the foreground), the activity opens and the bond starts
        // at once. In the background only the full-screen notification is posted, and this method
        // does not call createBond.
        peripheral?.let {
            if (isPeripheralBondedAlready(it.address)) {
                Timber.d("We are already bonded to: ${it.address}")
                bondingNotificationShown = true
                return@createBondWithDevice
            }

            onClearBondingInformation(it)
            bondingNotificationShown = false
            val beaconPin = SCPBeaconUtils.getBeaconBondingPin(it.address)

            Timber.d("Bonding state: $bondingState, Peripheral address: ${it.address}")

            if (bondingState == BondingState.NOT_BONDING) {
                val defaultLifecycleOwner = ProcessLifecycleOwner.get()
                val currentLifecycleState = defaultLifecycleOwner.lifecycle.currentState
                val switchToBondingActivity = currentLifecycleState.isAtLeast(Lifecycle.State.STARTED);
                onBondingResult.postValue(BondingResult.UNKNOWN)
                deviceToBeBonded = peripheral
                if (switchToBondingActivity) {
                    showBondingCallActivity(beaconPin)
                    createBond(it, beaconPin)
                } else {
                    showBondingDetailsNotification(beaconPin)
                }
            } else {
                Timber.d("Skipping bonding as we haven't received result from previous bond")
            }
        }
    }

    /**
     * The PIN is registered before createBond so the central can answer the pairing request. The
     * timeout timer runs only if createBond reported true.
     */
    fun createBond(peripheral: BluetoothPeripheral, pin: String) {
        if (bondingState == BondingState.BONDING) {
            Timber.d("Skipping bonding as we haven't received result from previous bond")
            return
        }
        setPinForDevice(peripheral, pin)

        val isBonding = peripheral.createBond()
        Timber.d("createBondStatus - $isBonding")
        if (isBonding) {
            resetBondingTimeoutTimer()
        }
    }

    private fun setPinForDevice(peripheral: BluetoothPeripheral, pin: String) {
        Timber.i("Devices PIN: <hidden>")
        // Manufacturer matching is case-insensitive against "HUAWEI". On those phones no PIN is
        // handed to the central; the PIN reaches the user only through the activity or
        // notification extra.
        val requiresDeviceNotifications =
            devicesThatHaveToBondForeground().any { it.equals(Build.MANUFACTURER, false) }
        if (!requiresDeviceNotifications) {
            val result = central.setPinCodeForPeripheral(peripheral.address, pin)
            Timber.i("Setting pin code for peripheral: <hidden>, status: $result")
        }
    }


    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity. SINGLE_TOP reuses
     * an activity already on top instead of stacking a second one.
     */
    private fun getBondingCallIntent(pin: String): Intent {
        val showBondingActivityIntent = Intent(context, BondingCallActivity::class.java)
        showBondingActivityIntent.putExtra("EXTRA_PIN_CODE", pin)
        showBondingActivityIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        return showBondingActivityIntent
    }

    private fun showBondingCallActivity(pin: String) {
        val showBondingActivityIntent = getBondingCallIntent(pin)
        context.startActivity(showBondingActivityIntent)
    }

    private fun devicesThatHaveToBondForeground(): List<String> {
        return listOf(HUAWEI_PHONE)
    }

    /**
     * Cancelling first gives each new bond attempt a full 30-second window instead of the leftover
     * time of an earlier attempt.
     */
    private fun resetBondingTimeoutTimer() {
        stopBondingTimeoutTimer()
        startBondingTimeoutTimer()
    }

    private fun startBondingTimeoutTimer() {
        if (!bondingTimeoutTimerStarted) {
            Timber.i("Starting bonding timeout timer")
            bondingTimeoutTimer.start()
        }
    }

    fun stopBondingTimeoutTimer() {
        if (bondingTimeoutTimerStarted) {
            Timber.i("Stopping bonding timeout timer")
            bondingTimeoutTimer.cancel()
            bondingTimeoutTimerStarted = false
        }
    }


    /**
     * Counts 30000 ms in 1000 ms steps. A timeout fails the attempt only if bondingState is still
     * BONDING when it fires.
     */
    private val bondingTimeoutTimer: CountDownTimer =
        object : CountDownTimer(BONDING_TIMER_IN_MILLIS, BONDING_TIMER_STEP_IN_MILLIS) {
            override fun onTick(millisUntilFinished: Long) {
                bondingTimeoutTimerStarted = true
            }

            override fun onFinish() {
                Timber.i("bonding timeout timer finished")
                bondingTimeoutTimerStarted = false
                if (bondingState == BondingState.BONDING) {
                    Timber.i("bonding timed out - reset bonding state")
                    bondingState = BondingState.NOT_BONDING
                    onBondingResult.postValue(BondingResult.FAILED)
                }
            }
        }


    fun isHuaweiPhone(): Boolean {
        return Build.MANUFACTURER.equals(HUAWEI_PHONE, ignoreCase = true);
    }

    fun isCurrentlyScanning(): Boolean {
        return central.isScanning
    }

    /**
     * Unlike createBondWithDevice, this check handles a null default adapter as well as a disabled
     * one.
     */
    private fun isReadyToDoConnection(): Boolean {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
            Timber.i("Skipping connection as bluetooth is off")
            return false
        }
        return true
    }


    private fun createBondingDeviceNotificationChannel() {
        // Channels exist only from Android 8 (O). The name and description both reuse the ID
        // string, and creating it on each construction reuses the existing channel with that ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                BONDING_CHANNEL_ID,
                BONDING_CHANNEL_ID,
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.description = BONDING_CHANNEL_ID
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun showBondingDetailsNotification(pin: String) {

        Timber.i("Bonding notification shown: ${bondingNotificationShown} (false means to show notification)")
        // Keeps one prompt per attempt; the flag is cleared only by a new bond attempt, a success
        // notification or deleteNotification.
        if (bondingNotificationShown) {
            return
        }
        val notificationTitle =
            context.getString(R.string.bonding_notification_title)
        val bondingNotificationMessage =
            String.format(context.getString(R.string.bonding_notification_message), pin)

        val showBondingActivityIntent = getBondingCallIntent(pin)
        showBondingActivityIntent.putExtra("EXTRA_OPENED_FROM_NOTIFICATION", true)

        // FLAG_IMMUTABLE is added from Android 11 (R) up. FLAG_CANCEL_CURRENT replaces any earlier
        // pending intent, so the newest PIN extra is the one delivered.
        val flag: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else PendingIntent.FLAG_CANCEL_CURRENT

        val showBondingActivityPendingIntent: PendingIntent =
            PendingIntent.getActivity(
                context,
                0,
                showBondingActivityIntent,
                flag
            )


        // The second setPriority overrides the first, leaving PRIORITY_MAX. The full-screen intent
        // opens BondingCallActivity, and autoCancel false keeps the notification after a tap.
        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(context, BONDING_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(notificationTitle)
                .setContentText(bondingNotificationMessage)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setFullScreenIntent(showBondingActivityPendingIntent, true)
                .setOnlyAlertOnce(true)
                .setAutoCancel(false)

        val notificationManager =
            NotificationManagerCompat.from(context)
        notificationManager.notify(BONDING_NOTIFICATION_ID, builder.build())
        bondingNotificationShown = true
    }

    /**
     * Reuses BONDING_NOTIFICATION_ID, so it replaces the PIN notification, and resets the flag so
     * a later attempt can prompt again.
     */
    fun showBondingSuccessNotification() {
        bondingNotificationShown = false
        val notificationTitle =
            context.getString(R.string.bonding_success_title)
        val bondingNotificationMessage =
            context.getString(R.string.bonding_success_message)

        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(context, BONDING_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(notificationTitle)
                .setContentText(bondingNotificationMessage)
                .setAutoCancel(true)

        val notificationManager =
            NotificationManagerCompat.from(context)
        notificationManager.notify(BONDING_NOTIFICATION_ID, builder.build())
    }

    /**
     * Cancels by the shared ID, removing either the PIN or the success notification.
     */
    fun deleteNotification() {
        bondingNotificationShown = false;
        val manager: NotificationManager =
            context.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(BONDING_NOTIFICATION_ID)

    }

    companion object {

        private val TAG = SCPBluetoothScannerManager::class.java.simpleName

        private val HUAWEI_PHONE = "HUAWEI"

        private val BONDING_CHANNEL_ID = "BONDING_CHANNEL_ID"
        private val BONDING_NOTIFICATION_ID = 10101

        /**
         * 30000 ms total and 1000 ms per tick, read once when bondingTimeoutTimer is constructed.
         */
        private var BONDING_TIMER_IN_MILLIS = TimeUnit.SECONDS.toMillis(30)
        private var BONDING_TIMER_STEP_IN_MILLIS = TimeUnit.SECONDS.toMillis(1)

        @Volatile
        private var INSTANCE: SCPBluetoothScannerManager? = null

        @JvmStatic
        fun createInstance(smartDriveHelper: SDHelper, context: Context): SCPBluetoothScannerManager {
            // The first call wins: once INSTANCE is set, later calls return it and ignore their
            // context and helper arguments until destroy clears it.
            if (INSTANCE == null) {
                synchronized(this) {
                    val instance =
                        SCPBluetoothScannerManager(
                            context, smartDriveHelper
                        )
                    INSTANCE = instance
                }
            }
            return INSTANCE!!
        }


        @JvmStatic
        fun createInstance(context: Context): SCPBluetoothScannerManager {
            if (INSTANCE == null) {
                synchronized(this) {
                    val instance =
                        SCPBluetoothScannerManager(
                            context
                        )
                    INSTANCE = instance
                }
            }
            return INSTANCE!!
        }

        @JvmStatic
        fun retrieveInstance(): SCPBluetoothScannerManager? {
            // Returns null, with an error log, until one of the createInstance overloads has run
            // or after destroy.
            if (INSTANCE == null) {
                Timber.e("Retrieving SCPBluetoothScannerManager failed - null. Make sure that Service context is passed and SCPBluetoothScannerManager is initialized before usage.")
            }
            return INSTANCE
        }
    }

}

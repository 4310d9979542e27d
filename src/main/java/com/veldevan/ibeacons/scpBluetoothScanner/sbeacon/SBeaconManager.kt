/*
 * Recognises one family of BLE beacons in scan results, records them in the local beacon database,
 * connects to and bonds with the paired "my car" beacon, and passes its trip status, connection
 * state and characteristic values on to smartDriveHelper, listeners and characteristicsUtils. Scan
 * results enter through onSCPPeripheralDiscovered and onSBeaconRecognized, which fill
 * discoveredPeripherals and devicesWaitingToBeConnected. activateBeacon,
 * tryAutomaticallyConnectToBeacons and doManualConnection then connect using the shared
 * peripheralCallback. After service discovery, retrieveCharacteristics subscribes to the needed
 * characteristics and starts a periodic trip-status read on baseScanner.handler. Connection
 * outcomes come back through the public onSBeacon* handlers, which clear the waiting entry,
 * refresh myCarBeaconIsConnected and may retry once through instantReconnectRequired.
 */
package com.veldevan.ibeacons.scpBluetoothScanner.sbeacon

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser
import com.neovisionaries.bluetooth.ble.advertising.ADStructure
import com.veldevan.common.models.SDBeacon
import com.veldevan.common.models.TripStatus
import com.veldevan.ibeacons.R
import com.veldevan.ibeacons.db.IBDatabaseHelper
import com.veldevan.ibeacons.model.SBeaconByteBuffer
import com.veldevan.ibeacons.model.ScpBeacon
import com.veldevan.ibeacons.scpBluetoothScanner.SCPBluetoothScannerContract
import com.veldevan.ibeacons.scpBluetoothScanner.SCPBluetoothScannerManager
import com.veldevan.ibeacons.scpBluetoothScanner.common.CHARACTERISTIC_FIRMWARE_DATE
import com.veldevan.ibeacons.scpBluetoothScanner.common.CommandUtils
import com.veldevan.ibeacons.scpBluetoothScanner.common.iBFPermissionUtil
import com.welie.blessed.BluetoothBytesParser
import com.welie.blessed.BluetoothPeripheral
import com.welie.blessed.BluetoothPeripheralCallback
import com.welie.blessed.ConnectionState
import com.welie.blessed.GattStatus
import com.welie.blessed.ScanFailure
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Keeps no Bluetooth stack of its own: scanning, connecting and bonding all go through baseScanner
 * and its central. The class's own state lives in the mutable fields below and in
 * IBDatabaseHelper.
 */
class SBeaconManager(private val baseScanner: SCPBluetoothScannerManager) : SCPBluetoothScannerContract {

    companion object {
        /**
         * Delay after which quickScan pauses the scanner that it started.
         */
        private const val QUICK_SCAN_PERIOD = 10 * 1000L
        private val TWO_MINUTE_THRESHOLD = TimeUnit.MINUTES.toMillis(2)
        /**
         * Delay between periodic reads of the trip-status characteristic in
         * periodicTripStatusRunnable and startPeriodicTripStartRunnable.
         */
        private const val PERIODIC_TRIP_STATUS_CHECK_INTERVAL = 30 * 1000L

        /**
         * These constants are matched by value in onCharacteristicUpdate and
         * retrieveCharacteristics to route each characteristic to its handler.
         */
        private val UUID_STATUS: UUID = UUID.fromString("10d10005-03b4-3586-42c3-3639955b9c3b")
        private val UUID_COMMAND: UUID = UUID.fromString("10d10004-03b4-3586-42c3-3639955b9c3b")
        private val UUID_TIMESTAMP: UUID = UUID.fromString("10d10003-03b4-3586-42c3-3639955b9c3b")
        private val UUID_BATTERY: UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
        private val UUID_EMERGENCY_BUTTON: UUID = UUID.fromString("00001526-1212-efde-1523-785feabcd123")
        /**
         * The getter parses CHARACTERISTIC_FIRMWARE_DATE again on every access, so each access
         * gives a new UUID instance. The `when` in onCharacteristicUpdate still matches because
         * UUID equality compares values.
         */
        private val UUID_FIRMWARE_DATE: UUID
            get() = UUID.fromString(CHARACTERISTIC_FIRMWARE_DATE)
    }

    /**
     * Set only by start() and stop(), and reported by currentlyRequiresScanning. quickScan starts
     * and pauses the scanner without touching this flag.
     */
    private var scanningIsRequired: Boolean = false

    /**
     * Receives decoded characteristic values from peripheralCallback. It is cleared in onClose.
     */
    private val characteristicsUtils: SBeaconCharacteristicsUtils = SBeaconCharacteristicsUtils(baseScanner)

    /**
     * isFirmwareUpdateInProgress is defined as this list being non-empty. startFirmwareUpdate adds
     * at most one entry per address, and onFirmwareUpdateFinished empties the list.
     */
    var devicesWaitingToUpdateFirmware = arrayListOf<BluetoothPeripheral>()
    /**
     * Each entry pairs a scanned peripheral with its database beacon. onSBeaconRecognized skips
     * beacons whose minorId is already queued, activateBeacon appends, and
     * onConnectionResponseReceived removes the entry for an address once a connection outcome
     * arrives.
     */
    var devicesWaitingToBeConnected = arrayListOf<Pair<BluetoothPeripheral, ScpBeacon>>()

    /**
     * Starts false. All writes use postValue, so observers see the change later on the main
     * thread, and `.value` still shows the old value until that happens.
     */
    private val _myCarBeaconIsConnected = MutableLiveData(false)
    val myCarBeaconIsConnected: LiveData<Boolean> get() = _myCarBeaconIsConnected

    /**
     * Holds at most one peripheral per address, and onSBeaconRecognized replaces it with the
     * latest scanned object. retrievePeripheralByAddress uses it as a fallback for peripherals
     * that are not bonded.
     */
    private var discoveredPeripherals = arrayListOf<BluetoothPeripheral>()

    /**
     * Once true, it makes quickScan return early unless a firmware update is in progress. Nothing
     * here resets it.
     */
    private var isQuickScanDone = false

    /**
     * Set when activateBeacon starts a direct connection and cleared by any connection outcome.
     * While it is true, onSBeaconRecognized queues no further beacons.
     */
    private var isWaitingForConnectionResponse = false

    /**
     * Set when doManualConnection cancels a peripheral stuck in CONNECTING. doInstantReconnection
     * consumes it once, and onClose and logout clear it so that the disconnects they cause do not
     * trigger a retry.
     */
    private var instantReconnectRequired = false

    /**
     * Holds the most recently discovered status characteristic. It is shared by all peripherals:
     * the periodic runnable reads this same object on every connected beacon.
     */
    private var tripStatusCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * Brings the LiveData into line with the actual connection state before any callback arrives.
     */
    override fun initialize() {
        updateMyCarConnectionStatus()
    }

    override fun currentlyRequiresScanning(): Boolean {
        return scanningIsRequired
    }

    /**
     * The quick scan is needed if a paired beacon has no stored MAC and nothing has been scanned
     * yet, or if a firmware update is queued. With no update queued, the early return limits the
     * scan to one run per instance. During an update, every call starts the scanner again and
     * schedules another pause 10 s later.
     */
    override fun quickScan() {
        val atLeast1SBeaconMacAddressNotSaved = allValidSBeacons().find { it.macAddress.isNullOrBlank() } != null
        val needToDoQuickScan = (atLeast1SBeaconMacAddressNotSaved && discoveredPeripherals.isEmpty()) ||
                isFirmwareUpdateInProgress()
        Timber.i("Need to do quick scan - $needToDoQuickScan")
        if (!isFirmwareUpdateInProgress() && isQuickScanDone) {
            return
        }
        if (needToDoQuickScan) {
            Timber.i("Doing quick 10 seconds scan.")
            isQuickScanDone = true
            baseScanner.start()
            // The pause is posted on the main looper and is never cancelled, so it runs even if
            // scanning was started again in the meantime.
            Handler(Looper.getMainLooper()).postDelayed({
                Timber.i("Quick scan finished for SBeacons.")
                baseScanner.pause()
            }, QUICK_SCAN_PERIOD)
        }
    }

    /**
     * Only the first connected paired beacon is handled, even if several are connected. Its
     * peripheral is queued once by address, but the firmware-mode command is sent on every call.
     * If no peripheral resolves, nothing is queued and no update counts as in progress.
     */
    override fun startFirmwareUpdate() {
        val connectedSBeaconPeripheral = allValidSBeacons().filter { isSBeaconConnected(it) }
        if (connectedSBeaconPeripheral.isNotEmpty()) {
            val peripheralByAddress = retrievePeripheralByAddress(connectedSBeaconPeripheral.first().macAddress)
            peripheralByAddress?.let {
                if (devicesWaitingToUpdateFirmware.firstOrNull { device -> device.address == peripheralByAddress.address } == null) {
                    devicesWaitingToUpdateFirmware.add(it)
                }
                CommandUtils.activateSBeaconFirmwareMode(it)
            }
        }
    }

    /**
     * The DFU name check and the beacon match both sit inside the loop over AD structures. A
     * record with three structures therefore calls onSBeaconFirmwareUpdate three times, and calls
     * onSBeaconRecognized once per matching structure. A missing device name becomes "".
     */
    override fun onSCPPeripheralDiscovered(
        peripheral: BluetoothPeripheral,
        scanResult: ScanResult
    ) {
        val scanRecordBytes = scanResult.scanRecord?.bytes
        if (scanRecordBytes != null) {
            val adstructures: MutableList<ADStructure> =
                ADPayloadParser.getInstance().parse(scanRecordBytes)
            if (adstructures.isNotEmpty()) {
                for (adStructure in adstructures) {
                    val name = scanResult.scanRecord?.deviceName ?: ""
                    if (baseScanner.isDFUDevice(name))
                        onSBeaconFirmwareUpdate(peripheral)
                    if (SCPBeaconUtils.isScopeLogisticsBeacon(adStructure)) {
                        val beacon = ScopeLogisticsBeacon()
                        // The beacon is parsed from the full scan record, not from the matching
                        // structure alone.
                        beacon.parse(scanRecordBytes)
                        Timber.i("Scope Logistics Beacon detected (MAC: ${peripheral.address}), Beacon after parsing (MinorID: ${beacon.minor})")
                        onSBeaconRecognized(peripheral, beacon)
                    }
                }
            }
        }
    }

    override fun onClose() {
        // The flag is cleared before disconnecting so that the resulting disconnect or failure
        // callbacks do not pass through doInstantReconnection and reconnect.
        instantReconnectRequired = false
        allValidSBeacons().forEach { beacon ->
            if (isSBeaconConnected(beacon)) {
                disconnectFromBeacon(beacon)
            }
        }
        characteristicsUtils.clear()

        baseScanner.stopBondingTimeoutTimer()
    }

    /**
     * Does the same disconnect as onClose but keeps characteristicsUtils and the bonding timer as
     * they are.
     */
    override fun logout() {
        instantReconnectRequired = false
        allValidSBeacons().forEach { beacon ->
            if (isSBeaconConnected(beacon)) {
                disconnectFromBeacon(beacon)
            }
        }
    }

    /**
     * Rescans only when a device is queued. Because an update is then in progress, quickScan's
     * once-only guard does not block this call.
     */
    override fun onFirmwareUpdate() {
        if (devicesWaitingToUpdateFirmware.isNotEmpty()) {
            quickScan()
        }
    }

    override fun onFirmwareUpdateFinished() {
        // Emptying the list ends the in-progress state, which restores quickScan's once-only guard
        // and allows instant reconnection again.
        devicesWaitingToUpdateFirmware.clear()
    }

    override fun isFirmwareUpdateInProgress(): Boolean {
        return devicesWaitingToUpdateFirmware.isNotEmpty()
    }

    override fun onScannerStarted() {

    }

    override fun onScannerStopped() {

    }

    override fun onScannerFailed(scanFailure: ScanFailure) {

    }

    /**
     * Sends the incident trigger to every connected paired beacon whose peripheral can be
     * resolved. Beacons that are not connected are skipped without a log message.
     */
    fun mockIncidentEvent() {
        Timber.i("Triggering incident event..")
        allValidSBeacons().forEach { beacon ->
            if (isSBeaconConnected(beacon)) {
                retrievePeripheralByAddress(beacon.macAddress)?.let {
                    CommandUtils.triggerIncidentEvent(it)
                }
            }
        }
    }

    /**
     * A beacon with no MAC is always reported as not connected. Otherwise the answer comes from
     * baseScanner's record of connected devices.
     */
    fun isSBeaconConnected(beacon: ScpBeacon): Boolean {
        return if (beacon.macAddress == null) {
            Timber.i("isSBeaconConnected: macAddress was null")
            false
        } else
            baseScanner.isDeviceConnectedAlready(beacon.macAddress!!)
    }

    /**
     * Without scanner permissions it does nothing. If any paired beacon is connected, it only
     * starts bonding with the first connected one and makes no other connection. Otherwise it
     * tries doManualConnection on every paired beacon that has a MAC, is not connected and
     * resolves to a peripheral.
     */
    fun tryAutomaticallyConnectToBeacons() {
        val allValidSBeacons = allValidSBeacons()
        val allSBeacons = allSBeacons()
        val hasBluetoothScannerPermissionsToScan =
            iBFPermissionUtil.bluetoothScannerPermissionsGranted(baseScanner.context)

        if(!hasBluetoothScannerPermissionsToScan) {
            Timber.e("tryAutomaticallyConnectToBeacons canceled - missing important permissions")
            return
        }
        Timber.i("tryAutomaticallyConnectToBeacons (called periodically), all SBeacons: ${allValidSBeacons.size}, not paired beacons: ${allSBeacons.size}")
        // These strings are built only for the log lines below. Each MAC is preceded by a space
        // and followed by ", ".
        var connectedAllBeacons = ""
        allSBeacons.forEach {
            connectedAllBeacons += " ${it.macAddress}, "
        }
        var connectedBeacons = ""
        allValidSBeacons.forEach {
            connectedBeacons += " ${it.macAddress}, "
        }
        Timber.i("tryAutomaticallyConnectToBeacons all paired SBeacons: $connectedBeacons")
        Timber.i("tryAutomaticallyConnectToBeacons all SBeacons: $connectedAllBeacons")
        if (allValidSBeacons.isNotEmpty()) {
            val connectedBeacon = allValidSBeacons.filter {
                isSBeaconConnected(it)
            }
            if (connectedBeacon.isNotEmpty()) {
                val beacon = connectedBeacon.first()
                if (isSBeaconConnected(beacon))
                    createBondWithDevice(beacon)
                Timber.i("We're currently connected to: ${beacon.macAddress}, total connected beacons: ${connectedBeacon.size}")
            } else {
                allValidSBeacons.forEach { beacon ->
                    Timber.i("paired: ${beacon.paired}, macAddress: ${beacon.macAddress}, isConnected: ${isSBeaconConnected(beacon)}")
                    if (beacon.paired && beacon.macAddress != null && !isSBeaconConnected(beacon)) {
                        val beaconPeripheral = retrievePeripheralByAddress(beacon.macAddress)
                        if (beaconPeripheral != null)
                            doManualConnection(beacon, beaconPeripheral)
                    }
                }
            }
        }
    }

    /**
     * Notifies once for each paired my-car beacon with a MAC that is either connected or in range.
     * Several such beacons give several notifications.
     */
    fun notifyCurrentMyCarStatus() {
        allValidSBeacons().forEach { beacon ->
            if (beacon.paired) {
                if (beacon.isMyCar()) {
                    if (beacon.macAddress != null) {
                        if (isSBeaconConnected(beacon) || beacon.isInRange()) {
                            baseScanner.smartDriveHelper?.notifyMyCarDetected(beacon.subscriptionUnitSerialNumber)
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports the same beacons that notifyCurrentMyCarStatus would notify. The range sent is the
     * value already stored, because the RSSI read requested below finishes later in
     * onReadRemoteRssi, which writes the new range to the database.
     */
    fun notifyCurrentConnectedBeaconStatus() {
        val connectedBeacons = arrayListOf<SDBeacon>()
        allValidSBeacons().forEach { beacon ->
            if (beacon.paired) {
                if (beacon.isMyCar()) {
                    if (beacon.macAddress != null) {
                        if (isSBeaconConnected(beacon) || beacon.isInRange()) {
                            connectedBeacons.add(
                                SDBeacon(
                                    beacon.subscriptionUnitSerialNumber,
                                    beacon.minorId,
                                    beacon.majorId,
                                    beacon.range
                                )
                            )
                            retrievePeripheralByAddress(beacon.macAddress)?.readRemoteRssi()
                        }
                    }
                }
            }
        }
        baseScanner.smartDriveHelper?.sendCurrentMyVehicleBeacons(connectedBeacons)
    }

    /**
     * Only peripherals currently in central's connected list are cancelled. For any other beacon
     * this does nothing.
     */
    fun disconnectFromBeacon(beacon: ScpBeacon) {
        baseScanner.central.connectedPeripherals.firstOrNull { peripheral ->
            peripheral.address == beacon.macAddress
        }?.cancelConnection()
    }

    private fun doManualConnection(beacon: ScpBeacon, peripheral: BluetoothPeripheral) {
        // Computed before the state checks. It only matters if neither CONNECTING nor
        // DISCONNECTING returns early.
        val peripheralAlreadyConnected = baseScanner.central.connectedPeripherals.find { it.address == peripheral.address } != null
        Timber.i("Peripheral state: ${peripheral.state}, already bonded: ${baseScanner.isPeripheralBondedAlready(peripheral.address)}")
        when {
            /* STATE_CONNECTING means that we are now trying to create connection so we should wait
            for either connected or disconnected state and then try to automatically reconnect */
            peripheral.state == ConnectionState.CONNECTING -> {
                // When the outcome of this cancel reaches onSBeaconConnectionFailed or
                // onSBeaconDisconnected, doInstantReconnection sees the flag and runs
                // tryAutomaticallyConnectToBeacons once more.
                instantReconnectRequired = true
                Timber.i("canceling connection while in STATE_CONNECTING")
                baseScanner.central.cancelConnection(peripheral)
                return
            }
            peripheral.state == ConnectionState.DISCONNECTING -> {
                Timber.i("Peripheral got stuck into state: ${peripheral.state}. Removing it from discoveredPeripherals list.")
                // Removing the peripheral makes later lookups skip this object and fall back to
                // central.getPeripheral. This state sets no reconnect flag.
                discoveredPeripherals.remove(peripheral)
                baseScanner.central.cancelConnection(peripheral)
                return
            }
        }
        if (!peripheralAlreadyConnected) {
            // The phone-specific branch checks Bluetooth and the my-car condition in
            // isReadyToDoConnection and stops scanning first. The default branch checks only the
            // my-car condition.
            if (baseScanner.isHuaweiPhone()) {
                huaweiConnectPeripheral(beacon, peripheral)
            } else {
                if (!beacon.isMyCar()) {
                    Timber.i("Skipping connection as beacon is not myCarBeacon")
                    return
                }
                baseScanner.connectPeripheral(peripheral, peripheralCallback)
            }
        }
    }

    /**
     * stop() also clears scanningIsRequired, so currentlyRequiresScanning returns false after such
     * a connection. This path connects through central directly instead of
     * baseScanner.connectPeripheral.
     */
    private fun huaweiConnectPeripheral(beacon: ScpBeacon, peripheral: BluetoothPeripheral) {
        if (isReadyToDoConnection(beacon)) {
            Timber.i("Huawei connection - Default")
            if (baseScanner.isCurrentlyScanning()) {
                Timber.i("Scanning is in process currently - stopping it to successfully do connection")
                stop()
            }
            baseScanner.central.connectPeripheral(peripheral, peripheralCallback)
        }
    }

    private fun isReadyToDoConnection(beacon: ScpBeacon): Boolean {
        // A missing adapter counts as Bluetooth being off.
        val isBluetoothEnabled = BluetoothAdapter.getDefaultAdapter()?.isEnabled ?: false
        if (!beacon.isMyCar()) {
            Timber.i("Skipping connection as beacon is not myCarBeacon")
            return false
        } else if (!isBluetoothEnabled) {
            Timber.i("Skipping connection as bluetooth is off")
            return false
        }
        return true
    }

    /**
     * Lookup order: first central's connected peripherals, then a scanned peripheral but only if
     * that address is not bonded, and finally central.getPeripheral. A bonded address therefore
     * never returns the scanned object. A null address reaches the last step and returns null
     * without calling getPeripheral.
     */
    private fun retrievePeripheralByAddress(peripheralAddress: String?) =
        baseScanner.central.connectedPeripherals.find { it.address == peripheralAddress }
            ?: discoveredPeripherals.find { it.address == peripheralAddress }.let {
                if (it != null && !baseScanner.isPeripheralBondedAlready(peripheralAddress))
                    it
                else {
                    if(peripheralAddress == null) null else baseScanner.central.getPeripheral(peripheralAddress)
                }
            }

    /**
     * Matches only paired beacons by MAC. It returns null for an unpaired or unknown address.
     */
    private fun retrieveBeaconByPeripheral(peripheral: BluetoothPeripheral) =
        allValidSBeacons().firstOrNull { beacon -> beacon.macAddress == peripheral.address }

    /**
     * The beacon is loaded fresh by address, and the lock only excludes other blocks that lock the
     * same instance. If the accelerometer flag is false, the flag is saved as true and the
     * connection is cancelled, so only a later connection reaches bonding. The my-car notification
     * still fires in that case.
     */
    fun onSBeaconConnected(peripheral: BluetoothPeripheral) {
        onConnectionResponseReceived(peripheral)
        val beacon = IBDatabaseHelper.getHelper(baseScanner.context).getBeacon(peripheral.address)
        beacon?.let {
            synchronized(it) {
                it.lastTimeUpdated = System.currentTimeMillis()
                if (!it.isBeaconAccelerometerActivated) {
                    Timber.i("SBeacon accelerometer is not activated - force disconnect!")
                    it.isBeaconAccelerometerActivated = true
                    IBDatabaseHelper.getHelper(baseScanner.context).insertOrUpdateBeacon(it)
                    peripheral.cancelConnection()
                } else {
                    createBondWithDevice(it)
                }
                if (it.isMyCar()) {
                    _myCarBeaconIsConnected.postValue(true)
                    baseScanner.smartDriveHelper?.notifyMyCarDetected(it.subscriptionUnitSerialNumber)
                }
                Timber.i("SBeacon connected and updated... Beacon: ${it.minorId}, ${it.macAddress}")
                IBDatabaseHelper.getHelper(baseScanner.context).insertOrUpdateBeacon(it)
            }
        }
        // The listener collection is copied with toList before iterating, so a listener that
        // changes the collection does not disturb this loop.
        baseScanner.scpPeripheralCallbackListeners?.toList()?.forEach { listener ->
            listener.onBeaconConnectedSuccessfully()
        }
        isWaitingForConnectionResponse = false
    }

    /**
     * Order matters: the waiting entry and flag are cleared before the retry, so the retry's
     * onSBeaconRecognized and activateBeacon calls are not blocked by the stale state.
     */
    fun onSBeaconConnectionFailed(peripheral: BluetoothPeripheral) {
        isWaitingForConnectionResponse = false
        onConnectionResponseReceived(peripheral)
        doInstantReconnection()
        baseScanner.scpPeripheralCallbackListeners?.toList()?.forEach { listener ->
            listener.onBeaconConnectionFailed()
        }
        updateMyCarConnectionStatus()
    }

    fun onSBeaconDisconnected(peripheral: BluetoothPeripheral) {
        isWaitingForConnectionResponse = false
        onConnectionResponseReceived(peripheral)
        updateMyCarConnectionStatus()
        // Sends "not detected" on every disconnect, even when another my-car beacon is still
        // connected.
        baseScanner.smartDriveHelper?.notifyMyCarNotDetected()
        doInstantReconnection()
    }

    /**
     * Stops at the first connected my-car beacon. A new value is posted only when it differs from
     * `.value`, which reflects posts already delivered but not ones still pending.
     */
    fun updateMyCarConnectionStatus() {
        allValidSBeacons().forEach {
            if (it.isMyCar() && isSBeaconConnected(it)) {
                if (_myCarBeaconIsConnected.value == false)
                    _myCarBeaconIsConnected.postValue(true)
                return
            }
        }
        if (_myCarBeaconIsConnected.value == true)
            _myCarBeaconIsConnected.postValue(false)
    }

    private fun doInstantReconnection() {
        // The flag is cleared before retrying, so one cancellation leads to at most one retry.
        // During a firmware update the flag stays set, and a later outcome can use it.
        if (instantReconnectRequired && !isFirmwareUpdateInProgress()) {
            Timber.i("Instant reconnection needed")
            instantReconnectRequired = false
            tryAutomaticallyConnectToBeacons()
        }
    }

    fun start() {
        Timber.i("Scanning Started")
        scanningIsRequired = true
        baseScanner.start()
    }

    fun stop() {
        Timber.i("Scanning Stopped")
        scanningIsRequired = false
        baseScanner.stop()
    }

    private fun onSBeaconFirmwareUpdate(peripheral: BluetoothPeripheral) {
        // dropLast(2) removes the last two characters. For example, "AA:BB:CC:DD:EE:F1" becomes
        // "AA:BB:CC:DD:EE:", which is matched case-insensitively against the queued addresses. The
        // firmware is loaded onto the newly seen DFU peripheral, not onto the queued one.
        if (isFirmwareUpdateInProgress()) {

            /*
             * MAC addresses are usually incrementing sequentially as follows:
             *  - CE:SC:OP:B0:0E:CE (original MAC address)
             *  - CE:SC:OP:B0:0E:CF (MAC address used during Device Firmware Update)
             *  This logic helps in predicting the correct DFU device address in case there is a deviation
             *  between most signature bits of the original MAC address and DFU MAC address (not expected).
             */
            val filterByMajorMacAddress = peripheral.address.dropLast(2)

            val devicesWaitingToUpdateFirmwareWithMajorMacAddressFilter =
                devicesWaitingToUpdateFirmware.find {
                    it.address.contains(
                        filterByMajorMacAddress,
                        true
                    )
                }

            if (devicesWaitingToUpdateFirmwareWithMajorMacAddressFilter != null) {
                baseScanner.loadFirmwareFileToDevice(peripheral)
            }
        }
    }

    private fun onSBeaconRecognized(
        peripheral: BluetoothPeripheral,
        beacon: ScopeLogisticsBeacon
    ) {
        if (devicesWaitingToBeConnected.any { it.first.address != peripheral.address })
            Timber.i("SBeacon recognized! Minor ID: ${beacon.minor} (${peripheral.address}) recognized!")

        // Removing and re-adding keeps a single entry per address, holding the newest peripheral
        // object, placed at the end of the list.
        val connectedSBeaconPeripheral =
            discoveredPeripherals.find { it.address == peripheral.address }
        if (connectedSBeaconPeripheral == null) {
            discoveredPeripherals.add(peripheral)
            Timber.i("Adding SBeacon to discoveredPeripherals! Minor ID: ${beacon.minor}")
        } else {
            discoveredPeripherals.remove(connectedSBeaconPeripheral)
            discoveredPeripherals.add(peripheral)
        }

        // The cached beacon is found by minor and major IDs, not by MAC, so a beacon seen under a
        // new address still matches its record.
        val beaconFromCache = IBDatabaseHelper.getHelper(baseScanner.context)
            .allBeacons.find { it.minorId == beacon.minor && it.majorId == beacon.major }
        if (beaconFromCache == null) {
            saveSBeacon(peripheral, beacon)
        } else {
            synchronized(beaconFromCache) {
                beaconFromCache.lastTimeUpdated = System.currentTimeMillis()
                beaconFromCache.lastTimeScanned = System.currentTimeMillis()
                if (beaconFromCache.isSBeacon) {
                    // A stored MAC is never overwritten. Only a missing one is filled in from the
                    // scan.
                    if (beaconFromCache.macAddress == null)
                        beaconFromCache.macAddress = peripheral.address
                    if (!isWaitingForConnectionResponse && devicesWaitingToBeConnected.find { it.second.minorId == beaconFromCache.minorId } == null) {
                        Timber.i("SBeacon minorId: ${beacon.minor} added to connection waiting list!")
                        devicesWaitingToBeConnected.add(Pair(peripheral, beaconFromCache))
                    }
                    IBDatabaseHelper.getHelper(baseScanner.context)
                        .updateBeacon(beaconFromCache)
                } else
                    updateSBeacon(beaconFromCache, TripStatus.UNKNOWN)
            }
        }
    }

    /**
     * Creates a new record with the unpaired name and no paired flag, so it stays out of
     * allValidSBeacons until it is paired. Colons in the parsed UUID string are replaced with
     * dashes before storing.
     */
    private fun saveSBeacon(
        peripheral: BluetoothPeripheral,
        beacon: ScopeLogisticsBeacon
    ) {
        val scanBeacon = ScpBeacon()
        scanBeacon.name = baseScanner.context.getString(R.string.mbeacon_unpaired_title)
        scanBeacon.macAddress = peripheral.address
        scanBeacon.lastTimeUpdated = System.currentTimeMillis()
        scanBeacon.lastTimeScanned = System.currentTimeMillis()
        scanBeacon.UUId = beacon.uuid.toString().replace(":", "-")
        scanBeacon.minorId = beacon.minor
        scanBeacon.majorId = beacon.major
        scanBeacon.isSBeacon = true
        Timber.i("Saving SBeacon: minorId - ${scanBeacon.minorId}, macAddress - ${scanBeacon.macAddress} locally!")
        IBDatabaseHelper.getHelper(baseScanner.context).insertOrUpdateBeacon(scanBeacon)
    }

    /**
     * Runs in a GlobalScope coroutine on the default dispatcher, so the database write and
     * notification happen after the caller returns. The caller's synchronized block does not cover
     * them, and the returned Job is not used here.
     */
    private fun updateSBeacon(
        beacon: ScpBeacon,
        beaconTripState: TripStatus
    ) = GlobalScope.launch {
        beacon.isSBeacon = true
        beacon.lastTimeUpdated = System.currentTimeMillis()
        beacon.tripStatus = beaconTripState
        Timber.i("Updating SBeacon: ${beacon.minorId} minorId! TripStatus: $beaconTripState")
        IBDatabaseHelper.getHelper(baseScanner.context).updateBeacon(beacon)
        if (beacon.isMyCar()) {
            baseScanner.smartDriveHelper?.notifyTripStatusChanges(beaconTripState)
        }
    }

    /**
     * If a queued pair with the same minorId exists, a my-car beacon gets a direct connection and
     * the waiting flag is set. Otherwise the peripheral is resolved by MAC: an already connected
     * one reports success at once, and a my-car beacon is queued and auto-connected. A beacon that
     * is not my-car gets no connection and no listener callback.
     */
    fun activateBeacon(beacon: ScpBeacon) {
        val devicePair = devicesWaitingToBeConnected.find { it.second.minorId == beacon.minorId }
        val peripheral = devicePair?.first

        if (peripheral == null) {
            val beaconPeripheral = retrievePeripheralByAddress(beacon.macAddress)
            if (beaconPeripheral != null){
                Timber.i("SBeacon is trying to create a connection (auto-connect) ! Minor ID: ${beacon.minorId}!")
                if (beaconPeripheral.state == ConnectionState.CONNECTED) {
                    baseScanner.scpPeripheralCallbackListeners?.toList()?.forEach { listener ->
                        listener.onBeaconConnectedSuccessfully()
                    }
                }else if (beacon.isMyCar()) {
                    devicesWaitingToBeConnected.add(Pair(beaconPeripheral, beacon))
                    baseScanner.autoConnectPeripheral(beaconPeripheral, peripheralCallback)
                }
            }else{
                // This branch is taken when retrievePeripheralByAddress resolves nothing, for
                // example when macAddress is null.
                Timber.i("Paring failed because we don't know beacon's mac address")
                baseScanner.scpPeripheralCallbackListeners?.toList()?.forEach { listener ->
                    listener.onBeaconConnectionFailed()
                }
            }
        } else {
            if (beacon.isMyCar()) {
                Timber.i("SBeacon is trying to create a connection (manual) ! Minor ID: ${beacon.minorId}!")
                isWaitingForConnectionResponse = true
                baseScanner.defaultConnectPeripheral(peripheral, peripheralCallback)
            }
        }
    }

    /**
     * Removes only the first pair with this address.
     */
    private fun onConnectionResponseReceived(peripheral: BluetoothPeripheral) {
        Timber.i("onConnectionResponseReceived")
        val devicePair =
            devicesWaitingToBeConnected.find { it.first.address == peripheral.address }
        if (devicePair != null) {
            devicesWaitingToBeConnected.remove(devicePair)
        }
    }

    /**
     * The resolved peripheral may be null, and it is passed to baseScanner as it is.
     */
    private fun createBondWithDevice(connectedSBeacon: ScpBeacon) {
        val beaconPeripheral = retrievePeripheralByAddress(connectedSBeacon.macAddress)
        baseScanner.createBondWithDevice(beaconPeripheral)
    }

    /**
     * Each call reads the full list from the database again. This method is used inside loops and
     * callbacks, so one event can cause several reads. The two functions below differ only in
     * their filters.
     */
    fun allValidSBeacons() = (IBDatabaseHelper.getHelper(baseScanner.context).allSBeacons)
        .filter { it.paired }

    fun allSBeacons() = (IBDatabaseHelper.getHelper(baseScanner.context).allSBeacons)

    fun pairedSBeacons() = (IBDatabaseHelper.getHelper(baseScanner.context).allSBeacons)
        .filter { it.isMyCar() && it.paired }

    /**
     * This one callback object is passed to every connect call in this class, so it serves every
     * beacon.
     */
    private val peripheralCallback: BluetoothPeripheralCallback =
        object : BluetoothPeripheralCallback() {
            override fun onServicesDiscovered(peripheral: BluetoothPeripheral) {
                Timber.i("SBeaconManager Discovered services")
                // Subscriptions and reads are set up first. The timestamp and firmware-date
                // replies then arrive in onCharacteristicUpdate and go to characteristicsUtils.
                retrieveCharacteristics(peripheral)
                CommandUtils.readDeviceTimestamp(peripheral)
                CommandUtils.readDeviceFirmwareDate(peripheral)
            }

            override fun onNotificationStateUpdate(
                peripheral: BluetoothPeripheral,
                characteristic: BluetoothGattCharacteristic,
                status: GattStatus
            ) {
                if (status == GattStatus.SUCCESS) {
                    val isNotifying = peripheral.isNotifying(characteristic)
                    if (isNotifying) {
                        Timber.i(
                            String.format(
                                "SUCCESS: Notify set to 'on' for %s",
                                characteristic.uuid
                            )
                        )
                    } else {
                        Timber.i("SUCCESS: Notify set to 'off' for ${characteristic.uuid}")
                    }
                } else {
                    Timber.e("ERROR: Changing notification state failed for ${characteristic.uuid}")
                }
            }

            override fun onCharacteristicWrite(
                peripheral: BluetoothPeripheral,
                value: ByteArray,
                characteristic: BluetoothGattCharacteristic,
                status: GattStatus
            ) {
                if (status == GattStatus.SUCCESS) {
                    Timber.i(
                        String.format(
                            "SUCCESS: Writing <%s> to <%s>",
                            BluetoothBytesParser.bytes2String(value),
                            characteristic.uuid.toString()
                        )
                    )

                } else {
                    Timber.i(
                        String.format(
                            "ERROR: Failed writing <%s> to <%s>",
                            BluetoothBytesParser.bytes2String(value),
                            characteristic.uuid.toString()
                        )
                    )
                }
            }

            override fun onCharacteristicUpdate(
                peripheral: BluetoothPeripheral,
                value: ByteArray,
                characteristic: BluetoothGattCharacteristic,
                status: GattStatus
            ) {
                // Failed updates are dropped. Status and battery handlers get the byte parser, and
                // the other handlers get the raw bytes.
                if (status != GattStatus.SUCCESS) return
                val characteristicUUID = characteristic.uuid
                val parser = BluetoothBytesParser(value)
                when (characteristicUUID) {
                    UUID_STATUS -> onDeviceTripStatusReceived(parser, peripheral)
                    UUID_FIRMWARE_DATE -> characteristicsUtils.onDeviceFirmwareDateReceived(value, peripheral)
                    UUID_COMMAND -> characteristicsUtils.onSBeaconCharacteristicCommand(value, peripheral)
                    UUID_TIMESTAMP -> characteristicsUtils.onDeviceTimestampReceived(value, peripheral)
                    UUID_BATTERY -> characteristicsUtils.onDeviceBatteryVoltageReceived(parser, peripheral)
                    UUID_EMERGENCY_BUTTON -> characteristicsUtils.onEmergencyButtonClicked(baseScanner.context, value)
                    else -> {
                        Timber.i("Other characteristic update")
                    }
                }
            }

            override fun onBondingStarted(peripheral: BluetoothPeripheral) {
                super.onBondingStarted(peripheral)
                Timber.i("onBondingStarted")
                baseScanner.bondingState = SCPBluetoothScannerManager.BondingState.BONDING
                // UNKNOWN is posted at the start so observers drop any earlier result before the
                // final SUCCESSFUL or FAILED arrives.
                baseScanner.onBondingResult.postValue(SCPBluetoothScannerManager.BondingResult.UNKNOWN)
            }

            override fun onBondLost(peripheral: BluetoothPeripheral) {
                super.onBondLost(peripheral)
                Timber.i("onBondLost")
                baseScanner.stopBondingTimeoutTimer()
                baseScanner.bondingState = SCPBluetoothScannerManager.BondingState.NOT_BONDING
                baseScanner.onBondingResult.postValue(SCPBluetoothScannerManager.BondingResult.FAILED)
            }

            override fun onBondingSucceeded(peripheral: BluetoothPeripheral) {
                super.onBondingSucceeded(peripheral)
                Timber.i("onBondingSucceeded")
                baseScanner.bondingState = SCPBluetoothScannerManager.BondingState.NOT_BONDING
                baseScanner.onBondingResult.postValue(SCPBluetoothScannerManager.BondingResult.SUCCESSFUL)
                baseScanner.stopBondingTimeoutTimer()
                baseScanner.showBondingSuccessNotification()
            }

            override fun onBondingFailed(peripheral: BluetoothPeripheral) {
                super.onBondingFailed(peripheral)
                Timber.i("onBondingFailed")
                baseScanner.stopBondingTimeoutTimer()
                baseScanner.deleteNotification()
                baseScanner.bondingState = SCPBluetoothScannerManager.BondingState.NOT_BONDING
                baseScanner.onBondingResult.postValue(SCPBluetoothScannerManager.BondingResult.FAILED)
            }

            override fun onReadRemoteRssi(
                peripheral: BluetoothPeripheral,
                rssi: Int,
                status: GattStatus
            ) {
                // Stores the RSSI as the beacon's range. This is where the reads requested in
                // notifyCurrentConnectedBeaconStatus end up.
                super.onReadRemoteRssi(peripheral, rssi, status)
                retrieveBeaconByPeripheral(peripheral)
                    ?.apply {
                        range = rssi.toDouble()
                    }.also {
                        IBDatabaseHelper.getHelper(baseScanner.context)
                            .updateBeacon(it)
                    }
            }
        }

    override fun retrieveCharacteristics(peripheral: BluetoothPeripheral) {
        // Characteristics are compared by their UUID strings. Any UUID not listed below is
        // ignored. Battery is read once and not subscribed, so it is refreshed only when services
        // are discovered again.
        for (service in peripheral.services) {
            for (characteristic in service.characteristics) {
                when (characteristic.uuid.toString()) {
                    UUID_STATUS.toString() -> {
                        tripStatusCharacteristic = characteristic
                        peripheral.setNotify(characteristic, true)
                        peripheral.readCharacteristic(characteristic)
                        // Runs once for each status characteristic found. The restart inside
                        // startPeriodicTripStartRunnable keeps only one pending read cycle.
                        startPeriodicTripStartRunnable()
                    }
                    UUID_EMERGENCY_BUTTON.toString() -> {
                        peripheral.setNotify(characteristic, true)
                        peripheral.readCharacteristic(characteristic)
                    }
                    UUID_BATTERY.toString() -> {
                        peripheral.readCharacteristic(characteristic)
                    }
                }
            }
        }
    }

    /**
     * Returns the stored lastFirmwareUpdate of the paired beacon with this MAC, or 0 if none
     * matches. Both inner returns leave the function directly.
     */
    override fun retrieveDeviceFirmwareDate(peripheralAddress: String): Long {
        return allValidSBeacons().find { it.macAddress == peripheralAddress }?.let {
            return it.lastFirmwareUpdate
        } ?: run {
            return 0
        }
    }

    private fun onDeviceTripStatusReceived(parser: BluetoothBytesParser, peripheral: BluetoothPeripheral) {
        // Only a message of exactly TRIP_STATUS_MESSAGE_LENGTH bytes is handled. An empty message
        // and a wrong-length message both fall through to the error log.
        if (parser.value.isNotEmpty() && parser.value.size == TRIP_STATUS_MESSAGE_LENGTH) {
            // Tests bit 0x40 of the byte read by SBeaconByteBuffer. For example, 0x45 and 0x40
            // gives 0x40, so the incident handler runs, while 0x05 gives 0 and it does not.
            if ((SBeaconByteBuffer(parser.value).byte.toInt() and 0x40) > 0) {
                characteristicsUtils.onIncidentFlagOn(peripheral)
            }
            val beacon = retrieveBeaconByPeripheral(peripheral)
            val tripState = SCPBeaconUtils.getTripStatus(parser.value.first())
            // Only a status that differs from the stored one is written and forwarded, so periodic
            // reads that return the same status cause no update.
            if (beacon != null && beacon.tripStatus != tripState) {
                updateSBeacon(beacon, tripState)
            }
            Timber.i(
                "TRIP STATUS CHANGE: %s bytes: %s",
                SCPBeaconUtils.getTripStatus(parser.value.first()),
                BluetoothBytesParser.bytes2String(parser.value)
            )
        } else {
            Timber.e("Received byte array is empty indicating that something is broken with device. Hard reset command might be needed.")
        }
    }

    /**
     * Reads the shared status characteristic on every paired beacon that resolves to a CONNECTED
     * peripheral. It reschedules itself only if it issued at least one read, so once no beacon is
     * connected it stops until service discovery restarts it.
     */
    private val periodicTripStatusRunnable: Runnable = object : Runnable {
        override fun run() {
            var disconnectedAllBeacons = true
            allValidSBeacons().forEach { beacon ->
                val connectedSBeaconPeripheral =
                    retrievePeripheralByAddress(beacon.macAddress)
                if (connectedSBeaconPeripheral != null &&
                    connectedSBeaconPeripheral.state == ConnectionState.CONNECTED &&
                    tripStatusCharacteristic != null
                ) {
                    tripStatusCharacteristic?.let {
                        connectedSBeaconPeripheral.readCharacteristic(it)
                        disconnectedAllBeacons = false
                    }
                }
            }
            if (!disconnectedAllBeacons) {
                baseScanner.handler.postDelayed(this, PERIODIC_TRIP_STATUS_CHECK_INTERVAL)
            }
        }
    }

    private fun startPeriodicTripStartRunnable() {
        with(baseScanner.handler) {
            // Removing before posting means repeated service discoveries leave a single pending
            // runnable, giving one read cycle every 30 s instead of several overlapping ones.
            removeCallbacks(periodicTripStatusRunnable)
            postDelayed(periodicTripStatusRunnable, PERIODIC_TRIP_STATUS_CHECK_INTERVAL)
        }
    }
}

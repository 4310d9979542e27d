/*
 * Discovers hub peripherals in BLE scan results, connects and bonds to one of them, and bridges
 * its data to a socket managed by SocketManager. Each scan result that advertises the OBC service
 * becomes an MHubProcess in the synchronized in-memory list, and its sighting time is persisted
 * through MHubProcessRoom. A connection request from the broadcast receiver or from the periodic
 * auto-connect goes through connectDeviceByAddress. That call cancels other links and connects
 * through baseScanner with peripheralCallback. Service discovery then caches characteristics and
 * reads the firmware date, unit id and mprofiler id, and the socket opens once both ids are valid.
 * From then on, notifications are forwarded to the socket and socket responses are written back,
 * long ones one batch per write callback; initialize must run first so storage and the receiver
 * exist.
 */
package com.veldevan.ibeacons.scpBluetoothScanner.mhub

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.veldevan.ibeacons.room.MHubProcessRoom
import com.veldevan.ibeacons.scpBluetoothScanner.SCPBluetoothScannerContract
import com.veldevan.ibeacons.scpBluetoothScanner.SCPBluetoothScannerManager
import com.veldevan.ibeacons.scpBluetoothScanner.common.CHARACTERISTIC_FIRMWARE_DATE
import com.veldevan.ibeacons.scpBluetoothScanner.common.CommandUtils
import com.veldevan.ibeacons.scpBluetoothScanner.common.CommonUtils
import com.veldevan.ibeacons.scpBluetoothScanner.common.SERVICE_OBC_UUID
import com.veldevan.ibeacons.scpBluetoothScanner.common.localMhubsChangedLiveData
import com.veldevan.ibeacons.scpBluetoothScanner.common.mandatoryFirmwareUpgradeStarted
import com.veldevan.ibeacons.scpBluetoothScanner.common.scpBluetoothScannerErrorLiveData
import com.veldevan.ibeacons.scpBluetoothScanner.models.MHubError
import com.veldevan.ibeacons.scpBluetoothScanner.models.MHubErrorType
import com.veldevan.ibeacons.scpBluetoothScanner.models.MHubProcess
import com.welie.blessed.BluetoothBytesParser
import com.welie.blessed.BluetoothPeripheral
import com.welie.blessed.BluetoothPeripheralCallback
import com.welie.blessed.ConnectionState
import com.welie.blessed.GattStatus
import com.welie.blessed.ScanFailure
import com.welie.blessed.WriteType

import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Serves as the scanner contract for baseScanner and as the listener of its own SocketManager, so
 * socket events come back through the onSocket* methods below.
 */
class MHubManager(private val baseScanner : SCPBluetoothScannerManager) : SCPBluetoothScannerContract,
    SocketConnectionChangesContract {

    //region Variables
    companion object {
        private const val DISCONNECT_REASON_MISSING_UNIT_ID = 9871
        /**
         * Milliseconds a quick scan runs before quickScan pauses the base scanner.
         */
        private const val QUICK_SCAN_PERIOD : Long = 5000
    }

    /**
     * Set by retrieveCharacteristics. While null, the ?. calls in onSocketWriteResponse and
     * sendLongMessage skip the write.
     */
    private var socketTransmitCharacteristic : BluetoothGattCharacteristic? = null
    /**
     * Notify on this characteristic is turned on when the socket connects and off when it
     * disconnects; its updates are forwarded to the socket in onCharacteristicUpdate.
     */
    private var socketReceiveCharacteristic : BluetoothGattCharacteristic? = null
    /**
     * Notify is enabled by requestDevicesInformation when ids are missing, and disabled in
     * onCharacteristicUpdate once the connected process holds both valid ids.
     */
    private var deviceDetailedInformationReceiveCharacteristic : BluetoothGattCharacteristic? = null
    /**
     * Created with this manager as listener, sharing the base scanner's handler and context.
     */
    var socketManager : SocketManager =  SocketManager(this, baseScanner.handler, baseScanner.context)

    /**
     * Set when a quick scan starts and reset by onClose and by a failed connectDeviceByAddress
     * with nothing discovered; currentlyRequiresScanning reports its negation.
     */
    private var isQuickScanDone = false
    /**
     * While true, onMHubRecognized adds no new processes.
     */
    private var isWaitingForConnectionResponse = false
    /**
     * Guards connectDeviceByAddress so that a second request is skipped while an attempt is
     * running.
     */
    private var isConnectionInitiated = false
    /**
     * These two flags make setNotify on and off each run at most once per socket connect or
     * disconnect cycle; each socket callback clears the other flag.
     */
    private var socketReceiveCharacteristicEnableNotified = false
    private var socketReceiveCharacteristicDisableNotified = false
    /**
     * A synchronizedList guards single calls only, so every iteration in this class is wrapped in
     * synchronized(mHubProcesses). It is cleared when a scan starts and in onClose.
     */
    var mHubProcesses : MutableList<MHubProcess> = Collections.synchronizedList(arrayListOf())
    /**
     * A plain list; additions happen inside the mHubProcesses lock in onSCPPeripheralDiscovered.
     */
    var discoveredPeripherals : ArrayList<BluetoothPeripheral> = ArrayList()
    /**
     * Recorded by doManualConnection; retrieveConnectedMHubProcess returns it when no process is
     * flagged bluetoothConnected.
     */
    var mHubProcessConnectionTry: MHubProcess? = null
    /**
     * A non-empty list means a firmware update is in progress. startFirmwareUpdate keeps addresses
     * unique, and onFirmwareUpdateFinished empties the list.
     */
    var devicesWaitingToUpdateFirmware = ArrayList<BluetoothPeripheral>()
    /**
     * Replaced asynchronously by updateAllMHubs, so it can lag behind storage right after a write.
     */
    var allMhubs : List<MHubProcess>? = null

    /**
     * Volatile because it is written from peripheral callbacks, socket callbacks and coroutines;
     * true while one long-message batch write is outstanding.
     */
    @Volatile
    private var isWritingLongMessage = false
    /**
     * Batches of a long socket message waiting to be written; drained by sendLongMessage.
     */
    private val sendQueueLongMessage = ConcurrentLinkedQueue<List<Byte>>()
    //endregion

    //region Override
    override fun initialize() {
        // Without this registration, connection requests sent as local broadcasts never reach
        // connectDeviceByAddress.
        LocalBroadcastManager.getInstance(baseScanner.context).registerReceiver(mHubRequestReceiver, mhubRequestReceiverIntentFilter())
        // Storage must be ready before updateMHubProcesses, because updateAllMHubs reads from it.
        MHubProcessRoom.init(baseScanner.context)
        updateMHubProcesses()
    }

    override fun currentlyRequiresScanning(): Boolean {
        return !isQuickScanDone
    }

    override fun quickScan() {
        // An empty discovered list triggers a scan. A firmware update in progress triggers one
        // even when peripherals are known, so the DFU advertisement can be picked up.
        val shouldDoQuickScanFirst = discoveredPeripherals.isEmpty() || isFirmwareUpdateInProgress()

        Timber.i("Need to do quick scan - $shouldDoQuickScanFirst")

        // Example: a scan has already run (isQuickScanDone true), no update is waiting and
        // peripherals are known, so the call does nothing.
        if(isFirmwareUpdateInProgress() || !isQuickScanDone) {
            if(shouldDoQuickScanFirst) {
                Timber.i("Doing quick 5 second scan.")
                // Set before starting so that calls during the scan window do not start it again.
                isQuickScanDone = true
                baseScanner.start()

                // The pause runs on the main looper after QUICK_SCAN_PERIOD. The flag stays true,
                // so the next quick scan needs an update in progress or a reset of the flag.
                Handler(Looper.getMainLooper()).postDelayed({
                    Timber.i("Quick scan finished for mhubs.")
                    baseScanner.pause()
                }, QUICK_SCAN_PERIOD)
            }
        }
    }

    override fun onScannerStopped() {
        // Observers of the shared error LiveData learn that scanning stopped; no peripheral is
        // attached.
        scpBluetoothScannerErrorLiveData.postValue(MHubError(null, MHubErrorType.SCAN_STOPPED))
    }

    override fun onScannerStarted() {
        // A new scan rebuilds the list from scan results. While it is empty,
        // retrieveMHubProcessByAddress falls back to stored processes.
        mHubProcesses.clear()
    }

    override fun onScannerFailed(scanFailure: ScanFailure) {
        scpBluetoothScannerErrorLiveData.postValue(MHubError(null, MHubErrorType.SCAN_FAILED))
    }

    override fun logout() {
        onClose()
    }

    override fun startFirmwareUpdate() {
        // With no connected process the address is null. retrievePeripheralByAddress then returns
        // null and nothing is queued or sent. Otherwise the device joins the waiting list that
        // onMHubFirmwareUpdate later matches against DFU advertisements.
        val mHubProcess = retrieveConnectedMHubProcess()

        retrievePeripheralByAddress(mHubProcess?.peripheralAddress)?.let {
            if(!devicesWaitingToUpdateFirmware.any { device -> device.address == it.address }) {
                devicesWaitingToUpdateFirmware.add(it)
            }
            CommandUtils.activateMHubFirmwareMode(it)
        }
    }

    override fun onSCPPeripheralDiscovered(peripheral: BluetoothPeripheral, scanResult: ScanResult) {
        val scanRecord = scanResult.scanRecord
        // Results without a scan record or without advertised service UUIDs are ignored.
        scanRecord?.let { isOtherAdvertisementValid ->
            isOtherAdvertisementValid.serviceUuids?.let { serviceUuids ->
                val nodeAndroid = isOtherAdvertisementValid.deviceName ?: ""

                // The DFU check is separate from the hub check, so one result can take both
                // branches.
                if (baseScanner.isDFUDevice(nodeAndroid)) {
                    onMHubFirmwareUpdate(peripheral)
                }

                if (isMHubDevice(serviceUuids) ) {
                    // Runs in a coroutine because retrieveMHubProcessByAddress is suspend. A known
                    // address reuses that process with its stored ids; an unknown one gets a blank
                    // process named "Unknown" when the peripheral has no name.
                    GlobalScope.launch {
                        val mHubProcess = retrieveMHubProcessByAddress(peripheral.address)
                            ?: MHubProcess("", "", peripheral.address,
                                peripheral.name ?: "Unknown", 0L, 0L, 0L, false, false)

                        // Both lists are checked and updated under one lock, so concurrent results
                        // for the same address add neither the peripheral nor the process twice.
                        synchronized(mHubProcesses) {
                            val isExisting : Boolean = discoveredPeripherals.any { isPeripheral -> isPeripheral.address == peripheral.address }
                            val isProcessAlreadyAdded : Boolean = mHubProcesses.any { process -> process.peripheralAddress == mHubProcess.peripheralAddress }

                            if(!isExisting) {
                                discoveredPeripherals.add(peripheral)
                            }

                            if(!isProcessAlreadyAdded) {
                                onMHubRecognized(mHubProcess)
                            }
                        }

                        // Runs for every sighting, including duplicates, and persists the new
                        // lastTimeScanned outside the lock.
                        updateMHubProcessLastScanned(mHubProcess)
                    }
                }
            }
        }
    }

    override fun onClose() {
        // Processes are marked disconnected and published before the socket closes, so observers
        // see the cleared states first.
        onClearMHubProcessesStates()
        updateMHubProcesses()
        baseScanner.stopBondingTimeoutTimer()
        // Closing the socket publishes the list again, so it is cleared only afterwards.
        socketManager.closeConnection()
        mHubProcesses.clear()
        // Resetting these flags lets the next session scan again and start a new connection
        // attempt.
        isQuickScanDone = false
        isWaitingForConnectionResponse = false
        isConnectionInitiated = false
        socketReceiveCharacteristicEnableNotified = false
        socketReceiveCharacteristicDisableNotified = false
    }
    //endregion

    //region SocketConnectionChangesContract
    override fun onSocketConnected() {
        Timber.i("Socket connection successful. MHubProcess: ${ retrieveConnectedMHubProcess() }")

        val connectedProcess = retrieveConnectedMHubProcess()
        // Re-arms the disable path so the next socket disconnect can switch notify off again.
        socketReceiveCharacteristicDisableNotified = false

        connectedProcess?.let { process ->
            process.socketConnected = true

            retrievePeripheralByAddress(process.peripheralAddress)?.let { peripheral ->
                if(socketManager.isConnected() && !socketReceiveCharacteristicEnableNotified) {
                    socketReceiveCharacteristicEnableNotified = true
                    if (peripheral.state == ConnectionState.CONNECTED)
                    {
                        socketReceiveCharacteristic?.apply {
                            peripheral.setNotify(this, true)
                        }
                    }
                }
            }
        }
        // Publishes the changed socketConnected value even when no connected process was found.
        updateMHubProcesses()
    }

    override fun onSocketDisconnected() {
        Timber.i("Socket disconnected")

        // Pending long-message batches are dropped on disconnect, so no further batch is written.
        isWritingLongMessage = false
        sendQueueLongMessage.clear()
        val connectedProcess = retrieveConnectedMHubProcess()
        socketReceiveCharacteristicEnableNotified = false

        connectedProcess?.let { process ->
            process.socketConnected = false

            retrievePeripheralByAddress(process.peripheralAddress)?.let { peripheral ->
                if(!socketManager.isConnected() && !socketReceiveCharacteristicDisableNotified) {
                    socketReceiveCharacteristicDisableNotified = true
                    if (peripheral.state == ConnectionState.CONNECTED)
                    {
                       socketReceiveCharacteristic?.apply {
                           peripheral.setNotify(this, false)
                       }
                    }
                }
            }
        }

        updateMHubProcesses()
    }

    override fun onSocketConnectionFailed() {
        Timber.i("Socket connection failed")
        // Publishes only when a connected process exists; otherwise the failure is just logged.
        retrieveConnectedMHubProcess()?.let { process ->
            process.socketConnected = false
            updateMHubProcesses()
        }
    }

    /**
     * Writes socket data to the hub without response. Example: with a byte limit L, a message of
     * 2.5·L bytes becomes three batches, the last one holding half of L.
     */
    override fun onSocketWriteResponse(data: ByteArray) {
        Timber.i("Socket write response byte data to mhub: ${data.size}")

        retrieveConnectedMHubProcess()?.let { process ->

            val peripheral = retrievePeripheralByAddress(process.peripheralAddress)

            if ( MHubUtils.isLongMessage(data.size) ) {
                // Long messages are queued in batches of 244 bytes and written one by one
                val batches = data.toList().chunked(MHubUtils.LONG_MESSAGE_BYTE_LIMIT)
                for (batch in batches) {
                    sendQueueLongMessage.add(batch)
                }
                // Writes the first batch only if no write is outstanding; onCharacteristicWrite
                // sends each remaining batch.
                peripheral?.let { sendLongMessage(it) }
            }else {
                socketTransmitCharacteristic?.let {
                    // Short messages bypass the queue. If the peripheral or the transmit
                    // characteristic is missing, the data is not written.
                    peripheral?.writeCharacteristic(it, data, WriteType.WITHOUT_RESPONSE)
                }
            }
        }
    }
    //endregion

    //region Public functions
    override fun isMHubConnected() : Boolean {
        // False when no process counts as connected.
        return retrieveConnectedMHubProcess()?.bluetoothConnected ?: false
    }

    /**
     * Matches characteristics by UUID string across all services. Fields whose UUID is absent keep
     * their previous value.
     */
    override fun retrieveCharacteristics(peripheral: BluetoothPeripheral) {
        for (service : BluetoothGattService in peripheral.services) {
            for (characteristic : BluetoothGattCharacteristic in service.characteristics) {
                when(characteristic.uuid.toString()) {
                    "e3f00003-e27e-11e8-9f32-f2801f1b9fd1" -> {
                        socketReceiveCharacteristic = characteristic
                    }
                    "9d520003-7e30-4988-8ba1-bd5fd1f3f6e0" -> {
                        deviceDetailedInformationReceiveCharacteristic = characteristic
                    }
                    "e3f00002-e27e-11e8-9f32-f2801f1b9fd1" -> {
                        socketTransmitCharacteristic = characteristic
                    }
                }
            }
        }
    }

    override fun retrieveDeviceFirmwareDate(peripheralAddress: String) : Long {
        // Reads the in-memory list only and returns 0 when the address is not in it.
        return synchronized(mHubProcesses) { mHubProcesses.firstOrNull{it.peripheralAddress == peripheralAddress}?.lastFirmwareUpdate ?: 0L }
    }

    override fun onFirmwareUpdate() {
        // With devices waiting, quickScan rescans despite isQuickScanDone, because
        // isFirmwareUpdateInProgress bypasses that flag.
        if(devicesWaitingToUpdateFirmware.isNotEmpty()) {
            quickScan()
        }
    }

    override fun onFirmwareUpdateFinished() {
        devicesWaitingToUpdateFirmware.clear()
    }

    override fun isFirmwareUpdateInProgress() : Boolean {
        return devicesWaitingToUpdateFirmware.isNotEmpty()
    }
    //endregion

    fun getUpdatedMhubProcesses() : MutableList<MHubProcess> {
        // A process is marked connected only when its discovered peripheral is CONNECTED and also
        // bonded. Processes without a discovered peripheral keep their old value.
        for(peripheral in discoveredPeripherals) {
            synchronized(mHubProcesses) {
                for(process in mHubProcesses) {
                    if(peripheral.address == process.peripheralAddress) {
                        process.bluetoothConnected = peripheral.state == ConnectionState.CONNECTED && baseScanner.isPeripheralBondedAlready(process.peripheralAddress)
                    }
                }
            }
        }

        if(discoveredPeripherals.isNotEmpty()) {
            updateMHubProcesses()
        }

        // Returns the live synchronized list, not a copy, so callers must hold its lock while
        // iterating.
        return mHubProcesses
    }

    fun requestLocalMHubProcessesStateUpdate(localMhubs: ArrayList<MHubProcess>) {

        // Recomputes each stored process's link and socket state and persists it; results are
        // published only once something has been discovered.
        for(mHubProcess in localMhubs) {
            val updatedMhubProcess = updateMhubProcessBluetoothSocketState(mHubProcess)//Update mhub processes
            MHubProcessRoom.storeOrUpdate(updatedMhubProcess)
        }

        if(discoveredPeripherals.isNotEmpty()) {
            updateMHubProcesses()
        }
    }

    //region Utils functions
    fun tryAutomaticallyConnectToLastMHub() {
        // Example: three stored hubs with lastTimeConnected 100, 300 and 200 and none connected,
        // so the one with 300 is chosen for connection.
        GlobalScope.launch {
            val localMhubs = MHubProcessRoom.getAll()
            Timber.i("tryAutomaticallyConnectToMHubs (called periodically), all mhubs: ${localMhubs.size}")

            if(localMhubs.isEmpty()) {
                return@launch
            }

            // Computed before the state update, from the central's view of connected devices.
            val connectedMhubs = localMhubs.filter { mHubProcess -> baseScanner.isDeviceConnectedAlready(mHubProcess.peripheralAddress) }
            requestLocalMHubProcessesStateUpdate(ArrayList(localMhubs))

            if(connectedMhubs.isEmpty()) {
                //If no device is connected then try to connect to latest connected mhub
                val mhubToConnect: MHubProcess? = localMhubs.maxByOrNull {
                    it.lastTimeConnected
                }

                mhubToConnect?.let { mhub ->
                    connectDeviceByAddress(mhub.peripheralAddress)
                }

            } else {
                val connectedMhub = connectedMhubs.maxByOrNull { it.lastTimeConnected } ?: connectedMhubs.first()

                // Re-runs bonding for the already connected hub; createBondWithDevice skips it if
                // a mandatory firmware update comes first.
                if (isMHubConnected(connectedMhub)) {
                    createBondWithDevice(connectedMhub)
                }

                // openSocket still requires valid ids and bluetoothConnected on the process found
                // by address, so a socket may remain closed here.
                if (!socketManager.isConnected()) {//BT Connection established
                    Timber.i("Bluetooth connection already established. Opening sockets.")
                    openSocket(retrieveMHubProcessByAddress(connectedMhub.peripheralAddress))
                }

                Timber.i("We're currently connected to: ${connectedMhub.peripheralAddress}, total connected mhubs: ${connectedMhubs.size}")
            }
        }
    }

    private fun onClearMHubProcessesStates() {
        synchronized(mHubProcesses) {
            for (mHubProcess in mHubProcesses) {
                mHubProcess.bluetoothConnected = false
                mHubProcess.socketConnected = false
            }
        }
    }

    /**
     * Every call persists the process together with the new timestamp.
     */
    private fun updateMHubProcessLastScanned(mhubProcess: MHubProcess) {
        mhubProcess.lastTimeScanned = System.currentTimeMillis()
        MHubProcessRoom.storeOrUpdate(mhubProcess)
    }

    /**
     * allMhubs refreshes asynchronously, while the list copy is published at once under the lock.
     */
    private fun updateMHubProcesses() {
        updateAllMHubs()//Update all mhubs variable
        synchronized(mHubProcesses) {
            sendLocalMhubsUpdate(mHubProcesses)
        }
    }

    /**
     * Mutates and returns the same process. bluetoothConnected needs a resolvable peripheral that
     * the central lists as connected, that is bonded, and that has a non-blank unitId. Example:
     * connected and bonded with a blank unitId gives false for both flags. socketConnected
     * additionally needs an open socket.
     */
    internal fun updateMhubProcessBluetoothSocketState(mhubProcess: MHubProcess) : MHubProcess {
        //Check if process peripheral exists
        val peripheral = retrievePeripheralByAddress(mhubProcess.peripheralAddress)
        val connectedPeripherals = baseScanner.central.connectedPeripherals

        if(peripheral == null) {
            mhubProcess.bluetoothConnected = false
        } else {
            //Check if it is connected
            val isLocalProcessConnected = connectedPeripherals.any { isPeripheral -> isPeripheral.address == peripheral.address }
            val isBonded = baseScanner.isPeripheralBondedAlready(peripheral.address)

            if(mhubProcess.unitId.isNotBlank()) {
                mhubProcess.bluetoothConnected = isLocalProcessConnected && isBonded
            } else {
                mhubProcess.bluetoothConnected = false
            }
        }
        //Check if socket is connected
        mhubProcess.socketConnected = mhubProcess.bluetoothConnected && socketManager.isConnected()
        return mhubProcess
    }

    private fun isMHubDevice(serviceUuids: MutableList<ParcelUuid>): Boolean {
        // True if any advertised service UUID equals the OBC service UUID.
        return serviceUuids.any { uid -> uid.uuid == UUID.fromString(SERVICE_OBC_UUID) }
    }

    private fun onMHubRecognized(mhubProcess: MHubProcess) {
        Timber.i("MHub: ${mhubProcess.peripheralName} : ${mhubProcess.peripheralAddress} recognized!")
        if(!isWaitingForConnectionResponse) {
            // Repeats the caller's duplicate check by address before adding.
            val isExist = mHubProcesses.any { mHubProcess -> mHubProcess.peripheralAddress == mhubProcess.peripheralAddress }

            if(!isExist) {
                Timber.i("MHub: ${mhubProcess.peripheralAddress} added to connection waiting list!")
                mHubProcesses.add(mhubProcess)
            }
        }
    }

    private fun onMHubLostConnection() {
        // Clearing these flags lets a new connection attempt start after a lost link.
        isWaitingForConnectionResponse = false
        isConnectionInitiated = false
        isWritingLongMessage = false
        socketManager.closeConnection()

        sendQueueLongMessage.clear()
        // Only socketConnected is cleared here; bluetoothConnected keeps its value.
        synchronized(mHubProcesses) {
            for (process in mHubProcesses) {
                process.socketConnected = false //Set mhub as not connected
                updateMHubProcesses()
            }
        }
    }

    fun onMHubConnectionFailed(peripheral: BluetoothPeripheral) {
        // Both failure paths post their own error type and then share the teardown in
        // onMHubLostConnection.
        scpBluetoothScannerErrorLiveData.postValue(MHubError(peripheral, MHubErrorType.MHUB_CONNECTION_LOST))
        onMHubLostConnection()
    }

    fun onMHubDisconnected(peripheral: BluetoothPeripheral) {
        Timber.i("Disconnected Peripheral state: ${peripheral.state}, already bonded: ${baseScanner.isPeripheralBondedAlready(peripheral.address)}")
        scpBluetoothScannerErrorLiveData.postValue(MHubError(peripheral, MHubErrorType.DISCONNECTED))
        onMHubLostConnection()
    }

    fun onMHubMissingUnitId(peripheral: BluetoothPeripheral) {
        // The link is cancelled before the error is posted.
        peripheral.cancelConnection()
        scpBluetoothScannerErrorLiveData.postValue(MHubError(peripheral, MHubErrorType.MISSING_UNIT_ID))
    }

    fun onMHubMissingMProfilerId(peripheral: BluetoothPeripheral) {
        peripheral.cancelConnection()
        scpBluetoothScannerErrorLiveData.postValue(MHubError(peripheral, MHubErrorType.MISSING_MPROFILER_ID))
    }

    fun onMHubConnected(peripheral: BluetoothPeripheral) {
        // Guards are cleared before the lookup, so later requests are not blocked even if no
        // process matches.
        isConnectionInitiated = false
        isWaitingForConnectionResponse = false

        GlobalScope.launch {
            val mHubProcess = retrieveMHubProcessByAddress(peripheral.address)
            Timber.i(((("MHub " + peripheral.name + " connected!"))))
            if (mHubProcess != null) {
                if(!baseScanner.isPeripheralBondedAlready(peripheral.address)) {
                    createBondWithDevice(mHubProcess)
                }

                if(MHubUtils.verifyIfMandatoryFirmwareUpdateNeededAfterConnected(mHubProcess)) {
                    mandatoryFirmwareUpgradeStarted.postValue(null)
                }

                // Must be set before openSocket below, which opens the socket only for a process
                // flagged bluetoothConnected.
                mHubProcess.bluetoothConnected = true
                mHubProcess.lastTimeConnected = System.currentTimeMillis()
                MHubProcessRoom.storeOrUpdate(mHubProcess)//Update local storage
                updateMHubProcesses()

                openSocket(mHubProcess)
            }
        }
    }

    /**
     * The socket needs both ids, so whichever id arrives second is the one whose openSocket call
     * succeeds. A null process only logs the skip.
     */
    private fun onReceivedDeviceMProfilerId(mprofilerId: String, peripheralAddress: String) {
        GlobalScope.launch {
            val mHubProcess = retrieveMHubProcessByAddress(peripheralAddress)

            if(mHubProcess != null) {
                mHubProcess.mprofilerId = mprofilerId
                MHubProcessRoom.storeOrUpdate(mHubProcess)//Update local storage
            }

            openSocket(mHubProcess)
        }
    }

    /**
     * Same flow as the mprofiler id: store the id, persist it, then try the socket.
     */
    private fun onReceivedDeviceUnitId(unitId: String, peripheralAddress: String) {
        GlobalScope.launch {
            val mHubProcess = retrieveMHubProcessByAddress(peripheralAddress)

            if(mHubProcess != null) {
                mHubProcess.unitId = unitId
                MHubProcessRoom.storeOrUpdate(mHubProcess)//Update local storage
            }

            openSocket(mHubProcess)
        }
    }

    private fun openSocket(mhubProcess: MHubProcess?) {
        // Invalid ids are logged. Valid ids on a process not flagged bluetoothConnected leave the
        // socket closed without a log.
        if(mhubProcess != null &&
            MHubUtils.isMProfilerIdValid(mhubProcess.mprofilerId) &&
                MHubUtils.isUnitIdValid(mhubProcess.unitId)) {
            if (mhubProcess.bluetoothConnected) {
                socketManager.open()
            }
        } else {
            Timber.i("Skipping socket opening as mhub device is missing mprofiler id or unit id!")
        }
    }

    private fun sendLongMessage(peripheral: BluetoothPeripheral) {
        // Keeps at most one batch in flight. Example: three batches go out as write 1, callback,
        // write 2, callback, write 3, callback, and the empty queue then stops the cycle.
        if (sendQueueLongMessage.isNotEmpty() && !isWritingLongMessage) {
            sendQueueLongMessage.poll()?.let {
                val batch = it.toByteArray()
                isWritingLongMessage = true
                Timber.i("Send long message batch size: ${batch.size}, batches left: ${sendQueueLongMessage.size}")
                socketTransmitCharacteristic?.let { characteristic ->
                    peripheral.writeCharacteristic(characteristic, batch, WriteType.WITHOUT_RESPONSE)
                }
            }
        }
    }

    /**
     * Check if process or discovered process name changed, and update discovered processes list if so
     */
    private fun updateMHubProcessNameChanges() {
        // Runs asynchronously; callers continue without waiting for the names to be copied.
        GlobalScope.launch {
            val processes = MHubProcessRoom.getAll()
            for(process in processes) {
                synchronized(mHubProcesses) {
                    for (discProcess in mHubProcesses) {
                        if (process.peripheralAddress == discProcess.peripheralAddress) {
                            discProcess.peripheralName = process.peripheralName
                        }
                    }
                }
            }
        }
    }

    /**
     * Retrieve bluetooth peripheral from connected or discovered devices or by address through central manager
     */
    private fun retrievePeripheralByAddress(peripheralAddress: String?) : BluetoothPeripheral? {
        // Lookup order: a connected instance first, then a discovered one that is not yet bonded,
        // then a lookup by address on the central. A null address matches neither list and returns
        // null.
        val connectedPeripherals = baseScanner.central.connectedPeripherals
        connectedPeripherals.firstOrNull{it.address == peripheralAddress}?.let { peripheral ->
            return peripheral
        }

        // Use the discovered instance of the peripheral only while it isn't bonded yet
        discoveredPeripherals.firstOrNull{it.address == peripheralAddress}?.let { peripheral ->
            if(!baseScanner.isPeripheralBondedAlready(peripheralAddress)) {
                return peripheral
            }
        }

        //Retrieve by address
        return peripheralAddress?.let { baseScanner.central.getPeripheral(it) }
    }

    suspend fun retrieveMHubProcessByAddress(peripheralAddress: String?) : MHubProcess? {
        // Copies the list under the lock, so the suspend storage read runs without holding it.
        // Storage is read only when the in-memory list is empty.
        val mHubsSnapshot : List<MHubProcess> = synchronized(mHubProcesses) { ArrayList(mHubProcesses) }
        val mHubsToUse : List<MHubProcess> = if (mHubsSnapshot.isNotEmpty()) mHubsSnapshot else MHubProcessRoom.getAll()
        return mHubsToUse.firstOrNull{ process -> process.peripheralAddress == peripheralAddress }
    }

    /**
     * The last process flagged bluetoothConnected wins. Otherwise, with no connection attempt
     * recorded, the first central-connected peripheral typed MHUB is mapped to its process.
     * Otherwise the recorded attempt is returned, even if it never connected.
     */
    private fun retrieveConnectedMHubProcess() : MHubProcess? {
        synchronized(mHubProcesses) {
            var mhubProcessToUse: MHubProcess? = null

            for (mHubProcess in mHubProcesses) {
                if (mHubProcess.bluetoothConnected) {
                    mhubProcessToUse = mHubProcess
                }
            }

            if (mhubProcessToUse == null) {
                if (mHubProcessConnectionTry == null) {
                    val connectedPeripherals = baseScanner.central.connectedPeripherals
                    val connectedDevices = connectedPeripherals.filter {
                        baseScanner.getDeviceType(it.address) == SCPBluetoothScannerManager.DeviceType.MHUB
                    }

                    if (connectedDevices.isNotEmpty()) {
                        val connectedPeripheral = connectedDevices.first()
                        mhubProcessToUse = mHubProcesses.firstOrNull { it.peripheralAddress == connectedPeripheral.address }
                    }
                } else {
                    mhubProcessToUse = mHubProcessConnectionTry
                }
            }

            return mhubProcessToUse
        }
    }

    /**
     * Create bond with the device, unless it needs a mandatory firmware update first.
     */
    private fun createBondWithDevice(mhubProcess: MHubProcess) {
        // Bonding is skipped entirely while a mandatory firmware update is required before
        // bonding.
        if(MHubUtils.verifyIfMandatoryFirmwareUpdateNeededBeforeBonding(mhubProcess)) {
            Timber.i("Skipping bonding process for device as it needs mandatory firmware update!")
        } else {
            retrievePeripheralByAddress(mhubProcess.peripheralAddress)?.let {
                baseScanner.createBondWithDevice(it)
            }
        }
    }

    fun isMHubConnected(mhubProcess: MHubProcess) : Boolean {
        // Asks the base scanner about the address rather than reading the process's own flags.
        return baseScanner.isDeviceConnectedAlready(mhubProcess.peripheralAddress)
    }

    private fun connectDeviceByAddress(mhubAddress: String) {
        GlobalScope.launch {
            // Only one connection attempt runs at a time. The flag is cleared in onMHubConnected,
            // in onMHubLostConnection and in onClose.
            if (isConnectionInitiated) {
                // A second request while isConnectionInitiated is set gets only this log.
                Timber.i("Skipping connection because one was started previously..")
                return@launch
            }

            // No connections start while devices wait for firmware.
            if (isFirmwareUpdateInProgress()) {
                Timber.i("Skipping connection because firmware update is in progress..")
                return@launch
            }

            val mHubProcess = retrieveMHubProcessByAddress(mhubAddress)
            val peripheral = retrievePeripheralByAddress(mhubAddress)
            // Copies stored names into the in-memory list without waiting for it.
            updateMHubProcessNameChanges()

            val connectedPeripherals = baseScanner.central.connectedPeripherals
            // An existing link to this address skips connecting and only attempts the socket.
            if (connectedPeripherals.any { isPeripheral -> isPeripheral.address == mhubAddress }) {
                Timber.i("Skipping connection because we are already connected with device..")
                openSocket(mHubProcess)
                return@launch
            }
            // Cancels every connected peripheral, including other device types, before the new
            // attempt.
            disconnectAllDevices()

            if (mHubProcess != null && peripheral != null) {
                // Set before connecting, so requests arriving during the attempt are skipped.
                isConnectionInitiated = true
                doManualConnection(mHubProcess, peripheral)
            } else {
                // The peripheral in the error may be null when only the process was missing.
                scpBluetoothScannerErrorLiveData.postValue(MHubError(peripheral, MHubErrorType.MANUAL_CONNECTION_FAILED))
                //Scan again if nothing has been discovered yet
                if (discoveredPeripherals.isEmpty()) {
                    // Resetting the flag makes quickScan run again when nothing has been
                    // discovered.
                    isQuickScanDone = false
                    quickScan()
                }
            }
        }
    }

    /**
     * Disconnect from any previously connected devices
     */
    private fun disconnectAllDevices() {
        val connectedPeripherals = baseScanner.central.connectedPeripherals

        if(connectedPeripherals.isNotEmpty()) {
            for(connectedPeripheral in connectedPeripherals) {
                connectedPeripheral.cancelConnection()
            }
        }
    }

    private fun doManualConnection(mhubProcess: MHubProcess, peripheral: BluetoothPeripheral) {
        // Recorded first, so retrieveConnectedMHubProcess can return this process before it is
        // flagged connected.
        mHubProcessConnectionTry = mhubProcess
        val connectedPeripherals = baseScanner.central.connectedPeripherals
        val isAlreadyConnected = connectedPeripherals.any { isPeripheral -> isPeripheral.address == peripheral.address }

        //Verify if peripheral is already connected
        Timber.i("Peripheral state: ${peripheral.state}, address: ${peripheral.address}, bonded: ${baseScanner.isPeripheralBondedAlready(peripheral.address)}")

        //If it is connected then just double check it and skip connect
        if(!isAlreadyConnected) {//Ask to automatically connect
            // Any old socket is closed before a new BLE connection is requested.
            socketManager.closeConnection()
            baseScanner.connectPeripheral(peripheral, peripheralCallback)
        }
    }

    fun updateAllMHubs() {
        GlobalScope.launch {
            // Replaces the whole snapshot once the storage read finishes.
            allMhubs = MHubProcessRoom.getAll()
        }
    }

    private fun onDeviceFirmwareDateReceived(value: ByteArray, peripheral: BluetoothPeripheral) {
        GlobalScope.launch {
            val fwDate = CommonUtils.fromByteArrayToDateInMillis(value)
            Timber.i(("Received device firmware date: $fwDate"))

            if(fwDate == 0.toLong()) return@launch //ignore if time is 0, so previous date doesn't get overwritten

            // Stores the decoded date on the matching process and persists it; no match means the
            // date is discarded.
            val mhubProcess = retrieveMHubProcessByAddress(peripheral.address)

            if(mhubProcess != null) {
                mhubProcess.lastFirmwareUpdate = fwDate
                MHubProcessRoom.storeOrUpdate(mhubProcess)
            }
        }
    }
    //endregion

    private fun requestDevicesInformation(peripheral: BluetoothPeripheral) {
        Timber.i("Requesting detailed information about device..")

        GlobalScope.launch {
            // Cached valid ids go straight to openSocket; otherwise enabling notify makes the ids
            // arrive through onCharacteristicUpdate.
            val mHubProcess = retrieveMHubProcessByAddress(peripheral.address)

            //If we have already cached unit id and mprofiler id, open sockets, otherwise read it from mhub
            if(mHubProcess != null &&
                MHubUtils.isMProfilerIdValid(mHubProcess.mprofilerId) &&
                MHubUtils.isUnitIdValid(mHubProcess.unitId) ) {
                openSocket(mHubProcess)
            } else {
                deviceDetailedInformationReceiveCharacteristic?.let {
                    peripheral.setNotify(it, true)
                }
            }
        }
    }

    //region Broadcast receivers
    private fun mhubRequestReceiverIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction("MHUB_BROADCAST_ACTION_REQUEST_BLE_CONNECTION")
        return intentFilter
    }

    /**
     * Receives local connection-request broadcasts; a missing address extra is ignored.
     */
    val mHubRequestReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "MHUB_BROADCAST_ACTION_REQUEST_BLE_CONNECTION" -> {
                    val mHubAddress : String? = intent.getStringExtra("MHUB_ADDRESS_EXTRA_KEY")
                    mHubAddress?.let ( ::connectDeviceByAddress )
                }
            }
        }
    }
    //endregion

    //region Firmware update
    /**
     * Load the firmware file to a DFU device whose address matches a device waiting for the update
     */
    private fun onMHubFirmwareUpdate(peripheral: BluetoothPeripheral) {
        if(isFirmwareUpdateInProgress()) {
            // dropLast(2) removes the last two characters, so a DFU address that differs from a
            // waiting device only there still matches; contains ignores case.
            val onlyAddressFW = peripheral.address.dropLast(2)

            val devicesWaitingToUpdateFW = devicesWaitingToUpdateFirmware.firstOrNull{it.address.contains(onlyAddressFW, true)}

            if(devicesWaitingToUpdateFW != null) { //Upload new FW file only to devices which are waiting for upgrade
                baseScanner.loadFirmwareFileToDevice(peripheral)
            }
        }
    }
    //endregion

    //region Bluetooth callbacks
    private val peripheralCallback: BluetoothPeripheralCallback = object : BluetoothPeripheralCallback() {

        override fun onServicesDiscovered(peripheral: BluetoothPeripheral) {
            Timber.i(("MHubManager Discovered services"))

            // Characteristics are cached before requestDevicesInformation, which reads the
            // detailed-information characteristic field.
            peripheral.requestMtu(517)
            retrieveCharacteristics(peripheral)
            CommandUtils.readDeviceFirmwareDate(peripheral)
            requestDevicesInformation(peripheral)
        }

        // Only logs; a failed notify change is not retried.
        override fun onNotificationStateUpdate(peripheral: BluetoothPeripheral, characteristic: BluetoothGattCharacteristic, status: GattStatus) {
            when {
                status == GattStatus.SUCCESS -> {
                    val isNotifying = peripheral.isNotifying(characteristic)
                    when {
                        isNotifying -> {
                            Timber.i(String.format("SUCCESS: Notify set to 'on' for %s", characteristic.uuid))
                        }
                        else -> {
                            Timber.i(String.format("SUCCESS: Notify set to 'off' for %s", characteristic.uuid))
                        }
                    }
                }
                else -> {
                    Timber.e(String.format("ERROR: Changing notification state failed for %s", characteristic.uuid))
                }
            }
        }

        override fun onCharacteristicWrite(peripheral: BluetoothPeripheral, value: ByteArray, characteristic: BluetoothGattCharacteristic, status: GattStatus) {
            when {
                status == GattStatus.SUCCESS -> {
                    Timber.i(String.format("SUCCESS: Writing <%s> to <%s>", BluetoothBytesParser.bytes2String(value), characteristic.uuid.toString()))
                }
                else -> Timber.i(String.format("ERROR: Failed writing <%s> to <%s>", BluetoothBytesParser.bytes2String(value), characteristic.uuid.toString()))
            }
            // Any write completion, successful or failed and on any characteristic, releases the
            // flag and sends the next queued batch; a failed batch is not resent.
            isWritingLongMessage = false
            sendLongMessage(peripheral)
        }

        override fun onCharacteristicUpdate(peripheral: BluetoothPeripheral, value: ByteArray, characteristic: BluetoothGattCharacteristic, status: GattStatus) {
            // Updates with a non-success status are ignored entirely.
            if (status != GattStatus.SUCCESS) return

            when(characteristic.uuid.toString()) {
                "e3f00003-e27e-11e8-9f32-f2801f1b9fd1" -> {
                    Timber.i("Received trip data broadcast: ${value.size}")
                    // Data arriving while the socket is closed is dropped.
                    if (socketManager.isConnected()) {
                        socketManager.send(value)
                    }
                }
                "9d520003-7e30-4988-8ba1-bd5fd1f3f6e0" -> {
                    //Check if device unit id is received
                    if(MHubUtils.receivedMessageContainsUnitId(value)) {
                        val unitId = MHubUtils.retrieveUnitId(value)
                        Timber.i("MHub unit id: $unitId")
                        if(MHubUtils.isUnitIdValid(unitId)) {
                            onReceivedDeviceUnitId(unitId, peripheral.address)
                        } else {//Unit id is missing
                            Timber.e("Unit id is missing")
                            onMHubMissingUnitId(peripheral)
                        }
                    }

                    //Check if mprofiler id is received
                    if(MHubUtils.receivedMessageContainsMProfilerId(value)) {
                        val mprofilerId = MHubUtils.retrieveMProfilerId(value)
                        Timber.i("MHub MProfilerId: $mprofilerId")
                        if(MHubUtils.isMProfilerIdValid(mprofilerId)) {
                            onReceivedDeviceMProfilerId(mprofilerId, peripheral.address)
                        } else {//Mprofiler id is missing
                            Timber.e("Unit MProfilerId is missing")
                            onMHubMissingMProfilerId(peripheral)
                        }
                    }

                    //Disable notification for detailed information about device as we got all information needed
                    val passedMHubProcess = retrieveConnectedMHubProcess()
                    // Notify stays on until the connected process holds both valid ids.
                    if(passedMHubProcess != null &&
                        MHubUtils.isMProfilerIdValid(passedMHubProcess.mprofilerId)
                        && MHubUtils.isUnitIdValid(passedMHubProcess.unitId)) {
                        Timber.i("Turn off notifications for device detailed info!")
                        deviceDetailedInformationReceiveCharacteristic?.let {
                            peripheral.setNotify(it, false)
                        }
                    }
                }
                CHARACTERISTIC_FIRMWARE_DATE -> {
                    onDeviceFirmwareDateReceived(value, peripheral)
                }
            }
        }

        override fun onMtuChanged(peripheral: BluetoothPeripheral, mtu: Int, status: GattStatus) {
            super.onMtuChanged(peripheral, mtu, status)
            Timber.i("MTU change request received! DEVICE: ${peripheral.address}, MTU: $mtu, STATUS: $status")
        }

        // Resets bonding state, reports FAILED and republishes the list, as onBondingFailed does.
        override fun onBondLost(peripheral: BluetoothPeripheral) {
            super.onBondLost(peripheral)
            Timber.i("onBondLost")
            baseScanner.stopBondingTimeoutTimer()
            baseScanner.bondingState = SCPBluetoothScannerManager.BondingState.NOT_BONDING
            baseScanner.onBondingResult.postValue(SCPBluetoothScannerManager.BondingResult.FAILED)
            updateMHubProcesses()
        }

        // Reports SUCCESSFUL, stops the timeout, shows the success notification and republishes.
        override fun onBondingSucceeded(peripheral: BluetoothPeripheral) {
            super.onBondingSucceeded(peripheral)
            Timber.i("onBondingSucceeded")
            baseScanner.bondingState = SCPBluetoothScannerManager.BondingState.NOT_BONDING
            baseScanner.onBondingResult.postValue(SCPBluetoothScannerManager.BondingResult.SUCCESSFUL)
            baseScanner.stopBondingTimeoutTimer()
            baseScanner.showBondingSuccessNotification()
            updateMHubProcesses()
        }

        // Unlike onBondLost, this path also deletes the bonding notification.
        override fun onBondingFailed(peripheral: BluetoothPeripheral) {
            super.onBondingFailed(peripheral)
            Timber.i("onBondingFailed")
            baseScanner.stopBondingTimeoutTimer()
            baseScanner.deleteNotification()
            baseScanner.bondingState = SCPBluetoothScannerManager.BondingState.NOT_BONDING
            baseScanner.onBondingResult.postValue(SCPBluetoothScannerManager.BondingResult.FAILED)
            updateMHubProcesses()
        }

        override fun onBondingStarted(peripheral: BluetoothPeripheral) {
            super.onBondingStarted(peripheral)
            Timber.i("onBondingStarted")
            // UNKNOWN marks a bond in progress until a success or failure callback follows.
            baseScanner.bondingState = SCPBluetoothScannerManager.BondingState.BONDING
            baseScanner.onBondingResult.postValue(SCPBluetoothScannerManager.BondingResult.UNKNOWN)
        }
    }

    internal fun sendLocalMhubsUpdate(mhubs : List<MHubProcess>) {
        // Posts a copy, so later list changes do not alter the value observers receive.
        localMhubsChangedLiveData.postValue(ArrayList(mhubs))
    }
    //endregion
}

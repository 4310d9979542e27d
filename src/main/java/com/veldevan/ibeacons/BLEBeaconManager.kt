package com.veldevan.ibeacons

import android.content.Context
import android.os.Handler
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.veldevan.ibeacons.api.ServiceCallback
import com.veldevan.ibeacons.api.ServiceResponse
import com.veldevan.ibeacons.db.IBDatabaseHelper
import com.veldevan.ibeacons.model.ScpBeacon
import com.veldevan.ibeacons.model.UserActivity
import com.veldevan.ibeacons.scpBluetoothScanner.SCPBluetoothScannerManager
import com.veldevan.ibeacons.scpBluetoothScanner.SCPBluetoothScannerService
import com.veldevan.ibeacons.scpBluetoothScanner.sbeacon.SCPPeripheralCallback
import com.veldevan.ibeacons.util.NetworkUtil
import com.veldevan.ibeacons.util.iBFPrefUtil
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * This class is responsible for a beacons state update, also is providing any possible actions with the pairedBeacons data.
 */
class BLEBeaconManager(val context: Context) {
    val scpBeaconManager: SCPBeaconManager = SCPBeaconManager.getInstance(context)
    val scpBluetoothScannerManager: SCPBluetoothScannerManager = SCPBluetoothScannerManager.createInstance(context)

    private var countOfForceBeaconUpdatesRequested = 0
    /**
     * Bound to the Looper of the thread that builds the manager. The periodic refresh runs on that
     * thread.
     */
    private val handler = Handler()
    private val isOnline: Boolean
        get() = NetworkUtil.isOnline(context)
    private val _beacons = MutableLiveData<ArrayList<ScpBeacon>>()
    private val _contentLoaded = MutableLiveData<Void>()

    val beacons: LiveData<ArrayList<ScpBeacon>>
        get() = _beacons

    /**
     * Emits when loading of the content has finished.
     */
    val contentLoaded: LiveData<Void>
        get() = _contentLoaded

    /**
     * True while at least one scan request is active.
     */
    val isScanning: Boolean
        get() = countOfForceBeaconUpdatesRequested > 0

    companion object {
        @Volatile
        private var INSTANCE: BLEBeaconManager? = null
        const val NOTHING_FOUND = -1
        /**
         * 5 seconds, giving 5000 ms between periodic refreshes.
         */
        private var UPDATE_BEACONS_TRIP_STATE = TimeUnit.SECONDS.toMillis(5) //in milliseconds

        fun getInstance(context: Context): BLEBeaconManager {
            // Double-checked locking on the volatile INSTANCE. The context passed on the first
            // call is kept for the lifetime of the singleton.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: BLEBeaconManager(context).also { INSTANCE = it }
            }
        }

        /**
         * Resets scanning to default periods, with SBeaconManager as the only required Bluetooth
         * manager.
         */
        fun loadDefaultBLESettings(context: Context) {
            iBFPrefUtil.getInstance(context).useCustomScanPeriods = false
            iBFPrefUtil.getInstance(context).requiredBluetoothManagers = arrayListOf("SBeaconManager")
        }

        fun logout(context: Context) {
            // The scanner manager may not exist yet, so it is only logged out when an instance is
            // present. The scanner service is stopped last.
            SCPBluetoothScannerManager.retrieveInstance()?.logout()
            SCPBeaconManager.getInstance(context).logout()

            SCPBluetoothScannerService.stopSCPBluetoothScannerService(context)
        }
    }


    /**
     * Loads the beacons and user activities (from the portal when online, uploading offline changes first)
     * and then notifies contentLoaded.
     */
    fun loadContent(subscriptionId: Int) {
        // Connectivity is read at call time, so this branch follows the current state.
        if (isOnline) {
            // Local offline edits are uploaded before anything is pulled from the portal.
            // uploadChangesToPortal then chains into the synchronization itself.
            if (scpBeaconManager.changedOffline()) {
                uploadChangesToPortal(subscriptionId)
            } else
                synchronizeUserActivitiesAndBeacons()
        } else { //if offline don't try to update a database with new portal changes, just refresh local content
            // Offline, no portal call is made. The MyCar activity is ensured before the list is
            // published, and contentLoaded still fires.
            checkMyCarActivity()
            refreshBeacons()
            _contentLoaded.value = null
        }
    }

    /**
     * Force periodic beacons update task
     */
    fun startScan() {
        Timber.i("startScan() called, countOfForceBeaconUpdatesRequested: $countOfForceBeaconUpdatesRequested")
        // Only the first outstanding request starts the periodic refresh. Later calls just raise
        // the count.
        if (countOfForceBeaconUpdatesRequested == 0) {
            scpBluetoothScannerManager.sBeaconManager.start() //periodic beacons update vehicle/activity state
            handler.post(checkSBeaconsStateRunnable)
        }

        SCPBluetoothScannerManager.createInstance(context).sBeaconManager.start()

        countOfForceBeaconUpdatesRequested++
    }

    /** Scan requests are counted; scanning only stops when the last request is released */
    fun stopScan() {
        Timber.i("stopScan() called, countOfForceBeaconUpdatesRequested: $countOfForceBeaconUpdatesRequested")
        // Scanning and the periodic refresh stop only when the last outstanding request is
        // released.
        if (countOfForceBeaconUpdatesRequested == 1) {
            scpBluetoothScannerManager.sBeaconManager.stop() //stop periodic beacons update call
            handler.removeCallbacks(checkSBeaconsStateRunnable) //stop periodic beacons update call
        }
        // The count never drops below zero, so an unmatched stopScan is ignored.
        if (countOfForceBeaconUpdatesRequested > 0)
            countOfForceBeaconUpdatesRequested--
    }

    /**
     * Pair a vehicle beacon.
     */
    fun pairVehicleBeacon(beacon: ScpBeacon, subscriptionId: Int, listener: BeaconListener) {
        val callback = object : SCPPeripheralCallback {
            override fun onBeaconConnectedSuccessfully() {
                GlobalScope.launch(Dispatchers.Main) {
                    val pairedBeacon = SCPBeaconManager.getInstance(context).pairMyCarBeacon(beacon, subscriptionId, object : SCPBeaconManager.BeaconActionsListener {
                        override fun beaconPaired(pairedBeacon: ScpBeacon, response: ServiceResponse<Any>) {
                            if (response.isSuccessful) {
                                listener.onSuccess()
                                Timber.i("pairVehicleBeacon success")
                            } else {
                                pairedBeacon.name = context.getString(R.string.mbeacon_unpaired_title)
                                scpBluetoothScannerManager.sBeaconManager.disconnectFromBeacon(pairedBeacon)
                                // Falls back to a generic message when the response carries no
                                // error text.
                                val errorMessage: String = response.errorMessage ?: "Pairing failed"
                                listener.onFailure(errorMessage)
                                Timber.i("pairVehicleBeacon failure")
                            }

                            // The beacon is saved and republished on both success and failure, so
                            // the unpaired name set above also reaches the database.
                            updateBeaconChangesLocally(pairedBeacon)

                            refreshBeacons()
                        }
                    })

                    // A null return means pairing was not started, so no beaconPaired call will
                    // report a result. The failure is reported here instead.
                    if (pairedBeacon == null) {
                        Timber.i("pairedBeacon == null")
                        listener.onFailure("Pairing failed")
                        refreshBeacons()
                    }
                }

                // This runs before the launched coroutine body, so the one-shot callback is
                // detached as soon as the connection succeeds.
                scpBluetoothScannerManager.removeCallback(this) //finish current request and update only a single beacon
            }

            // On connection failure the beacon is renamed to the unpaired title, saved and
            // republished before the listener is told.
            override fun onBeaconConnectionFailed() { //manually rollback
                scpBluetoothScannerManager.removeCallback(this) //finish current request and update only a single beacon
                beacon.name = context.getString(R.string.mbeacon_unpaired_title)

                updateBeaconChangesLocally(beacon)

                refreshBeacons()
                listener.onFailure("Pairing failed")
            }
        }

        // The callback must be registered before activateBeacon, so the connection result is not
        // missed.
        scpBluetoothScannerManager.addCallback(callback)
        scpBluetoothScannerManager.sBeaconManager.activateBeacon(beacon)//we will wait onBeaconConnectedSuccessfully from SBeaconManager
        Timber.i("activateBeacon")
    }

    /**
     * Pair a portal beacon and assign the pairedBeacon with all the selected user activities.
     */
    fun pairBeacon(beacon: ScpBeacon, activities: List<UserActivity>, subscriptionId: Int, listener: BeaconListener) {
        val callback = object : SCPPeripheralCallback {
            override fun onBeaconConnectedSuccessfully() {
                GlobalScope.launch(Dispatchers.Main) {
                    val pairedBeacon = SCPBeaconManager.getInstance(context).pairBeacon(beacon, activities, subscriptionId, object : SCPBeaconManager.BeaconActionsListener {
                        override fun beaconPaired(pairedBeacon: ScpBeacon, response: ServiceResponse<Any>) {
                            if (response.isSuccessful) {
                                listener.onSuccess()
                                Timber.i("pairBeacon success")
                            } else {
                                pairedBeacon.name = context.getString(R.string.mbeacon_unpaired_title)
                                scpBluetoothScannerManager.sBeaconManager.disconnectFromBeacon(pairedBeacon)
                                val errorMessage: String = response.errorMessage ?: "Pairing failed"
                                listener.onFailure(errorMessage)
                                Timber.i("pairBeacon failure")
                            }

                            updateBeaconChangesLocally(pairedBeacon)

                            refreshBeacons()
                        }
                    })

                    if (pairedBeacon == null) {
                        Timber.i("pairedBeacon == null")
                        listener.onFailure("Pairing failed")
                        refreshBeacons()
                    }
                }

                scpBluetoothScannerManager.removeCallback(this) //finish current request and update only a single beacon
            }

            override fun onBeaconConnectionFailed() { //manually rollback
                scpBluetoothScannerManager.removeCallback(this) //finish current request and update only a single beacon
                beacon.name = context.getString(R.string.mbeacon_unpaired_title)

                updateBeaconChangesLocally(beacon)

                refreshBeacons()
                listener.onFailure("Pairing failed")
            }
        }

        scpBluetoothScannerManager.addCallback(callback)
        scpBluetoothScannerManager.sBeaconManager.activateBeacon(beacon)//we will wait onBeaconConnectedSuccessfully from SBeaconManager
        Timber.i("activateBeacon")
    }

    /**
     * Disconnect from a beacon and unpair it.
     */
    fun unpairBeacon(beacon: ScpBeacon, subscriptionId: Int, listener: BeaconListener) {
        // The local disconnect happens before the portal call and is not undone if the portal
        // rejects the unpair.
        scpBluetoothScannerManager.sBeaconManager.disconnectFromBeacon(beacon)
        scpBeaconManager.unpairBeacon(beacon, subscriptionId, object : ServiceCallback<ServiceResponse<Void>> {
            override fun onResult(response: ServiceResponse<Void>) {
                if (response.isSuccessful) {
                    listener.onSuccess()
                } else {
                    val errorMessage: String = response.getErrorText(context)
                    listener.onFailure(errorMessage)
                }

                // Runs whether or not the portal call succeeded.
                updateBeaconChangesLocally(beacon)

                refreshBeacons()
            }
        })
    }

    /**
     * Update a beacon and assign it the given activities.
     */
    fun updateBeacon(beacon: ScpBeacon, activities: List<UserActivity>, listener: BeaconListener) {
        scpBeaconManager.updateBeacon(beacon, activities, object : ServiceCallback<ServiceResponse<Void>> {
            override fun onResult(response: ServiceResponse<Void>) {
                if (response.isSuccessful) {
                    listener.onSuccess()
                } else {
                    val errorMessage: String = response.getErrorText(context)
                    listener.onFailure(errorMessage)
                }

                // Runs whether or not the portal call succeeded.
                updateBeaconChangesLocally(beacon)

                refreshBeacons()
            }
        })
    }

    /**
     * Publishes the beacons that have a MAC address.
     */
    fun refreshBeacons() {
        val pairedBeacons = ArrayList<ScpBeacon>()
        val updatedBeacons = getUpdatedSBeacons()
        // Only beacons with a non-blank MAC address are published. Others stay in the stored list
        // but are not shown.
        for (beacon in updatedBeacons) if (!beacon.macAddress.isNullOrBlank()) {
            pairedBeacons.add(beacon)
            Timber.i("beacon is paired: ${beacon.paired}")
        }
        _beacons.value = pairedBeacons
    }

    /**
     * Merges the valid sbeacons from the scanner into the stored scpBeacons:
     * unknown sbeacons are appended, known ones keep their position in the list.
     */
    private fun getUpdatedSBeacons(): List<ScpBeacon> {
        val updatePositions = ArrayList<Pair<ScpBeacon, Int>>() //positions that will be swapped as part of updates
        val scpBeacons = ArrayList(scpBeaconManager.beacons)
        val sBeacons = scpBluetoothScannerManager.sBeaconManager.allValidSBeacons()
        for (sbeacon in sBeacons) {
            // Beacons are matched by minorId only. A scanned beacon with an unknown minorId is
            // appended at the end. Example: stored [minor 1, minor 2] and scanned [minor 2, minor
            // 3] give three entries, with minor 3 at index 2.
            val updatedSBeacon: ScpBeacon? = scpBeacons.firstOrNull() { it.minorId == sbeacon.minorId } //we need to know if this scpBeacon is already inside collection
            if (updatedSBeacon != null) {
                val scpBeaconIndex = scpBeacons.indexOfFirst { it.minorId == sbeacon.minorId }
                if (scpBeaconIndex == -1) //just in case to handle current state even in not expected cases
                    continue
                updatePositions.add(Pair(updatedSBeacon, scpBeaconIndex))

                // A paired-state mismatch between scanner and stored data is only logged here, not
                // resolved.
                if (sbeacon.paired != updatedSBeacon.paired) {
                    Timber.i("DB issue sbeaconId:%s cpBeaconId:%s", sbeacon.id, updatedSBeacon.id)
                    Timber.i("sbeacon paired:%s scpBeacon paired:%s", sbeacon.paired, updatedSBeacon.paired)
                }

                continue
            }

            scpBeacons.add(sbeacon) //we have a new scp beacon
        }

        for (updatePosition in updatePositions) { //update all actual sbeacons inside scpBeacons
            val updatedSBeacon: ScpBeacon? = sBeacons.firstOrNull { it.minorId == updatePosition.first.minorId } //find sbeacon with actual updated state for scpBeacon at updatePosition.second
            val updatedScpBeaconAlreadyAdded: Boolean = updatedSBeacon == null || scpBeacons.any { it === updatedSBeacon } //scpBeacon is already found
            if (!updatedScpBeaconAlreadyAdded) {
                scpBeacons.removeAt(updatePosition.second) //replace the stored beacon with the scanned one
                scpBeacons.add(updatePosition.second, updatedSBeacon) //put it at exact same position again
            }
        }

        // The manager's own list is refilled in place, so anyone holding the getBeacons()
        // reference sees the merged content.
        scpBeaconManager.getBeacons().clear()
        scpBeaconManager.getBeacons().addAll(scpBeacons)
        return scpBeacons
    }


    /**
     * Saves the beacon to the database and replaces it in the beacon list.
     * @param beacon - beacon that should be saved to the DB and to the beacon list
     */
    fun updateBeaconChangesLocally(beacon: ScpBeacon) {
        // The database write happens first, whatever the list lookup below finds.
        IBDatabaseHelper.getHelper(context).insertOrUpdateBeacon(beacon)
        val scpBeacons = ArrayList<ScpBeacon>(scpBeaconManager.beacons)
        // This lookup relies on ScpBeacon equality. A beacon with no equal entry is appended
        // instead of replacing one.
        val scpBeaconIndex = scpBeaconManager.beacons.indexOf(beacon)
        if (scpBeaconIndex >= 0) {
            scpBeacons.removeAt(scpBeaconIndex)
            scpBeacons.add(scpBeaconIndex, beacon)
        } else
            scpBeacons.add(beacon) //not in the list yet
        scpBeaconManager.getBeacons().clear()
        scpBeaconManager.getBeacons().addAll(scpBeacons)
    }

    private fun synchronizeUserActivitiesAndBeacons() {
        scpBeaconManager.loadItemsFromPortal(object : ServiceCallback<ServiceResponse<*>> {
            override fun onResult(response: ServiceResponse<*>) {
                // Runs whether or not the portal load succeeded, so contentLoaded always fires
                // once per load.
                checkMyCarActivity()
                refreshBeacons()
                // The emitted value is always null. Observers react to the emission itself.
                _contentLoaded.value = null
            }
        })
    }

    private fun uploadChangesToPortal(subscriptionId: Int) {
        scpBeaconManager.uploadChangesToPortal(subscriptionId, object : ServiceCallback<ServiceResponse<*>> {
            override fun onResult(response: ServiceResponse<*>) {
                checkMyCarActivity()
                // Runs after the upload result arrives, whether or not the upload succeeded.
                synchronizeUserActivitiesAndBeacons() //only after upload
            }
        })
    }

    private fun checkMyCarActivity() {
        // Creates the MyCar activity only when none exists, so repeated loads do not duplicate it.
        if (scpBeaconManager.getMyCarActivity() == null)
            scpBeaconManager.createMyCarActivity()
    }

    /**
     * Reposts itself every UPDATE_BEACONS_TRIP_STATE until stopScan removes it from the handler.
     */
    private val checkSBeaconsStateRunnable = object : Runnable {
        override fun run() {
            refreshBeacons()
            handler.postDelayed(this, UPDATE_BEACONS_TRIP_STATE)
        }
    }
}

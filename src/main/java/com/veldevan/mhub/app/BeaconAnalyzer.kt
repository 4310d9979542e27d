/*
 * Collects beacon scan results for the current trip and stores each array in default shared
 * preferences. It then votes on which beacon's unit serial belongs to the trip. Callers pass in
 * scans through addScanningResult and report trip start, trigger-beacon and trip-end-timer events.
 * The scan phase moves from the trip-start scan to the mid-trip scan and then to finished, and the
 * listener is told at each step. Scans taken while the vehicle is stopped go into temporary
 * arrays, which are merged into the main arrays only when the stop is cancelled, or by recoverData
 * once the stop threshold has passed.
 */
package com.veldevan.mhub.app

import android.content.Context
import androidx.preference.PreferenceManager
import com.veldevan.common.models.SDBeacon
import com.veldevan.mhub.app.models.BeaconsArray
import com.veldevan.mhub.utils.BeaconAnalyzerUtils
import java.util.Date
import org.joda.time.DateTime
import timber.log.Timber

class BeaconAnalyzer(val context: Context, private val listener: BeaconAnalyzerListener? = null) {

    /**
     * Looked up from the manager on every read, so phase checks always reflect the live trip
     * state.
     */
    private val tripInProgress: Boolean
        get() = SCPSmartDriveManager.getInstance(context).activeTripInProgress()
    private var startTripScanInProgress = false
    private var midTripScanInProcess = false

    /**
     * Returns true when no trip is active, so a missing trip counts as a finished phase. Example:
     * a trip that started 75 s ago gives 75 > 60, so the phase is finished.
     */
    private val startTripScanPeriodIsFinished: Boolean
        get() {
            if (tripInProgress) {
                // Each timestamp is cut to whole seconds before subtracting.
                val timeDiffInSeconds = DateTime.now().millis / 1000 - SCPSmartDriveManager.getInstance(context).trip.startTime.millis / 1000
                return timeDiffInSeconds > TRIP_START_SCAN_DURATION_IN_SECONDS
            }
            return true
        }

    /**
     * Same check against 600 s. At 300 s into a trip the start phase is finished but the mid phase
     * is not.
     */
    private val midTripScanPeriodIsFinished: Boolean
        get() {
            if (tripInProgress) {
                val timeDiffInSeconds = DateTime.now().millis / 1000 - SCPSmartDriveManager.getInstance(context).trip.startTime.millis / 1000
                return timeDiffInSeconds > TRIP_TOTAL_SCAN_DURATION_IN_SECONDS
            }
            return true
        }

    /**
     * The main arrays are used for voting; the temporary ones only collect scans taken while the
     * trip-end timer runs.
     */
    var startTripBeacons: BeaconsArray = BeaconsArray()
    var startTemporaryBeacons: BeaconsArray = BeaconsArray()
    var midTripBeacons: BeaconsArray = BeaconsArray()
    var midTemporaryBeacons: BeaconsArray = BeaconsArray()

    private var vehicleHasStopped = false
    /**
     * Holds the most recent scan so tripStartTriggerBeaconDetected can keep a copy of it from
     * before a trip is detected.
     */
    private var lastScanResult: List<SDBeacon>? = null
    private var potentialTripStartScanResult: List<SDBeacon>? = null

    val beaconScanningRequired: Boolean
        get() = startTripScanInProgress || midTripScanInProcess

    /**
     * Picks up the right phase from elapsed trip time, for example after the process restarts. A
     * trip older than 10 minutes starts no scan.
     */
    init {
        Timber.i("init")
        if (tripInProgress) {
            if (!startTripScanPeriodIsFinished) {
                startTripStartScan()
            } else if (!midTripScanPeriodIsFinished) {
                startMidTripScan()
            }
        }
    }
    
    /**
     * Routes each scan by phase and by whether the vehicle has stopped; the same rule applies in
     * the start and mid phases.
     */
    fun addScanningResult(beacons: List<SDBeacon>) {
        Timber.i("addScanningResult")
        lastScanResult = beacons
        if (startTripScanInProgress) {
            if (startTripScanPeriodIsFinished) {
                // The scan that arrives after the 60 s boundary is not lost: stopTripStartScan
                // passes it back through this method under the mid-trip phase.
                stopTripStartScan(beacons)
            } else {
                if (vehicleHasStopped) {
                    addStartTripTemporaryBeacons(beacons)
                } else {
                    addTripStartBeacons(beacons)
                }
            }
        } else if (midTripScanInProcess) {
            if (midTripScanPeriodIsFinished) {
                // The scan that arrives after the 600 s deadline is dropped and not stored.
                stopMidTripScan()
            } else {
                if (vehicleHasStopped) {
                    addMidTripTemporaryBeacons(beacons)
                } else {
                    addMidTripBeacons(beacons)
                }
            }
        }
    }


    /**
     * Clears the stopped and mid-trip flags before the new start phase begins, so a stale mid
     * phase cannot take the scans.
     */
    fun tripStartDetected() {
        vehicleHasStopped = false
        midTripScanInProcess = false
        // add potential trip start scan results (if any)
        potentialTripStartScanResult?.let { addTripStartBeacons(it); potentialTripStartScanResult = null }
        startTripStartScan()
    }

    fun tripStartTriggerBeaconDetected() {
        Timber.i("tripStartTriggerBeaconDetected: %s", lastScanResult)
        // Keeps only the first copy taken while no trip is running; later detections do not
        // overwrite it until it is cleared.
        if (lastScanResult != null && !tripInProgress && potentialTripStartScanResult == null) {
            Timber.i("setting potentialTripStartScanResult")
            potentialTripStartScanResult = lastScanResult
        }
    }

    fun tripStartTriggerBeaconLost() {
        // Drops the kept scan when the trigger beacon disappears before a trip begins.
        if (!tripInProgress && potentialTripStartScanResult != null) {
            potentialTripStartScanResult = null
        }
    }

    // trip end logic - start
    fun tripEndTimerStarted() {
        Timber.i("tripEndTimerStarted")
        // From here on, addScanningResult sends scans to the temporary arrays.
        vehicleHasStopped = true
    }

    fun tripEndTimerCanceled() {
        Timber.i("tripEndTimerCanceled")
        vehicleHasStopped = false

        // A cancelled trip-end timer means the vehicle moved again, so scans from the stop are
        // merged into the main arrays.
        if (!startTemporaryBeacons.array.isEmpty() || !midTemporaryBeacons.array.isEmpty()) {
            applyTemporaryArrays()
        }
    }
    // trip end logic - stop

    fun recoverData() {
        Timber.i("recoverData")
        // Restores the arrays from preferences. A missing key leaves the current in-memory array
        // in place.
        val sp = PreferenceManager.getDefaultSharedPreferences(context)

        sp.getString(TRIP_START_ARRAY_PREF, null)?.let { startTripBeacons = BeaconsArray.getFromJsonString(it) }
        sp.getString(TRIP_MID_PREF, null)?.let { midTripBeacons = BeaconsArray.getFromJsonString(it) }
        sp.getString(TRIP_START_TMP_ARRAY_PREF, null)?.let { startTemporaryBeacons = BeaconsArray.getFromJsonString(it) }
        sp.getString(TRIP_MID_TMP_ARRAY_PREF, null)?.let { midTemporaryBeacons = BeaconsArray.getFromJsonString(it) }

        var applyTemporaryArrays = false

        if (!startTemporaryBeacons.array.isEmpty()) {
            val diffInMillis = Date().time - startTemporaryBeacons.lastTimeUpdated
            // StopThreshold is read as minutes; the default of 5 gives 300000 ms. Example:
            // temporary data last updated 6 minutes ago gives 360000 >= 300000, so it is merged.
            val tripEndDelay = sp.getFloat("StopThreshold", 5f) * 60000

            if (tripEndDelay <= diffInMillis) {
                applyTemporaryArrays = true
            }
        }
        if (!midTemporaryBeacons.array.isEmpty()) {
            val diffInMillis = Date().time - midTemporaryBeacons.lastTimeUpdated
            val tripEndDelay = sp.getFloat("StopThreshold", 5f) * 60000

            if (tripEndDelay <= diffInMillis) {
                applyTemporaryArrays = true
            }
        }

        // Merges both temporary arrays together if either one has passed the threshold.
        if (applyTemporaryArrays) {
            applyTemporaryArrays()
        }
    }

    /**
     * Empties the memory arrays and their stored keys in a single edit and resets every flag. The
     * listener is not notified.
     */
    fun clearData() {
        Timber.i("clearData")
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = sp.edit()
        startTripBeacons.array.clear()
        editor.remove(TRIP_START_ARRAY_PREF)
        midTripBeacons.array.clear()
        editor.remove(TRIP_MID_PREF)
        startTemporaryBeacons.array.clear()
        editor.remove(TRIP_START_TMP_ARRAY_PREF)
        midTemporaryBeacons.array.clear()
        editor.remove(TRIP_MID_TMP_ARRAY_PREF)
        editor.apply()

        vehicleHasStopped = false
        startTripScanInProgress = false
        midTripScanInProcess = false
    }

    /**
     * Prefers the mid-trip vote. With no mid-trip scans it uses the trip-start vote.
     */
    val finalTripBeacon: String?
        get() {
            Timber.i("getFinalTripBeacon")
            var beaconSerial: String?

            if (!midTripBeacons.array.isEmpty()) {
                val midTripBeaconResult = BeaconAnalyzerUtils.analyzeMidTripBeacons(midTripBeacons)
                //no mid trip result and fewer than ten scans processed: fall back to the trip start result
                if (midTripBeaconResult == null && midTripBeacons.array.size < MID_TRIP_SCAN_COUNT_THRESHOLD) {
                    beaconSerial = tripStartBeaconResult
                } else {
                    // Both a missing vote and a vote whose beacon has no serial lead to the
                    // manager's last selected unit serial.
                    beaconSerial = midTripBeaconResult?.beacon?.unitSerialNumber
                    if (beaconSerial == null){
                        Timber.i("Beacons unitSerialNumber is null. Choosing lastSelectedUnitSerialNumber")
                        val smartDriveManager = SCPSmartDriveManager.getInstance(context)
                        beaconSerial = smartDriveManager.lastSelectedUnitSerialNumber

                    }
                }
            } else {
                beaconSerial = tripStartBeaconResult
            }
            return beaconSerial
        }

    /**
     * Returns null when there is no start vote or when the vote's average proximity is below 1.
     */
    private val tripStartBeaconResult: String?
        get() {
            Timber.i("getTripStartBeaconResult")
            val startBeaconVotingResult = BeaconAnalyzerUtils.analyzeTripStartBeacons(startTripBeacons)
            if (startBeaconVotingResult != null) {
                if (startBeaconVotingResult.calculateProximityAverageValue() >= AVG_PROXIMITY_THRESHOLD) {
                    val beaconSerial : String?
                    if (startBeaconVotingResult.beacon.unitSerialNumber == null){
                        Timber.i("Beacons unitSerialNumber is null. Choosing lastSelectedUnitSerialNumber")
                        val smartDriveManager = SCPSmartDriveManager.getInstance(context)
                        beaconSerial = smartDriveManager.lastSelectedUnitSerialNumber
                    } else{
                        beaconSerial = startBeaconVotingResult.beacon.unitSerialNumber
                    }
                    return beaconSerial
                }
                Timber.i("calculateProximityAverageValue is lower than threshold")
            }
            return null
        }

    /**
     * Each add writes the whole array as JSON with apply, which commits to disk asynchronously.
     */
    private fun addTripStartBeacons(beacons: List<SDBeacon>) {
        Timber.i("addTripStartBeacons")
        startTripBeacons.addNewBeacons(beacons)
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(TRIP_START_ARRAY_PREF, startTripBeacons.jsonString).apply()
    }

    private fun addMidTripBeacons(beacons: List<SDBeacon>) {
        Timber.i("addMidTripBeacons")
        midTripBeacons.addNewBeacons(beacons)
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(TRIP_MID_PREF, midTripBeacons.jsonString).apply()
    }

    private fun addStartTripTemporaryBeacons(beacons: List<SDBeacon>) {
        Timber.i("addStartTripTemporaryBeacons")
        startTemporaryBeacons.addNewBeacons(beacons)
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(TRIP_START_TMP_ARRAY_PREF, startTemporaryBeacons.jsonString).apply()
    }

    private fun addMidTripTemporaryBeacons(beacons: List<SDBeacon>) {
        Timber.i("addMidTripTemporaryBeacons")
        midTemporaryBeacons.addNewBeacons(beacons)
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(TRIP_MID_TMP_ARRAY_PREF, midTemporaryBeacons.jsonString).apply()
    }

    private fun startTripStartScan() {
        Timber.i("startTripStartScan")
        startTripScanInProgress = true
        listener?.onStartTripScanStart()
    }

    /**
     * The flag is cleared first, so that the nested addScanningResult call takes the mid-trip
     * branch and does not recurse back here.
     */
    private fun stopTripStartScan(beacons: List<SDBeacon>) {
        Timber.i("stopTripStartScan")
        startTripScanInProgress = false
        startMidTripScan()
        // If the 600 s limit has also passed, this call ends the mid-trip scan straight away.
        addScanningResult(beacons)
    }

    private fun startMidTripScan() {
        Timber.i("startMidTripScan")
        midTripScanInProcess = true
        listener?.onMidTripScanStart()
    }

    private fun stopMidTripScan() {
        Timber.i("stopMidTripScan")
        midTripScanInProcess = false
        listener?.onMidTripScanFinished()
    }

    /**
     * Carries over the temporary lastTimeUpdated and removes the temporary key in the same edit as
     * the merged array, so one apply stores both changes.
     */
    private fun applyTemporaryArrays() {
        Timber.i("applyTemporaryArray")
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = sp.edit()

        if (!startTemporaryBeacons.array.isEmpty()) {
            startTripBeacons.array.addAll(startTemporaryBeacons.array)
            startTripBeacons.lastTimeUpdated = startTemporaryBeacons.lastTimeUpdated
            startTemporaryBeacons.array.clear()
            editor.putString(TRIP_START_ARRAY_PREF, startTripBeacons.jsonString)
            editor.remove(TRIP_START_TMP_ARRAY_PREF)
        }

        if (!midTemporaryBeacons.array.isEmpty()) {
            midTripBeacons.array.addAll(midTemporaryBeacons.array)
            midTripBeacons.lastTimeUpdated = midTemporaryBeacons.lastTimeUpdated
            midTemporaryBeacons.array.clear()
            editor.putString(TRIP_MID_PREF, midTripBeacons.jsonString)
            editor.remove(TRIP_MID_TMP_ARRAY_PREF)
        }

        editor.apply()
    }

    companion object {
        /**
         * Compared against calculateProximityAverageValue; a vote that averages lower gives no
         * start result.
         */
        private const val AVG_PROXIMITY_THRESHOLD = 1
        /**
         * Fewer mid-trip scans than this, with no mid-trip result, means the trip-start vote is
         * used.
         */
        private const val MID_TRIP_SCAN_COUNT_THRESHOLD = 10
        private const val TRIP_START_SCAN_DURATION_IN_SECONDS = 1 * 60
        private const val TRIP_TOTAL_SCAN_DURATION_IN_SECONDS = 10 * 60
        private const val TRIP_START_ARRAY_PREF = "com.veldevan.beaconAnalyzer.TRIP_START_ARRAY_PREF"
        private const val TRIP_MID_PREF = "com.veldevan.beaconAnalyzer.TRIP_STOP_PREF"
        private const val TRIP_START_TMP_ARRAY_PREF = "com.veldevan.beaconAnalyzer.TRIP_TMP_ARRAY_PREF"
        private const val TRIP_MID_TMP_ARRAY_PREF = "com.veldevan.beaconAnalyzer.TRIP_MID_TMP_ARRAY_PREF"
    }

    /**
     * Called from startTripStartScan, startMidTripScan and stopMidTripScan. Whether scanning is
     * still needed can be read from beaconScanningRequired.
     */
    interface BeaconAnalyzerListener {
        fun onStartTripScanStart()
        fun onMidTripScanStart()
        fun onMidTripScanFinished()
    }

}

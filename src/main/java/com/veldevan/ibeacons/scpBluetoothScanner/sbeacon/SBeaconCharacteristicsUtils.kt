/*
 * Handles the replies an sBeacon sends over its characteristics and runs the trip-incident
 * download. When the incident flag turns on during a live trip, it requests the trip information
 * count. That reply comes back through onSBeaconCharacteristicCommand and supplies incidentCount,
 * and a nonzero count triggers requestTripIncidents. Incident packets are collected in incidents
 * until that many records hold all their samples; the list then goes to smartDriveHelper and is
 * cleared. Two flags block repeat requests while a download is in progress, and the other handlers
 * save firmware date, timestamp and battery voltage on the matching my-car beacon in the database.
 */
package com.veldevan.ibeacons.scpBluetoothScanner.sbeacon

import android.content.Context
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

import com.veldevan.common.models.IncidentRecord
import com.veldevan.common.models.Vector
import com.veldevan.common.utils.liveActiveTripInProgress
import com.veldevan.ibeacons.IBFHelper
import com.veldevan.ibeacons.db.IBDatabaseHelper
import com.veldevan.ibeacons.model.SBeaconByteBuffer
import com.veldevan.ibeacons.model.ScpBeacon
import com.veldevan.ibeacons.scpBluetoothScanner.SCPBluetoothScannerManager
import com.veldevan.ibeacons.scpBluetoothScanner.common.CommandUtils
import com.veldevan.ibeacons.scpBluetoothScanner.common.CommonUtils
import com.veldevan.ibeacons.util.iBFPrefUtil
import com.welie.blessed.BluetoothBytesParser
import com.welie.blessed.BluetoothPeripheral

import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.TimeUnit

import kotlin.math.pow
import kotlin.math.sqrt

import timber.log.Timber

/**
 * Holds incident-download state across separate characteristic callbacks, so the same instance
 * must receive every reply of one download.
 */
internal class SBeaconCharacteristicsUtils(private val baseScanner: SCPBluetoothScannerManager) {

    private val handler = Handler()
    /**
     * An id already in the list is reused, so later packets for that incident append samples to
     * the same record.
     */
    private var incidents: ArrayList<IncidentRecord> = arrayListOf()
    /**
     * Set from byte 4 of the trip information reply; the download counts as complete when
     * incidents.size reaches it.
     */
    private var incidentCount: Int = 0
    /**
     * Set on the first flag-on during a live trip, so repeated flag-on notifications do not resend
     * the count request.
     */
    private var requestedTripIncidentData: Boolean = false
    /**
     * While true, further trip information replies are ignored, so incidentCount cannot change in
     * the middle of a download.
     */
    private var readingIncidents: Boolean = false

    /**
     * A null live-trip value counts as no trip. The count request is followed by a read, and the
     * answer arrives through onSBeaconCharacteristicCommand.
     */
    fun onIncidentFlagOn(peripheral: BluetoothPeripheral) {
        val liveActiveTripInProgress = liveActiveTripInProgress.value ?: false
        if (liveActiveTripInProgress && !requestedTripIncidentData) {
            Timber.i("Incident FLAG: ON, requesting trip incident data..")
            requestedTripIncidentData = true
            CommandUtils.requestTripInformationCount(peripheral)
            CommandUtils.readTripInformationCount(peripheral)
        }
    }

    fun onSBeaconCharacteristicCommand(value: ByteArray, peripheral: BluetoothPeripheral) {
        val parser = SBeaconByteBuffer(value)
        // The two getByte calls consume the header, so onReadTripIncidents receives the buffer
        // just past it; onDeviceTripInformationReceived gets the raw array instead. For example, a
        // value starting 10 06 goes to INCIDENTS.
        when (getParseType(parser.getByte(), parser.getByte())) {
            ParseType.TRIP_INFORMATION -> {
                onDeviceTripInformationReceived(value, peripheral)
            }

            ParseType.INCIDENTS -> {
                // When the preference is off, incident packets are dropped and the flags stay as
                // they are. When the trip is no longer live, the flags are reset so a later trip
                // can request again.
                if (iBFPrefUtil.getInstance(baseScanner.context).readIncidentEvents) {
                    val liveActiveTripInProgress = liveActiveTripInProgress.value ?: false
                    if (liveActiveTripInProgress) {
                        onReadTripIncidents(parser, peripheral)
                    } else {
                        clearTripIncidentReadingFlags()
                    }
                }
            }

            else -> {
            }
        }
    }

    /**
     * After the header, a packet holds an id byte and a time-difference byte. When the second byte
     * is 0, a 4-byte timestamp and a sample-count byte follow before the samples.
     */
    private fun onReadTripIncidents(buf: SBeaconByteBuffer, peripheral: BluetoothPeripheral) {
        val id = buf.getByte()
        val incidentTimeDifference = buf.getByte()
        var isExistingIncident = false
        for (incident in incidents) {
            if (incident.id == id) {
                isExistingIncident = true
                break
            }
        }

        val incident: IncidentRecord
        if (isExistingIncident) {
            incident = incidents.filter { it.id == id }.first()
        } else {
            incident = IncidentRecord()
        }

        // Only packets with a zero time-difference byte set id, timestamp and sample count; other
        // packets only add vectors to the record.
        if (incidentTimeDifference == 0) {
            var actualIncidentTimestamp: Long = 0
            val incidentTimestamp = buf.getInt().toLong()
            val samples = buf.getByte()

            // Example: a beacon timestamp of 1000 and an incident timestamp of 940 give 60 s, so
            // actualIncidentTimestamp = now − 60000 ms. The absolute difference makes the order of
            // the two values irrelevant. With no beacon, or a beacon timestamp of 0, the value
            // stays 0.
            val b = retrieveBeaconByPeripheral(peripheral)
            if (b != null && b.sBeaconTimestamp > 0) {
                val secondsSinceIncident: Long =  if (b.sBeaconTimestamp > incidentTimestamp) {
                    b.sBeaconTimestamp - incidentTimestamp
                } else {
                    incidentTimestamp - b.sBeaconTimestamp
                }
                actualIncidentTimestamp = System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(secondsSinceIncident)
            }

            incident.id = id
            incident.timestamp = incidentTimestamp
            incident.actualIncidentTimestamp = actualIncidentTimestamp
            incident.samples = samples

            incidents.add(incident)
        }

        // Each sample is three signed shorts (x, y, z)
        while (buf.length() >= 6){
            // The loop leaves fewer than six trailing bytes unread.
            val tmpVector = Vector()
            tmpVector.x = buf.getSignedShort()
            tmpVector.y = buf.getSignedShort()
            tmpVector.z = buf.getSignedShort()
            incident.vectorValues.add(tmpVector)
        }

        // The statistics are recomputed over every vector received so far, once the count reaches
        // the announced number of samples.
        if (incident.vectorValues.size >= incident.samples) {
            val sum = Vector()
            val mags = ArrayList<Double>()
            for (v in incident.vectorValues.indices) {
                sum.x = sum.x + incident.vectorValues[v].x
                sum.y = sum.y + incident.vectorValues[v].y
                sum.z = sum.z + incident.vectorValues[v].z
            }

            if (incident.vectorValues.size > 0) {
                incident.averageVector = Vector()
                incident.averageVector.x = sum.x / incident.vectorValues.size
                incident.averageVector.y = sum.y / incident.vectorValues.size
                incident.averageVector.z = sum.z / incident.vectorValues.size
            }

            for (ve in incident.vectorValues) {
                // Example: vectors (3,4,0) and (0,0,5) both have magnitude 5, so the maximum and
                // the average resultant are both 5.
                mags.add(sqrt((ve.x.toDouble()).pow(2.0) + ve.y.toDouble().pow(2.0) + ve.z.toDouble().pow(2.0)))
            }
            // An empty list yields 0 for both: maxOrNull falls back to 0.0, and the average of no
            // values is NaN, which toLong turns into 0.
            incident.maximumResultantVector = (mags.maxOrNull() ?: 0.0).toLong()
            incident.averageResultantVector = mags.average().toLong()
            // When incidents.size equals the count from the trip information reply, the whole set
            // is delivered.
            if (incidents.size == incidentCount) {
                onAllIncidentsParsedSuccessfully()
            }
        }
    }

    /**
     * The list is cleared even when smartDriveHelper is null. The flags are reset only after 5 s
     * on the main looper, so trip information replies that arrive in that window are still
     * ignored.
     */
    private fun onAllIncidentsParsedSuccessfully() {
        Timber.i("All incidents parsed successfully: ${incidents.size}")
        baseScanner.smartDriveHelper?.notifyIncidentsDetected(incidents)
        incidents.clear()
        Handler(Looper.getMainLooper()).postDelayed({
            clearTripIncidentReadingFlags()
        }, TimeUnit.SECONDS.toMillis(5))
    }

    private fun onDeviceTripInformationReceived(value: ByteArray, peripheral: BluetoothPeripheral) {
        // Only six-byte replies are used, and the three counts are read at byte positions 4, 3 and
        // 5 of the full array, header included.
        if (value.size == S_BEACON_TRIP_INFORMATION_MESSAGE_LENGTH && !readingIncidents) {
            Timber.i("Received device trip information: ${SCPBeaconUtils.byteArrayToHex(value)}")
            incidentCount = SCPBeaconUtils.getTripInformation(value, S_BEACON_INCIDENT_COUNT_BYTE_POSITION)
            val tripCount: Int = SCPBeaconUtils.getTripInformation(value, S_BEACON_TRIP_COUNT_BYTE_POSITION)
            val drivingBehaviourTripCount: Int = SCPBeaconUtils.getTripInformation(value, S_BEACON_DRIVING_BEHAVIOUR_COUNT_BYTE_POSITION)
            // With zero incidents, the flags are reset so a later flag-on event can request data
            // again.
            if (incidentCount > 0) {
                Timber.i("Reading trip incidents..")
                readingIncidents = true
                CommandUtils.requestTripIncidents(peripheral)
            } else {
                clearTripIncidentReadingFlags()
            }
        }
    }

    /**
     * A conversion result of 0 is treated as no date, and the beacon is left unchanged.
     */
    fun onDeviceFirmwareDateReceived(value: ByteArray, peripheral: BluetoothPeripheral) {
        val firmwareUpdateDate = CommonUtils.fromByteArrayToDateInMillis(value)
        Timber.i("Received device firmware date: $firmwareUpdateDate")
        if (firmwareUpdateDate != 0.toLong()) {
            val b = retrieveBeaconByPeripheral(peripheral)
            if (b != null) {
                b.lastFirmwareUpdate = firmwareUpdateDate
                IBDatabaseHelper.getHelper(baseScanner.context).updateBeacon(b)
            }
        }
    }

    fun onDeviceTimestampReceived(value: ByteArray, peripheral: BluetoothPeripheral) {
        val b = retrieveBeaconByPeripheral(peripheral)
        if (b != null) {
            try {
                // Reads the first four bytes as a little-endian int, so 3C 00 00 00 gives 60.
                // Fewer than four bytes throw BufferUnderflowException, which is logged, and the
                // beacon is not saved.
                val bb = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN)
                b.sBeaconTimestamp = bb.int
                IBDatabaseHelper.getHelper(baseScanner.context).updateBeacon(b)
            } catch (e: BufferUnderflowException) {
                Timber.e(e)
            }
        }
    }

    fun onDeviceBatteryVoltageReceived(
        parser: BluetoothBytesParser,
        peripheral: BluetoothPeripheral
    ) {
        val b = retrieveBeaconByPeripheral(peripheral)
        if (b != null) {
            // The voltage is one unsigned byte (0–255), stored with the current wall-clock time.
            b.batteryVoltage = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT8)
            b.lastBatteryUpdate = Date().time
            IBDatabaseHelper.getHelper(baseScanner.context).updateBeacon(b)
        }
    }

    /**
     * Posted through handler; clear() removes any pending run.
     */
    private val enableSpeakersForEmergencyCallTask = Runnable {
        baseScanner.context.enableSpeakers()
    }

    fun onEmergencyButtonClicked(context: Context, value: ByteArray) {
        val appInForeground = ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        Timber.i("Emergency button state: ${value.firstOrNull()?.toInt()}, appInForeground: $appInForeground")
        // Only a first byte equal to 17 notifies; an empty array or any other value is just
        // logged.
        if (value.isNotEmpty() && value.first().toInt() != 0) {
            if (value.first().toInt() == 17) {
                IBFHelper.notifyEmergencyButtonPressed(context)
            }
        }
    }


    private fun clearTripIncidentReadingFlags() {
        readingIncidents = false
        requestedTripIncidentData = false
    }

    /**
     * Each call reloads the my-car sBeacons from the database and matches them by MAC address; it
     * returns null when no beacon matches.
     */
    private fun retrieveBeaconByPeripheral(peripheral: BluetoothPeripheral): ScpBeacon? {
        val beaconList: List<ScpBeacon> = allSBeacons()
        for (b in beaconList) {
            if (b.macAddress == peripheral.address) {
                return b
            }
        }
        return null
    }

    private fun allSBeacons(): List<ScpBeacon> {
        val dbHelper = IBDatabaseHelper.getHelper(baseScanner.context)
        return dbHelper.allSBeacons.filter { it.isMyCar() }
    }

    enum class ParseType {
        TRIP_INFORMATION,
        INCIDENTS,
        UNKNOWN
    }

    // The two header bytes select how the rest of the command payload is read
    private fun getParseType(firstByte: Int, secondByte: Int): ParseType {
        // 10 06 is the same pair as S_BEACON_COMMAND_READ_INCIDENTS.
        if (firstByte == 0x10 && secondByte == 0x06) {
            return ParseType.INCIDENTS
        } else if (firstByte == 0x10 && secondByte == 0x00) {
            return ParseType.TRIP_INFORMATION
        } else {
            return ParseType.UNKNOWN
        }
    }

    fun clear() {
        // Only the pending speaker task is cancelled; the incident list and flags are left as they
        // are.
        handler.removeCallbacks(enableSpeakersForEmergencyCallTask)
    }
}

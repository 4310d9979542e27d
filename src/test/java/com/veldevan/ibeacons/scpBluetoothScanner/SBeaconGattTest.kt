/*
 * SBeaconLink builds a connected, paired my-car sBeacon for the test classes below. It stores the
 * beacon, starts the scanner manager through the beacons framework, and runs auto-connection with
 * the GATT connection reported up. After that, notify() pushes characteristic values into the
 * captured GATT callback. SBeaconGattTest walks the incident exchange from the status flag to
 * decoded IncidentRecords at the recorder. SBeaconButtonTest checks that one button notification
 * gives one emergency event.
 */
package com.veldevan.ibeacons.scpBluetoothScanner

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import com.veldevan.common.models.IncidentRecord
import com.veldevan.common.models.SDBeacon
import com.veldevan.common.models.TripStatus
import com.veldevan.common.utils.liveActiveTripInProgress
import com.veldevan.ibeacons.IBFHelper
import com.veldevan.ibeacons.db.IBDatabaseHelper
import com.veldevan.ibeacons.model.ScpBeacon
import com.veldevan.ibeacons.util.iBFPrefUtil
import com.veldevan.lizy.interaction.MissingActivityMessage
import com.veldevan.mamba.AppHost
import com.veldevan.mhub.interaction.iBHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * A paired my-car sBeacon as pairing stored it (bonding PIN 785173), the scanner manager the beacons framework
 * starts for the trip recorder (iBHelper, type 3), and the beacon's GATT link opened by the bond step of the
 * beacon screen (readyForAutoConnection + runAutoConnectionTask). Values then arrive as notifications of the
 * peripheral through the BLESSED stand-in.
 */
class SBeaconLink {
    /**
     * Its low 32 bits 0x22334455 give bonding PIN 785173, the same MAC as in BeaconRulesTest.
     */
    val mac = "C0:11:22:33:44:55"
    val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)!!
    /**
     * Filled by the recorder's onTripIncidentsDetected.
     */
    val incidents = mutableListOf<IncidentRecord>()
    /**
     * The characteristics below are all added to this one service, which open() makes discoverable
     * on the GATT client.
     */
    private val service = BluetoothGattService(UUID.fromString("10d15a74-03b4-3586-42c3-3639955b9c3b"),
            BluetoothGattService.SERVICE_TYPE_PRIMARY)
    /** [value]: what a read answers (a read of a characteristic without one stays unanswered). */
    @Suppress("DEPRECATION")
    private fun characteristic(uuid: String, properties: Int, vararg value: Byte) = BluetoothGattCharacteristic(UUID.fromString(uuid),
            properties, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
            .also { it.value = value; service.addCharacteristic(it) }
    /**
     * Reads answer four zero bytes until a notification brings a value.
     */
    val status = characteristic("10d10005-03b4-3586-42c3-3639955b9c3b", PROPERTY_READ or PROPERTY_NOTIFY, 0, 0, 0, 0)
    val command = characteristic("10d10004-03b4-3586-42c3-3639955b9c3b", PROPERTY_READ or PROPERTY_WRITE or PROPERTY_NOTIFY)
    /**
     * Reads answer the little-endian clock value 1000 s, the same value the incident test
     * notifies.
     */
    val timestamp = characteristic("10d10003-03b4-3586-42c3-3639955b9c3b", PROPERTY_READ, 0xE8.toByte(), 0x03, 0, 0)
    val button = characteristic("00001526-1212-efde-1523-785feabcd123", PROPERTY_READ or PROPERTY_NOTIFY, 0)
    /**
     * Set in open() once the framework has created it; SBeaconBondingTest calls
     * runAutoConnectionTask on it again.
     */
    lateinit var manager: SCPBluetoothScannerManager
    /**
     * The device's last GATT client, the one auto-connection opened.
     */
    lateinit var gatt: BluetoothGatt

    private val recorder = object : iBHelper.Listener {
        override fun myCarDetected(unitSerialNumber: String?) {}
        override fun myCarNotDetected() {}
        override fun onMissingBeaconsChecked(messages: ArrayList<MissingActivityMessage>?, check: Int) {}
        override fun periodicMyVehicleStatusUpdate(beaconInRange: Boolean, serialNumber: String?) {}
        override fun onTripStateChanged(status: TripStatus?) {}
        override fun onTripStateNoChanges() {}
        override fun onBeaconManagerStatusChanged(started: Boolean) {}
        override fun onMyCarBeaconRangingResult(ranges: MutableList<SDBeacon>?) {}
        override fun onTripIncidentsDetected(incidentRecords: ArrayList<IncidentRecord>?) { incidents.addAll(incidentRecords!!) }
    }

    fun open(): SBeaconLink {
        AppHost.registerServices()
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // The paired row is written before binding, so it is already in the database when the
        // manager starts.
        IBDatabaseHelper.getHelper(AppHost.app).insertOrUpdateBeacon(ScpBeacon("My car", "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", 7, 5151).apply {
            macAddress = mac; isSBeacon = true; paired = true; isBeaconAccelerometerActivated = true
        })
        iBHelper(recorder, 3).bindBeaconsFramework(AppHost.app)
        // The framework creates the manager asynchronously; retrieveInstance() stays null until
        // then.
        assertTrue(AppHost.idleUntil { SCPBluetoothScannerManager.retrieveInstance() != null })
        manager = SCPBluetoothScannerManager.retrieveInstance()!!
        // The flag comes before the task, which opens the GATT client read on the following lines.
        manager.readyForAutoConnection = true
        manager.runAutoConnectionTask()
        gatt = shadowOf(device).bluetoothGatts.last()
        // Registered before the connection change, so the service is there once the connection is
        // up.
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        AppHost.idleUntil(500)
        // Setup fails unless the manager now counts the MAC as connected.
        assertTrue(manager.isDeviceConnectedAlready(mac))
        return this
    }

    /** The peripheral notifies a new value of [characteristic]. */
    fun notify(characteristic: BluetoothGattCharacteristic, vararg bytes: Int) {
        // Ints keep literals such as 0xE8 free of casts; each is cut to its low byte.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, ByteArray(bytes.size) { bytes[it].toByte() })
        // 300 ms lets decoding and any reply write finish before the caller asserts.
        AppHost.idleUntil(300)
    }
}

/** The incident flag of the status characteristic, the incident packets on the command characteristic. */
@RunWith(RobolectricTestRunner::class)
class SBeaconGattTest {

    @Test
    fun incidentPacketsAreDecodedAndReachTheTripRecorder() {
        val link = SBeaconLink().open()
        // Incident reading and the live active-trip flag are both set before the status
        // notification arrives.
        iBFPrefUtil.getInstance(AppHost.app).readIncidentEvents = true
        liveActiveTripInProgress.value = true
        link.notify(link.timestamp, 0xE8, 0x03, 0, 0)             // beacon clock: 1000 s
        link.notify(link.status, 0x42, 0, 0, 0)                   // trip active, incident flag set
        assertArrayEquals(byteArrayOf(0x10, 0x00), shadowOf(link.gatt).latestWrittenBytes)   // trip information asked for
        // trip information: 2 incidents -> the app asks for them
        link.notify(link.command, 0x10, 0x00, 0, 5, 2, 1)
        // After the trip information, the reply 0x10, 0x06 asks for the incident packets.
        assertArrayEquals(byteArrayOf(0x10, 0x06), shadowOf(link.gatt).latestWrittenBytes)
        // incident 1 at beacon time 940, two samples over two packets; incident 2 at 1000, one sample
        link.notify(link.command, 0x10, 0x06, 1, 0, 0xAC, 0x03, 0, 0, 2, 3, 0, 4, 0, 0, 0)
        // Index 1 of incident 1 carries only the second vector, (6, 8, 0), with no time or sample
        // count.
        link.notify(link.command, 0x10, 0x06, 1, 1, 6, 0, 8, 0, 0, 0)
        // Nothing is delivered while the announced incidents are still incomplete.
        assertTrue(link.incidents.isEmpty())
        // Incident 2: time 0x03E8 = 1000, one sample, x = 0xFFFD = -3, y = 0, z = 4, so its
        // resultant is 5.
        link.notify(link.command, 0x10, 0x06, 2, 0, 0xE8, 0x03, 0, 0, 1, 0xFD, 0xFF, 0, 0, 4, 0)

        assertTrue(AppHost.idleUntil { link.incidents.size == 2 })
        val (first, second) = link.incidents
        // Averages of (3, 4, 0) and (6, 8, 0) are 4 (9 / 2 truncated), 6 and 0.
        assertEquals(listOf<Any>(1, 940L, 2, 2), listOf(first.id, first.timestamp, first.samples, first.vectorValues.size))
        assertEquals(listOf(4, 6, 0), listOf(first.averageVector.x, first.averageVector.y, first.averageVector.z))
        assertEquals(10L, first.maximumResultantVector)   // |(6,8,0)|
        assertEquals(7L, first.averageResultantVector)    // (5 + 10) / 2, truncated
        assertEquals(listOf<Any>(2, 1000L, -3, 5L), listOf(second.id, second.timestamp, second.averageVector.x, second.maximumResultantVector))
        // real times follow the beacon clock: 60 s apart
        assertEquals(60_000.0, (second.actualIncidentTimestamp - first.actualIncidentTimestamp).toDouble(), 5_000.0)
    }
}

/** The emergency button characteristic's notification reaches the app's beacon events (IBFHelper). */
@RunWith(RobolectricTestRunner::class)
class SBeaconButtonTest {

    @Test
    fun buttonNotificationReachesTheBeaconEvents() {
        var pressed = 0
        // Registered before the link opens; only the emergency callback counts.
        IBFHelper.registerEventsReceiver(AppHost.app, object : IBFHelper.EventsReceiver() {
            override fun onMyCarFound() {}
            override fun onMyCarLost() {}
            override fun onBeaconPaired(name: String) {}
            override fun onBeaconUnpaired(name: String) {}
            override fun onBeaconUpdated(name: String) {}
            override fun onBeaconInRange(name: String) {}
            override fun onBeaconOutOfRange(name: String) {}
            override fun onMissingBeacons(msg: String) {}
            override fun onEmergencyButtonPressed() { pressed++ }
        })
        val link = SBeaconLink().open()
        // One notification must give exactly one press within 2 s.
        link.notify(link.button, 17)
        assertTrue(AppHost.idleUntil(2_000) { pressed == 1 })
    }
}

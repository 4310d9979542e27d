/*
 * Drives a BLE-config run end to end. The scanner service is started the way the app starts it,
 * and a built sBeacon advertisement is fed to its scan callback; the beacon must then appear
 * unpaired in IBDatabaseHelper. BLEBeaconManager pairs it over a simulated GATT connection, which
 * must link it on the portal under recording id 5001 and report the car in. A status notification
 * must then reach the trip-recorder listener as ACTIVE.
 */
package com.veldevan.ibeacons.scpBluetoothScanner

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import com.veldevan.common.models.IncidentRecord
import com.veldevan.common.models.SDBeacon
import com.veldevan.common.models.TripStatus
import com.veldevan.ibeacons.BLEBeaconManager
import com.veldevan.ibeacons.BeaconListener
import com.veldevan.ibeacons.db.IBDatabaseHelper
import com.veldevan.lizy.interaction.MissingActivityMessage
import com.veldevan.mamba.AppHost
import com.veldevan.mamba.com.scope.mamba.utils.ConfigType
import com.veldevan.mamba.utils.PrefUtil
import com.veldevan.mamba.utils.runSCPBluetoothScannerService
import com.veldevan.mhub.interaction.iBHelper
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalstub.PortalStubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * The scanner service MyApp starts for the BLE config recognises an sBeacon advertisement and stores it;
 * the app's pairing connects it and links it on the portal; its status characteristic's trip state reaches the
 * trip recorder's iBHelper.
 */
@RunWith(RobolectricTestRunner::class)
class BluetoothScannerTest {

    /**
     * A fresh stub portal from setUp; the test reads its store to check the portal link.
     */
    private lateinit var server: PortalStubServer
    /**
     * Ordered log of the recorder callbacks: "in", "out" and "trip:<status>".
     */
    private val events = mutableListOf<String>()

    private val recorder = object : iBHelper.Listener {
        override fun myCarDetected(unitSerialNumber: String?) { events.add("in") }
        override fun myCarNotDetected() { events.add("out") }
        override fun onMissingBeaconsChecked(messages: ArrayList<MissingActivityMessage>?, check: Int) {}
        override fun periodicMyVehicleStatusUpdate(beaconInRange: Boolean, serialNumber: String?) {}
        override fun onTripStateChanged(status: TripStatus?) { events.add("trip:$status") }
        override fun onTripStateNoChanges() {}
        override fun onBeaconManagerStatusChanged(started: Boolean) {}
        override fun onMyCarBeaconRangingResult(ranges: MutableList<SDBeacon>?) {}
        override fun onTripIncidentsDetected(incidentRecords: ArrayList<IncidentRecord>?) {}
    }

    companion object {
        /** Retrofit answers on the main thread only where the VM is Android's; set before the app builds it. */
        @JvmStatic @BeforeClass
        fun androidVm() = AppHost.androidVm()
    }

    @Before
    fun setUp() {
        server = AppHost.startPortal()
        AppHost.registerServices()
        // Granted before anything starts, so the scanner service and the pairing find these
        // permissions already held.
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        // An enabled adapter is needed before bluetoothLeScanner is read below, since Android
        // hands out no LE scanner while Bluetooth is off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        var done = false
        PortalApiClient.getInstance().standardAuth("driver@example.com", "Drive2024!", ServiceCallback { done = true })
        assertTrue(AppHost.idleUntil { done })
    }

    /** An sBeacon advertisement: flags, then manufacturer data of company 0x0906 with major/minor at 13/15. */
    private fun advertisement(device: BluetoothDevice, major: Int, minor: Int): ScanResult {
        // Zero-filled; parsing ends at the first zero length byte, so only the flags and
        // manufacturer fields count.
        val bytes = ByteArray(62)
        // Flags field (length 2, type 1, value 6), then a manufacturer field of length 26 (type
        // 0xFF) whose first two bytes give company 0x0906 little-endian.
        byteArrayOf(2, 1, 6, 26, 0xFF.toByte(), 0x06, 0x09).copyInto(bytes)
        // Major and minor are big-endian: minor 5151 = 0x141F puts 0x14 at 15 and 0x1F at 16.
        bytes[13] = (major shr 8).toByte(); bytes[14] = major.toByte()
        bytes[15] = (minor shr 8).toByte(); bytes[16] = minor.toByte()
        // ScanRecord.parseFromBytes is not public API, so it is reached through reflection.
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, bytes) as ScanRecord
        @Suppress("DEPRECATION")
        return ScanResult(device, record, -60, System.nanoTime())
    }

    @Test
    fun sBeaconIsStoredPairedAndReportsItsTripState() {
        PrefUtil.configType = ConfigType.BLE
        // The config type is set first, so the flag passed in is true and the scanner service is
        // asked to start.
        AppHost.app.runSCPBluetoothScannerService(PrefUtil.getConfigType() == ConfigType.BLE)
        // Robolectric queues started services without running them; the sequence drains the start
        // intents up to the scanner service's one and throws if none is found. That intent then
        // creates and starts the service by hand.
        val start = generateSequence { shadowOf(AppHost.app).nextStartedService }
                .first { it.component?.className == SCPBluetoothScannerService::class.java.name }
        Robolectric.buildService(SCPBluetoothScannerService::class.java, start).create().startCommand(0, 1)
        // Type 3 binds the trip recorder's listener, so car detection and trip state end up in
        // events.
        iBHelper(recorder, 3).bindBeaconsFramework(AppHost.app)
        AppHost.idleUntil(1_000)

        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("E4:AA:BB:CC:DD:01")
        val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        // single() also requires that the service registered exactly one LE scan.
        scanner.scanCallbacks.single().onScanResult(1, advertisement(device, 7, 5151))
        val db = IBDatabaseHelper.getHelper(AppHost.app)
        // The row keyed by the MAC is written asynchronously, so up to 3 s are allowed.
        assertTrue(AppHost.idleUntil(3_000) { db.getBeacon(device.address) != null })
        val stored = db.getBeacon(device.address)
        // A fresh advertisement is stored as an sBeacon but not yet paired.
        assertTrue(stored.isSBeacon && !stored.paired)
        assertEquals(5151, stored.minorId)

        var result: String? = null
        BLEBeaconManager.getInstance(AppHost.app).pairVehicleBeacon(stored, 5001, object : BeaconListener {
            override fun onSuccess() { result = "ok" }
            override fun onFailure(errorMessage: String) { result = errorMessage }
        })
        // The pause lets the pairing create its GATT client before the connection is reported up.
        AppHost.idleUntil(500)
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        assertTrue(AppHost.idleUntil { result != null })
        assertEquals("ok", result)
        // The portal now holds the sBeacon's minor 5151 under recording id 5001.
        assertEquals(5151, server.store().users["driver@example.com"]!!.recordingBeacons[5001]!!.get("MinorId").asInt)
        assertTrue(events.contains("in"))

        val status = BluetoothGattCharacteristic(UUID.fromString("10d10005-03b4-3586-42c3-3639955b9c3b"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        val gatt = shadowOf(device).bluetoothGatts.last()
        // First byte 0x02 has low nibble 2, which BeaconRulesTest maps to ACTIVE.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, status, byteArrayOf(0x02, 0, 0, 0))
        assertTrue(AppHost.idleUntil { events.contains("trip:ACTIVE") })
    }
}

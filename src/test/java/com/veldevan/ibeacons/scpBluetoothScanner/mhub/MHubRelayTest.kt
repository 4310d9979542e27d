/*
 * Drives one full mHub relay run under Robolectric. The app is set to require MHubManager and its
 * scanner service is started. One advertisement is pushed through the shadow LE scanner, and a
 * GATT connection is simulated with the hub's socket service. A local TCP server is opened only
 * after the app has started retrying its connect. Bytes then go both ways: from a
 * receive-characteristic notification to the TCP peer, and from the peer back as a characteristic
 * write. Each step waits on AppHost.idleUntil, so a missing step shows as a false assertion after
 * its timeout, not as a hang.
 */
package com.veldevan.ibeacons.scpBluetoothScanner.mhub

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import com.veldevan.ibeacons.R
import com.veldevan.ibeacons.room.MHubProcessRoom
import com.veldevan.ibeacons.scpBluetoothScanner.SCPBluetoothScannerManager
import com.veldevan.ibeacons.scpBluetoothScanner.SCPBluetoothScannerService
import com.veldevan.ibeacons.util.iBFPrefUtil
import com.veldevan.mamba.AppHost
import com.veldevan.mamba.utils.runSCPBluetoothScannerService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.concurrent.thread

/**
 * With MHubManager required, an mHub advertisement is recognised, the hub connected, its ids read, and bytes
 * relayed between its socket characteristics and a TCP peer at the address the settings name.
 */
@RunWith(RobolectricTestRunner::class)
class MHubRelayTest {

    companion object {
        /** As the other app tests: Retrofit answers on the main thread only where the VM is Android's. */
        @JvmStatic @BeforeClass
        fun androidVm() = AppHost.androidVm()
    }

    /**
     * Builds a scan result with flags and a complete 128-bit service UUID list naming the mHub
     * service, so the scanner classifies the device as a hub.
     */
    private fun advertisement(device: BluetoothDevice): ScanResult {
        val uuid = UUID.fromString("d65eb390-9cef-4d47-983e-ae0acb98d73c")
        // The UUID's low half is written first and each half is little-endian, so the 16 bytes
        // come out in exactly the reverse order of the UUID's big-endian form.
        val le = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits).array()
        val bytes = byteArrayOf(2, 1, 6, 17, 7) + le
        // ScanRecord.parseFromBytes is reached through reflection and invoked with a null receiver
        // because it is static.
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, bytes) as ScanRecord
        // The ScanResult constructor taking a device and a record is deprecated; -60 is the signal
        // strength handed to the app.
        @Suppress("DEPRECATION")
        return ScanResult(device, record, -60, System.nanoTime())
    }

    /**
     * Each characteristic can notify and take writes without response, so the app can subscribe to
     * it and also write to it.
     */
    private fun characteristic(uuid: String) = BluetoothGattCharacteristic(UUID.fromString(uuid),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE)

    @Test
    fun hubBytesReachTheTcpPeerAndItsAcksReachTheHub() {
        val app = AppHost.app
        var peer: ServerSocket? = null
        // The finally block must close the listening socket even when an assertion fails;
        // otherwise the fixed port stays bound for later tests in this JVM.
        try {
            AppHost.registerServices()
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
            // A scanner manager left over from an earlier test in this JVM is destroyed first, so
            // the manager used below is not an old one with other settings.
            SCPBluetoothScannerManager.retrieveInstance()?.destroy()
            // MHubManager must be listed here, before the service starts, or mHub advertisements
            // are not handled.
            iBFPrefUtil.getInstance(app).requiredBluetoothManagers = arrayListOf("SBeaconManager", "MHubManager")
            app.runSCPBluetoothScannerService(true)
            // Robolectric only records started services. This drains the recorded intents until it
            // finds the scanner's; first() throws if none of them is the scanner's.
            val start = generateSequence { shadowOf(app).nextStartedService }
                    .first { it.component?.className == SCPBluetoothScannerService::class.java.name }
            // The service is built from that same intent, then created and sent one start command
            // (flags 0, start id 1).
            Robolectric.buildService(SCPBluetoothScannerService::class.java, start).create().startCommand(0, 1)
            AppHost.idleUntil(500)

            val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("D0:11:22:33:44:55")
            // single() requires that exactly one scan callback is registered, which confirms the
            // service really started scanning.
            shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.single().onScanResult(1, advertisement(device))
            assertTrue(AppHost.idleUntil { runBlocking { MHubProcessRoom.getAll() }.any { it.peripheralAddress == device.address } })

            // The auto-connection pass is what opens GATT to the stored hub; the shadow device
            // then records the BluetoothGatt it created.
            SCPBluetoothScannerManager.retrieveInstance()!!.runAutoConnectionTask()
            assertTrue(AppHost.idleUntil { shadowOf(device).bluetoothGatts.isNotEmpty() })
            val gatt = shadowOf(device).bluetoothGatts.last()
            val info = characteristic(MHUB_CHARACTERISTIC_DETAILED_INFO_RECEIVE)
            val receive = characteristic(MHUB_CHARACTERISTIC_SOCKET_RECEIVE)
            val transmit = characteristic(MHUB_CHARACTERISTIC_SOCKET_TRANSMIT)
            // Service type 0 is the primary type. The services must be added before the connection
            // is reported, so that discovery finds them.
            shadowOf(gatt).addDiscoverableService(BluetoothGattService(MHUB_SERVICE_SOCKET_UUID, 0).apply {
                addCharacteristic(info); addCharacteristic(receive); addCharacteristic(transmit)
            })
            shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
            AppHost.idleUntil(800)
            // The app's own BluetoothGattCallback is used below to deliver notifications exactly
            // as the hub would send them.
            val callback = shadowOf(gatt).gattCallback

            // These are detailed-info notifications: one led by 0x02 with five bytes, then one led
            // by 0x01 with a zero-terminated name.
            callback.onCharacteristicChanged(gatt, info, byteArrayOf(0x02, 1, 2, 3, 4, 5))
            callback.onCharacteristicChanged(gatt, info, byteArrayOf(0x01) + "MP-1".toByteArray() + 0.toByte())
            // No peer listens yet: the first connects are refused, and the app keeps trying.
            AppHost.idleUntil(3_000)
            // The port and host come from the app's resources, the same ones the socket manager
            // connects to. The backlog is one.
            val listening = ServerSocket(app.resources.getInteger(R.integer.mhub_socket_port), 1,
                    InetAddress.getByName(app.getString(R.string.mhub_socket_server))).also { peer = it }
            var client: Socket? = null
            // accept() blocks, so it runs on its own thread while the main looper keeps idling.
            thread { client = listening.accept() }
            // The peer accepts before the app's connect returns; the hub's bytes are dropped until then.
            val sockets = SCPBluetoothScannerManager.retrieveInstance()!!.mhubManager.socketManager
            assertTrue(AppHost.idleUntil { client != null && sockets.isConnected() })

            val fromHub = ByteArray(3)
            var read = 0
            // readFully blocks until three bytes arrive; read is only set after that, so read == 3
            // means all three came through.
            thread { java.io.DataInputStream(client!!.getInputStream()).readFully(fromHub); read = fromHub.size }
            callback.onCharacteristicChanged(gatt, receive, byteArrayOf(7, 8, 9))
            assertTrue(AppHost.idleUntil { read == 3 })
            assertArrayEquals(byteArrayOf(7, 8, 9), fromHub)

            client!!.getOutputStream().apply { write(byteArrayOf(0x41, 0x43, 0x4B)); flush() }
            // latestWrittenBytes is null until the app writes something; the == true check turns
            // that null into a false that keeps waiting.
            assertTrue(AppHost.idleUntil { shadowOf(gatt).latestWrittenBytes?.contentEquals(byteArrayOf(0x41, 0x43, 0x4B)) == true })
        } finally {
            peer?.close()
        }
    }
}

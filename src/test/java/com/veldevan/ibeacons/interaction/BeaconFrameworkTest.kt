/*
 * Checks that binding the beacon framework through iBHelper starts BluetoothDeviceManager. A
 * paired car kit's ACL connect and disconnect broadcasts must then reach the helper's listener as
 * myCarDetected and myCarNotDetected, in that order. Before each test, setup starts the portal
 * server, registers services, grants the Bluetooth and fine-location permissions and signs in,
 * waiting for the auth callback.
 */
package com.veldevan.ibeacons.interaction

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Intent
import com.veldevan.common.models.IncidentRecord
import com.veldevan.common.models.SDBeacon
import com.veldevan.common.models.TripStatus
import com.veldevan.ibeacons.BLEDeviceManagerListener
import com.veldevan.ibeacons.BluetoothDeviceManager
import com.veldevan.lizy.interaction.MissingActivityMessage
import com.veldevan.mamba.AppHost
import com.veldevan.lizy.interaction.LizyFrameworkService
import com.veldevan.mhub.interaction.SDFrameworkService
import com.veldevan.mhub.interaction.iBHelper
import com.veldevan.portalapiclient.interaction.CCFrameworkService
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** iBHelper binds iBFrameworkService; its start reaches BluetoothDeviceManager, whose car-kit events come back. */
@RunWith(RobolectricTestRunner::class)
class BeaconFrameworkTest {

    /**
     * Filled by the listener: "in:<serial>" on detection and "out" on loss.
     */
    private val events = mutableListOf<String>()

    /**
     * Only the two car callbacks record anything; the others stay empty so unrelated events cannot
     * change the list sizes the test waits on.
     */
    private val listener = object : iBHelper.Listener {
        override fun myCarDetected(unitSerialNumber: String?) { events.add("in:$unitSerialNumber") }
        override fun myCarNotDetected() { events.add("out") }
        override fun onMissingBeaconsChecked(messages: ArrayList<MissingActivityMessage>?, check: Int) {}
        override fun periodicMyVehicleStatusUpdate(beaconInRange: Boolean, serialNumber: String?) {}
        override fun onTripStateChanged(status: TripStatus?) {}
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
        AppHost.startPortal()
        AppHost.registerServices()
        // These runtime permissions are granted before the framework is bound in the test, so any
        // permission check made during the test sees them.
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION)
        var done = false
        // The callback sets done whatever the outcome, so the assertion only confirms that sign-in
        // answered.
        PortalApiClient.getInstance().standardAuth("driver@example.com", "Drive2024!", ServiceCallback { done = true })
        assertTrue(AppHost.idleUntil { done })
    }

    @Test
    fun carKitConnectionAndLossReachTheHelper() {
        iBHelper(listener, 2).bindBeaconsFramework(AppHost.app)
        // Binding is asynchronous; the fixed 3 s idle gives the service time to start before the
        // manager singleton is read.
        AppHost.idleUntil(3_000)
        val manager = BluetoothDeviceManager.getInstance(AppHost.app)
        // A non-null paired-device list is taken as the sign that the manager has started.
        assertTrue(AppHost.idleUntil { manager.locallyPairedDevices != null })

        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("Car kit")
        var paired: Boolean? = null
        manager.setListener(object : BLEDeviceManagerListener {
            override fun pairingFinished(success: Boolean) { paired = success }
            override fun unpairingFinished(success: Boolean) {}
            override fun remoteListUpdated() {}
        })
        // Pairing answers through pairingFinished; paired stays null until then, so the first wait
        // is for any answer and the next assert checks success.
        manager.pairDevice(device, 0)
        assertTrue(AppHost.idleUntil { paired != null })
        assertTrue(paired!!)

        AppHost.app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        // The connect event must be recorded before the disconnect is sent, which fixes the order
        // the final assert checks.
        assertTrue(AppHost.idleUntil { events.isNotEmpty() })
        AppHost.app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        assertTrue(AppHost.idleUntil { events.size == 2 })
        // Only the part before ':' is compared, so the serial reported on detection does not
        // matter here.
        assertEquals(listOf("in", "out"), events.map { it.substringBefore(':') })
    }
}

package com.veldevan.ibeacons.dfu

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.widget.ProgressBar
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.veldevan.ibeacons.R
import com.veldevan.ibeacons.SCPBeaconManager
import com.veldevan.ibeacons.db.IBDatabaseHelper
import com.veldevan.ibeacons.model.ScpBeacon
import com.veldevan.ibeacons.scpBluetoothScanner.SBeaconLink
import com.veldevan.ibeacons.scpBluetoothScanner.SCPBluetoothScannerService
import com.veldevan.ibeacons.scpBluetoothScanner.common.COMMAND_ACTIVATE_DFU_MODE
import com.veldevan.ibeacons.util.iBFPrefUtil
import com.veldevan.mamba.AppHost
import com.veldevan.mamba.utils.runSCPBluetoothScannerService
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalstub.PortalStubServer
import no.nordicsemi.android.dfu.DfuBaseService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.zip.ZipInputStream

/**
 * The firmware from the portal reaches the beacon through the scanner service and Nordic's DfuService; the DFU
 * library's progress broadcasts drive DfuActivity; completion reports the beacon and the saved firmware to the portal.
 */
@RunWith(RobolectricTestRunner::class)
class FirmwareUpdateTest {

    companion object {
        /** Retrofit answers on the main thread only where the VM is Android's; set before the app builds it. */
        @JvmStatic @BeforeClass
        fun androidVm() = AppHost.androidVm()
    }

    private lateinit var server: PortalStubServer

    @Before
    fun setUp() {
        AppHost.freshBeaconFramework()
        server = AppHost.startPortal()
        AppHost.registerServices()
        var done = false
        PortalApiClient.getInstance().standardAuth("driver@example.com", "Drive2024!", ServiceCallback { done = true })
        assertTrue(AppHost.idleUntil { done })
    }

    private fun progress(percent: Int) = Intent(DfuBaseService.BROADCAST_PROGRESS)
            .putExtra(DfuBaseService.EXTRA_DATA, percent)
            .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, "C0:11:22:33:44:55")

    /** The portal's firmware is fetched as the app starts its scanner service, then the update completes. */
    @Test
    fun progressIsShownAndCompletionReachesThePortal() {
        AppHost.app.runSCPBluetoothScannerService(true)
        assertTrue(AppHost.idleUntil { iBFPrefUtil.getInstance(AppHost.app).firmwareFileUriString.isNotEmpty() })
        IBDatabaseHelper.getHelper(AppHost.app).insertOrUpdateBeacon(ScpBeacon().apply {
            name = "My car"; UUId = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0"; majorId = 7; minorId = 4242
            macAddress = "C0:11:22:33:44:55"; subscriptionId = 5001; isSBeacon = true; paired = true
        })
        SCPBeaconManager.getInstance(AppHost.app)
        AppHost.idleUntil(1_000)

        val controller = Robolectric.buildActivity(DfuActivity::class.java).setup()
        val activity = controller.get()
        val broadcasts = LocalBroadcastManager.getInstance(activity)
        broadcasts.sendBroadcast(progress(42))
        AppHost.idleUntil(300)
        assertEquals("42%", activity.findViewById<TextView>(R.id.dfuProgressPercents).text.toString())
        assertEquals(42, activity.findViewById<ProgressBar>(R.id.dfuProgressBar).progress)

        broadcasts.sendBroadcast(progress(DfuBaseService.PROGRESS_COMPLETED))
        assertTrue(AppHost.idleUntil { activity.isFinishing })
        val user = server.store().users["driver@example.com"]!!
        assertTrue(AppHost.idleUntil { user.accessoryBeacons[5001] != null })
        val reported = user.accessoryBeacons[5001]!!
        assertEquals(listOf("C0:11:22:33:44:55", "SB-2", "Scope Logistics", "2.4.1"),
                listOf("Mac", "HardwareRevision", "Manufacturer", "FirmwareRevision").map { reported.get(it).asString })
    }

    /**
     * The app starts its scanner service (BLE) with the connected sBeacon: the portal's firmware is saved, the
     * service's check switches the beacon to DFU mode, and its DFU twin (next MAC) gets the zip from Nordic's DfuService.
     */
    @Test
    fun portalFirmwareIsLoadedIntoTheConnectedSBeacon() {
        val link = SBeaconLink().open()
        AppHost.app.runSCPBluetoothScannerService(true)
        val start = generateSequence { shadowOf(AppHost.app).nextStartedService }
                .first { it.component?.className == SCPBluetoothScannerService::class.java.name }
        Robolectric.buildService(SCPBluetoothScannerService::class.java, start).create().startCommand(0, 1)
        assertTrue(AppHost.idleUntil(20_000) { shadowOf(link.gatt).latestWrittenBytes.contentEquals(COMMAND_ACTIVATE_DFU_MODE) })

        val twin = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:11:22:33:44:56")
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java)
                .invoke(null, byteArrayOf(2, 1, 6, 8, 9) + "DfuTarg".toByteArray()) as ScanRecord
        @Suppress("DEPRECATION")
        shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks
                .forEach { it.onScanResult(1, ScanResult(twin, record, -60, System.nanoTime())) }
        AppHost.idleUntil(500)
        val dfu = generateSequence { shadowOf(AppHost.app).nextStartedService }.first { it.component?.className == DfuService::class.java.name }
        assertEquals(twin.address, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS))
        // read as DfuService reads it (left open: closing a ParcelFileDescriptor needs java.io opened on Java 17)
        val zip = ZipInputStream(AppHost.app.contentResolver.openInputStream(dfu.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI)!!))
        assertEquals(listOf("manifest.json", "app.dat", "app.bin"), generateSequence { zip.nextEntry?.name }.toList())
    }
}

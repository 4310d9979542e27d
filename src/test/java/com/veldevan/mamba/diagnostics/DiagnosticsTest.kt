/*
 * Drives the diagnostics screen under Robolectric against the PortalStubServer that setUp starts.
 * Before each test setUp also registers services, logs the seeded driver in and grants location
 * and Bluetooth permissions. One test turns the default Bluetooth adapter off, reads the list
 * adapter's items keyed by type, and taps the Bluetooth row's fix button to check that an enable
 * request is started. Another reads a private static counter of forced beacon updates and checks
 * that going to the pair tab and straight back leaves it unchanged. The last starts the scanner
 * service, feeds a scan result to every scan callback, pairs the listed beacon through the confirm
 * dialog, and waits for the server's store to hold its MAC.
 */
package com.veldevan.mamba.diagnostics

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanSettings
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.veldevan.ibeacons.scpBluetoothScanner.SCPBluetoothScannerService
import com.veldevan.mamba.AppHost
import com.veldevan.mamba.R
import com.veldevan.mamba.beaconflow.BeaconOnboardingFlowTest.Companion.sBeaconAdvertisement
import com.veldevan.mamba.com.scope.mamba.diagnostics.views.DiagnosticItemType
import com.veldevan.mamba.com.scope.mamba.diagnostics.views.DiagnosticsListAdapter
import com.veldevan.mamba.com.scope.mamba.utils.ConfigType
import com.veldevan.mamba.dashboard.MainTabs
import com.veldevan.mamba.dialog.ConfirmDialog
import com.veldevan.mamba.utils.PrefUtil
import com.veldevan.mamba.utils.SmartDriveHelper
import com.veldevan.mamba.utils.runSCPBluetoothScannerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The diagnostics screen (from its declared component): its rows, a fix, and pairing a beacon. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {

    companion object {
        @JvmStatic @BeforeClass
        fun androidVm() = MainTabs.androidVm()
    }

    private lateinit var server: com.veldevan.portalstub.PortalStubServer

    @Before
    fun setUp() {
        // startPortal has to run before login, because it points the client's base URL at the
        // server that login then calls; the returned server is kept so that tests can read its
        // store.
        server = MainTabs.startPortal()
        AppHost.registerServices()
        MainTabs.login()
        // The first test expects the location permission row to pass, and that depends on this
        // grant made before the screen opens.
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    }

    private fun open() = AppHost.launch(Intent(AppHost.app, DiagnosticsActivity::class.java)) as DiagnosticsActivity

    @Test
    fun rowsReflectTheStatesAndTheBluetoothFixAsksToTurnItOn() {
        // This is set before open() so that the screen's first check already sees Bluetooth off,
        // and the Bluetooth row must then fail.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val activity = open()
        val recycler = activity.findViewById<RecyclerView>(R.id.diagnosticsRecyclerView)
        val adapter = recycler.adapter as DiagnosticsListAdapter
        // Rows are filled after the activity starts, so the test waits up to 3 s for a non-empty
        // item list before reading it.
        assertTrue(AppHost.idleUntil(3_000) { adapter.items.isNotEmpty() })
        // associateBy keeps only the last item of a repeated type, so the lookups below assume one
        // row per type.
        val rows = adapter.items.associateBy { it.type }
        assertFalse(rows[DiagnosticItemType.BluetoothSensor]!!.validationPassed)
        assertTrue(rows[DiagnosticItemType.LocationPermission]!!.validationPassed)
        assertFalse(rows[DiagnosticItemType.BeaconPaired]!!.validationPassed)

        // Measuring and laying out at 1080 by 5000 makes the view holders exist; without a layout,
        // findViewHolderForAdapterPosition returns null.
        recycler.measure(0, 0); recycler.layout(0, 0, 1080, 5000)
        val position = adapter.items.indexOfFirst { it.type == DiagnosticItemType.BluetoothSensor }
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<android.view.View>(R.id.fixIt_button).performClick()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, MainTabs.startedIntent()!!.action)
    }

    /** The pair tab, left before the stand-in answers which beacon is linked, leaves no forced scan behind. */
    @Test
    fun pairTabLeftBeforeTheLinkedBeaconReplyLeavesNoScanForced() {
        // The field is static, so getInt(null) reads it without an instance. It is read before the
        // screen opens, so any change the screen makes shows up as a difference.
        val forcedScans = SmartDriveHelper::class.java.getDeclaredField("countOfForceBeaconUpdatesRequested").apply { isAccessible = true }
        val before = forcedScans.getInt(null)
        val activity = open()
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        // executePendingTransactions runs the fragment swap at once, so the pair fragment starts
        // and asks for the linked beacon before the looper is idled.
        tabs.getTabAt(1)!!.select()
        activity.supportFragmentManager.executePendingTransactions()   // started: the linked beacon is asked
        tabs.getTabAt(0)!!.select()
        activity.supportFragmentManager.executePendingTransactions()   // stopped before the answer
        // Idling 2 s lets the late reply from the server arrive; the counter must still equal the
        // reading taken before.
        AppHost.idleUntil(2_000)
        assertEquals(before, forcedScans.getInt(null))
    }

    @Test
    fun beaconFoundOnThePairTabIsLinkedAtTheStandIn() {
        val bluetooth = BluetoothAdapter.getDefaultAdapter()
        shadowOf(bluetooth).setEnabled(true)
        // a beacon user's app runs the scanner service
        AppHost.freshBeaconFramework()
        // With BLE configuration and a fresh beacon framework, runSCPBluetoothScannerService only
        // records the service start, so the next line builds the service from that recorded
        // intent.
        PrefUtil.configType = ConfigType.BLE
        AppHost.app.runSCPBluetoothScannerService(true)
        // nextStartedService removes each entry it returns, so generateSequence walks the queue
        // until it reaches the scanner service's intent; first throws if no such intent is queued.
        Robolectric.buildService(SCPBluetoothScannerService::class.java, generateSequence { shadowOf(AppHost.app).nextStartedService }
            .first { it.component?.className == SCPBluetoothScannerService::class.java.name }).create().startCommand(0, 1)
        val activity = open()
        activity.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        AppHost.idleUntil(500)
        val pair = activity.supportFragmentManager.findFragmentById(R.id.tabContentLayout) as BeaconPairFragment
        val mac = "C0:11:22:33:44:66"
        // Every callback registered with the shadow scanner gets the same advertisement, so
        // whichever callback the pair fragment uses sees the beacon.
        shadowOf(bluetooth.bluetoothLeScanner).scanCallbacks.forEach {
            it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sBeaconAdvertisement(bluetooth.getRemoteDevice(mac), minor = 4243))
        }
        val list = pair.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // One scan result must produce exactly one row in the pair list.
        assertTrue(AppHost.idleUntil { list.adapter?.itemCount == 1 })
        AppHost.tap(list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.pairButton))
        // single() requires exactly one ConfirmDialog among the activity's fragments; its yes
        // button confirms the pairing.
        activity.supportFragmentManager.fragments.filterIsInstance<ConfirmDialog>().single().requireView()
            .findViewById<android.view.View>(R.id.yesBtn).performClick()
        // Pairing is checked by searching the stored user's accessory beacons for the MAC in their
        // string form.
        assertTrue(AppHost.idleUntil {
            server.store().user("driver@example.com").accessoryBeacons.values.any { it.toString().contains(mac) }
        })
    }
}

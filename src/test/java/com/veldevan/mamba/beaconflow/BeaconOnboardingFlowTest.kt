/*
 * Walks the beacon onboarding screens one at a time with Robolectric and the portal stub. Each
 * screen is built from the Intent the previous one started, and ScopeRegistrationData travels
 * under one extra key. The settings part checks the order of the turn-on screens up to
 * BeaconScanningActivity. The scanning part feeds a built advertisement to every registered scan
 * callback, then simulates GATT connections and a bond broadcast on the device's shadow. The last
 * part checks that the success screen links the beacon's MAC to the new user's insured vehicle on
 * the stub. launch() pauses and stops the previous screen before building the next, so only one
 * screen stays resumed.
 */
package com.veldevan.mamba.beaconflow

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import com.veldevan.ibeacons.db.IBDatabaseHelper
import com.veldevan.mamba.AppHost
import com.veldevan.mamba.MainActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.beaconflow.beacons.PairBeaconView
import com.veldevan.mamba.login.RegistrationDoneActivity
import com.veldevan.mamba.login.ScopeRegistrationData
import com.veldevan.mamba.obdflow.ObdOrderFlowTest
import com.veldevan.portalapiclient.models.macif.DeliveryDetails
import com.veldevan.portalstub.PortalStubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** The beacon onboarding, in three linked parts (settings steps, scanning and bonding, login and link). */
@RunWith(RobolectricTestRunner::class)
class BeaconOnboardingFlowTest {

    private lateinit var server: PortalStubServer
    /**
     * This is a getter, so each use reads the adapter again from the application's
     * BluetoothManager.
     */
    private val adapter: BluetoothAdapter
        get() = (AppHost.app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    @Before
    fun setUp() {
        server = AppHost.startPortal()
        AppHost.registerServices()
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.READ_PHONE_STATE)
        // Location is reported as enabled before any screen checks it, as the Bluetooth and
        // location permissions are granted on the line above.
        shadowOf(AppHost.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(true)
        AppHost.freshBeaconFramework()
    }

    @Test
    fun part1_settingsSteps_leadToScanning() {
        // The adapter is on before the flow starts, so TurnOnBluetoothActivity has nothing to ask
        // for.
        shadowOf(adapter).setEnabled(true)
        val done = launch(intentFor(RegistrationDoneActivity::class.java, registration()))
        done.findViewById<View>(R.id.optionOneContainer).performClick()
        next<TurnOnBeaconActivity>().findViewById<View>(R.id.optionOneContainer).performClick()
        // Bluetooth on and permitted: the 3 s check moves on by itself.
        next<TurnOnBluetoothActivity>()
        next<TurnOnLocationActivity>().findViewById<View>(R.id.optionOneContainer).performClick()
        next<TurnOnPhoneCallsActivity>().findViewById<View>(R.id.optionOneContainer).performClick()
        AppHost.tap(next<BatteryOptimizationActivity>().findViewById(R.id.optionOneContainer))
        // The scanning screen is only checked as the started Intent; it is not launched.
        assertEquals(BeaconScanningActivity::class.java.name, nextIntent().component!!.className)
    }

    @Test
    fun adapterStaysOff_asksToEnable_andStays() {
        shadowOf(adapter).setEnabled(false)
        val screen = launch(intentFor(TurnOnBluetoothActivity::class.java, registration()))
        screen.findViewById<View>(R.id.optionOneContainer).performClick()
        // Robolectric records a startActivityForResult call separately. The request must be the
        // system's Bluetooth enable prompt.
        val ask = shadowOf(screen).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.action)
        // Cancelling the system prompt must leave the screen in its warning state with the
        // subtitle shown.
        shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
        AppHost.idleUntil(500)
        assertEquals(screen.getString(R.string.turn_on_bluetooth_title_warning),
                screen.findViewById<TextView>(R.id.beaconStateTitle).text.toString())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.beaconStateSubtitle).visibility)
        // This drains every started activity. None may be the location step, so a refused
        // Bluetooth request does not move the flow forward.
        assertTrue(generateSequence { shadowOf(AppHost.app).nextStartedActivity }
                .none { it.component?.className == TurnOnLocationActivity::class.java.name })
    }

    @Test
    fun part2_scanResultListed_picked_pairedAndBonded() {
        shadowOf(adapter).setEnabled(true)
        val data = registration()
        val scanning = launch(intentFor(BeaconScanningActivity::class.java, data)) as BeaconScanningActivity
        // The same MAC gives the device whose shadow later receives the GATT and bond events.
        val device = adapter.getRemoteDevice(MAC)
        val scans = shadowOf(adapter.bluetoothLeScanner).scanCallbacks
        assertTrue("the framework scans", scans.isNotEmpty())
        // Each registered callback receives the same advertisement, with minor 4242 written into
        // bytes 15 and 16.
        scans.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sBeaconAdvertisement(device, minor = 4242)) }
        // The stored beacon is looked up by MAC in the framework's database, with a wait of up to
        // 3 seconds.
        assertTrue("stored as an sBeacon", AppHost.idleUntil(3_000) { IBDatabaseHelper.getHelper(AppHost.app).getBeacon(MAC) != null })
        // The 10 s scan ends: the beacon is offered.
        AppHost.idleUntil(15_000) { scanning.findViewById<Spinner>(R.id.dropdown).adapter?.count == 1 }
        val dropdown = scanning.findViewById<Spinner>(R.id.dropdown)
        assertEquals(View.VISIBLE, dropdown.visibility)
        // onItemSelected is called directly with position 0, the same call a user's pick on the
        // spinner makes.
        scanning.onItemSelected(dropdown, null, 0, 0)
        AppHost.tap(scanning.findViewById(R.id.optionOneContainer))

        // Paired locally, then the framework connects to it (twice: the first connection activates
        // the accelerometer) and bonds.
        AppHost.idleUntil(5_000) { shadowOf(device).bluetoothGatts.isNotEmpty() }
        // A 2-second wait follows each connection change, so the framework handles one change
        // before the next arrives.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        AppHost.idleUntil(2_000)
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        AppHost.idleUntil(2_000)
        // The shadow's bond state is set before the broadcast, so code that reads the device's
        // state on receipt sees BONDED.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        AppHost.app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED))
        AppHost.idleUntil(2_000)
        // A second tap on the same button moves on once the device is bonded.
        AppHost.tap(scanning.findViewById(R.id.optionOneContainer))
        // The framework shows its PIN screen (BondingCallActivity) on the way.
        var stick = nextIntent()
        // Every intent before the stick-on-window screen is skipped. nextIntent throws if that
        // screen is not started within 10 seconds.
        while (stick.component?.className != StickBeaconOnWindowActivity::class.java.name) stick = nextIntent()
        // The registration data must carry the MAC both in its scope data and in its beacon.
        val carried = stick.getParcelableExtra<ScopeRegistrationData>("KEY_SCOPE_REGISTRATION_DATA")!!
        assertEquals(MAC, carried.scopeData!!.beaconMac)
        assertEquals(MAC, carried.beacon!!.macAddress)
    }

    @Test
    fun noBeaconFound_offersToScanAgain() {
        shadowOf(adapter).setEnabled(true)
        val scanning = launch(intentFor(BeaconScanningActivity::class.java, registration()))
        AppHost.idleUntil(15_000) { scanning.findViewById<View>(R.id.beaconStateNotFoundSubtitle).visibility == View.VISIBLE }
        assertEquals(scanning.getString(R.string.beacon_scanning_nothing_found_title),
                scanning.findViewById<TextView>(R.id.beaconStateTitle).text.toString())
        assertEquals(View.GONE, scanning.findViewById<View>(R.id.dropdown).visibility)
        // "Relancer la recherche": the scan starts again.
        AppHost.tap(scanning.findViewById(R.id.optionOneContainer))
        assertEquals(scanning.getString(R.string.beacon_scanning_title),
                scanning.findViewById<TextView>(R.id.beaconStateTitle).text.toString())
    }

    @Test
    fun part3_stickOnWindow_success_linksBeaconAndOpensMain() {
        // The data matches what part 2 hands on: the MAC in scopeData and a PairBeaconView for
        // that MAC.
        val data = registration().apply {
            scopeData!!.beaconMac = MAC
            beacon = PairBeaconView(0, MAC)
        }
        launch(intentFor(StickBeaconOnWindowActivity::class.java, data))
                .findViewById<View>(R.id.optionOneContainer).performClick()
        next<SuccessBeaconActivity>().findViewById<Button>(R.id.submitButton).performClick()
        // This allows a 20-second wait instead of the default 10 seconds.
        assertEquals(MainActivity::class.java.name, nextIntent(20_000).component!!.className)
        val user = server.store().user("nouveau@example.com")
        assertNotNull(user)
        // The beacon is stored under the PolicyVehicleUnitId of the user's first insured vehicle.
        val pvu = user!!.person.getAsJsonArray("InsuredVehicles")[0].asJsonObject.get("PolicyVehicleUnitId").asInt
        assertEquals(MAC, user.accessoryBeacons[pvu]!!.get("Mac").asString)
    }

    @Test
    fun successRetriedAfterAFailure_sendsTheExtraInfoOnce() {
        val data = registration().apply {
            scopeData!!.deliveryDetails = DeliveryDetails("79000", "France", "Niort", "8 impasse des Rosiers")
            additionalInfo = "Bât. B"
        }
        val success = launch(intentFor(SuccessBeaconActivity::class.java, data))
        // With the stub stopped, the first submit fails. The progress view going back to GONE
        // marks the end of that attempt.
        server.stop()
        success.findViewById<Button>(R.id.submitButton).performClick()
        AppHost.idleUntil { success.findViewById<View>(R.id.progressView).visibility == View.GONE }
        server.start()
        success.findViewById<Button>(R.id.submitButton).performClick()
        AppHost.idleUntil { server.store().user("nouveau@example.com") != null }
        // The street and the extra info must be joined with ", " only once, so the failed attempt
        // must not have appended the extra info already.
        assertEquals("8 impasse des Rosiers, Bât. B",
                server.store().user("nouveau@example.com")!!.person.getAsJsonObject("Contacts").get("Address").asString)
    }

    @Test
    fun congratulationAndBeaconState_doWhatTheySay() {
        AppHost.tap(launch(intentFor(CongratulationStickBeaconOnWindowActivity::class.java, registration()))
                .findViewById(R.id.optionOneContainer))
        assertEquals(SuccessBeaconActivity::class.java.name, nextIntent().component!!.className)

        val state = launch(Intent(AppHost.app, BeaconStateActivity::class.java))
        AppHost.tap(state.findViewById(R.id.optionOneContainer))
        AppHost.tap(state.findViewById(R.id.optionTwoContainer))
        // createdFromResId shows which icon each checkbox uses. After tapping option one and then
        // option two, only option two must be checked.
        val checked = shadowOf(state.findViewById<android.widget.ImageView>(R.id.checkboxOptionTwo).drawable).createdFromResId
        val unchecked = shadowOf(state.findViewById<android.widget.ImageView>(R.id.checkboxOptionOne).drawable).createdFromResId
        assertEquals(R.drawable.ic_checkbox_option_checked, checked)
        assertEquals(R.drawable.ic_checkbox_option, unchecked)
    }

    private fun registration() = ObdOrderFlowTest.ssoRegistration(beaconNotReceived = false)

    private fun intentFor(type: Class<out Activity>, data: ScopeRegistrationData) =
            Intent(AppHost.app, type).putExtra("KEY_SCOPE_REGISTRATION_DATA", data)

    private fun nextIntent(timeoutMs: Long = 10_000): Intent {
        var intent: Intent? = null
        // The condition both takes the next started intent and stores it. The result of idleUntil
        // is ignored, so a timeout leaves intent null and the function throws.
        AppHost.idleUntil(timeoutMs) { shadowOf(AppHost.app).nextStartedActivity?.also { intent = it } != null }
        return intent ?: throw AssertionError("no activity started")
    }

    /**
     * This holds the controller of the screen launched last, so the next launch can pause and stop
     * it.
     */
    private var current: ActivityController<out Activity>? = null

    /** Launches [intent]'s screen; the one below it is paused and stopped, as Android does. */
    private fun launch(intent: Intent): Activity {
        current?.pause()?.stop()
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() runs the activity through create, start and resume. The 300 ms idle then lets
        // work it has posted run.
        return Robolectric.buildActivity(type, intent).setup().also { current = it }.get().also { AppHost.idleUntil(300) }
    }

    private inline fun <reified T : Activity> next(): T {
        val intent = nextIntent()
        // Checking the class before launching makes a step started out of order fail with its
        // name.
        assertEquals(T::class.java.name, intent.component!!.className)
        return launch(intent) as T
    }

    companion object {
        private const val MAC = "C0:11:22:33:44:55"

        /** An sBeacon advertisement: flags, then manufacturer data of company 0x0906 with major/minor at bytes 13..16. */
        fun sBeaconAdvertisement(device: BluetoothDevice, minor: Int): ScanResult {
            // The array starts zero-filled, so every byte not written below stays 0.
            val bytes = ByteArray(62)
            byteArrayOf(2, 1, 6, 27, 0xFF.toByte(), 0x06, 0x09).copyInto(bytes)
            // Major is fixed at 1, written big-endian as bytes 0 and 1.
            bytes[13] = 0; bytes[14] = 1
            // Minor is written big-endian: 4242 is 0x1092, so byte 15 is 0x10 and byte 16 is 0x92
            // (-110 as a signed Byte).
            bytes[15] = (minor shr 8).toByte(); bytes[16] = minor.toByte()
            bytes[18] = (-59).toByte()
            // parseFromBytes is called through reflection. The ScanResult built from it gets RSSI
            // -60 and the current nanoTime as its timestamp.
            val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, bytes) as ScanRecord
            return ScanResult(device, record, -60, System.nanoTime())
        }
    }
}

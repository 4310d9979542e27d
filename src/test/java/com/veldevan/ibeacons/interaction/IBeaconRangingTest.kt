package com.veldevan.ibeacons.interaction

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.JsonParser
import com.veldevan.common.models.IncidentRecord
import com.veldevan.common.models.SDBeacon
import com.veldevan.common.models.TripStatus
import com.veldevan.ibeacons.SCPBeaconManager
import com.veldevan.ibeacons.api.ServiceResponse
import com.veldevan.ibeacons.model.ScpBeacon
import com.veldevan.lizy.interaction.MissingActivityMessage
import com.veldevan.mamba.AppHost
import com.veldevan.mhub.interaction.iBHelper
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalstub.PortalStubServer
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.Region
import org.altbeacon.beacon.service.BeaconService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The iBeacon path: iBHelper starts SCPBeaconManager through iBFrameworkService; ranging results (fed to the
 * RangeNotifier the manager registered with AltBeacon) bring my car in and out, the missing beacons of an active
 * activity and the daily battery read, all reported back through SDHelper; Bluetooth off stops it, on restarts it.
 */
@RunWith(RobolectricTestRunner::class)
class IBeaconRangingTest {

    private lateinit var server: PortalStubServer
    private val events = mutableListOf<String>()
    private val missing = mutableListOf<MissingActivityMessage>()
    private val ranges = mutableListOf<List<SDBeacon>>()
    private val periodic = mutableListOf<Boolean>()

    private val listener = object : iBHelper.Listener {
        override fun myCarDetected(unitSerialNumber: String?) { events.add("in") }
        override fun myCarNotDetected() { events.add("out") }
        override fun onMissingBeaconsChecked(messages: ArrayList<MissingActivityMessage>?, check: Int) { missing.addAll(messages!!) }
        override fun periodicMyVehicleStatusUpdate(beaconInRange: Boolean, serialNumber: String?) { periodic.add(beaconInRange) }
        override fun onTripStateChanged(status: TripStatus?) {}
        override fun onTripStateNoChanges() {}
        override fun onBeaconManagerStatusChanged(started: Boolean) { events.add("started:$started") }
        override fun onMyCarBeaconRangingResult(ranges: MutableList<SDBeacon>?) { this@IBeaconRangingTest.ranges.add(ranges!!.toList()) }
        override fun onTripIncidentsDetected(incidentRecords: ArrayList<IncidentRecord>?) {}
    }

    companion object {
        const val UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0"

        /** Retrofit answers on the main thread only where the VM is Android's; set before the app builds it. */
        @JvmStatic @BeforeClass
        fun androidVm() = AppHost.androidVm()
    }

    @Before
    fun setUp() {
        server = AppHost.startPortal()
        AppHost.registerServices()
        // a phone with BLE; AltBeacon's own scanning service bound as Android would
        shadowOf(AppHost.app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val intent = Intent(AppHost.app, BeaconService::class.java)
        val binder = Robolectric.buildService(BeaconService::class.java, intent).create().get().onBind(intent)
        shadowOf(AppHost.app).setComponentNameAndServiceForBindServiceForIntent(intent,
                ComponentName(AppHost.app, BeaconService::class.java), binder)
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION)
        var done = false
        PortalApiClient.getInstance().standardAuth("driver@example.com", "Drive2024!", ServiceCallback { done = true })
        assertTrue(AppHost.idleUntil { done })
    }

    private fun beacon(minor: Int) = Beacon.Builder().setId1(UUID.lowercase()).setId2("7").setId3("$minor")
            .setRssi(-60).setTxPower(-59).setBluetoothAddress("00:11:22:33:44:55").build()

    /** One scan cycle's result, handed to the range notifier the app registered. */
    private fun range(vararg found: Beacon) {
        val notifiers = BeaconManager.getInstanceForApplication(AppHost.app).rangingNotifiers
                .filter { it.javaClass.name.startsWith("com.veldevan") }
        assertEquals(1, notifiers.size)
        notifiers.single().didRangeBeaconsInRegion(found.toList(), Region("backgroundRegion", null, null, null))
        AppHost.idleUntil(300)
    }

    /** The user's "Keys" beacon and "Gym" activity (running now) are on the portal, from another phone. */
    private fun seedPortal() {
        val user = server.store().users["driver@example.com"]!!
        val day = SimpleDateFormat("yyyy-MM-dd'T'00:00:00")
        val parse = { s: String -> JsonParser.parseString(s).asJsonObject }
        user.activities.add(parse("""{"Name":"Gym","From":"${day.format(Date(System.currentTimeMillis() - 86_400_000))}",
            "Till":"${day.format(Date(System.currentTimeMillis() + 86_400_000))}","TimeBoundaries":{"From":"00:00","Till":"23:59"}}"""))
        user.beacons.add(parse("""{"Name":"Keys","UUId":"$UUID","MajorId":7,"MinorId":11,"PersonalActivityNames":["Gym"]}"""))
    }

    @Test
    fun myCarInRangeMissingKeysBatteryAndOutOfRange() {
        seedPortal()
        iBHelper(listener, 1).bindBeaconsFramework(AppHost.app)
        val manager = SCPBeaconManager.getInstance(AppHost.app)
        assertTrue(AppHost.idleUntil { manager.isStarted && BeaconManager.getInstanceForApplication(AppHost.app).rangingNotifiers.isNotEmpty() })
        assertTrue(events.contains("started:true"))
        var loaded = false
        manager.loadItemsFromPortal(com.veldevan.ibeacons.api.ServiceCallback { loaded = true })
        assertTrue(AppHost.idleUntil { loaded })

        // the car's beacon is ranged, shows up unpaired, and the user pairs it as the car
        range(beacon(9))
        val car = manager.beacons.single { it.minorId == 9 }
        var paired: ServiceResponse<*>? = null
        manager.pairMyCarBeacon(car, 5001) { _, response -> paired = response }
        assertTrue(AppHost.idleUntil { paired != null })
        assertTrue(paired!!.isSuccessful)
        assertEquals(9, server.store().users["driver@example.com"]!!.recordingBeacons[5001]!!.get("MinorId").asInt)

        // next cycle: the car is in range; the keys of the running activity are not
        val lowBattery = mutableListOf<Intent>()
        LocalBroadcastManager.getInstance(AppHost.app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { lowBattery.add(intent) }
        }, IntentFilter(SCPBeaconManager.IBEACON_LOW_BATTERY_BROADCAST))
        range(beacon(9))
        assertTrue(AppHost.idleUntil { missing.isNotEmpty() })
        assertEquals(listOf("in", "in"), events.filter { it == "in" })
        assertTrue(ranges.any { r -> r.any { it.minorId == 9 } })
        assertEquals("Keys" to "Gym", missing.single().let { it.beaconName to it.activityName })

        // daily battery read: the car beacon's advertisement (company 90, type 3) carries 2.5 V
        val data = ByteArray(24).also { it[0] = 90; it[2] = 3; it[3] = 21; it[17] = 6; it[21] = 7; it[23] = 9 }
        val record = byteArrayOf(25, 0xFF.toByte()) + data
        val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter())
        val batteryScan = scanner.leScanCallbacks.filter { it.javaClass.name.startsWith("com.veldevan") }
        assertEquals(1, batteryScan.size)
        batteryScan.forEach { it.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), -60, record) }
        val stored = { server.store().users["driver@example.com"]!!.beacons.single { it.get("MinorId").asInt == 9 } }
        assertTrue(AppHost.idleUntil { stored().has("BatteryState") })
        assertEquals(2.5, stored().getAsJsonObject("BatteryState").get("Value").asDouble, 0.01)
        assertEquals(1, lowBattery.size)
        assertTrue(AppHost.idleUntil { manager.beacons.single { it.minorId == 9 }.lastBatteryUpdate > 0 })

        // a minute without the car in the results: out of range
        assertTrue(AppHost.idleUntil(70_000) { !manager.beacons.single { it.minorId == 9 }.isInRange })
        range()
        assertTrue(AppHost.idleUntil { events.contains("out") })
        assertTrue(periodic.contains(true))
        // back in range the same day: no second battery read (past midnight, the new day's read)
        val day = { t: Long -> SimpleDateFormat("yyyy-MM-dd").format(Date(t)) }
        val readDay = day(manager.beacons.single { it.minorId == 9 }.lastBatteryUpdate)
        val rangedDay = day(System.currentTimeMillis())
        range(beacon(9))
        assertTrue(AppHost.idleUntil { events.count { it == "in" } == 3 })
        if (rangedDay == day(System.currentTimeMillis())) {
            assertEquals(rangedDay != readDay, scanner.leScanCallbacks.any { it.javaClass.name.startsWith("com.veldevan") })
        }

        // Bluetooth switched off: the manager stops and the car is reported out; back on, it starts again
        val before = events.size
        AppHost.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        assertTrue(AppHost.idleUntil { events.drop(before).containsAll(listOf("started:false", "out")) })
        assertTrue(!manager.isStarted)
        AppHost.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        assertTrue(AppHost.idleUntil { manager.isStarted && events.last() == "started:true" })
    }
}

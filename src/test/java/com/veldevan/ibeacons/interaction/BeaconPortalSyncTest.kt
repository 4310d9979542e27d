/*
 * Checks that beacon data sent through CCHelper is stored by the portal stub and comes back
 * through getBeacons. Setup starts the stub portal, registers the app's services and signs the
 * driver in, blocking until the auth callback fires. The test then saves a beacon, updates its
 * battery and links it as recording beacon, checks the stored JSON and finally fetches the beacon
 * list.
 */
package com.veldevan.ibeacons.interaction

import com.veldevan.ibeacons.api.ServiceResponse
import com.veldevan.ibeacons.model.ScpBeacon
import com.veldevan.mamba.AppHost
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalstub.PortalStubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The beacon framework's portal calls (CCHelper -> CCFrameworkService) are stored by the portal and read back. */
@RunWith(RobolectricTestRunner::class)
class BeaconPortalSyncTest {

    private lateinit var server: PortalStubServer

    companion object {
        /** Retrofit answers on the main thread only where the VM is Android's; set before the app builds it. */
        @JvmStatic @BeforeClass
        fun androidVm() = AppHost.androidVm()
    }

    @Before
    fun setUp() {
        server = AppHost.startPortal()
        AppHost.registerServices()
        var done = false
        // idleUntil runs the app's queued work until the callback's flag turns true, so every
        // later call goes out signed in.
        PortalApiClient.getInstance().standardAuth("driver@example.com", "Drive2024!",
                ServiceCallback { done = true })
        assertTrue(AppHost.idleUntil { done })
    }

    @Test
    fun beaconSavedWithBatteryAndRecordingLinkIsReadBack() {
        val cc = CCHelper(AppHost.app)
        cc.bindCCFramework()
        val beacon = ScpBeacon().apply {
            name = "My car"; UUId = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0"; majorId = 7; minorId = 9
            macAddress = "00:11:22:33:44:55"; batteryVoltage = 2.9f
        }
        val results = mutableListOf<ServiceResponse<*>>()
        // The battery update and the recording link are issued inside the save callback, so both
        // run only after the beacon exists; results collects all three responses.
        cc.saveBeacon(beacon) { r ->
            results.add(r)
            cc.updateBeaconBatteryStatus(beacon) { results.add(it) }
            cc.setRecordingBeacon(5001, beacon) { results.add(it as ServiceResponse<*>) }
        }
        assertTrue(AppHost.idleUntil { results.size == 3 })
        assertTrue(results.all { it.isSuccessful })

        val user = server.store().users["driver@example.com"]!!
        // The float 2.9f is stored as the string "2.9" under BatteryState.Value, and single() also
        // requires exactly one stored beacon.
        assertEquals("2.9", user.beacons.single().getAsJsonObject("BatteryState").get("Value").asString)
        assertEquals(9, user.recordingBeacons[5001]!!.get("MinorId").asInt)

        var read: List<ScpBeacon>? = null
        cc.getBeacons { read = it.result }
        assertTrue(AppHost.idleUntil { read != null })
        assertEquals("My car", read!!.single().name)
        assertEquals(7, read!!.single().majorId)
    }
}

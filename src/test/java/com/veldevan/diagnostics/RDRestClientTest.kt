/*
 * Drives RDRestClient against the PortalStubServer that AppHost starts. The tests list workshops,
 * send a request, read its status and cancel it, and check that an unknown device gives NOT_FOUND.
 * Before each test the client singleton is pointed at that server's base URL with fixed
 * credentials. The client's callbacks become blocking results by idling the main looper until a
 * callback has fired.
 */
package com.veldevan.diagnostics

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.veldevan.diagnostics.models.RDRequestStatus
import com.veldevan.diagnostics.models.RDWorkshop
import com.veldevan.mamba.AppHost
import com.veldevan.portalapiclient.ServiceError
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalstub.PortalStubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The remote-diagnostics client against the stand-in's RRDevices endpoints (Basic auth). */
@RunWith(RobolectricTestRunner::class)
class RDRestClientTest {

    companion object {
        /** Retrofit answers on the main thread only where the VM is Android's; set before the app builds it. */
        @JvmStatic @BeforeClass
        fun androidVm() = AppHost.androidVm()
    }

    private lateinit var server: PortalStubServer

    @Before
    fun setUp() {
        // A fresh server for each test; init must come after startPortal because it needs that
        // server's baseUrl().
        server = AppHost.startPortal()
        RDRestClient.init(RDClientConfiguration.Builder().baseUrl(server.baseUrl())
                .username("driver@example.com").password("Drive2024!").build())
    }

    /**
     * Passes call a callback that stores the response, then idles the looper until it is set;
     * result!! throws if idleUntil returns before the callback fired.
     */
    private fun <T> await(call: ((ServiceResponse<T>) -> Unit) -> Unit): ServiceResponse<T> {
        var result: ServiceResponse<T>? = null
        call { result = it }
        AppHost.idleUntil { result != null }
        return result!!
    }

    @Test
    fun workshopsRequestAndItsStatusAndCancel() {
        val client = RDRestClient.getInstance()
        val workshops = await<List<RDWorkshop>> { cb -> client.getRDWorkshops { cb(it) } }
        assertEquals(ServiceError.NO_ERROR, workshops.errorCode)
        // The server is expected to list two workshops for this account.
        assertEquals(2, workshops.result.size)

        val sent = await<String> { cb -> client.sendRDRequest("RR-100", "driver@example.com", "Engine light on") { cb(it) } }
        assertTrue(sent.isSuccessful)
        // sent.result is the id the server stored the request under; UnitId holds the second
        // argument passed to sendRDRequest.
        val stored = server.store().rdRequests[sent.result]!!
        assertEquals("Engine light on", stored.get("RequestDetailsDescription").asString)
        assertEquals("driver@example.com", stored.get("UnitId").asString)

        val status = await<RDRequestStatus> { cb -> client.getRDRequestStatus("RR-100", sent.result) { cb(it) } }
        assertEquals(ServiceError.NO_ERROR, status.errorCode)
        assertNotNull(status.result)

        // cancelRDRequest reports through a local broadcast, not a callback, so the test waits for
        // that broadcast before reading the stored Status.
        var cancelled = false
        LocalBroadcastManager.getInstance(AppHost.app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { cancelled = true }
        }, IntentFilter("com.veldevan.RD_CANCELLATION_FINISHED_BROADCAST"))
        client.cancelRDRequest("RR-100", sent.result, AppHost.app)
        AppHost.idleUntil { cancelled }
        assertTrue(cancelled)
        // The test reads stored again without a new fetch, so it expects the server to change this
        // object in place.
        assertEquals("Canceled", stored.get("Status").asString)
    }

    @Test
    fun unknownDeviceIsNotFound() {
        // A device id the server has no workshop for must give NOT_FOUND in errorCode.
        val workshop = await<RDWorkshop> { cb -> RDRestClient.getInstance().getRDWorkshop("RR-999") { cb(it) } }
        assertEquals(ServiceError.NOT_FOUND, workshop.errorCode)
    }
}

/*
 * Robolectric tests of PortalApiClient against a local portal server that AppHost starts. They
 * cover password login, reading the user back, a wrong password, and a silent re-login after the
 * server is replaced. The await helper turns a callback-style call into a direct result by idling
 * the app until the callback has stored a response. Each AppHost.startPortal() call gives a new
 * server that knows none of the earlier tokens, so later calls must authenticate again with the
 * stored credentials.
 */
package com.veldevan.portalapiclient

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.veldevan.mamba.AppHost
import com.veldevan.portalapiclient.models.InsuredPerson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The client logs in against the portal stand-in, reads the user back, and re-logs in silently. */
@RunWith(RobolectricTestRunner::class)
class PortalLoginTest {

    private lateinit var server: com.veldevan.portalstub.PortalStubServer

    @Before
    fun setUp() {
        server = AppHost.startPortal()
        // Services are registered after the server starts, for each test.
        AppHost.registerServices()
    }

    /**
     * Stores whatever the callback receives, idles until it arrives, then returns it. The !! fails
     * the test if no response ever came.
     */
    private fun <T> await(call: (ServiceCallback<ServiceResponse<T>>) -> Unit): ServiceResponse<T> {
        var response: ServiceResponse<T>? = null
        call(ServiceCallback { response = it })
        AppHost.idleUntil { response != null }
        return response!!
    }

    private fun login(password: String) = await<InsuredPerson> {
        PortalApiClient.getInstance().standardAuth("driver@example.com", password, it)
    }

    @Test
    fun standardAuthLogsInAndReadsTheUserBack() {
        val login = login("Drive2024!")
        assertTrue(login.isSuccessful)
        assertEquals(1001, login.result!!.userId)

        val user = await<InsuredPerson> { PortalApiClient.getInstance().getUser(it) }
        assertTrue(user.isSuccessful)
        assertEquals("driver@example.com", user.result!!.userName)
        // Reading the user back also leaves the selected vehicle id stored in PreferencesHelper.
        assertEquals("5001", PreferencesHelper.getInstance().selectedVehicleId)
    }

    @Test
    fun wrongPasswordGetsTheAuthenticationError() {
        val login = login("wrong")
        assertEquals(ServiceError.AUTHENTICATION_ERROR, login.errorCode)
    }

    @Test
    fun expiredTokenLogsInSilentlyAndRefusedCredentialsLogOut() {
        assertTrue(login("Drive2024!").isSuccessful)

        // a new server knows none of the old tokens: the stored credentials log in again
        AppHost.startPortal()
        assertTrue(await<InsuredPerson> { PortalApiClient.getInstance().getUser(it) }.isSuccessful)

        var logouts = 0
        LocalBroadcastManager.getInstance(AppHost.app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { logouts++ }
        }, IntentFilter(Constants.LOGOUT_BROADCAST))
        // A fresh server whose user has a changed password, so the stored credentials are refused
        // on re-login.
        AppHost.startPortal().store().user("driver@example.com").password = "Changed2025!"
        val user = await<InsuredPerson> { PortalApiClient.getInstance().getUser(it) }
        assertEquals(ServiceError.AUTHENTICATION_ERROR, user.errorCode)
        // Waits up to two seconds for the logout broadcast. The next assertion then checks that it
        // was sent only once.
        AppHost.idleUntil(2_000) { logouts > 0 }
        assertEquals(1, logouts)
    }
}

/*
 * Binds CCFrameworkService under Robolectric and talks to it only through Messenger requests,
 * checking each reply against a portal stub server. setUp starts the stub, logs in, waits until
 * the login has succeeded and only then binds, so every request runs for a logged-in driver. Tests
 * seed that driver's data straight into the stub's store and read back what the service wrote
 * there. In these tests a reply carries success in arg1 (1 or 0), its result in obj and error
 * texts in the data bundle. Two tests restart the stub after login, so the token the client holds
 * is unknown to the server that answers.
 */
package com.veldevan.portalapiclient.interaction

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.veldevan.mamba.AppHost
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.R
import com.veldevan.portalstub.PortalStubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * CCFrameworkService's Messenger replies, bound as CCHelper binds it, against the portal stand-in:
 * a JSON array, a JSON object (trip batch), a void reply, an error bundle, and the token handling behind them.
 */
@RunWith(RobolectricTestRunner::class)
class CCFrameworkServiceTest {

    companion object {
        /** Retrofit answers on the main thread only where the VM is Android's; set before the app builds it. */
        @JvmStatic @BeforeClass
        fun androidVm() = AppHost.androidVm()
    }

    /**
     * Read from AppHost on each use, not captured at construction.
     */
    private val app get() = AppHost.app
    private lateinit var server: PortalStubServer
    private lateinit var service: Messenger
    /**
     * Filled on the main looper by replyTo's handler and read by ask after idling.
     */
    private val replies = mutableListOf<Message>()
    /**
     * The copy is needed because the looper recycles the delivered Message once the handler
     * returns, which would clear what, arg1, obj and data before a test reads them.
     */
    private val replyTo = Messenger(Handler(Looper.getMainLooper()) { replies.add(Message.obtain(it)); true })

    @Before
    fun setUp() {
        server = AppHost.startPortal()
        AppHost.registerServices()
        // Null means the callback has not run yet, so idleUntil can wait for the answer whatever
        // it is.
        var ok: Boolean? = null
        PortalApiClient.getInstance().standardAuth("driver@example.com", "Drive2024!") { ok = it.isSuccessful }
        AppHost.idleUntil { ok != null }
        // A failed login stops the test here rather than surfacing later as an authentication
        // error from the service.
        assertEquals(true, ok)
        var binder: IBinder? = null
        app.bindService(Intent(app, CCFrameworkService::class.java), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) { binder = service }
            override fun onServiceDisconnected(name: ComponentName?) {}
        }, Context.BIND_AUTO_CREATE)
        AppHost.idleUntil { binder != null }
        // The test can only talk to the service through a Messenger, so this binder has to be one
        // that a Messenger wraps.
        service = Messenger(binder)
    }

    /**
     * Sends one request and returns its only reply. Example: ask(24, "no-such-beacon", 1, 2) sends
     * what 24, arg1 1, arg2 2 and obj "no-such-beacon". single() fails if more than one reply has
     * arrived once idling stops. The assertion checks that the reply echoes the request's what.
     */
    private fun ask(what: Int, obj: Any? = null, arg1: Int = 0, arg2: Int = 0): Message {
        replies.clear()
        service.send(Message.obtain(null, what, arg1, arg2, obj).also { it.replyTo = replyTo })
        AppHost.idleUntil { replies.isNotEmpty() }
        return replies.single().also { assertEquals(what, it.what) }
    }

    /**
     * A getter rather than a stored value, so after server is reassigned it reads the new stub's
     * store.
     */
    private val driver get() = server.store().user("driver@example.com")

    @Test
    fun beaconsComeBackAsTheStandInsJsonArray() {
        // Seeded in the store before the request, so the reply can only contain it if the service
        // fetched it from the stub.
        driver.beacons.add(JsonParser.parseString(
                """{"UUId":"f7826da6-4fa2-4e98-8024-bc5b71e0893e","MajorId":1,"MinorId":2,"Name":"Car"}""").asJsonObject)
        val reply = ask(21)
        assertEquals(1, reply.arg1)
        val beacon = (reply.obj as JsonArray).single().asJsonObject
        assertEquals("Car", beacon.get("Name").asString)
        assertEquals(2, beacon.get("MinorId").asInt)
    }

    @Test
    fun tripBatchIsStoredAndItsResultComesBackAsJsonObject() {
        val batch = """{"DeviceId":"SD-5001","TripId":"trip-1","batch_id":"b-1","Start":"2024-05-17T08:00:00+0000",
            "ForceSimplifiedProcessing":true,"Events":[{"template_id":7,"body":""}]}"""
        val reply = ask(11, batch)
        assertEquals(1, reply.arg1)
        val result = reply.obj as JsonObject
        assertEquals(true, result.get("IsValid").asBoolean)
        // CCFrameworkService puts the logged-in user's name into the batch
        assertEquals("driver@example.com", result.get("Username").asString)
        // Shows that the batch was sent on to the stub and not just answered locally.
        assertEquals("SD-5001", server.store().unitEvents.single().get("DeviceId").asString)
    }

    @Test
    fun addedActivityGetsAVoidReplyAndIsStored() {
        val reply = ask(28, """{"Name":"Gym"}""")
        assertEquals(1, reply.arg1)
        assertEquals(listOf("Gym"), driver.activities.map { it.get("Name").asString })
    }

    @Test
    fun failingCallRepliesWithTheErrorInTheBundle() {
        // The stub has no beacon with this id, so the call fails. The reply carries the same
        // not-found text under both error keys.
        val reply = ask(24, "no-such-beacon", 1, 2)
        assertEquals(0, reply.arg1)
        val notFound = app.getString(R.string.not_found_error)
        assertEquals(notFound, reply.data.getString("MSG_ERROR_MESSAGE_FROM_CODE"))
        assertEquals(notFound, reply.data.getString("MSG_ERROR_MESSAGE"))
    }

    @Test
    fun tokenTheServerForgotIsRenewedSilentlyWithTheStoredCredentials() {
        server = AppHost.startPortal() // a fresh stand-in knows no token any more
        // Seeded on the new stub, because the store used at login belongs to the server that was
        // replaced.
        server.store().user("driver@example.com").activities.add(JsonParser.parseString("""{"Name":"Work"}""").asJsonObject)
        // Success here requires a token that the new stub accepts. That can only come from logging
        // in again with the credentials used in setUp, since the old token is unknown to it.
        val reply = ask(22)
        assertEquals(1, reply.arg1)
        assertEquals("Work", (reply.obj as JsonArray).single().asJsonObject.get("Name").asString)
    }

    @Test
    fun refusedReLoginRepliesAuthenticationErrorAndLogsOut() {
        var loggedOut = false
        // The receiver is registered before any request, so a logout broadcast sent while the
        // reply is handled is not missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { loggedOut = true }
        }, IntentFilter("com.veldevan.LOGOUT_BROADCAST"))
        server = AppHost.startPortal()
        // The credentials the client holds no longer match, so the new login the expired token
        // triggers is refused.
        driver.password = "Changed2025!"
        val reply = ask(29, "Gym")
        assertEquals(0, reply.arg1)
        assertEquals(app.getString(R.string.authentication_error), reply.data.getString("MSG_ERROR_MESSAGE_FROM_CODE"))
        // The logout may be broadcast after the reply has arrived, so the test waits for it on its
        // own, with a longer limit than the default.
        AppHost.idleUntil(2000) { loggedOut }
        assertTrue(loggedOut)
    }
}

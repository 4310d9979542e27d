/*
 * Exercises the emergency flow without the main screen. setUp starts PortalStubServer, registers
 * services, locks the keyguard and signs in, waiting on a flag that the callback sets. buttonValue
 * pushes one byte into the sBeacon manager's private peripheral callback, as a device report
 * would, and the alert is read through the NotificationManager shadow by
 * EMERGENCY_NOTIFICATION_ID. openCallScreen launches the notification's full-screen intent. The
 * tests cover cancelling, the countdown sending an assistance request, which values raise the
 * alert, and the options on the timer-done screen.
 */
package com.veldevan.mamba.ecall

import android.app.Activity
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Intent
import android.os.Looper
import android.view.View
import com.veldevan.ibeacons.scpBluetoothScanner.SCPBluetoothScannerManager
import com.veldevan.mamba.AppHost
import com.veldevan.mamba.R
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.InsuredPerson
import com.veldevan.portalstub.PortalStubServer
import com.welie.blessed.BluetoothPeripheralCallback
import com.welie.blessed.GattStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.Instant
import java.util.TimeZone
import java.util.UUID

/** The sBeacon emergency button, the full-screen notification, the call screen and its countdown. */
@RunWith(RobolectricTestRunner::class)
class EmergencyCallTest {

    private lateinit var server: PortalStubServer
    /**
     * These are getters, so each read sees the current notifications; emergency becomes null once
     * the alert is cleared.
     */
    private val notifications get() = shadowOf(AppHost.app.getSystemService(NotificationManager::class.java))
    private val emergency: Notification? get() = notifications.getNotification(EmergencyNotificationHelper.EMERGENCY_NOTIFICATION_ID)

    @Before
    fun setUp() {
        // This uses AppHost.startPortal directly, with no BindException fallback and no client
        // reconfiguration.
        server = AppHost.startPortal()
        AppHost.registerServices()
        // the alert comes over the lock screen
        shadowOf(AppHost.app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // Only the completion of sign-in is awaited; whether it succeeded is not checked.
        var done = false
        PortalApiClient.getInstance().standardAuth("driver@example.com", "Drive2024!",
            object : ServiceCallback<ServiceResponse<InsuredPerson>> {
                override fun onResult(result: ServiceResponse<InsuredPerson>) { done = true }
            })
        AppHost.idleUntil { done }
    }

    /** The sBeacon's emergency-button characteristic, as its connection reports it. */
    private fun buttonValue(state: Int) {
        val manager = SCPBluetoothScannerManager(AppHost.app).sBeaconManager
        // The callback is private, so reflection fetches it; calling it directly puts the value in
        // without a real GATT connection.
        val callback = manager.javaClass.getDeclaredField("peripheralCallback")
            .apply { isAccessible = true }.get(manager) as BluetoothPeripheralCallback
        val peripheral = SCPBluetoothScannerManager(AppHost.app).central.getPeripheral("C0:11:22:33:44:55")
        val button = BluetoothGattCharacteristic(UUID.fromString("00001526-1212-efde-1523-785feabcd123"), 0, 0)
        // The state becomes the characteristic's single byte, so toByte wraps any value above 127.
        callback.onCharacteristicUpdate(peripheral, byteArrayOf(state.toByte()), button, GattStatus.SUCCESS)
        // The 300 ms idle lets the alert be posted before the test reads the notification.
        AppHost.idleUntil(300)
    }

    private fun openCallScreen(): Activity {
        // savedIntent is the Intent inside the full-screen PendingIntent; its component must be
        // EmergencyCallActivity.
        val intent = shadowOf(emergency!!.fullScreenIntent).savedIntent
        assertEquals(EmergencyCallActivity::class.java.name, intent.component!!.className)
        return AppHost.launch(intent)
    }

    @Test
    fun buttonShowsCallScreenAndCountdownEndRequestsAssistance() {
        buttonValue(17)
        assertTrue(emergency!!.flags and Notification.FLAG_ONGOING_EVENT != 0)

        // "OK": cancelled, notification cleared, nothing sent
        val cancelled = openCallScreen()
        // Option one cancels the alert: the notification must be gone and the screen finishing.
        cancelled.findViewById<View>(R.id.optionOneContainer).performClick()
        assertNull(emergency)
        assertTrue(cancelled.isFinishing)

        // pressed again and left alone: at the end of the 120 s the request goes out, stamped in UTC
        // whatever the phone's zone
        buttonValue(17)
        val call = openCallScreen()
        val zone = TimeZone.getDefault()
        // The default zone is Paris only around the idle that ends the countdown, so the request's
        // timestamp is made under that zone; the finally block restores the zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"))
        try {
            // 121 s is one second past the 120 s countdown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121))
        } finally {
            TimeZone.setDefault(zone)
        }
        assertTrue(AppHost.idleUntil { server.store().assistanceRequests.isNotEmpty() })
        val request = server.store().assistanceRequests.single()
        val sent = Instant.parse(request.get("generatedUtcTimestamp").asString)
        // The parsed instant must be within 600 s of now. A local Paris time written as if it were
        // UTC would be off by at least 3600 s and fail this check.
        assertTrue(sent.toString(), Math.abs(Instant.now().epochSecond - sent.epochSecond) < 600)
        assertEquals("mz-veh-5001", request.get("VehicleId").asString)
        assertEquals(1, request.get("assistanceRequestType_Id").asInt)
        // The longitude must be exactly 0.0, since the tolerance is zero.
        assertEquals(0.0, request.get("longitude").asDouble, 0.0)
        assertNull(emergency)
        assertTrue(AppHost.idleUntil { call.isFinishing })
    }

    @Test
    fun onlyTheButtonPressStateRaisesTheAlert() {
        // Values 0 and 5 must leave no notification; only 17 raises one.
        buttonValue(0)
        buttonValue(5)
        assertNull(emergency)
        buttonValue(17)
        assertNotNull(emergency)
    }

    @Test
    fun timerDoneOptionsDialOrSendTheirRequestType() {
        // Each call raises a fresh alert and picks option two on the call screen, which must clear
        // the notification and open EmergencyTimerDoneActivity.
        fun timerDone(): Activity {
            buttonValue(17)
            openCallScreen().findViewById<View>(R.id.optionTwoContainer).performClick()
            assertNull(emergency)
            return AppHost.nextActivity()!!.also { assertTrue(it is EmergencyTimerDoneActivity) }
        }
        fun dialled(): String? {
            var dial: Intent? = null
            // The next started activity is taken as the dial intent; the number is the
            // scheme-specific part of its data.
            AppHost.idleUntil { shadowOf(AppHost.app).nextStartedActivity?.also { dial = it } != null }
            assertEquals(Intent.ACTION_DIAL, dial?.action)
            return dial?.data?.schemeSpecificPart
        }

        timerDone().findViewById<View>(R.id.optionOneContainer).performClick()
        assertEquals("112", dialled())
        // The first option only dials 112, so the request store must still be empty.
        assertTrue(server.store().assistanceRequests.isEmpty())

        timerDone().findViewById<View>(R.id.optionTwoContainer).performClick()
        assertEquals("+33000000000", dialled())
        timerDone().findViewById<View>(R.id.optionThreeContainer).performClick()
        assertEquals("+33000000000", dialled())
        // Options two and three dial the same number but store requests of types 4 and 2, in tap
        // order.
        assertEquals(listOf(4, 2), server.store().assistanceRequests.map { it.get("assistanceRequestType_Id").asInt })
    }
}

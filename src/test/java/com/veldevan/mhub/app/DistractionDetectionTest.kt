package com.veldevan.mhub.app

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.telephony.TelephonyManager
import com.veldevan.common.models.EventType
import com.veldevan.mhub.app.sensors.GyroSensor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * During a trip started as in TripRecordingTest, gyroscope readings reach GyroSensor's listener; the
 * detector's windows (200 samples, threshold 0.1, 10 s hysteresis as SmartDriveHelper configures them) give
 * distraction start/end events in the trip's store. The detector's package and the manager are instrumented so
 * their clock is the looper's.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.veldevan.mhub.app.sensors.gyro", "com.veldevan.mhub.app.DistractionDetectionManager"])
class DistractionDetectionTest {

    companion object {
        @JvmStatic @BeforeClass
        fun androidVm() = TripDrive.androidVm()
    }

    private val gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE)
    private val sensors get() = shadowOf(TripDrive.app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
    private var stamp = 1L
    private lateinit var service: ServiceController<RecordTripService>

    @Before
    fun setUp() {
        TripDrive.login()
        GyroSensor.stop()           // process-wide detector: start clean
        sensors.addSensor(gyro)
    }

    /** A service left running would keep its detector observers in the next test. */
    @After
    fun tearDown() { service.destroy() }

    /** One second of readings at 200 Hz: every other one swings by [swing] rad/s. */
    private fun gyroSecond(swing: Float) = repeat(200) {
        val v = if (it % 2 == 0) swing else 0f
        stamp += 5_000_000
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro)
                .setValues(floatArrayOf(v, v, v)).setTimestamp(stamp).build(), gyro)
    }

    /** The trip starts (and with it distraction monitoring) as in TripRecordingTest. */
    private fun startTrip(startedAgain: Boolean = false): RecordTripService {
        service = TripDrive.startService()
        if (startedAgain) service.startCommand(0, 2)    // the app starts its running service again
        TripDrive.carDetected()
        TripDrive.drive(service.get(), 90, 15f)
        assertTrue(SCPSmartDriveManager.getInstance(TripDrive.app).tripInProgress)
        return service.get()
    }

    private fun tripEvents() = TripDrive.db().getAllEventsForTrip(SCPSmartDriveManager.getInstance(TripDrive.app).trip)
            .filter { it.type == EventType.DistractedDrivingStart || it.type == EventType.DistractedDrivingEnd }

    @Test
    fun phoneHandledWhileDrivingStoresStartAndEnd() {
        val service = startTrip(startedAgain = true)
        TripDrive.drive(service, 4, 15f) { gyroSecond(3f) }      // phone in hand
        TripDrive.drive(service, 13, 15f) { gyroSecond(0f) }     // put down: ends after the hysteresis
        val events = tripEvents()
        assertEquals(listOf(EventType.DistractedDrivingStart, EventType.DistractedDrivingEnd), events.map { it.type })
        assertEquals(events[0].distractionEventId, events[1].distractionEventId)
        assertTrue(events[1].eventDuration > 0)
    }

    /** After the phone is put down, a 6 s call: its end carries 6, in seconds as phone use's durations are. */
    @Test
    fun phoneCallEndCarriesItsDurationInSeconds() {
        val service = startTrip()
        TripDrive.drive(service, 4, 15f) { gyroSecond(3f) }
        TripDrive.drive(service, 13, 15f) { gyroSecond(0f) }
        val phone = shadowOf(TripDrive.app.getSystemService(TelephonyManager::class.java))
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        TripDrive.drive(service, 6, 15f)
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
        assertEquals(listOf(EventType.DistractedDrivingEnd to 6L), tripEvents().drop(3).map { it.type to it.eventDuration })
    }

    @Test
    fun readingsBelowTheThresholdGiveNoEvent() {
        val service = startTrip()
        TripDrive.drive(service, 15, 15f) { gyroSecond(0.15f) }  // window std 0.075 < 0.1: car vibration
        assertTrue(tripEvents().isEmpty())
    }

    /** Each trip's end makes a new detector; the next trip keeps the configured threshold 0.1 (built-in: 0.4). */
    @Test
    fun nextTripKeepsTheConfiguredThreshold() {
        val service = startTrip()
        TripDrive.drive(service, 320, 0f)                        // stands still: the trip ends
        TripDrive.drive(service, 90, 15f)                        // the next trip
        TripDrive.drive(service, 4, 15f) { gyroSecond(0.4f) }    // window std 0.2
        assertEquals(EventType.DistractedDrivingStart, tripEvents().first().type)
    }
}

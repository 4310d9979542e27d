package com.veldevan.mhub.app

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import com.veldevan.common.models.EventType
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Ignore
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** Phone handling during a trip, seen by the gyroscope, becomes distraction start and end events. */
@RunWith(RobolectricTestRunner::class)
class DistractionDetectionTest {

    companion object {
        @JvmStatic @BeforeClass
        fun androidVm() = TripDrive.androidVm()
    }

    private lateinit var sensors: SensorManager
    private lateinit var gyro: Sensor
    private var nanos = 0L

    @Before
    fun setUp() {
        TripDrive.login()
        sensors = TripDrive.app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE)
        shadowOf(sensors).addSensor(gyro)
    }

    /** One second of gyroscope samples at 200 Hz: swinging (phone in hand) or flat (phone in its holder). */
    private fun gyroSecond(swinging: Boolean) {
        for (i in 0 until 200) {
            nanos += 5_000_000
            val v = if (swinging && i % 2 == 0) 1.5f else 0.02f
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(gyro).setTimestamp(nanos).setValues(floatArrayOf(v, v, v)).build(), gyro)
        }
    }

    @Ignore("the start event is stored; the end event does not come yet (open, see the jobs15 report)")
    @Test
    fun gyroscopeSwingsDuringATripGiveDistractionStartAndEnd() {
        val service = TripDrive.startService().get()
        TripDrive.carDetected()
        TripDrive.drive(service, 30, 15f)                              // trip started
        // DistractedDriver times its windows by the wall clock: each second of samples takes a real second.
        TripDrive.drive(service, 7, 15f) { gyroSecond(true); Thread.sleep(1000) }
        TripDrive.drive(service, 12, 15f) { gyroSecond(false); Thread.sleep(1000) }

        val trip = SCPSmartDriveManager.getInstance(TripDrive.app).trip
        val types = TripDrive.db().getAllEventsForTrip(trip).map { it.type }
        assertTrue(types.toString(), EventType.DistractedDrivingStart in types)
        assertTrue(types.toString(), EventType.DistractedDrivingEnd in types)
    }
}

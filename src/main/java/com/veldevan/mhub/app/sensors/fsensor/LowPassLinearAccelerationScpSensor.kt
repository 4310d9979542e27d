package com.veldevan.mhub.app.sensors.fsensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import io.reactivex.subjects.PublishSubject

/**
 * Linear acceleration from the accelerometer: gravity is estimated with a low-pass filter and
 * taken away. Each reading (x, y, z in m/s²) goes out on publishSubject.
 */
class LowPassLinearAccelerationScpSensor(context: Context) : SensorEventListener {

    val publishSubject: PublishSubject<FloatArray> = PublishSubject.create()

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    private var sensorFrequency = SensorManager.SENSOR_DELAY_FASTEST
    private var timeConstant = 0.5f
    private val gravity = FloatArray(3)
    private var startTime = 0L
    private var count = 0
    private var started = false

    fun onStart() {
        if (started) return
        reset()
        val accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        started = sensorManager.registerListener(this, accelerometer, sensorFrequency)
    }

    fun onStop() {
        sensorManager?.unregisterListener(this)
        started = false
    }

    fun clear() {
        onStop()
        publishSubject.onComplete()
    }

    /**
     * Seconds; larger means a slower gravity estimate.
     */
    fun setFSensorLpfLinearAccelerationTimeConstant(timeConstant: Float) {
        this.timeConstant = timeConstant
    }

    /**
     * One of SensorManager.SENSOR_DELAY_*; used at the next start.
     */
    fun setSensorFrequency(sensorFrequency: Int) {
        this.sensorFrequency = sensorFrequency
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_ACCELEROMETER) return
        if (startTime == 0L) {
            startTime = event.timestamp
            gravity[0] = event.values[0]
            gravity[1] = event.values[1]
            gravity[2] = event.values[2]
        }
        count++
        // alpha from the mean sample period so far (nanoseconds)
        val dt = (event.timestamp - startTime) / 1_000_000_000f / count
        val alpha = if (dt > 0) timeConstant / (timeConstant + dt) else 1f
        val linear = FloatArray(3)
        for (i in 0..2) {
            gravity[i] = alpha * gravity[i] + (1 - alpha) * event.values[i]
            linear[i] = event.values[i] - gravity[i]
        }
        publishSubject.onNext(linear)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private fun reset() {
        startTime = 0L
        count = 0
    }
}

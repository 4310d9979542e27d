/*
 * Keeps one 3x3 rotation matrix shared by the sensor callback and readers: rotation-vector events
 * overwrite it, gyroscope events multiply it by a small rotation, and getEulerAngles remaps it
 * under the lock and converts it to angles. start registers whichever of the two sensors exist;
 * stop unregisters both and clears the gyroscope timestamp, so the first sample after a restart is
 * not integrated over the paused time.
 */
package com.veldevan.mamba.ar.representation

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * Orientation from the rotation-vector sensor, with gyroscope readings integrated between two
 * rotation-vector events (each rotation-vector event resets the drift). The rotation is remapped
 * for a phone held upright, so the azimuth is the direction the rear camera faces.
 */
class GyroscopeAndRotationSensorProvider(private val sensorManager: SensorManager) : SensorProvider, SensorEventListener {

    /**
     * Guards rotationMatrix between the sensor callback thread and getEulerAngles callers.
     */
    private val lock = Any()
    /**
     * Identity until the first rotation-vector event arrives.
     */
    private val rotationMatrix = FloatArray(9).also { it[0] = 1f; it[4] = 1f; it[8] = 1f }
    /**
     * Gyroscope samples are ignored until a rotation-vector event has given an absolute starting
     * point.
     */
    private var hasRotation = false
    /**
     * Zero means no earlier gyroscope sample to measure an interval from.
     */
    private var lastGyroscopeTimestamp = 0L

    override fun start() {
        sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let {
            // A missing sensor is skipped; without the rotation-vector sensor the gyroscope never
            // integrates and the matrix stays identity.
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
        sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
    }

    override fun stop() {
        sensorManager.unregisterListener(this)
        lastGyroscopeTimestamp = 0L
    }

    override fun getEulerAngles(angles: FloatArray) {
        val remapped = FloatArray(9)
        synchronized(lock) {
            // The remap happens under the lock so getOrientation works on a consistent snapshot.
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapped)
        }
        // angles must hold at least three values.
        SensorManager.getOrientation(remapped, angles)
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR -> synchronized(lock) {
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                hasRotation = true
            }
            Sensor.TYPE_GYROSCOPE -> {
                if (lastGyroscopeTimestamp != 0L && hasRotation) {
                    // Timestamps are in nanoseconds: samples 5,000,000 ns apart give dt = 0.005 s.
                    val dt = (event.timestamp - lastGyroscopeTimestamp) * NS2S
                    integrateGyroscope(event.values, dt)
                }
                // Updated even when not integrated, so the next sample measures its interval from
                // this one.
                lastGyroscopeTimestamp = event.timestamp
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    /** Rotates the current orientation by the angular speed (rad/s, device axes) over dt seconds. */
    private fun integrateGyroscope(omega: FloatArray, dt: Float) {
        val x = omega[0]
        val y = omega[1]
        val z = omega[2]
        val magnitude = Math.sqrt((x * x + y * y + z * z).toDouble()).toFloat()
        // Below EPSILON the rotation axis is undefined; a non-positive dt would rotate backwards.
        if (magnitude < EPSILON || dt <= 0f) return
        // For 2 rad/s over 0.01 s the rotation is 0.02 rad, so the half angle is 0.01.
        val halfAngle = magnitude * dt / 2
        val sinHalf = Math.sin(halfAngle.toDouble()).toFloat()
        // A unit quaternion [x, y, z, w] about the normalised rate axis, the form
        // getRotationMatrixFromVector accepts.
        val deltaVector = floatArrayOf(sinHalf * x / magnitude, sinHalf * y / magnitude, sinHalf * z / magnitude,
                Math.cos(halfAngle.toDouble()).toFloat())
        val delta = FloatArray(9)
        SensorManager.getRotationMatrixFromVector(delta, deltaVector)
        synchronized(lock) {
            val product = FloatArray(9)
            for (row in 0..2) for (col in 0..2) {
                // rotationMatrix × delta: multiplying on the right applies the step in device
                // axes, matching the gyroscope's frame.
                product[row * 3 + col] = rotationMatrix[row * 3] * delta[col] +
                        rotationMatrix[row * 3 + 1] * delta[3 + col] +
                        rotationMatrix[row * 3 + 2] * delta[6 + col]
            }
            // Written back in place so readers keep using the same array.
            product.copyInto(rotationMatrix)
        }
    }

    private companion object {
        const val NS2S = 1.0f / 1000000000.0f
        const val EPSILON = 0.000000001f
    }
}

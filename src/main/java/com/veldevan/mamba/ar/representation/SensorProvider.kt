package com.veldevan.mamba.ar.representation

/**
 * Gives the device orientation. getEulerAngles fills [azimuth, pitch, roll] in radians.
 */
interface SensorProvider {
    fun start()
    fun stop()
    fun getEulerAngles(angles: FloatArray)
}

package com.veldevan.mamba.utils

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager

object HardwareUtil {

    /**
     * True when the device has a gyroscope sensor (the AR screen needs it).
     */
    fun isGyroscopeAvailable(context: Context): Boolean {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return false
        return sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null
    }
}

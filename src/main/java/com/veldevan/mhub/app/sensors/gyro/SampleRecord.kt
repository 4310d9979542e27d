/*
 * Holds the latest three-axis gyroscope reading and timestamp, plus a flag marking it as updated.
 */
package com.veldevan.mhub.app.sensors.gyro

class SampleRecord {
    var gyro: GyroSample = GyroSample()
    var gyroUpdated = false
        set(value) {
            field = value

        }

    inner class GyroSample {
        var gx: Float = 0f
        var gy: Float = 0f
        var gz: Float = 0f
        var timeStamp: Long = 0
    }
}

package com.veldevan.mhub.app.sensors.gyro

/**
 * One sensor reading for the distraction detector; type 0 = gyroscope (rad/s), timeStamp in ns.
 */
class Sample {
    var x: Float = 0f
    var y: Float = 0f
    var z: Float = 0f
    var timeStamp: Long = 0
    var index: Int = 0
    var type: Int = 0
}

package com.veldevan.common.models

/**
 * One accelerometer sample (raw axis values).
 */
class Vector {
    var x: Int = 0
    var y: Int = 0
    var z: Int = 0
}

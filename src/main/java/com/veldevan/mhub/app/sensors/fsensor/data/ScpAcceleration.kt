/*
 * Mutable holder for one three-axis acceleration reading and its timestamp.
 */
package com.veldevan.mhub.app.sensors.fsensor.data

data class ScpAcceleration(
    var xAxis: Double = 0.0,
    var yAxis: Double = 0.0,
    var zAxis: Double = 0.0,

    var timestamp: Long = 0
)

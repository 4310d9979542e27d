/*
 * Holds one incident's timing, sample count, per-sample vectors, and average and maximum resultant
 * values, all mutable with zero defaults.
 */
package com.veldevan.common.models

data class IncidentRecord(
    var id: Int = 0,
    var timestamp:Long = 0,
    var actualIncidentTimestamp:Long = 0,
    var samples:Int = 0,
    var vectorValues:ArrayList<Vector> = arrayListOf(),
    var averageVector:Vector = Vector(),
    var averageResultantVector:Long = 0,
    var maximumResultantVector:Long = 0,
)

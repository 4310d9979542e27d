/*
 * Mutable record of one incident: two timestamps, a sample count, stored vectors and an average
 * vector.
 */
package com.veldevan.ibeacons.model

data class IncidentRecord(
    var id: Int = 0,
    var timestamp: Long = 0L,
    var actualIncidentTimestamp: Long = 0L,
    var samples : Int = 0,
    var vectorValues: ArrayList<Vector> = ArrayList(),
    var averageVector: Vector = Vector()
)

/*
 * Pairs a beacon with a mutable count that starts at 1.
 */
package com.veldevan.mhub.app.models

import com.veldevan.common.models.SDBeacon

data class StopBeaconVotingResult(
    val beacon: SDBeacon,
    var count: Int = 1
)

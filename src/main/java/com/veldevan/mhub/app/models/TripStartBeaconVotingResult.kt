package com.veldevan.mhub.app.models

import com.veldevan.common.models.SDBeacon

data class TripStartBeaconVotingResult(
    val beacon: SDBeacon,
    val proximityArray: ArrayList<SDBeacon.BeaconProximity> = ArrayList()
) {

    fun calculateProximityAverageValue(): Float {
        val numElements = proximityArray.size

        // Smooth the numbers such that the more into the past you go, the more you lose values in previous beacon proximity values
        var runningAverage = 0.0f
        var runningAverageTotalWeight = 0.0f
        for (i in 1..numElements) {
            // Weights rise linearly to 1 for the newest entry: with 4 entries they are 0.25, 0.5,
            // 0.75 and 1.
            val adjustedWeight = 1 - (numElements - i) * (1f / numElements)
            runningAverage += proximityArray[i - 1].value * adjustedWeight
            runningAverageTotalWeight += adjustedWeight
        }

        // Only an empty array gives zero total weight, so the result is then 0.
        if (runningAverageTotalWeight > 0) {
            return runningAverage / runningAverageTotalWeight
        } else {
            return 0f
        }
    }
}

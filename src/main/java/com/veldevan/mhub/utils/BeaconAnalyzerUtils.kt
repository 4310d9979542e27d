package com.veldevan.mhub.utils

import com.veldevan.common.models.SDBeacon
import com.veldevan.mhub.app.models.BeaconsArray
import com.veldevan.mhub.app.models.StopBeaconVotingResult
import com.veldevan.mhub.app.models.TripStartBeaconVotingResult

/**
 * Votes over the beacon scans of a trip: each scan (one list of ranged beacons) gives one vote to
 * every beacon it holds; beacons are the same when major and minor match.
 */
object BeaconAnalyzerUtils {

    /**
     * The beacon seen in most start scans (first seen wins a tie), with its proximity in every scan
     * that saw it, oldest first. Null when no scan saw a beacon.
     */
    fun analyzeTripStartBeacons(beaconsArray: BeaconsArray): TripStartBeaconVotingResult? {
        val winner = mostSeen(beaconsArray) ?: return null
        val result = TripStartBeaconVotingResult(winner.beacon)
        for (scan in beaconsArray.array) {
            scan.firstOrNull { it.isEqualTo(winner.beacon) }?.let { result.proximityArray.add(it.getProximity()) }
        }
        return result
    }

    /**
     * The beacon seen in most mid-trip scans and in how many. Null when no scan saw a beacon.
     */
    fun analyzeMidTripBeacons(beaconsArray: BeaconsArray): StopBeaconVotingResult? = mostSeen(beaconsArray)

    private fun mostSeen(beaconsArray: BeaconsArray): StopBeaconVotingResult? {
        val votes = ArrayList<StopBeaconVotingResult>()
        for (scan in beaconsArray.array) {
            val counted = ArrayList<SDBeacon>()
            for (beacon in scan) {
                if (counted.any { it.isEqualTo(beacon) }) continue
                counted.add(beacon)
                val vote = votes.firstOrNull { it.beacon.isEqualTo(beacon) }
                if (vote == null) {
                    votes.add(StopBeaconVotingResult(beacon))
                } else {
                    vote.count++
                }
            }
        }
        var winner: StopBeaconVotingResult? = null
        for (vote in votes) {
            if (winner == null || vote.count > winner.count) winner = vote
        }
        return winner
    }
}

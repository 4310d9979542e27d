package com.veldevan.mamba.dashboard

import com.veldevan.portalapiclient.models.DrivingSummary
import com.veldevan.portalapiclient.models.Trip

/**
 * Holds the trips by reference. Expanded marks the open group.
 */
class TripGroup(var trips: ArrayList<Trip>) {
    var drivingSummary: DrivingSummary? = null
    var expanded = false
}

/*
 * Describes one dashboard list row as a view type plus, depending on the constructor used, its
 * trip group and a single trip; any field the constructor does not take stays null.
 */
package com.veldevan.mamba.dashboard

import com.veldevan.portalapiclient.models.Trip

class DashboardAdapterObject {
    var objectType: DashboardViewEnum?
    var tripGroup: TripGroup? = null
    var trip: Trip? = null

    constructor(objectType: DashboardViewEnum) {
        this.objectType = objectType
    }

    constructor(objectType: DashboardViewEnum, tripGroup: TripGroup) {
        this.objectType = objectType
        this.tripGroup = tripGroup
    }

    constructor(objectType: DashboardViewEnum, tripGroup: TripGroup, trip: Trip) {
        this.objectType = objectType
        this.tripGroup = tripGroup
        this.trip = trip
    }
}

/*
 * Declares the two sides of the driving-data screen. View has one callback per kind of loaded
 * data, plus callbacks for the loading state and for network errors. Presenter is the side a View
 * subscribes to, with one load call per kind of data. Each load call takes the same sevenDays and
 * forceRefresh switches, except loadEvents, which takes a days range instead.
 */
package com.veldevan.mamba.drivingSkills

import com.veldevan.portalapiclient.ServiceError
import com.veldevan.portalapiclient.models.DrivingSummary
import com.veldevan.portalapiclient.models.Event
import com.veldevan.portalapiclient.models.Trip

class DrivingInfoContract {
    interface View {
        fun isClosing(): Boolean
        fun onLoadingStatusChange(inProgress: Boolean)
        fun onSummaryLoaded(summary: DrivingSummary?)
        fun onDrivingSkillsLoaded(drivingSkillsList: List<DrivingSkillsItem>?)
        fun onNetworkError(error: ServiceError)
        fun onEventsLoaded(types: Array<Int>, events: List<Event>)
        /**
         * Trips are optional for a view: the default ignores them.
         */
        fun onTripsLoaded(trips: List<Trip>?) {}
    }

    interface Presenter {
        fun subscribe(view: View)
        fun unSubscribe()
        fun loadSummary(sevenDays: Boolean, forceRefresh: Boolean)
        fun loadDrivingSkills(sevenDays: Boolean, forceRefresh: Boolean)
        fun loadTrips(sevenDays: Boolean, forceRefresh: Boolean)
        fun loadEvents(types: Array<Int>, daysRange: Int, endDaysInPast: Int = 0)
    }
}

/*
 * Defines the contract between the dashboard's view and its presenter. The presenter's load calls
 * cover avatar, badges, summary, driving skills and trips, and the View declares a matching
 * callback for each, plus loading-status and network-error callbacks.
 */
package com.veldevan.mamba.dashboard

import android.graphics.Bitmap

import com.veldevan.mamba.drivingSkills.DrivingSkillsItem
import com.veldevan.portalapiclient.ServiceError
import com.veldevan.portalapiclient.models.DrivingSummary

import java.util.ArrayList

class DashboardContract {
    interface View {
        fun isClosing(): Boolean
        fun onLoadingStatusChange(inProgress: Boolean)
        fun onAvatarLoaded(bitmap: Bitmap?)
        fun onBadgesLoaded(badgesEarned: Int)
        fun onSummaryLoaded(summary: DrivingSummary?)
        fun onDrivingSkillsLoaded(skills: DrivingSkillsItem?)
        fun onTripsLoaded(tripsList: ArrayList<TripGroup>)
        fun onNetworkError(error: ServiceError)
    }

    /**
     * subscribe takes the View for this presenter and unSubscribe undoes it; the summary, skills
     * and trip loads also take the same sevenDays and forceRefresh flags.
     */
    interface Presenter {
        fun loadAvatar()
        fun loadBadges()
        fun loadSummary(sevenDays: Boolean, forceRefresh: Boolean)
        fun loadDrivingSkills(sevenDays: Boolean, forceRefresh: Boolean)
        fun loadTrips(sevenDays: Boolean, forceRefresh: Boolean)
        fun subscribe(view: View)
        fun unSubscribe()
    }
}

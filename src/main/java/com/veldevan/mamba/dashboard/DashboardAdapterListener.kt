/*
 * Callbacks through which dashboard list rows report taps on the assessment, avatar, date range,
 * trip groups and single trips to their host.
 */
package com.veldevan.mamba.dashboard

import com.veldevan.portalapiclient.models.Trip

interface DashboardAdapterListener {
    fun onAssessmentClicked()

    fun onAvatarClicked()

    fun onDateRangePickerChange(selectLast7Days: Boolean)

    fun onTripGroupSelected(group: TripGroup, groupIndex: Int)

    fun onTripSelected(trip: Trip, group: TripGroup)

}

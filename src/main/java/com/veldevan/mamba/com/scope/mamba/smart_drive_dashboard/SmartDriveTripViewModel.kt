/*
 * Exposes trip tracking data to dashboard screens. Each getter returns a shared LiveData or
 * SingleLiveEvent held by SmartDriveHelper or liveActiveTripInProgress, and the two action methods
 * forward straight to SmartDriveHelper.
 */
package com.veldevan.mamba.com.scope.mamba.smart_drive_dashboard

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.veldevan.common.utils.SingleLiveEvent
import com.veldevan.common.utils.liveActiveTripInProgress
import com.veldevan.mamba.utils.SmartDriveHelper
import org.joda.time.Period

/**
 * Holds no state of its own. Every getter hands out what SmartDriveHelper or
 * liveActiveTripInProgress provides, so observers of different instances see the same sources.
 */
class SmartDriveTripViewModel : ViewModel() {

    fun getCurrentTripStatus(): MutableLiveData<Boolean> = liveActiveTripInProgress

    fun getTripDistance(): MutableLiveData<Float> = SmartDriveHelper.tripDistance

    fun getTripDuration(): MutableLiveData<Period> = SmartDriveHelper.tripDuration

    fun getTripCount(): MutableLiveData<Int> = SmartDriveHelper.tripCount

    fun getUnsentTripCount(): MutableLiveData<Int> = SmartDriveHelper.unsentTripCount

    /**
     * Only the speed is typed as read-only LiveData. The other getters return mutable holders, so
     * a caller could post values into that shared state.
     */
    fun getCurrentSpeed(): LiveData<Float> = SmartDriveHelper.currentSpeed

    fun getTripEndedNotification(): SingleLiveEvent<Void> = SmartDriveHelper.tripEnded

    fun tripSendingFinished(): SingleLiveEvent<Void> = SmartDriveHelper.tripSendingFinished

    fun checkProcessedTrips() {
        SmartDriveHelper.checkProcessingTrips()
    }

    fun sendAllTrips(context: Context) {
        SmartDriveHelper.sendAllTrips(context)
    }
}

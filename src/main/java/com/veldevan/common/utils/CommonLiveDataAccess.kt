package com.veldevan.common.utils

import androidx.lifecycle.MutableLiveData

/**
 * Function form of [liveActiveTripInProgress] for Kotlin callers.
 */
fun getLiveActiveTripInProgress(): MutableLiveData<Boolean> = liveActiveTripInProgress

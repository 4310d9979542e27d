package com.veldevan.common.utils

import androidx.lifecycle.MutableLiveData
import com.veldevan.common.models.DistractedDriverLiveEvent

/**
 * Top-level values give one shared instance to every caller in the process.
 */
val liveActiveTripInProgress: MutableLiveData<Boolean> = MutableLiveData()

// Live Data Object for Distracted Driver Events
val liveDistractedDriverEventDetected: MutableLiveData<DistractedDriverLiveEvent> = MutableLiveData()
/**
 * Void events carry no value (null); only the firing matters.
 */
val liveDistractedDriverEventPaused = SingleLiveEvent<Void>()
val liveDistractedDriverEventCanceled = SingleLiveEvent<Void>()

package com.veldevan.common.models

/**
 * Request of the trips sent for one unit; the start time travels in the message's arg1/arg2.
 */
data class GetSentTripsParameters(
    var unitSerialNumber: String? = null
)

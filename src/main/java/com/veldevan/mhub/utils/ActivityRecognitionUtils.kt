/*
 * Turns a Play Services DetectedActivity type code into a readable label, for use in logging.
 */
package com.veldevan.mhub.utils

import com.google.android.gms.location.DetectedActivity

object ActivityRecognitionUtils {
    fun getDetectedActivityName(type: Int): String {
        // Known codes return their constant's name; any other integer embeds the raw value, so -1
        // gives "Not defined activity with type int: -1".
        return when (type) {
            DetectedActivity.IN_VEHICLE -> "IN_VEHICLE"
            DetectedActivity.ON_BICYCLE -> "ON_BICYCLE"
            DetectedActivity.ON_FOOT -> "ON_FOOT"
            DetectedActivity.STILL -> "STILL"
            DetectedActivity.UNKNOWN -> "UNKNOWN"
            DetectedActivity.TILTING -> "TILTING"
            DetectedActivity.WALKING -> "WALKING"
            DetectedActivity.RUNNING -> "RUNNING"
            else -> "Not defined activity with type int: $type"
        }
    }
}

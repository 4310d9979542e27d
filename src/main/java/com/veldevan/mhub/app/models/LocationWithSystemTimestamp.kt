/*
 * Pairs a Location with a separately supplied Long timestamp.
 */
package com.veldevan.mhub.app.models

import android.location.Location

data class LocationWithSystemTimestamp(
    var location: Location,
    var timestamp: Long
)

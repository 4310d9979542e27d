/*
 * A Gson model for a trip response that holds the OData context and the detailed trips, both empty
 * by default.
 */
package com.veldevan.mamba.room.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.veldevan.mamba.models.mzone.MZoneDetailedTrip

data class MZoneDetailedTripResponse (
    @Expose @SerializedName("@odata.context")
    private val odataContext: String = "",
    @Expose @SerializedName("value")
    val value: List<MZoneDetailedTrip> = listOf()
)

/*
 * Carries one assistance request with its type id and position; the timestamp defaults to an empty
 * string when none is given.
 */
package com.veldevan.portalapiclient.models.mzone

import com.google.gson.annotations.SerializedName

data class RequestAssistance(
    @SerializedName("generatedUtcTimestamp")
    var utcTimestamp: String = "",
    @SerializedName("assistanceRequestType_Id")
    var requestTypeId: Int,
    @SerializedName("longitude")
    var longitude: Double,
    @SerializedName("latitude")
    var latitude: Double
)

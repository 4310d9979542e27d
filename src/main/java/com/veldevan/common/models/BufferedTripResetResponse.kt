/*
 * The Gson response body; reset stays null when the JSON lacks Reset.
 */
package com.veldevan.common.models

import com.google.gson.annotations.SerializedName

data class BufferedTripResetResponse(
    @SerializedName("Reset")
    var reset: Boolean? = null
)

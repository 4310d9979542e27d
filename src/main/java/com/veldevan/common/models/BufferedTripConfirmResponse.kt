/*
 * The Gson response body; confirmed stays null when the JSON omits Confirmed.
 */
package com.veldevan.common.models

import com.google.gson.annotations.SerializedName

data class BufferedTripConfirmResponse(
    @SerializedName("Confirmed")
    var confirmed: Boolean? = null
)

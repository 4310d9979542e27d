/*
 * Request parameters that send subscriptionId and tripId under the JSON keys deviceId and trip.
 */
package com.veldevan.common.models

import com.google.gson.annotations.SerializedName

class BufferedTripParameters {

    @SerializedName("deviceId")
    var subscriptionId: String? = null

    @SerializedName("trip")
    var tripId: String? = null
}

/*
 * Gson model holding a reply's TrackingNumber, null when absent.
 */
package com.veldevan.portalapiclient.models

import com.google.gson.annotations.SerializedName

class RequestUnitResult {
    @SerializedName("TrackingNumber")
    var trackingNumber: String? = null
}

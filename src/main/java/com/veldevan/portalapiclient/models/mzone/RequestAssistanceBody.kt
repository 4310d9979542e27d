/*
 * Wraps a RequestAssistance under the JSON key "request".
 */
package com.veldevan.portalapiclient.models.mzone

import com.google.gson.annotations.SerializedName

data class RequestAssistanceBody(
    @SerializedName("request")
    var request: RequestAssistance
)

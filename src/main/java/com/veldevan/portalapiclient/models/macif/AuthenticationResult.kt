/*
 * Pairs the connection status from an authentication call with its optional data payload.
 */
package com.veldevan.portalapiclient.models.macif

import com.google.gson.annotations.SerializedName

data class AuthenticationResult(
    @SerializedName("ConnectStatus")
    var connectStatus: ConnectStatus,
    @SerializedName("Data")
    var data: AuthenticationData?
)

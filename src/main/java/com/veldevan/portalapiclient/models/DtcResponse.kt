/*
 * Wraps a list of Dtc records in an OData-style response envelope.
 */
package com.veldevan.portalapiclient.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Both fields stay null when their keys are absent from the JSON.
 */
data class DtcResponse (

    @SerializedName("@odata.context")
    @Expose
    var oDataContext : String? = null,

    @SerializedName("value")
    @Expose
    var value : List<Dtc>? = null
)

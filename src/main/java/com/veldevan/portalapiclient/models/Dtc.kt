/*
 * Holds one diagnostic code record. Gson maps the PascalCase JSON keys onto these Kotlin
 * properties, and DtcResponse carries a list of them.
 */
package com.veldevan.portalapiclient.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every property except policyVehicleUnitId has a default, so code that builds one directly must
 * pass that id. Both dates are kept as raw strings and are never parsed here.
 */
data class Dtc (
    @SerializedName("Id")
    @Expose
    var id : Int = 0,
    @SerializedName("PolicyVehicleUnitId")
    @Expose
    var policyVehicleUnitId : Int,
    @SerializedName("Severity")
    @Expose
    var severity : String = "",
    @SerializedName("ErrorCode")
    @Expose
    var errorCode : String = "",
    @SerializedName("Message")
    @Expose
    var message : String = "",
    @SerializedName("Description")
    @Expose
    var description : String = "",
    @SerializedName("DateCreated")
    @Expose
    var dateCreated : String = "",
    @SerializedName("DateGenerated")
    @Expose
    var dateGenerated : String  = "",
    @SerializedName("Active")
    @Expose
    var active : Boolean = false
)

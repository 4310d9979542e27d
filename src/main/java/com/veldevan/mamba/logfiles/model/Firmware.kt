/*
 * Holds a device's firmware details as four strings that Gson binds to capitalized JSON keys, and
 * @Expose keeps each field when Gson includes only exposed fields.
 */
package com.veldevan.mamba.logfiles.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Firmware (
    @SerializedName("HardwareRevision")
    @Expose
    val hardwareRevision: String = "",
    @SerializedName("Manufacturer")
    @Expose
    val manufacturer: String = "",
    @SerializedName("FirmwareRevision")
    @Expose
    val firmwareRevision: String = "",
    @SerializedName("FirmwareRevisionTimestamp")
    @Expose
    val firmwareRevisionTimestamp: String = ""
)

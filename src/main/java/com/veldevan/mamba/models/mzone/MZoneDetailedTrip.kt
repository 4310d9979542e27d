/*
 * Carries one detailed trip point as Gson reads it from JSON: time, position, speed, direction,
 * odometer, event type, unit and vehicle. Each property is bound to the JSON key in its
 * SerializedName. Expose keeps the property when Gson takes only exposed fields. Every parameter
 * has a default, so Kotlin adds a no-argument constructor and any key missing from the JSON keeps
 * its default. Serializable lets whole instances be passed between components.
 */
package com.veldevan.mamba.models.mzone

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * eventTypeId is the only field that defaults to null. data1 to data7 are private, so Gson fills
 * them but other code cannot read them.
 */
data class MZoneDetailedTrip(
    @SerializedName("id")
    @Expose
    val id: Long = 0,
    @SerializedName("utcTimestamp")
    @Expose
    val utcTimestamp: String = "",
    @SerializedName("latitude")
    @Expose
    val latitude: Double = 0.0,
    @SerializedName("longitude")
    @Expose
    val longitude: Double = 0.0,
    @SerializedName("speed")
    @Expose
    val speed: Int = 0,
    @SerializedName("direction")
    @Expose
    val direction: Int = 0,
    @SerializedName("odometer")
    @Expose
    val odometer: Int = 0,
    @SerializedName("eventType_Id")
    @Expose
    val eventTypeId: String? = null,

    @SerializedName("eventType_Description")
    @Expose
    val eventTypeDescription: String = "",
    @SerializedName("unit_Id")
    @Expose
    val unitId: String = "",
    @SerializedName("unit_Description")
    @Expose
    val unitDescription: String = "",
    @SerializedName("vehicle_Id")
    @Expose
    val vehicleId: String = "",
    @SerializedName("vehicle_Description")
    @Expose
    val vehicleDescription: String = "",
    @SerializedName("vehicle_Registration")
    @Expose
    val vehicleRegistration: String = "",
    @SerializedName("data1")
    @Expose
    private val data1: Int = 0,
    @SerializedName("data2")
    @Expose
    private val data2: Int = 0,
    @SerializedName("data3")
    @Expose
    private val data3: Int = 0,
    @SerializedName("data4")
    @Expose
    private val data4: Int = 0,
    @SerializedName("data5")
    @Expose
    private val data5: Int = 0,
    @SerializedName("data6")
    @Expose
    private val data6: Int = 0,
    @SerializedName("data7")
    @Expose
    private val data7: Int = 0
) : Serializable {
    // These keys match the SerializedName values of their fields, including the underscore in
    // eventType_Id.
    companion object {
        const val FIELD_UTC_TIMESTAMP = "utcTimestamp"
        const val FIELD_LATITUDE = "latitude"
        const val FIELD_LONGITUDE = "longitude"
        const val FIELD_EVENT_TYPE_ID = "eventType_Id"
    }
}

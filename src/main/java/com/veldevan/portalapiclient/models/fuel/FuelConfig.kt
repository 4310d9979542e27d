/*
 * Holds a vehicle's fuel setup, which Gson maps to and from JSON by the serialized names: the fuel
 * type, the starting odometer reading and quantity, and the unit of measure.
 */
package com.veldevan.portalapiclient.models.fuel

import com.google.gson.annotations.SerializedName

class FuelConfig {
    @SerializedName("Id")
    var id: Long? = null

    /**
     * Petrol and Litre are defaults set when the object is built, and Gson matches enum values by
     * their declared constant names.
     */
    @SerializedName("FuelType")
    var type = Type.Petrol

    @SerializedName("InitialOdometer")
    var odometer: Int? = null

    @SerializedName("InitialQuantity")
    var amount: Float? = null

    @SerializedName("MeasurementUnit")
    var unit = Unit.Litre

    @SerializedName("SubscriptionId")
    var subscriptionId: Long? = null

    enum class Type {
        Unknown,
        Electric,
        Gas,
        Petrol,
        Diesel
    }

    enum class Unit {
        Litre,
        USGallon,
        ImperialGallon
    }
}

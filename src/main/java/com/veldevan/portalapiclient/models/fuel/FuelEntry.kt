/*
 * Records one refuelling as a serializable JSON model. Refuel and creation times travel as
 * strings, and the utility properties turn them into Joda DateTime values each time they are read.
 */
package com.veldevan.portalapiclient.models.fuel

import com.google.gson.annotations.SerializedName

import java.io.Serializable

import org.joda.time.DateTime

class FuelEntry : Serializable {
    @SerializedName("Id")
    var id: Long? = null

    @SerializedName("SubscriptionId")
    var subscriptionId: Long? = null

    @SerializedName("Odometer")
    var odometer: Int? = null

    @SerializedName("DrivingDistance")
    var drivingDistance: Int? = null

    @SerializedName("Quantity")
    var quantity = 0

    @SerializedName("PricePerUnit")
    var pricePerUnit: Float? = null

    @SerializedName("Cost")
    var cost: Float? = null

    @SerializedName("IsFullTank")
    var isFullTank: Boolean? = null

    @SerializedName("MeasurementUnit")
    var unit = FuelConfig.Unit.Litre

    @SerializedName("CurrencyCode")
    var currencyCode: String? = null

    @SerializedName("CreatedOn")
    var createdOn: String? = null

    @SerializedName("RefueledOn")
    var refueledOn: String? = null

    @SerializedName("GasStation")
    var gasStation: String? = null

    // region Utility

    var refueledOnDateTime: DateTime?
        get() = if (!refueledOn.isNullOrEmpty()) {
            // This parses again on every read with DateTime.parse, which reads ISO 8601 text and
            // throws on text it cannot parse; null or empty text gives null.
            DateTime.parse(refueledOn)
        } else {
            null
        }
        set(value) {
            // Setting a DateTime stores its ISO 8601 text, and setting null clears the string.
            refueledOn = value?.toString()
        }

    val createdOnDateTime: DateTime?
        get() = if (!createdOn.isNullOrEmpty()) {
            DateTime.parse(createdOn)
        } else {
            null
        }

    // endregion
}

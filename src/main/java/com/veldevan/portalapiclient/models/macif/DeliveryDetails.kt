/*
 * Carries a delivery location of four optional strings, keyed for Gson by their SerializedName
 * values, and flattens it into an Android Parcel and back. writeToParcel and createFromParcel must
 * keep the same order, zipCode, country, city, address, because Parcel strings are read back by
 * position.
 */
package com.veldevan.portalapiclient.models.macif

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Every parameter defaults to null, so Kotlin also generates a no-argument constructor.
 */
data class DeliveryDetails(
    @SerializedName("ZipCode") var zipCode: String? = null,
    @SerializedName("Country") var country: String? = null,
    @SerializedName("City") var city: String? = null,
    @SerializedName("Address") var address: String? = null
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(zipCode)
        writeString(country)
        writeString(city)
        writeString(address)
    }

    companion object CREATOR : Parcelable.Creator<DeliveryDetails> {
        override fun createFromParcel(parcel: Parcel) = with(parcel) {
            DeliveryDetails(readString(), readString(), readString(), readString())
        }

        override fun newArray(size: Int) = arrayOfNulls<DeliveryDetails?>(size)
    }
}

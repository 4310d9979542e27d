/*
 * Describes one vehicle as Gson reads it from JSON: index, policy, registration, make, model and
 * an optional year of registration. It is Parcelable so it can move between Android components.
 */
package com.veldevan.portalapiclient.models.macif

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class MacifVehicle(
    @SerializedName("Index")
    var index: Int,

    @SerializedName("PolicyNumber")
    var policyNumber: String?,

    @SerializedName("RegistrationNumber")
    var registrationNumber: String?,

    @SerializedName("Make")
    var make: String?,

    @SerializedName("Model")
    var model: String?,

    @SerializedName("YearOfRegistration")
    var yearOfRegistration: Int?
) : Parcelable {

    /**
     * Fields are written in constructor order, and createFromParcel reads them in the same order,
     * so every read must line up with a write.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(index)
        parcel.writeString(policyNumber)
        parcel.writeString(registrationNumber)
        parcel.writeString(make)
        parcel.writeString(model)
        // Presence flag, followed by the value only when it is set
        val year = yearOfRegistration
        if (year != null) {
            parcel.writeInt(1)
            parcel.writeInt(year)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MacifVehicle> {
        override fun createFromParcel(parcel: Parcel): MacifVehicle {
            // The last argument reads the presence flag first: a flag of 1 followed by 2015 gives
            // 2015, while a flag of 0 gives null and nothing more is read.
            return MacifVehicle(
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() else null
            )
        }

        override fun newArray(size: Int): Array<MacifVehicle?> {
            return arrayOfNulls(size)
        }
    }
}

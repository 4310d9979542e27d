/*
 * Holds an optional phone number and email, and writes them to a Parcel as two strings, phone
 * first.
 */
package com.veldevan.portalapiclient.models.macif

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Contacts(
    @SerializedName("Phone")
    var phone: String? = null,
    @SerializedName("Email")
    var email: String? = null
) : Parcelable {
    /**
     * Reads phone and then email to match writeToParcel's order. Swapping either side would
     * exchange the two values on the receiving end.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(phone)
        parcel.writeString(email)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Contacts> {
        override fun createFromParcel(parcel: Parcel): Contacts {
            return Contacts(parcel)
        }

        override fun newArray(size: Int): Array<Contacts?> {
            return arrayOfNulls(size)
        }
    }
}

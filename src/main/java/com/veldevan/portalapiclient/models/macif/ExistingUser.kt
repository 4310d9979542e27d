/*
 * Holds a username and password pair for Gson and passes it between Android components as a
 * Parcelable, writing and reading the two strings in the same order.
 */
package com.veldevan.portalapiclient.models.macif

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ExistingUser(
    @SerializedName("Username") var username: String,
    @SerializedName("Password") var password: String
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(username)
        writeString(password)
    }

    companion object CREATOR : Parcelable.Creator<ExistingUser> {
        override fun createFromParcel(parcel: Parcel) = with(parcel) {
            // The non-null assertions match the non-null properties, which writeToParcel always
            // writes as real strings.
            ExistingUser(readString()!!, readString()!!)
        }

        override fun newArray(size: Int) = arrayOfNulls<ExistingUser?>(size)
    }
}

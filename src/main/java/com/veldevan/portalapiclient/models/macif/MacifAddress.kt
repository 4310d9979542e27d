/*
 * Models an address as six optional lines, keyed for Gson as Line1 to Line6, and serializes it to
 * a Parcel. Besides its own creator, MacifPolicyOwner calls writeToParcel and
 * CREATOR.createFromParcel to embed an address inside its own parcel.
 */
package com.veldevan.portalapiclient.models.macif

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class MacifAddress(
    @SerializedName("Line1") var line1: String?,
    @SerializedName("Line2") var line2: String?,
    @SerializedName("Line3") var line3: String?,
    @SerializedName("Line4") var line4: String?,
    @SerializedName("Line5") var line5: String?,
    @SerializedName("Line6") var line6: String?
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(line1)
        writeString(line2)
        writeString(line3)
        writeString(line4)
        writeString(line5)
        writeString(line6)
    }

    companion object CREATOR : Parcelable.Creator<MacifAddress> {
        override fun createFromParcel(parcel: Parcel) = with(parcel) {
            // Reads the six strings back in written order, and a line written as null comes back
            // null.
            MacifAddress(readString(), readString(), readString(), readString(), readString(),readString())
        }

        override fun newArray(size: Int) = arrayOfNulls<MacifAddress?>(size)
    }
}

/*
 * Groups a policy owner's phone, email and optional MacifAddress for Gson and parcels them,
 * nesting the address through MacifAddress's own parcel methods.
 */
package com.veldevan.portalapiclient.models.macif

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class MacifPolicyOwner(
    @SerializedName("Phone") var phone: String?,
    @SerializedName("Email") var email: String?,
    @SerializedName("Address") var address: MacifAddress?
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(phone)
        writeString(email)
        // An int flag precedes the address, 1 when present and 0 when null, so the reader knows
        // whether address strings follow.
        address?.let {
            writeInt(1)
            it.writeToParcel(this, 0)
        } ?: writeInt(0)
    }

    companion object CREATOR : Parcelable.Creator<MacifPolicyOwner> {
        override fun createFromParcel(parcel: Parcel): MacifPolicyOwner {
            return with(parcel) {
                MacifPolicyOwner(
                    readString(),
                    readString(),
                    if (readInt() != 0) MacifAddress.CREATOR.createFromParcel(parcel) else null
                )
            }
        }

        override fun newArray(size: Int) = arrayOfNulls<MacifPolicyOwner?>(size)
    }
}

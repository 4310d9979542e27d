/*
 * Holds the Gson-mapped data returned with an authentication result and lets it travel between
 * Android components as a Parcel. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, so the two must change together. Each nullable nested object or list
 * is preceded by an int flag, 1 when present or 0 when null, and each list also by its element
 * count. Nested items are handled by their own CREATOR and writeToParcel.
 */
package com.veldevan.portalapiclient.models.macif

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class AuthenticationData(
    @SerializedName("InvitationForProcessing")
    var invitationForProcessing: String?,
    @SerializedName("ExistingUser")
    var existingUser: ExistingUser?,
    @SerializedName("AvailableVehicles")
    var availableVehicles: MutableList<MacifVehicle>?,
    @SerializedName("AvailableDrivers")
    var availableDrivers: MutableList<MacifDriver>?,
    @SerializedName("PolicyOwner")
    var policyOwner: MacifPolicyOwner?
) : Parcelable {
    /**
     * Reads back the layout that writeToParcel produces. For example, two vehicles are read as
     * flag 1, count 2 and then two vehicle records, while a null driver list is just flag 0.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        if (parcel.readInt() != 0) ExistingUser.CREATOR.createFromParcel(parcel) else null,
        if (parcel.readInt() != 0) with(ArrayList<MacifVehicle>()) {
            for (value in 0 until parcel.readInt())
                add(MacifVehicle.CREATOR.createFromParcel(parcel))
            this
        } else null,
        if (parcel.readInt() != 0) with(ArrayList<MacifDriver>()) {
            for (value in 0 until parcel.readInt())
                add(MacifDriver.CREATOR.createFromParcel(parcel))
            this
        } else null,
        if (parcel.readInt() != 0) MacifPolicyOwner.CREATOR.createFromParcel(parcel) else null
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // No flag is needed before the string, since writeString records null itself.
        parcel.writeString(invitationForProcessing)
        if (existingUser != null) {
            parcel.writeInt(1)
            existingUser?.writeToParcel(parcel, 0)
        } else
            parcel.writeInt(0)
        if (availableVehicles != null) {
            parcel.writeInt(1)
            // The count comes before the elements so the reader knows how many records to read
            // back.
            parcel.writeInt(availableVehicles?.size!!)
            for (value in availableVehicles!!) {
                value.writeToParcel(parcel, 0)
            }
        } else
            parcel.writeInt(0)
        if (availableDrivers != null) {
            parcel.writeInt(1)
            parcel.writeInt(availableDrivers?.size!!)
            for (value in availableDrivers!!) {
                value.writeToParcel(parcel, 0)
            }
        } else
            parcel.writeInt(0)
        if (policyOwner != null) {
            parcel.writeInt(1)
            policyOwner?.writeToParcel(parcel, 0)
        } else
            parcel.writeInt(0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AuthenticationData> {
        override fun createFromParcel(parcel: Parcel): AuthenticationData {
            return AuthenticationData(parcel)
        }

        override fun newArray(size: Int): Array<AuthenticationData?> {
            return arrayOfNulls(size)
        }
    }
}

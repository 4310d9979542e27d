/*
 * Carries the choices needed to finish authentication, such as the beacon, the invitation, the
 * selected vehicle and driver indexes, delivery details and contacts, and can be passed through a
 * Parcel. Every field has a default, so an empty instance can be filled in step by step, and both
 * indexes start at -1. writeToParcel and the Parcel constructor must keep the same field order,
 * with a 1/0 presence flag before each nested object.
 */
package com.veldevan.portalapiclient.models.macif

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class CompleteAuthenticationData(
    @SerializedName("BeaconMac")
    var beaconMac: String? = null,
    @SerializedName("InvitationForProcessing")
    var invitationForProcessing: String? = null,
    @SerializedName("SelectedVehicleIndex")
    var selectedVehicleIndex: Int = -1,
    @SerializedName("SelectedDriverIndex")
    var selectedDriverIndex: Int = -1,
    @SerializedName("DeliveryDetails")
    var deliveryDetails: DeliveryDetails? = null,
    @SerializedName("Contacts")
    var contacts: Contacts? = null
) : Parcelable {
    /**
     * Strings and ints are read without a flag, because writeString handles null and the index
     * ints are never null. Only the two nested objects carry a presence flag.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        if (parcel.readInt() != 0) DeliveryDetails.CREATOR.createFromParcel(parcel) else null,
        if (parcel.readInt() != 0) Contacts.CREATOR.createFromParcel(parcel) else null
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(beaconMac)
        parcel.writeString(invitationForProcessing)
        parcel.writeInt(selectedVehicleIndex)
        parcel.writeInt(selectedDriverIndex)
        if (deliveryDetails != null) {
            parcel.writeInt(1)
            deliveryDetails?.writeToParcel(parcel, 0)
        } else
            parcel.writeInt(0)
        if (contacts != null) {
            parcel.writeInt(1)
            contacts?.writeToParcel(parcel, 0)
        } else
            parcel.writeInt(0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CompleteAuthenticationData> {
        override fun createFromParcel(parcel: Parcel): CompleteAuthenticationData {
            return CompleteAuthenticationData(parcel)
        }

        override fun newArray(size: Int): Array<CompleteAuthenticationData?> {
            return arrayOfNulls(size)
        }
    }
}

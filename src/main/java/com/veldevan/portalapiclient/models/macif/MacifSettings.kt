/*
 * Holds the identity server URL, client id and federation choice that Gson reads from the
 * Macif-prefixed JSON keys, and is Parcelable so Android components can pass it between them.
 */
package com.veldevan.portalapiclient.models.macif

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class MacifSettings(
    @SerializedName("MacifIdentityServerUrl")
    val identityServerUrl: String?,
    @SerializedName("MacifClientId")
    val clientId: String?,
    @SerializedName("MacifFederationChoice")
    val federationChoice: String?
) : Parcelable {

    /**
     * Writes the three strings in constructor order, and createFromParcel reads them back in that
     * same order, so reordering either side would swap the fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(identityServerUrl)
        parcel.writeString(clientId)
        parcel.writeString(federationChoice)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MacifSettings> {
        override fun createFromParcel(parcel: Parcel): MacifSettings {
            return MacifSettings(
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<MacifSettings?> {
            return arrayOfNulls(size)
        }
    }
}

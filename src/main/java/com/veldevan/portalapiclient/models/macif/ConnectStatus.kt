/*
 * Lists the connection outcomes an authentication call can report, and parcels a value by writing
 * its constant name.
 */
package com.veldevan.portalapiclient.models.macif

import android.os.Parcel
import android.os.Parcelable

enum class ConnectStatus : Parcelable {
    InvalidCode,
    UserExists,
    UserCanComplete,
    UserCannotComplete,
    ExternalSystemUnavailable,
    UserCanCompleteRequestingUnit,
    UserCanCompleteSwitch,
    VechileDataMismatch,
    MultiplePoliciesExists;

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ConnectStatus> {
        /**
         * valueOf throws on a name that is not in this enum, and the !! throws if the string read
         * back is null.
         */
        override fun createFromParcel(input: Parcel): ConnectStatus = valueOf(input.readString()!!)

        override fun newArray(size: Int): Array<ConnectStatus?> = arrayOfNulls(size)
    }
}

/*
 * Carries the registration state passed between screens and writes it to a Parcel by hand.
 * writeToParcel and Creator.createFromParcel must handle the same fields in the same order,
 * because Parcel reads are positional. Adding or moving a field therefore means changing both.
 */
package com.veldevan.mamba.login

import android.os.Parcel
import android.os.Parcelable

import com.veldevan.mamba.beaconflow.beacons.PairBeaconView
import com.veldevan.portalapiclient.models.macif.AuthenticationData
import com.veldevan.portalapiclient.models.macif.CompleteAuthenticationData
import com.veldevan.portalapiclient.models.macif.ConnectStatus
import kotlinx.parcelize.parcelableCreator

data class ScopeRegistrationData(
        var connectStatus: ConnectStatus?,
        var macifData: AuthenticationData?,
        var scopeData: CompleteAuthenticationData?,
        var additionalInfo: String? = null,
        var beacon: PairBeaconView? = null,
        var beaconNotReceived: Boolean = false,
        var addressChanged: Boolean = false
) : Parcelable {


    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Nullable values are preceded by a presence flag (1 = present, 0 = null)
        connectStatus?.let {
            parcel.writeInt(1)
            // Stored by enum name and restored with valueOf, so the name must still match a
            // ConnectStatus constant when read.
            parcel.writeString(it.name)
        } ?: parcel.writeInt(0)
        // writeParcelable handles null itself, so these two need no presence flag; they are read
        // back with this class's classloader.
        parcel.writeParcelable(macifData, flags)
        parcel.writeParcelable(scopeData, flags)
        parcel.writeString(additionalInfo)

        beacon?.let {
            parcel.writeInt(1)
            // The beacon is written inline without a class name and read back through the CREATOR
            // that parcelableCreator finds for PairBeaconView.
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)

        // Booleans travel as ints, 1 for true and 0 for false, and any nonzero value read back
        // counts as true.
        parcel.writeInt(if (beaconNotReceived) 1 else 0)
        parcel.writeInt(if (addressChanged) 1 else 0)
    }


    class Creator : Parcelable.Creator<ScopeRegistrationData> {
        override fun createFromParcel(source: Parcel): ScopeRegistrationData =
                ScopeRegistrationData(
                        if (source.readInt() != 0) {
                            ConnectStatus.valueOf(source.readString()!!)
                        } else null,
                        source.readParcelable(ScopeRegistrationData::class.java.classLoader),
                        source.readParcelable(ScopeRegistrationData::class.java.classLoader),
                        source.readString(),
                        if (source.readInt() != 0) {
                            parcelableCreator<PairBeaconView>().createFromParcel(source)
                        } else null,
                        source.readInt() != 0,
                        source.readInt() != 0
                )

        override fun newArray(size: Int): Array<ScopeRegistrationData?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ScopeRegistrationData> = Creator()
    }
}

/*
 * Parcelable record of one map item, such as an own car, a shared car or an asset, holding its
 * address and coordinates so it can be passed between Android components.
 */
package com.veldevan.mamba.findMyCar

import android.os.Parcel
import android.os.Parcelable

data class LocationItem(val id: String,
                        val itemName: String,
                        val type: Type,
                        val address: String,
                        val timeAddressUpdated: String,
                        var position: DoubleArray) : Parcelable {
    enum class Type {
        MY_CAR, SHARED_CAR, ASSET
    }

    /**
     * Null strings read back as empty. A missing type string would reach Type.valueOf as "" and
     * throw, because no constant has that name.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()?: "",
        parcel.readString()?: "",
        Type.valueOf(parcel.readString()?: ""),
        parcel.readString()?: "",
        parcel.readString()?: "",
        parcel.createDoubleArray()?: doubleArrayOf()) {
    }

    /**
     * Fields are written in the same order the parcel constructor reads them, so the two must
     * change together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(itemName)
        parcel.writeString(type.name)
        parcel.writeString(address)
        parcel.writeString(timeAddressUpdated)
        parcel.writeDoubleArray(position)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up a Parcelable's creator through a static field named CREATOR.
     */
    companion object CREATOR : Parcelable.Creator<LocationItem> {
        override fun createFromParcel(parcel: Parcel): LocationItem {
            return LocationItem(parcel)
        }

        override fun newArray(size: Int): Array<LocationItem?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Holds the user's phone, email, password and address fields as mutable strings and carries them
 * between components as a Parcelable.
 */
package com.veldevan.mamba.login

import android.os.Parcel
import android.os.Parcelable

class RegistrationData(
    var phone: String = "",
    var email: String = "",
    var password: String = "",
    var street: String = "",
    var postalCode: String = "",
    var city: String = "",
    var additionalInfo: String = ""
): Parcelable {

    /**
     * Reads the strings in the exact order writeToParcel writes them; a null read becomes an empty
     * string.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )


    /**
     * Changing this order without matching the parcel constructor would shift values into the
     * wrong fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(phone)
        parcel.writeString(email)
        parcel.writeString(password)
        parcel.writeString(street)
        parcel.writeString(postalCode)
        parcel.writeString(city)
        parcel.writeString(additionalInfo)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcelable looks up this companion by the name CREATOR to rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<RegistrationData> {
        override fun createFromParcel(parcel: Parcel): RegistrationData {
            return RegistrationData(parcel)
        }

        override fun newArray(size: Int): Array<RegistrationData?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Describes a driver for Gson and Parcel transfer and offers typed views of two raw fields. The
 * birth date stays a private string, and birthDateTime parses it with Joda-Time on each access.
 */
package com.veldevan.portalapiclient.models.macif

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import org.joda.time.DateTime

data class MacifDriver(
    @SerializedName("Index") var index: Int,
    @SerializedName("Sex") var sex: String?,
    @SerializedName("Title") var title: String?,
    @SerializedName("Name") var name: String?,
    @SerializedName("FirstName") var firstName: String?,
    @SerializedName("BirthDate") private var birthDate: String?
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * Writes the int first, then five strings, and createFromParcel reads in this exact order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(index)
        writeString(sex)
        writeString(title)
        writeString(name)
        writeString(firstName)
        writeString(birthDate)
    }

    /**
     * Yields null for a null or empty string, and also when DateTime.parse rejects the text, after
     * printing the stack trace.
     */
    val birthDateTime: DateTime? get() {
        return birthDate?.let {
            if (it.isEmpty()) return null
            return try {
                DateTime.parse(it)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                null
            }
        }
    }

    /**
     * Compares exactly, so a null sex or a lowercase f returns false.
     */
    fun isFemale(): Boolean = "F" == sex

    companion object CREATOR : Parcelable.Creator<MacifDriver> {
        override fun createFromParcel(parcel: Parcel) = with(parcel) {
            MacifDriver(readInt(), readString(), readString(), readString(), readString(), readString())
        }

        override fun newArray(size: Int) = arrayOfNulls<MacifDriver?>(size)
    }
}

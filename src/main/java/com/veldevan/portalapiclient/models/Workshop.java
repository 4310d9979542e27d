/*
 * Gson parses a workshop from Id and Name, and Parcelable lets it be passed between Android
 * components. A missing Id parses as 0 and a missing Name as null.
 */
package com.veldevan.portalapiclient.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Workshop of a service job.
 */
public class Workshop implements Parcelable {

    @SerializedName("Id")
    private int id;

    @SerializedName("Name")
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
    }

    /**
     * Must read in the order writeToParcel writes, id then name, because a Parcel is read back
     * sequentially; a new field has to go into both at the same position.
     */
    protected Workshop(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
    }

    public static final Parcelable.Creator<Workshop> CREATOR = new Parcelable.Creator<Workshop>() {
        @Override
        public Workshop createFromParcel(Parcel source) {
            return new Workshop(source);
        }

        @Override
        public Workshop[] newArray(int size) {
            return new Workshop[size];
        }
    };
}

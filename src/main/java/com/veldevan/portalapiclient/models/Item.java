/*
 * Describes one item with its id, external id, name, price, amount, type and category. Gson fills
 * it from JSON, and it can travel between Android components as a Parcelable. writeToParcel and
 * the private Parcel constructor must read and write the fields in the same order and with the
 * same types.
 */
package com.veldevan.portalapiclient.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Item implements Parcelable {

    @SerializedName("Id")
    private int mId;

    @SerializedName("ExternalId")
    private int mExternalId;

    @SerializedName("Name")
    private String mName;

    @SerializedName("Price")
    private float mPrice = 0f;

    @SerializedName("Amount")
    private float mAmount = 0f;

    @SerializedName("Type")
    private String mType;

    @SerializedName("Category")
    private String mCategory;

    /**
     * Reached only through CREATOR. Reading a float where an int was written, or changing the
     * order, would shift every later field.
     */
    private Item(Parcel in) {
        mId = in.readInt();
        mExternalId = in.readInt();
        mName = in.readString();
        mPrice = in.readFloat();
        mAmount = in.readFloat();
        mType = in.readString();
        mCategory = in.readString();
    }

    public int getId() {
        return mId;
    }

    public int getExternalId() {
        return mExternalId;
    }

    public String getName() {
        return mName;
    }

    public float getPrice() {
        return mPrice;
    }

    public float getAmount() {
        return mAmount;
    }

    public String getType() {
        return mType;
    }

    public String getCategory() {
        return mCategory;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeInt(mExternalId);
        dest.writeString(mName);
        dest.writeFloat(mPrice);
        dest.writeFloat(mAmount);
        dest.writeString(mType);
        dest.writeString(mCategory);
    }

    /**
     * Android looks up this static field by name to rebuild items, including arrays through
     * newArray.
     */
    public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
        public Item createFromParcel(Parcel in) {
            return new Item(in);
        }

        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

}

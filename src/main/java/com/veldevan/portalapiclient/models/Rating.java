/*
 * Holds a review with an overall float score, four integer sub-scores, free-text feedback and a
 * date string. It is mapped from JSON and passed between Android components as a Parcelable. There
 * is no public constructor, so instances come from Gson or from CREATOR.
 */
package com.veldevan.portalapiclient.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Rating implements Parcelable {

    /**
     * Stored as a float, unlike the integer sub-scores, so it can hold fractional values such as
     * 4.5.
     */
    @SerializedName("Rating")
    private float mRating;

    @SerializedName("RatingService")
    private int mRatingService;

    @SerializedName("RatingFriendliness")
    private int mRatingFriendliness;

    @SerializedName("RatingPrice")
    private int mRatingPrice;

    @SerializedName("RatingTimeliness")
    private int mRatingTimeliness;

    @SerializedName("RatingFeedback")
    private String mRatingFeedback;

    /**
     * Kept as the raw string, with no parsing here.
     */
    @SerializedName("RatingDate")
    private String mRatingDate;

    public float getRating() {
        return mRating;
    }

    public int getRatingService() {
        return mRatingService;
    }

    public int getRatingFriendliness() {
        return mRatingFriendliness;
    }

    public int getRatingPrice() {
        return mRatingPrice;
    }

    public int getRatingTimeliness() {
        return mRatingTimeliness;
    }

    public String getRatingFeedback() {
        return mRatingFeedback;
    }

    public String getRatingDate() {
        return mRatingDate;
    }

    /**
     * Order must mirror writeToParcel: one float, four ints, then two strings.
     */
    private Rating(Parcel in) {
        mRating = in.readFloat();
        mRatingService = in.readInt();
        mRatingFriendliness = in.readInt();
        mRatingPrice = in.readInt();
        mRatingTimeliness = in.readInt();
        mRatingFeedback = in.readString();
        mRatingDate = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(mRating);
        dest.writeInt(mRatingService);
        dest.writeInt(mRatingFriendliness);
        dest.writeInt(mRatingPrice);
        dest.writeInt(mRatingTimeliness);
        dest.writeString(mRatingFeedback);
        dest.writeString(mRatingDate);
    }

    /**
     * Rebuilds a Rating through the private Parcel constructor; newArray supports typed arrays.
     */
    public static final Parcelable.Creator<Rating> CREATOR = new Parcelable.Creator<Rating>() {
        public Rating createFromParcel(Parcel in) {
            return new Rating(in);
        }

        public Rating[] newArray(int size) {
            return new Rating[size];
        }
    };

}

/*
 * Carries a badge record that Gson fills from JSON and that can be passed between Android
 * components as a Parcelable. A Parcel stores no field names, so writeToParcel and
 * CREATOR.createFromParcel must handle the same fields in the same order with the same types. A
 * new field has to go in at the same position in both methods.
 */
package com.veldevan.portalapiclient.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class Badge implements Parcelable {

    @SerializedName("UniqueReferenceId")
    public String uniqueReferenceId;

    @SerializedName("BadgeName")
    public String badgeName;

    @SerializedName("BadgeImageUrl")
    public String badgeImageUrl;

    @SerializedName("CurrencyAmountAwarded")
    public int currencyAmountAwarded;

    @SerializedName("ExperiencePointAmountAwarded")
    public int experiencePointAmountAwarded;

    @SerializedName("DescriptionShort")
    public String descriptionShort;

    @SerializedName("DescriptionFull")
    public String descriptionFull;

    /**
     * Parcelled as epoch milliseconds, so only the instant survives. The reading side restores it
     * in its own default time zone.
     */
    @SerializedName("DateCreatedUtc")
    public DateTime dateCreatedUtc;

    @SerializedName("BadgeAwardSummary")
    public String badgeAwardSummary;

    @SerializedName("Status")
    public String status;

    /**
     * Boxed so that a missing rule id stays null. writeValue records a type tag, so null and 0
     * stay distinct across the Parcel.
     */
    @SerializedName("RuleId")
    public Integer ruleId;

    public static final Parcelable.Creator<Badge> CREATOR
            = new Parcelable.Creator<Badge>() {
        public Badge createFromParcel(Parcel in) {
            Badge badge = new Badge();
            badge.uniqueReferenceId = in.readString();
            badge.badgeName = in.readString();
            badge.badgeImageUrl = in.readString();
            badge.currencyAmountAwarded = in.readInt();
            badge.experiencePointAmountAwarded = in.readInt();
            badge.descriptionShort = in.readString();
            badge.descriptionFull = in.readString();
            // Rebuilds the instant from the millisecond count that writeToParcel wrote in the same
            // position.
            badge.dateCreatedUtc = new DateTime(in.readLong());
            badge.badgeAwardSummary = in.readString();
            badge.status = in.readString();
            // readValue needs a class loader to resolve the tagged value. It returns null when
            // writeValue was given null.
            badge.ruleId = (Integer) in.readValue(Integer.class.getClassLoader());
            return badge;
        }

        public Badge[] newArray(int size) {
            return new Badge[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.uniqueReferenceId);
        out.writeString(this.badgeName);
        out.writeString(this.badgeImageUrl);
        out.writeInt(this.currencyAmountAwarded);
        out.writeInt(this.experiencePointAmountAwarded);
        out.writeString(this.descriptionShort);
        out.writeString(this.descriptionFull);
        // dateCreatedUtc must be set before parcelling, because getMillis is called on it
        // directly.
        out.writeLong(this.dateCreatedUtc.getMillis());
        out.writeString(this.badgeAwardSummary);
        out.writeString(this.status);
        out.writeValue(this.ruleId);
    }
}

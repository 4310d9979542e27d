/*
 * Holds one vehicle record that Gson fills from JSON keys and that moves between Android
 * components through a Parcel. Every field is private and read through a getter, and setOdometer
 * is the only mutator. The constructor is private, so instances come from Gson or from CREATOR.
 */
package com.veldevan.portalapiclient.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Vehicle  implements Parcelable
{
    /**
     * A primitive, so a missing "Id" in the JSON leaves 0.
     */
    @SerializedName("Id")
    private int mId;

    @SerializedName("VIN")
    private String mVin;

    @SerializedName("HSN")
    private String mHsn;

    @SerializedName("TSN")
    private String mTsn;

    @SerializedName("MakeModelCode")
    private String mMakeModelCode;

    @SerializedName("LicensePlate")
    private String mLicensePlate;

    @SerializedName("Color")
    private String mColor;

    @SerializedName("Make")
    private String mMake;

    @SerializedName("Model")
    private String mModel;

    @SerializedName("Trim")
    private String mTrim;

    /**
     * A primitive int, so an absent year reads as 0 rather than null.
     */
    @SerializedName("YearOfInitialRegistration")
    private int mYearOfInitialRegistration;

    @SerializedName("MotorType")
    private String mMotorType;

    @SerializedName("ServicePlan")
    private String mServicePlan;

    @SerializedName("ServicePlanId")
    private String mServicePlanId;

    @SerializedName("ModelId")
    private String mModelId;

    @SerializedName("MakeId")
    private String mMakeId;

    @SerializedName("TrimId")
    private String mTrimId;

    @SerializedName("FriendlyName")
    private String mFriendlyName;

    @SerializedName("Description")
    private String mDescription;

    /**
     * Kept as a String, not a number. setOdometer replaces it as given, with no parsing or checks.
     */
    @SerializedName("Odometer")
    private String mOdometer;

    /**
     * A numeric unit code. Its text form is held separately in mOdometerUnitText, and the two are
     * parcelled independently.
     */
    @SerializedName("OdometerUnit")
    private int mOdometerUnit;

    @SerializedName("OdometerUnitText")
    private String mOdometerUnitText;

    public int getId()
    {
        return mId;
    }

    public String getVin()
    {
        return mVin;
    }

    public String getHsn()
    {
        return mHsn;
    }

    public String getTsn()
    {
        return mTsn;
    }

    public String getMakeModelCode()
    {
        return mMakeModelCode;
    }

    public String getLicensePlate()
    {
        return mLicensePlate;
    }

    public String getColor()
    {
        return mColor;
    }

    public String getMake()
    {
        return mMake;
    }

    public String getModel()
    {
        return mModel;
    }

    public String getTrim()
    {
        return mTrim;
    }

    public int getYearOfInitialRegistration()
    {
        return mYearOfInitialRegistration;
    }

    public String getMotorType()
    {
        return mMotorType;
    }

    public String getServicePlan()
    {
        return mServicePlan;
    }

    public String getServicePlanId()
    {
        return mServicePlanId;
    }

    public String getModelId()
    {
        return mModelId;
    }

    public String getMakeId()
    {
        return mMakeId;
    }

    public String getTrimId()
    {
        return mTrimId;
    }

    public String getFriendlyName()
    {
        return mFriendlyName;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public String getOdometer()
    {
        return mOdometer;
    }

    public int getOdometerUnit()
    {
        return mOdometerUnit;
    }

    public String getOdometerUnitText()
    {
        return mOdometerUnitText;
    }

    /**
     * The only setter in the class. writeToParcel writes the new value like any other field, so it
     * survives parcelling.
     */
    public void setOdometer(String odometer)
    {
        this.mOdometer = odometer;
    }

    /**
     * Reads all 22 fields in exactly the order writeToParcel writes them. Adding, removing or
     * reordering a field on only one side shifts every later read and garbles the rebuilt object.
     */
    private Vehicle(Parcel in)
    {
        mId = in.readInt();
        mVin = in.readString();
        mHsn = in.readString();
        mTsn = in.readString();
        mMakeModelCode = in.readString();
        mLicensePlate = in.readString();
        mColor = in.readString();
        mMake = in.readString();
        mModel = in.readString();
        mTrim = in.readString();
        mYearOfInitialRegistration = in.readInt();
        mMotorType = in.readString();
        mServicePlan = in.readString();
        mServicePlanId = in.readString();
        mModelId = in.readString();
        mMakeId = in.readString();
        mTrimId = in.readString();
        mFriendlyName = in.readString();
        mDescription = in.readString();
        mOdometer = in.readString();
        mOdometerUnit = in.readInt();
        mOdometerUnitText = in.readString();
    }

    /**
     * Returns 0 because the parcel holds only ints and strings, with no file descriptors.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Strings may be null, and Parcel reads null strings back as null, so optional JSON fields
        // survive the round trip.
        dest.writeInt(mId);
        dest.writeString(mVin);
        dest.writeString(mHsn);
        dest.writeString(mTsn);
        dest.writeString(mMakeModelCode);
        dest.writeString(mLicensePlate);
        dest.writeString(mColor);
        dest.writeString(mMake);
        dest.writeString(mModel);
        dest.writeString(mTrim);
        dest.writeInt(mYearOfInitialRegistration);
        dest.writeString(mMotorType);
        dest.writeString(mServicePlan);
        dest.writeString(mServicePlanId);
        dest.writeString(mModelId);
        dest.writeString(mMakeId);
        dest.writeString(mTrimId);
        dest.writeString(mFriendlyName);
        dest.writeString(mDescription);
        dest.writeString(mOdometer);
        dest.writeInt(mOdometerUnit);
        dest.writeString(mOdometerUnitText);
    }

    /**
     * Android finds this public static field by name to rebuild a Vehicle. newArray lets it create
     * typed arrays of vehicles.
     */
    public static final Parcelable.Creator<Vehicle> CREATOR = new Parcelable.Creator<Vehicle>()
    {
        public Vehicle createFromParcel(Parcel in)
        {
            return new Vehicle(in);
        }

        public Vehicle[] newArray(int size)
        {
            return new Vehicle[size];
        }
    };
}

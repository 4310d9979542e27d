/*
 * Carries a tracked unit's last known location as public fields that Gson fills, plus helpers that
 * turn its timestamp strings into Joda DateTime values. Only the first six fields travel through
 * the Parcel. batteryVoltage, batteryLocalTimestamp and lastReportedOn come back null on an
 * unparcelled copy, so the two date helpers then return null.
 */
package com.veldevan.portalapiclient.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.TimeZone;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

public class UnitLocation implements Parcelable
{
    @SerializedName("LocalTimestamp")
    public String localTimestamp;

    @SerializedName("Id")
    public UUID id;

    @SerializedName("Description")
    public String description;

    @SerializedName("UnitId")
    public String unitId;

    @SerializedName("Position")
    public double[] position;

    @SerializedName("Location")
    public String location;

    @SerializedName("BatteryVoltage")
    public Float batteryVoltage;

    @SerializedName("BatteryLocalTimestamp")
    public String batteryLocalTimestamp;

    @SerializedName("LastReportedOn")
    public String lastReportedOn;


    protected UnitLocation(Parcel in)
    {
        localTimestamp = in.readString();
        // The UUID travels through Java serialization rather than as a string.
        id = (UUID) in.readSerializable();
        description = in.readString();
        unitId = in.readString();
        // createDoubleArray reads the length that writeDoubleArray wrote, so a position of any
        // length round-trips.
        position = in.createDoubleArray();
        location = in.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(localTimestamp);
        dest.writeSerializable(id);
        dest.writeString(description);
        dest.writeString(unitId);
        dest.writeDoubleArray(position);
        dest.writeString(location);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<UnitLocation> CREATOR = new Parcelable.Creator<UnitLocation>()
    {
        @Override
        public UnitLocation createFromParcel(Parcel in)
        {
            return new UnitLocation(in);
        }

        @Override
        public UnitLocation[] newArray(int size)
        {
            return new UnitLocation[size];
        }
    };

    /**
     * Parses localTimestamp as ISO 8601, moves it to the device's default zone and formats it in
     * the locale's medium date-time style. Returns an empty string for null. A malformed string
     * throws, because nothing here catches it.
     */
    public String formattedTimestamp() {
        if(null != localTimestamp)
        {
            TimeZone timezone = TimeZone.getDefault();
            // The Joda zone is looked up by the ID of the java.util default zone.
            DateTime date = new DateTime(DateTime.parse(localTimestamp), DateTimeZone.forID(timezone.getID()));
            return date.toString(DateTimeFormat.mediumDateTime());
        }
        return "";
    }

    /**
     * Any exception from parsing is caught and printed, and null is returned, so callers must
     * check for null.
     */
    public DateTime getLastReportDateTime()
    {
        DateTime dateTime = null;
        try
        {
            dateTime = DateTime.parse(lastReportedOn);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return dateTime;
    }

    /**
     * Follows the same pattern as getLastReportDateTime, but parses batteryLocalTimestamp.
     */
    public DateTime getBatteryDateTime()
    {
        DateTime dateTime = null;
        try
        {
            dateTime = DateTime.parse(batteryLocalTimestamp);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return dateTime;
    }
}

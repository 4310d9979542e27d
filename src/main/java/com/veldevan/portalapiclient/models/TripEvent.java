package com.veldevan.portalapiclient.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One point along a trip: position "P", the string "T" and the exception code "E". Missing
 * coordinates are parcelled as NaN and read back as null.
 */
public class TripEvent implements Parcelable, Serializable
{
    public static final Parcelable.Creator<TripEvent> CREATOR = new Parcelable.Creator<TripEvent>()
    {
        @Override
        public TripEvent createFromParcel(Parcel source)
        {
            return new TripEvent(source);
        }

        @Override
        public TripEvent[] newArray(int size)
        {
            return new TripEvent[size];
        }
    };

    @SerializedName("P")
    private Double[] position = null;
    @SerializedName("T")
    private String t;
    @SerializedName("E")
    private int exception;

    /**
     * Reads in the same order that writeToParcel writes.
     */
    private TripEvent(Parcel in)
    {
        position = new Double[2];
        double longitude = in.readDouble();
        double latitude = in.readDouble();
        position[0] = Double.isNaN(longitude) ? null : longitude;
        position[1] = Double.isNaN(latitude) ? null : latitude;
        t = in.readString();
        exception = in.readInt();
    }

    /**
     * Several codes map to the same type. Any code not listed returns null, so callers must handle
     * null.
     */
    public EventExceptionType getType()
    {
        switch (exception)
        {
            case 50: return EventExceptionType.SPEEDING;

            case 54: return EventExceptionType.ACCELERATION;

            case 55: return EventExceptionType.BRAKING;

            case 56: return EventExceptionType.CORNERING;

            case 153: return EventExceptionType.ACCELERATION;
            case 155: return EventExceptionType.BRAKING;
            case 150: return EventExceptionType.SPEEDING;

            case 117: return EventExceptionType.TOWING;

            case 52: return EventExceptionType.IDLE;
            case 143: return EventExceptionType.IDLE;

            case 235: return EventExceptionType.ACCIDENT;
            case 58: return EventExceptionType.ACCIDENT;
        }

        return null;
    }

    public Double[] getPosition()
    {
        return position;
    }

    public String getT()
    {
        return t;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeDouble(position != null && position.length > 0 && position[0] != null ? position[0] : Double.NaN);
        dest.writeDouble(position != null && position.length > 1 && position[1] != null ? position[1] : Double.NaN);
        dest.writeString(t);
        dest.writeInt(exception);
    }
}

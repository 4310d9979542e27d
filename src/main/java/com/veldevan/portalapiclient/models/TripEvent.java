/*
 * Holds one trip event that Gson parses and that a Parcel carries field by field. Trip reads its
 * position to build map points, and getType turns its numeric code into an exception category.
 */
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
    /**
     * Android looks up this field to rebuild events, including when Trip reads its event list with
     * readTypedList.
     */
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

    /**
     * A coordinate pair from JSON. The Parcel constructor treats index 0 as longitude and index 1
     * as latitude. Gson may leave it null when the key is absent.
     */
    @SerializedName("P")
    private Double[] position = null;
    @SerializedName("T")
    private String t;
    @SerializedName("E")
    private int exception;

    private TripEvent(Parcel in)
    {
        // Always builds a two-element array, so an event that had no position before parcelling
        // comes back as [null, null] rather than null. Trip checks each entry, which covers both
        // shapes.
        position = new Double[2];
        double longitude = in.readDouble();
        double latitude = in.readDouble();
        position[0] = Double.isNaN(longitude) ? null : longitude;
        position[1] = Double.isNaN(latitude) ? null : latitude;
        t = in.readString();
        exception = in.readInt();
    }

    /**
     * Each behaviour code and its plain counterpart map to the same category; for example, both
     * speeding codes give SPEEDING. Towing has a single code. Any unmatched code returns null, so
     * callers must handle null.
     */
    public EventExceptionType getType()
    {
        switch (exception)
        {
            case EventCode.TEEN_SAFETY_SPEEDING_BEHAVIOUR: return EventExceptionType.SPEEDING;

            case EventCode.TEEN_SAFETY_ACCELERATION_BEHAVIOUR: return EventExceptionType.ACCELERATION;

            case EventCode.TEEN_SAFETY_BRAKING_BEHAVIOUR: return EventExceptionType.BRAKING;

            case EventCode.TEEN_SAFETY_CORNERING_BEHAVIOUR: return EventExceptionType.CORNERING;

            case EventCode.TEEN_SAFETY_ACCELERATION: return EventExceptionType.ACCELERATION;
            case EventCode.TEEN_SAFETY_BRAKING: return EventExceptionType.BRAKING;
            case EventCode.TEEN_SAFETY_SPEEDING: return EventExceptionType.SPEEDING;

            case EventCode.TEEN_SAFETY_TOWING: return EventExceptionType.TOWING;

            case EventCode.TEEN_SAFETY_IDLING_BEHAVIOUR: return EventExceptionType.IDLE;
            case EventCode.TEEN_SAFETY_IDLING: return EventExceptionType.IDLE;

            case EventCode.TEEN_SAFETY_ACCIDENT: return EventExceptionType.ACCIDENT;
            case EventCode.TEEN_SAFETY_ACCIDENT_BEHAVIOUR: return EventExceptionType.ACCIDENT;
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
        // Checks for a null array and for its length before each entry, so a missing or short
        // position is parcelled as NaN instead of throwing.
        dest.writeDouble(position != null && position.length > 0 && position[0] != null ? position[0] : Double.NaN);
        dest.writeDouble(position != null && position.length > 1 && position[1] != null ? position[1] : Double.NaN);
        dest.writeString(t);
        dest.writeInt(exception);
    }
}

/*
 * Represents an event reported for a unit. Gson fills it from JSON, and it can be passed on as a
 * Parcelable or through Java serialisation. The Parcel constructor and writeToParcel must keep the
 * same field order and types. getEventDescription and getNotificationFontIconId map the numeric
 * event type, through the EventCode constants, to a localised label and to an icon string resource
 * id. Both methods group a behaviour code with its plain counterpart, so the two variants share
 * one label and one icon.
 */
package com.veldevan.portalapiclient.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.veldevan.portalapiclient.R;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * Event reported for a unit
 */
public class Event implements Parcelable, Serializable {

    @SerializedName("Id")
    private long id;

    @SerializedName("UnitId")
    private String unitId;

    /**
     * Matched against the EventCode constants by the two lookup methods. A code with no case gets
     * a null description and the blank icon.
     */
    @SerializedName("EventTypeId")
    private int eventTypeId;

    @SerializedName("EventTypeDescription")
    private String eventTypeDescription;

    /**
     * Parcelled as epoch milliseconds. new DateTime(long) restores the instant in the reading
     * side's default time zone.
     */
    @SerializedName("LocalTimestamp")
    private DateTime localTimestamp;

    /**
     * Coordinates as sent in the JSON. Their length and order come from the server, and the array
     * may be null.
     */
    @SerializedName("Position")
    private double[] position;

    @SerializedName("Speed")
    private int speed;

    @SerializedName("UnitOfDistanceCode")
    private String unitOfDistanceCode;

    /**
     * Package-private no-argument constructor that Gson can use to create instances before filling
     * the fields.
     */
    Event() {
    }

    private Event(Parcel in) {
        this.id = in.readLong();
        this.unitId = in.readString();
        this.eventTypeId = in.readInt();
        this.eventTypeDescription = in.readString();
        // Reads the millisecond value that writeToParcel wrote in this same position. The read
        // order here must mirror the write order there.
        this.localTimestamp = new DateTime(in.readLong());
        // createDoubleArray restores the array at whatever length was written, or null.
        this.position = in.createDoubleArray();
        this.speed = in.readInt();
        this.unitOfDistanceCode = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.unitId);
        dest.writeInt(this.eventTypeId);
        dest.writeString(this.eventTypeDescription);
        // localTimestamp must be non-null here, because getMillis is called on it directly.
        dest.writeLong(this.localTimestamp.getMillis());
        // writeDoubleArray writes the length, or a null marker, ahead of the values.
        // createDoubleArray reads that back.
        dest.writeDoubleArray(this.position);
        dest.writeInt(this.speed);
        dest.writeString(this.unitOfDistanceCode);
    }

    public static final Parcelable.Creator<Event> CREATOR
            = new Parcelable.Creator<Event>() {
        public Event createFromParcel(Parcel in) {
            // Delegates to the private Parcel constructor, so the read order sits next to the
            // field list.
            return new Event(in);

        }

        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    public long getId() {
        return id;
    }

    public String getUnitId() {
        return unitId;
    }

    public int getEventTypeId() {
        return eventTypeId;
    }

    public String getEventTypeDescription() {
        return eventTypeDescription;
    }

    public DateTime getLocalTimestamp() {
        return localTimestamp;
    }

    /**
     * Returns the same field as getLocalTimestamp.
     */
    public DateTime getLocalDateTime() {
        return localTimestamp;
    }

    public double[] getPosition() {
        return position;
    }

    public int getSpeed() {
        return speed;
    }

    public String getUnitOfDistanceCode() {
        return unitOfDistanceCode;
    }

    /**
     * Returns the localised label, or null when the type matches no case. For example, the RPM
     * behaviour code 51 has no case and yields null.
     */
    public String getEventDescription(Context context) {
        String eventDescription = null;

        // Cornering lists only its behaviour code. Towing needs a single case, because both towing
        // constants equal 117.
        switch (this.eventTypeId) {
            case EventCode.TEEN_SAFETY_ACCELERATION_BEHAVIOUR:
            case EventCode.TEEN_SAFETY_ACCELERATION:
                eventDescription = context.getString(R.string.pref_notifications_acceleration);
                break;
            case EventCode.TEEN_SAFETY_BRAKING_BEHAVIOUR:
            case EventCode.TEEN_SAFETY_BRAKING:
                eventDescription = context.getString(R.string.pref_notifications_braking);
                break;
            case EventCode.TEEN_SAFETY_CORNERING_BEHAVIOUR:
                eventDescription = context.getString(R.string.pref_notifications_cornering);
                break;
            case EventCode.TEEN_SAFETY_SPEEDING_BEHAVIOUR:
            case EventCode.TEEN_SAFETY_SPEEDING:
                eventDescription = context.getString(R.string.pref_notifications_speeding);
                break;
            case EventCode.TEEN_SAFETY_ACCIDENT_BEHAVIOUR:
            case EventCode.TEEN_SAFETY_ACCIDENT:
                eventDescription = context.getString(R.string.pref_notifications_accident);
                break;
            case EventCode.TEEN_SAFETY_IDLING_BEHAVIOUR:
            case EventCode.TEEN_SAFETY_IDLING:
                eventDescription = context.getString(R.string.pref_notifications_idle);
                break;
            case EventCode.TEEN_SAFETY_TOWING:
                eventDescription = context.getString(R.string.pref_notifications_towing);
                break;
        }

        return eventDescription;
    }

    /**
     * Returns a string resource id for an icon glyph. An unmatched code keeps icon_whitespace, so
     * the caller always gets a usable id.
     */
    public int getNotificationFontIconId() {
        int icon = R.string.icon_whitespace;

        // The case groups are the same as in getEventDescription. A new event type needs a case in
        // both switches to get both a label and an icon.
        switch (this.eventTypeId) {
            case EventCode.TEEN_SAFETY_ACCELERATION_BEHAVIOUR:
            case EventCode.TEEN_SAFETY_ACCELERATION:
                icon = R.string.icon_notification_acceleration;
                break;
            case EventCode.TEEN_SAFETY_BRAKING_BEHAVIOUR:
            case EventCode.TEEN_SAFETY_BRAKING:
                icon = R.string.icon_notification_brakes;
                break;
            case EventCode.TEEN_SAFETY_CORNERING_BEHAVIOUR:
                icon = R.string.icon_notification_cornering;
                break;
            case EventCode.TEEN_SAFETY_SPEEDING_BEHAVIOUR:
            case EventCode.TEEN_SAFETY_SPEEDING:
                icon = R.string.icon_notification_speeding;
                break;
            case EventCode.TEEN_SAFETY_ACCIDENT_BEHAVIOUR:
            case EventCode.TEEN_SAFETY_ACCIDENT:
                icon = R.string.icon_notification_accident;
                break;
            case EventCode.TEEN_SAFETY_IDLING_BEHAVIOUR:
            case EventCode.TEEN_SAFETY_IDLING:
                icon = R.string.icon_notification_idle;
                break;
            case EventCode.TEEN_SAFETY_TOWING:
                icon = R.string.icon_notification_towing;
                break;
        }

        return icon;
    }
}

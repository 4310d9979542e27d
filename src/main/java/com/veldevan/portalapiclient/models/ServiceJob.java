/*
 * Models a service job for a vehicle. Gson maps it from JSON, and it travels between Android
 * components as a Parcelable that also writes its nested Vehicle, Workshop, Item list and Rating.
 * Dates go through the parcel as epoch milliseconds with 0 standing for null, and enums go as
 * their constant names. writeToParcel and the Parcel constructor must keep the same field order,
 * so a new field has to be added at the same spot in both.
 */
package com.veldevan.portalapiclient.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * ServiceJob model class
 */
public class ServiceJob implements Parcelable {

    /**
     * Gson maps the Type string onto these constants by name; getType reports a null field as
     * Unknown.
     */
    public enum Type {
        Unknown, RegularMaintenance, Dtc, Custom
    }

    /**
     * Unlike type, status has no fallback, and writeToParcel needs it to be non-null.
     */
    public enum Status {
        New, Booked, Postphoned, Finished, Canceled, Deleted
    }

    @SerializedName("ActualDateOffset")
    private Date actualDateOffset;

    @SerializedName("Id")
    private int id;

    @SerializedName("Name")
    private String name;

    @SerializedName("Type")
    private Type type;

    @SerializedName("TypeText")
    private String typeText;

    @SerializedName("Status")
    private Status status;

    @SerializedName("StatusText")
    private String statusText;

    @SerializedName("DateCreated")
    private Date dateCreated;

    @SerializedName("BookedDate")
    private Date bookedDate;

    @SerializedName("ActualDate")
    private Date actualDate;

    @SerializedName("ActualOdometer")
    private String actualOdometer;

    @SerializedName("OdometerUnit")
    private int odometerUnit;

    @SerializedName("Price")
    private float price;

    @SerializedName("Currency")
    private String currency;

    @SerializedName("Notes")
    private String notes;

    @SerializedName("Vehicle")
    private Vehicle vehicle;

    @SerializedName("Workshop")
    private Workshop workshop;

    @SerializedName("Items")
    private List<Item> items = null;

    @SerializedName("Rating")
    private Rating rating;

    @SerializedName("PolicyVehicleUnitId")
    private int policyVehicleUnitId;

    @SerializedName("MZoneScheduleId")
    private String mZoneScheduleId;

    @SerializedName("AttachmentExists")
    private boolean attachmentExists;

    public Date getActualDateOffset() {
        return actualDateOffset;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * A missing Type leaves the field null, which this getter reports as Unknown; writeToParcel
     * still writes the null.
     */
    public Type getType() { return (type == null) ? Type.Unknown : type; }

    public String getTypeText() {
        return typeText;
    }

    public Status getStatus() {
        return status;
    }

    public String getStatusText() {
        return statusText;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public Date getBookedDate() {
        return bookedDate;
    }

    /**
     * The only setter in the class, so actualDate is the one field that can change after mapping.
     */
    public void setActualDate(Date actualDate) {
        this.actualDate = actualDate;
    }

    public Date getActualDate() {
        return actualDate;
    }

    public String getActualOdometer() {
        return actualOdometer;
    }

    public int getOdometerUnit() {
        return odometerUnit;
    }

    public float getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public String getNotes() {
        return notes;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public Workshop getWorkshop() {
        return workshop;
    }

    public List<Item> getItems() {
        return items;
    }

    public Rating getRating() { return rating; }

    public int getPolicyVehicleUnitId() {
        return policyVehicleUnitId;
    }

    public String getZoneScheduleId() {
        return mZoneScheduleId;
    }

    public boolean isAttachmentExists() {
        return attachmentExists;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null is written as 0 and read back as null, so a date exactly at the epoch would also
        // come back as null. The same rule holds for the three dates below.
        dest.writeLong(actualDateOffset == null ? 0 : actualDateOffset.getTime());
        dest.writeInt(id);
        dest.writeString(name);
        // A null type is written as a null string, which the constructor turns back into null.
        dest.writeString(type == null ? null : type.name());
        dest.writeString(typeText);
        // status.name() throws NullPointerException when status is null, so a job without a status
        // cannot be parceled.
        dest.writeString(status.name());
        dest.writeString(statusText);
        dest.writeLong(dateCreated == null ? 0 : dateCreated.getTime());
        dest.writeLong(bookedDate == null ? 0 : bookedDate.getTime());
        dest.writeLong(actualDate == null ? 0 : actualDate.getTime());
        dest.writeString(actualOdometer);
        dest.writeInt(odometerUnit);
        dest.writeFloat(price);
        dest.writeString(currency);
        dest.writeString(notes);
        // Nested objects are written with their own writeToParcel and the same flags, and read
        // back with their class loaders.
        dest.writeParcelable(vehicle, flags);
        dest.writeParcelable(workshop, flags);
        // Items are written with Item's own writeToParcel; because the constructor always supplies
        // a list, items is never null after unparceling.
        dest.writeTypedList(items);
        dest.writeParcelable(rating, flags);
        dest.writeInt(policyVehicleUnitId);
        dest.writeString(mZoneScheduleId);
        // The flag goes out as one byte, 1 or 0, and any non-zero byte reads back as true.
        dest.writeByte((byte) (attachmentExists ? 1 : 0));
    }

    /**
     * Mirrors writeToParcel step by step; each read must match the type and position of the
     * matching write.
     */
    private ServiceJob(Parcel in) {
        long actualDateOffsetMills = in.readLong();
        this.actualDateOffset = actualDateOffsetMills == 0 ? null : new Date(actualDateOffsetMills);
        this.id = in.readInt();
        this.name = in.readString();

        String typeString = in.readString();
        // valueOf throws IllegalArgumentException if the name matches no constant, for instance
        // after a constant is renamed between writer and reader.
        this.type = typeString != null ? Type.valueOf(typeString) : null;

        this.typeText = in.readString();
        // No null check here: status was written unconditionally, and a null name would make
        // valueOf throw.
        this.status = Status.valueOf(in.readString());
        this.statusText = in.readString();

        long dateCreatedMills = in.readLong();
        this.dateCreated = dateCreatedMills == 0 ? null : new Date(dateCreatedMills);

        long bookedDateMills = in.readLong();
        this.bookedDate = bookedDateMills == 0 ? null : new Date(bookedDateMills);

        long actualDateMills = in.readLong();
        this.actualDate = actualDateMills == 0 ? null : new Date(actualDateMills);

        this.actualOdometer = in.readString();
        this.odometerUnit = in.readInt();
        this.price = in.readFloat();
        this.currency = in.readString();
        this.notes = in.readString();
        this.vehicle = in.readParcelable(Vehicle.class.getClassLoader());
        this.workshop = in.readParcelable(Workshop.class.getClassLoader());
        // The field initializer has just set items to null, so this always creates a fresh list
        // for readTypedList to fill.
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        in.readTypedList(this.items, Item.CREATOR);

        this.rating = in.readParcelable(Rating.class.getClassLoader());
        this.policyVehicleUnitId = in.readInt();
        this.mZoneScheduleId = in.readString();
        this.attachmentExists = in.readByte() != 0;
    }

    /**
     * Android finds this static field by name when unparceling ServiceJob objects.
     */
    public static final Parcelable.Creator<ServiceJob> CREATOR = new Parcelable.Creator<ServiceJob>() {
        @Override
        public ServiceJob createFromParcel(Parcel source) {
            return new ServiceJob(source);
        }

        @Override
        public ServiceJob[] newArray(int size) {
            return new ServiceJob[size];
        }
    };

}

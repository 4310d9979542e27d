/*
 * Holds an insured user's profile that Gson fills from JSON into private fields, with getters and
 * setters around them. It nests other models: a list of InsuredVehicle and a Contacts record, both
 * filled from the nested JSON. Time-zone data arrive as offset strings, minute counts and
 * daylight-saving bounds. The bounds stay raw strings and are turned into Joda-Time DateTime
 * values only when read. The setters store values exactly as given.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.joda.time.DateTime;

public class InsuredPerson {

    /**
     * An int here, while AuthToken keeps its user id as a String. Comparing the two needs a
     * conversion.
     */
    @SerializedName("UserId")
    private int mUserId;

    @SerializedName("UserName")
    private String mUserName;

    /**
     * Read through both getDisabled and isDisabled, which return this same field.
     */
    @SerializedName("IsDisabled")
    private boolean mIsDisabled;

    @SerializedName("Description")
    private String mDescription;

    @SerializedName("FirstName")
    private String mFirstName;

    @SerializedName("LastName")
    private String mLastName;

    @SerializedName("Email")
    private String mEmail;

    @SerializedName("LanguageCode")
    private String mLanguageCode;

    @SerializedName("CurrencyCode")
    private String mCurrencyCode;

    @SerializedName("CurrencySymbol")
    private String mCurrencySymbol;

    @SerializedName("DistanceMeasure")
    private String mDistanceMeasure;

    @SerializedName("FluidMeasure")
    private String mFluidMeasure;

    @SerializedName("SpeedMeasure")
    private String mSpeedMeasure;

    @SerializedName("DefaultScore")
    private int mDefaultScore;

    /**
     * Stays null, not an empty list, when the JSON has no InsuredVehicles key. Callers must check
     * it before iterating.
     */
    @SerializedName("InsuredVehicles")
    private List<InsuredVehicle> mInsuredVehicles = null;

    @SerializedName("Contacts")
    private Contacts mContacts;

    /**
     * Raw offset string from the UtcOffset key. Its accessors, getMmUtcOffset and setMmUtcOffset,
     * follow the field's name.
     */
    @SerializedName("UtcOffset")
    private String mmUtcOffset;
    /**
     * The offset in minutes, read from its own key. Nothing here derives it from mmUtcOffset or
     * checks that the two agree.
     */
    @SerializedName("UtcOffsetInMinutes")
    private int mUtcOffsetInMinutes;

    @SerializedName("UtcDaylightSavingOffset")
    private String mUtcDaylightSavingOffset;
    /**
     * The daylight-saving offset in minutes, read independently of its string form.
     */
    @SerializedName("UtcDaylightSavingOffsetInMinutes")
    private int mUtcDaylightSavingOffsetInMinutes;

    /**
     * Stored as a string. getUtcDaylightSavingStart parses it on every call and returns a new
     * DateTime each time.
     */
    @SerializedName("UtcDaylightSavingStart")
    private String mUtcDaylightSavingStart;

    @SerializedName("UtcDaylightSavingEnd")
    private String mUtcDaylightSavingEnd;


    public void setUserId(int userId) {
        this.mUserId = userId;
    }

    public void setUserName(String userName) {
        this.mUserName = userName;
    }

    public void setDisabled(boolean disabled) {
        this.mIsDisabled = disabled;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public void setFirstName(String firstName) {
        this.mFirstName = firstName;
    }

    public void setLastName(String lastName) {
        this.mLastName = lastName;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public void setLanguageCode(String languageCode) {
        this.mLanguageCode = languageCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.mCurrencyCode = currencyCode;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.mCurrencySymbol = currencySymbol;
    }

    public void setDistanceMeasure(String distanceMeasure) {
        this.mDistanceMeasure = distanceMeasure;
    }

    public void setFluidMeasure(String fluidMeasure) {
        this.mFluidMeasure = fluidMeasure;
    }

    public void setSpeedMeasure(String speedMeasure) {
        this.mSpeedMeasure = speedMeasure;
    }

    public void setDefaultScore(int defaultScore) {
        this.mDefaultScore = defaultScore;
    }

    /**
     * Stores the given list reference as it is. Later changes to that list show through
     * getInsuredVehicles.
     */
    public void setInsuredVehicles(List<InsuredVehicle> insuredVehicles) {
        this.mInsuredVehicles = insuredVehicles;
    }

    public void setContacts(Contacts Contacts) {
        this.mContacts = Contacts;
    }

    public int getUserId() {
        return mUserId;
    }

    public String getUserName() {
        return mUserName;
    }

    public boolean getDisabled() {
        return mIsDisabled;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getLanguageCode() {
        return mLanguageCode;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public String getCurrencySymbol() {
        return mCurrencySymbol;
    }

    public String getDistanceMeasure() {
        return mDistanceMeasure;
    }

    public String getFluidMeasure() {
        return mFluidMeasure;
    }

    public String getSpeedMeasure() {
        return mSpeedMeasure;
    }

    public int getDefaultScore() {
        return mDefaultScore;
    }

    /**
     * Returns the stored list itself, so a caller that modifies it changes this object.
     */
    public List<InsuredVehicle> getInsuredVehicles() {
        return mInsuredVehicles;
    }

    public Contacts getContacts() {
        return mContacts;
    }

    public boolean isDisabled() {
        return mIsDisabled;
    }

    public String getMmUtcOffset() {
        return mmUtcOffset;
    }

    public void setMmUtcOffset(String mmUtcOffset) {
        this.mmUtcOffset = mmUtcOffset;
    }

    public String getUtcDaylightSavingOffset() {
        return mUtcDaylightSavingOffset;
    }

    public void setUtcDaylightSavingOffset(String mUtcDaylightSavingOffset) {
        this.mUtcDaylightSavingOffset = mUtcDaylightSavingOffset;
    }

    /**
     * Parses through the DateTime(Object) constructor. A null string gives null, but an empty or
     * malformed string throws IllegalArgumentException; Contacts.getBirthDateTime, by contrast,
     * catches that exception.
     */
    public DateTime getUtcDaylightSavingStart() {
        return mUtcDaylightSavingStart != null ? new DateTime(mUtcDaylightSavingStart) : null;
    }

    /**
     * Stores the string without checking it. A malformed value shows up only when
     * getUtcDaylightSavingStart parses it.
     */
    public void setUtcDaylightSavingStart(String mUtcDaylightSavingStart) {
        this.mUtcDaylightSavingStart = mUtcDaylightSavingStart;
    }

    /**
     * Uses the same parsing and null handling as getUtcDaylightSavingStart, applied to the end
     * string.
     */
    public DateTime getUtcDaylightSavingEnd() {
        return mUtcDaylightSavingEnd != null ? new DateTime(mUtcDaylightSavingEnd) : null;
    }

    public void setUtcDaylightSavingEnd(String mUtcDaylightSavingEnd) {
        this.mUtcDaylightSavingEnd = mUtcDaylightSavingEnd;
    }


    public int getUtcOffsetInMinutes() {
        return mUtcOffsetInMinutes;
    }

    public void setUtcOffsetInMinutes(int utcOffsetInMinutes) {
        this.mUtcOffsetInMinutes = utcOffsetInMinutes;
    }

    public int getUtcDaylightSavingOffsetInMinutes() {
        return mUtcDaylightSavingOffsetInMinutes;
    }

    /**
     * Sets only the minute count. The string offset and the daylight-saving bounds are left
     * unchanged.
     */
    public void setUtcDaylightSavingOffsetInMinutes(int utcDaylightSavingOffsetInMinutes) {
        this.mUtcDaylightSavingOffsetInMinutes = utcDaylightSavingOffsetInMinutes;
    }
}

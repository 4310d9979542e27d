/*
 * Holds one insured vehicle record that Gson maps from the JSON keys named in each
 * @SerializedName, with plain getters and setters over the fields. Date values are kept as the raw
 * strings received and become Joda DateTime objects only when a date getter is called, so a bad
 * date string shows up at read time rather than during mapping. Two helpers derive flags from
 * stored values: one classifies the unit type by exact string match, the other tests the
 * permissions number against a single value. Nested PolicyCustomer and Vehicle objects are held by
 * reference.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class InsuredVehicle {

    @SerializedName("MZoneVehicleId")
    private String mMZoneVehicleId;

    /**
     * Read by isSmartDriveVehicle, which matches it case-sensitively against two literal values.
     */
    @SerializedName("UnitType")
    private String mUnitType;

    @SerializedName("HasServicePlan")
    private boolean mHasServicePlan;

    /**
     * Compared for equality with 7 in userHasAllPermissionsGranted; any other value, including
     * larger ones, counts as not all granted.
     */
    @SerializedName("Permissions")
    private int mPermissions;

    @SerializedName("AlertLevel1")
    private boolean mAlertLevel1;

    @SerializedName("AlertLevel2")
    private boolean mAlertLevel2;

    @SerializedName("AlertLevel3")
    private boolean mAlertLevel3;

    @SerializedName("FriendlyName")
    private String mFriendlyName;

    @SerializedName("FullFriendlyName")
    private String mFullFriendlyName;

    @SerializedName("TrackingNumber")
    private String mTrackingNumber;

    @SerializedName("PolicyVehicleUnitId")
    private int mPolicyVehicleUnitId;

    @SerializedName("PolicyId")
    private int mPolicyId;

    @SerializedName("PolicyNumber")
    private String mPolicyNumber;

    /**
     * Kept as the raw string and parsed by getPolicyStartDate on each call; the other date strings
     * below follow the same pattern.
     */
    @SerializedName("PolicyStartDate")
    private String mPolicyStartDate;

    @SerializedName("PolicyTerminationDate")
    private String mPolicyTerminationDate;

    /**
     * Nested object mapped from the PolicyCustomer JSON object; it stays null when the key is
     * absent.
     */
    @SerializedName("PolicyCustomer")
    private PolicyCustomer mPolicyCustomer;

    @SerializedName("TerminationDate")
    private String mTerminationDate;

    @SerializedName("UnitId")
    private String mUnitId;

    @SerializedName("UnitSerialNumber")
    private String mUnitSerialNumber;

    @SerializedName("UnitAssignmentDate")
    private String mUnitAssignmentDate;

    @SerializedName("UnitActivationDate")
    private String mUnitActivationDate;

    @SerializedName("IsExpired")
    private boolean mIsExpired;

    @SerializedName("Vehicle")
    private Vehicle mVehicle;

    @SerializedName("RequestedDeviceType")
    private String mRequestedDeviceType;

    /**
     * Set through setTripRecordingMode and returned unchanged by its getter; no value is checked
     * against a fixed set.
     */
    @SerializedName("TripRecordingMode")
    private String mTripRecordingMode;


    public int getPermissions() {
        return mPermissions;
    }

    public void setPermissions(int permissions) {
        this.mPermissions = permissions;
    }

    public boolean getAlertLevel1() {
        return mAlertLevel1;
    }

    public void setAlertLevel1(boolean alertLevel1) {
        this.mAlertLevel1 = alertLevel1;
    }

    public boolean getAlertLevel2() {
        return mAlertLevel2;
    }

    public void setAlertLevel2(boolean alertLevel2) {
        this.mAlertLevel2 = alertLevel2;
    }

    public boolean getAlertLevel3() {
        return mAlertLevel3;
    }

    public void setAlertLevel3(boolean mAlertLevel3) {
        this.mAlertLevel3 = mAlertLevel3;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.mFriendlyName = friendlyName;
    }

    public String getFullFriendlyName() {
        return mFullFriendlyName;
    }

    public void setFullFriendlyName(String fullFriendlyName) {
        this.mFullFriendlyName = fullFriendlyName;
    }

    public int getPolicyVehicleUnitId() {
        return mPolicyVehicleUnitId;
    }

    public void setPolicyVehicleUnitId(int policyVehicleUnitId) {
        this.mPolicyVehicleUnitId = policyVehicleUnitId;
    }

    public String getMZoneVehicleId() {
        return mMZoneVehicleId;
    }

    public void setMZoneVehicleId(String mZoneVehicleId) {
        this.mMZoneVehicleId = mZoneVehicleId;
    }

    public boolean getHasServicePlan() {
        return mHasServicePlan;
    }

    public void setHasServicePlan(boolean hasServicePlan) {
        this.mHasServicePlan = hasServicePlan;
    }

    public int getPolicyId() {
        return mPolicyId;
    }

    public void setPolicyId(int mPolicyId) {
        this.mPolicyId = mPolicyId;
    }

    public String getPolicyNumber() {
        return mPolicyNumber;
    }

    public void setPolicyNumber(String mPolicyNumber) {
        this.mPolicyNumber = mPolicyNumber;
    }

    /**
     * Builds a new DateTime on every call, so callers get no shared instance. Null stays null,
     * while a non-null string that Joda cannot read as an ISO 8601 date makes the constructor
     * throw IllegalArgumentException.
     */
    public DateTime getPolicyStartDate() {
        return mPolicyStartDate != null ? new DateTime(mPolicyStartDate) : null;
    }

    public void setPolicyStartDate(String mPolicyStartDate) {
        this.mPolicyStartDate = mPolicyStartDate;
    }

    public DateTime getPolicyTerminationDate() {
        return mPolicyTerminationDate != null ? new DateTime(mPolicyTerminationDate) : null;
    }

    public void setPolicyTerminationDate(String mPolicyTerminationDate) {
        this.mPolicyTerminationDate = mPolicyTerminationDate;
    }

    public DateTime getTerminationDate() {
        return mTerminationDate != null ? new DateTime(mTerminationDate) : null;
    }

    public void setTerminationDate(String mTerminationDate) {
        this.mTerminationDate = mTerminationDate;
    }

    public String getUnitId() {
        return mUnitId;
    }

    public void setUnitId(String mUnitId) {
        this.mUnitId = mUnitId;
    }

    public String getUnitSerialNumber() {
        return mUnitSerialNumber;
    }

    public void setUnitSerialNumber(String mUnitSerialNumber) {
        this.mUnitSerialNumber = mUnitSerialNumber;
    }

    public String getUnitType() {
        return mUnitType;
    }

    public void setUnitType(String mUnitType) {
        this.mUnitType = mUnitType;
    }

    public DateTime getUnitAssignmentDate() {
        return mUnitAssignmentDate != null ? new DateTime(mUnitAssignmentDate) : null;
    }

    public void setUnitAssignmentDate(String mUnitAssignmentDate) {
        this.mUnitAssignmentDate = mUnitAssignmentDate;
    }

    public DateTime getUnitActivationDate() {
        return mUnitActivationDate != null ? new DateTime(mUnitActivationDate) : null;
    }

    public void setUnitActivationDate(String mUnitActivationDate) {
        this.mUnitActivationDate = mUnitActivationDate;
    }

    public String getRequestedDeviceType() {
        return mRequestedDeviceType;
    }

    public void setRequestedDeviceType(String requestedDeviceType) {
        this.mRequestedDeviceType = requestedDeviceType;
    }

    /**
     * Returns the IsExpired flag exactly as received; no dates are compared to work it out.
     */
    public boolean getExpired() {
        return mIsExpired;
    }

    public void setExpired(boolean expired) {
        this.mIsExpired = expired;
    }

    public PolicyCustomer getPolicyCustomer() {
        return mPolicyCustomer;
    }

    public void setPolicyCustomer(PolicyCustomer policyCustomer) {
        this.mPolicyCustomer = policyCustomer;
    }

    public Vehicle getVehicle() {
        return mVehicle;
    }

    public void setVehicle(Vehicle mVehicle) {
        this.mVehicle = mVehicle;
    }

    /**
     * Calls equals on the literals, so a null unit type yields false instead of throwing; for
     * example "Soft" gives true but "soft" gives false.
     */
    public boolean isSmartDriveVehicle() {
        return "Soft".equals(mUnitType) || "Virtual".equals(mUnitType);
    }

    /**
     * Exact match only: a value of 7 returns true, while 3 or 15 return false.
     */
    public boolean userHasAllPermissionsGranted() {
        return 7 == mPermissions;
    }

    /**
     * The tracking number can only be filled by deserialization, since no method in the class
     * assigns it.
     */
    public String getTrackingNumber() {
        return mTrackingNumber;
    }

    public void setTripRecordingMode(String mTripRecordingMode) {
        this.mTripRecordingMode = mTripRecordingMode;
    }

    public String getTripRecordingMode() {
        return mTripRecordingMode;
    }

}

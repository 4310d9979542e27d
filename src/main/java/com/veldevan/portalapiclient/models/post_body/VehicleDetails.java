/*
 * Holds one vehicle's policy, unit, identification, odometer and service data, which Gson reads
 * from JSON into private fields through their SerializedName keys. Callers read every value
 * through getters. Only the friendly name and the current odometer value and date have setters, so
 * those three are the only fields that can change after deserialization. Make, model, trim and
 * service plan each come as an id string, a display text and a read-only flag.
 */
package com.veldevan.portalapiclient.models.post_body;

import com.google.gson.annotations.SerializedName;
import com.veldevan.portalapiclient.models.ContactInfo;

public class VehicleDetails {



    /**
     * The numeric ids are primitive ints, so a key missing from the JSON leaves 0, not null.
     * Callers cannot tell a missing id from a real 0.
     */
    @SerializedName("Id")
    private int id;

    @SerializedName("PolicyVehicleUnitId")
    private int policyVehicleUnitId;

    @SerializedName("UserId")
    private int userId;

    @SerializedName("VehicleId")
    private int vehicleId;

    /**
     * The place id is a string, unlike the numeric ids above.
     */
    @SerializedName("PlaceId")
    private String placeId;

    @SerializedName("PlaceName")
    private String placeName;

    /**
     * There are three independent alert flags. Each is false when its key is absent.
     */
    @SerializedName("AlertLevel1")
    private boolean alertLevel1;

    @SerializedName("AlertLevel2")
    private boolean alertLevel2;

    @SerializedName("AlertLevel3")
    private boolean alertLevel3;

    @SerializedName("FriendlyName")
    private String friendlyName;

    @SerializedName("PolicyNumber")
    private String policyNumber;

    @SerializedName("UnitSerialNumber")
    private String unitSerialNumber;

    @SerializedName("PolicyStartDate")
    private String policyStartDate;

    /**
     * The field keeps a lower-case leading v, which is why its getter is named getvIN.
     */
    @SerializedName("VIN")
    private String vIN;

    /**
     * The Is...Readonly flags only come from JSON next to the value they name. This class enforces
     * nothing with them.
     */
    @SerializedName("IsVINReadonly")
    private boolean isVINReadonly;

    @SerializedName("VehicleNumber")
    private String vehicleNumber;

    @SerializedName("LicensePlate")
    private String licensePlate;

    @SerializedName("IsLicensePlateReadonly")
    private boolean isLicensePlateReadonly;

    @SerializedName("MakeId")
    private String makeId;

    @SerializedName("Make")
    private String make;

    @SerializedName("IsMakeReadonly")
    private boolean isMakeReadonly;

    @SerializedName("ModelId")
    private String modelId;

    @SerializedName("Model")
    private String model;

    @SerializedName("IsModelReadonly")
    private boolean isModelReadonly;

    /**
     * A primitive int, so an absent year reads as 0.
     */
    @SerializedName("YearOfInitialRegistration")
    private int yearOfInitialRegistration;

    @SerializedName("TrimId")
    private String trimId;

    @SerializedName("Trim")
    private String trim;

    @SerializedName("IsTrimReadonly")
    private boolean isTrimReadonly;

    @SerializedName("ServicePlanId")
    private String servicePlanId;

    @SerializedName("ServicePlan")
    private String servicePlan;

    @SerializedName("IsServicePlanReadonly")
    private boolean isServicePlanReadonly;

    /**
     * A numeric code that this class passes through without interpreting.
     */
    @SerializedName("OdometerUnit")
    private int odometerUnit;

    /**
     * The current odometer is an int, while the last-service odometer below is a string. Comparing
     * the two needs a parse first.
     */
    @SerializedName("CurrentOdometer")
    private int currentOdometer;

    /**
     * All dates here stay as raw strings with no parsing, unlike RuleActivation, which parses on
     * read.
     */
    @SerializedName("CurrentOdometerDate")
    private String currentOdometerDate;

    @SerializedName("LastServiceOdometer")
    private String lastServiceOdometer;

    @SerializedName("LastServiceDate")
    private String lastServiceDate;

    @SerializedName("ShareDTC")
    private boolean shareDTC;

    @SerializedName("Level")
    private int level;

    /**
     * There are two separate termination flags: one for the policy and one read from the
     * PvuIsTerminated key.
     */
    @SerializedName("PolicyIsTerminated")
    private boolean policyIsTerminated;

    @SerializedName("PvuIsTerminated")
    private boolean pvuIsTerminated;

    /**
     * A nested object that stays null when the key is missing, so check it before use.
     */
    @SerializedName("ContactInfo")
    private ContactInfo contactInfo;


    public int getId() {
        return id;
    }

    public int getPolicyVehicleUnitId() {
        return policyVehicleUnitId;
    }

    public int getUserId() {
        return userId;
    }

    public int getVehicleId() {
        return vehicleId;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getPlaceName() {
        return placeName;
    }

    public boolean isAlertLevel1() {
        return alertLevel1;
    }

    public boolean isAlertLevel2() {
        return alertLevel2;
    }

    public boolean isAlertLevel3() {
        return alertLevel3;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getPolicyNumber() {
        return policyNumber;
    }

    public String getUnitSerialNumber() {
        return unitSerialNumber;
    }

    public String getPolicyStartDate() { return policyStartDate; }

    /**
     * The getter name follows the field's spelling, not the JSON key "VIN".
     */
    public String getvIN() {
        return vIN;
    }

    public boolean isVINReadonly() {
        return isVINReadonly;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public String getLicensePlate() {
        return licensePlate;
    }

    public boolean isLicensePlateReadonly() {
        return isLicensePlateReadonly;
    }

    public String getMakeId() {
        return makeId;
    }

    public String getMake() {
        return make;
    }

    public boolean isMakeReadonly() {
        return isMakeReadonly;
    }

    public String getModelId() {
        return modelId;
    }

    public String getModel() {
        return model;
    }

    public boolean isModelReadonly() {
        return isModelReadonly;
    }

    public int getYearOfInitialRegistration() {
        return yearOfInitialRegistration;
    }

    public String getTrimId() {
        return trimId;
    }

    public String getTrim() {
        return trim;
    }

    public boolean isTrimReadonly() {
        return isTrimReadonly;
    }

    public String getServicePlanId() {
        return servicePlanId;
    }

    public String getServicePlan() {
        return servicePlan;
    }

    public boolean isServicePlanReadonly() {
        return isServicePlanReadonly;
    }

    public int getOdometerUnit() {
        return odometerUnit;
    }

    public int getCurrentOdometer() {
        return currentOdometer;
    }

    public String getCurrentOdometerDate() { return currentOdometerDate; }

    public String getLastServiceOdometer() {
        return lastServiceOdometer;
    }

    public String getLastServiceDate() {
        return lastServiceDate;
    }

    public boolean isShareDTC() {
        return shareDTC;
    }

    public int getLevel() {
        return level;
    }

    /**
     * The name keeps the field's own "is" prefix after the getter's "is", giving a doubled form.
     * The same applies to isPvuIsTerminated.
     */
    public boolean isPolicyIsTerminated() {
        return policyIsTerminated;
    }

    public boolean isPvuIsTerminated() {
        return pvuIsTerminated;
    }

    public ContactInfo getContactInfo() {
        return contactInfo;
    }

    /**
     * One of the only three setters. It changes only the local copy and sends nothing anywhere.
     */
    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    /**
     * Does not update currentOdometerDate, so a new reading needs both setters to keep the value
     * and its date consistent.
     */
    public void setCurrentOdometer(int currentOdometer){
        this.currentOdometer = currentOdometer;
    }

    /**
     * The date is stored as given, with no format check.
     */
    public void setCurrentOdometerDate(String currentOdometerDate){ this.currentOdometerDate = currentOdometerDate; }
}

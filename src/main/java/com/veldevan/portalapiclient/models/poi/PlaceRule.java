/*
 * Models a rule that ties a place to a vehicle unit, with Gson mapping each field to its JSON key.
 * The nested enum pairs each rule type with a numeric code and a text name. The two static helpers
 * convert between code and name by scanning that enum in declaration order, and return a fallback
 * value when nothing matches. The ruleType field is a plain string, so these helpers are the
 * bridge to the numeric codes.
 */
package com.veldevan.portalapiclient.models.poi;

import com.google.gson.annotations.SerializedName;

public class PlaceRule {
    public static final String EVENTS_TYPE_ALL = "All";
    public static final String EVENTS_TYPE_GEOFENCE = "Geofence";

    @SerializedName("Id")
    public Long id;

    @SerializedName("RuleType")
    public String ruleType;

    @SerializedName("PolicyVehicleUnitId")
    public long policyVehicleUnitId;

    @SerializedName("IsSuspended")
    public Boolean isSuspended;

    @SerializedName("EventsType")
    public String eventsType = EVENTS_TYPE_ALL;

    @SerializedName("Params")
    public RuleParams params;

    @SerializedName("IsRepeating")
    public Boolean isRepeating = true;

    public enum Type {
        PLACE_ENTRY (1,"PlaceEntry"),
        PLACE_EXIT (2,"PlaceExit"),
        DO_NOT_ENTER_PLACE (3,"DoNotEnterPlace"),
        DO_NOT_EXIT_PLACE (4,"DoNotExitPlace"),
        MUST_LEAVE_BY_TIME_RANGE (5,"MustLeaveByTimeRange"),
        ARRIVE_IN_GIVEN_TIME (6,"ArriveInGivenTime");

        private int code;
        private String name;

        Type(int code, String name) {
            this.code = code;
            this.name = name;
        }

        public int getCode() {
            return code;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Code 3 gives "DoNotEnterPlace". An unknown code such as 0 or 7 gives the text "Not defined"
     * rather than null or an exception.
     */
    public static String getTypeNameById(int id) {
        for (Type value : Type.values()) {
            if (value.getCode() == id) {
                return value.getName();
            }
        }
        return "Not defined";
    }

    /**
     * The match is case-sensitive. A null name is passed to equals as the argument, so it matches
     * nothing and the method returns -1.
     */
    public static int getTypeIdByName(String name) {
        for (Type value : PlaceRule.Type.values()) {
            if (value.getName().equals(name)) {
                return value.getCode();
            }
        }
        return -1;
    }

}

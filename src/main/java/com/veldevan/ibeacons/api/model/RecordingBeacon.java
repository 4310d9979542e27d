/*
 * Gson model of a recorded beacon. Its fields are bound to the server's JSON names. Only the UUId,
 * major and minor values are exposed through getters.
 */
package com.veldevan.ibeacons.api.model;

import com.google.gson.annotations.SerializedName;

public class RecordingBeacon {
    public String getuUId() {
        return uUId;
    }

    public int getMajorId() {
        return majorId;
    }

    public int getMinorId() {
        return minorId;
    }

    @SerializedName("UUId")
    private String uUId;

    @SerializedName("MajorId")
    private int majorId;

    @SerializedName("MinorId")
    private int minorId;

    @SerializedName("BeaconName")
    private String beaconName;

    @SerializedName("Start")
    private String start;

    @SerializedName("End")
    private String end;

    @SerializedName("SubscriptionId")
    private int subscriptionId;
}

/*
 * Carries the four text fields of a missing-item voice message; the package-private empty
 * constructor lets the type adapter fill the fields one by one.
 */
package com.veldevan.lizy.interaction;

@SuppressWarnings("unused")
public class MissingActivityMessage {
    public String beaconName;
    public String activityName;
    public String lastKnownAddress;
    public String lastTimeSeen;

    MissingActivityMessage() {

    }

    public MissingActivityMessage(String beaconName, String activityName, String lastKnownAddress, String lastTimeSeen) {

        this.beaconName = beaconName;
        this.activityName = activityName;
        this.lastKnownAddress = lastKnownAddress;
        this.lastTimeSeen = lastTimeSeen;
    }
}

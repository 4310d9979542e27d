/*
 * Package-private holder of four strings: a beacon name, activity name, last known address and
 * last seen time; the constructor takes beaconName first.
 */
package com.veldevan.ibeacons.interaction;

class MissingActivityMessage {
    String activityName;
    String beaconName;
    String lastKnownAddress;
    String lastTimeSeen;

    MissingActivityMessage(String beaconName, String activityName, String lastKnownAddress, String lastTimeSeen) {
        this.beaconName = beaconName;
        this.activityName = activityName;
        this.lastKnownAddress = lastKnownAddress;
        this.lastTimeSeen = lastTimeSeen;
    }
}

package com.veldevan.common.models;

/**
 * Kinds of trip events recorded on the phone and sent to the mHub. eventId is the event's
 * template id; the driver-behaviour ids are the portal's behaviour codes (54-56).
 */
public enum EventType {
    RegularPosition(1, "Regular position"),
    TachographData(2, "Tachograph data"),
    TripStartup(3, "Trip startup"),
    TripShutdown(4, "Trip shutdown"),
    DriverBehaviourAcceleration(54, "Driver behaviour acceleration"),
    DriverBehaviourExcessiveBraking(55, "Driver behaviour excessive braking"),
    DriverBehaviourCornering(56, "Driver behaviour cornering"),
    DistractedDrivingStart(60, "Distracted driving start"),
    DistractedDrivingEnd(61, "Distracted driving end"),
    GeofenceEntry(70, "Geofence entry"),
    GeofenceExit(71, "Geofence exit"),
    ImAlive(80, "I am alive"),
    AccidentAnalysisPeakAboveThreshold(90, "Accident analysis peak above threshold"),
    PendingEvent(99, "Pending event");

    private final long eventId;
    private final String eventName;

    EventType(long eventId, String eventName) {
        this.eventId = eventId;
        this.eventName = eventName;
    }

    public long getEventId() {
        return eventId;
    }

    public String getEventName() {
        return eventName;
    }
}

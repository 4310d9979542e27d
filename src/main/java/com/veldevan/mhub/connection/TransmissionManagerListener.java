package com.veldevan.mhub.connection;

import com.veldevan.ibeacons.api.ServiceError;
import com.veldevan.mhub.models.Trip;

/**
 * Told when TransmissionManager starts and finishes sending a trip.
 */
public interface TransmissionManagerListener {

    void onTripTransmissionStarted(Trip trip);

    void onTripTransmissionFinished(Trip trip, ServiceError error);
}

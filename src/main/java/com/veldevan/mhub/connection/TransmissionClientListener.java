package com.veldevan.mhub.connection;

import com.veldevan.ibeacons.api.ServiceError;

/**
 * Start and end of one TransmissionClient transfer; a null error means every batch went out.
 */
public class TransmissionClientListener {

    public void onTransmissionStart() {
    }

    public void onTransmissionEnds(ServiceError error) {
    }
}

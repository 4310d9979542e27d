/*
 * Coordinates uploading finished trips to the server and tells registered listeners when each trip
 * starts and finishes. A trip in FAILED_TO_SEND is first reset remotely. Its events are then
 * queued on a fresh TransmissionClient and sent, and after a clean transfer the server is asked to
 * confirm delivery before the trip is stored as DELIVERED or FAILED_TO_SEND. Single geofencing,
 * heartbeat and incident events go out through their own short-lived clients without listener
 * callbacks. One process-wide instance holds the application context and the database helper.
 */
package com.veldevan.mhub.connection;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.veldevan.common.models.BufferedTripConfirmResponse;
import com.veldevan.common.models.BufferedTripResetResponse;
import com.veldevan.common.models.EventType;
import com.veldevan.common.models.IncidentRecord;
import com.veldevan.mhub.app.SCPSmartDriveManager;
import com.veldevan.mhub.dal.SDDatabaseHelper;
import com.veldevan.mhub.enums.EventStatus;
import com.veldevan.ibeacons.api.ServiceCallback;
import com.veldevan.ibeacons.api.ServiceError;
import com.veldevan.ibeacons.api.ServiceResponse;
import com.veldevan.mhub.models.Trip;
import com.veldevan.mhub.mprofiler.Batch;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class TransmissionManager {

    private static final String TAG = "TransmissionManager";

    /**
     * Created once by getInstance, so the constructor's database clean-up runs only on first use
     * in a process.
     */
    private static TransmissionManager mInstance;
    private SDDatabaseHelper dbHelper;
    private Context mContext;
    /**
     * Shared by every transfer callback. Each notification loop skips null entries.
     */
    private ArrayList<TransmissionManagerListener> listeners = new ArrayList<>();

    private TransmissionManager(Context context) {
        mContext = context;
        dbHelper = OpenHelperManager.getHelper(context, SDDatabaseHelper.class);
        // On first creation, the SENDING and PENDING event statuses are turned into
        // FAILED_TO_SEND, so those events count as failed for later retries.
        dbHelper.updateEventStatus(EventStatus.SENDING, EventStatus.FAILED_TO_SEND);
        dbHelper.updateEventStatus(EventStatus.PENDING, EventStatus.FAILED_TO_SEND);
        // delete all old trips without events
        dbHelper.deleteTripsWithNoEvents();
    }

    public static synchronized TransmissionManager getInstance(Context context) {
        if (mInstance == null) {
            // Keeping the application context means the static instance does not hold an activity
            // or service context.
            mInstance = new TransmissionManager(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Duplicates are ignored, so adding the same listener twice still gives one callback per
     * event.
     */
    public void addListener(TransmissionManagerListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
            listeners.add(listener);
        } else if (!listeners.contains(listener)) {
            listeners.add(listener);
        }

        Log.i(TAG, "listeners count:" + listeners.size());
    }

    public void removeListener(TransmissionManagerListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }

        Log.i(TAG, "listeners count:" + listeners.size());
    }

    /**
     * PENDING is set on the object only and reaches the database when an outcome is written with
     * updateTrip. A transfer error marks the trip FAILED_TO_SEND and reports that error. A clean
     * transfer is followed by a confirmation request, and listeners hear the result only once that
     * confirmation answers.
     */
    private void transferTrip(final Trip trip, final boolean resendFailedTrips) {
        Log.i(TAG, "send trip:" + trip.id);
        trip.setStatus(EventStatus.PENDING);

        final TransmissionClient client;
        client = new TransmissionClient(mContext.getApplicationContext());
        client.setHandler(new TransmissionClientListener() {

            @Override
            public void onTransmissionEnds(ServiceError error) {
                super.onTransmissionEnds(error);
                // A trip left in FAILED_TO_SEND here goes through the remote reset the next time
                // it is passed to transferSingleTrip.
                if (error != null) {
                    trip.setStatus(EventStatus.FAILED_TO_SEND);
                    dbHelper.updateTrip(trip);
                    for (TransmissionManagerListener listener : listeners) {
                        if (listener != null)
                            listener.onTripTransmissionFinished(trip, error);
                    }
                } else {
                    SCPSmartDriveManager.getInstance(mContext).getCCHelper()
                            .confirmTrip(trip.unitSerialNumber, trip.portalId,
                                    new ServiceCallback<ServiceResponse<BufferedTripConfirmResponse>>() {

                                        @Override
                                        public void onResult(ServiceResponse<BufferedTripConfirmResponse> response) {
                                            // Delivery counts only when the call succeeds, a
                                            // result is present and confirmed is true. A null
                                            // confirmed value counts as failure, and in that case
                                            // the trip's events are also marked FAILED_TO_SEND.
                                            if (response.isSuccessful() && response.getResult() != null
                                                    && Boolean.TRUE.equals(response.getResult().getConfirmed())) {
                                                trip.setStatus(EventStatus.DELIVERED);
                                                Timber.i("Trip sent confirmation request sent successfully");
                                            } else {
                                                trip.setStatus(EventStatus.FAILED_TO_SEND);
                                                dbHelper.updateSingleTripEventStatus(trip, EventStatus.FAILED_TO_SEND);
                                                Timber.i("Failed to confirm that all batches were sent");
                                            }
                                            dbHelper.updateTrip(trip);

                                            // The follow-up pass goes through transferTrips, which
                                            // calls the one-argument overload with false, so it
                                            // does not start another pass.
                                            if (resendFailedTrips) {
                                                // If there are still remaining trips that have not been sent, send those as well
                                                List<Trip> unsentTrips = dbHelper.getAllFailedTrips();
                                                if (unsentTrips != null) {
                                                    transferTrips(unsentTrips);
                                                }
                                            }

                                            for (TransmissionManagerListener listener : listeners) {
                                                if (listener != null)
                                                    listener.onTripTransmissionFinished(trip, response.getErrorCode());
                                            }
                                        }
                                    });
                }
            }

            @Override
            public void onTransmissionStart() {
                super.onTransmissionStart();

                for (TransmissionManagerListener listener : listeners) {
                    if (listener != null)
                        listener.onTripTransmissionStarted(trip);
                }
            }
        });

        // Events are queued on the client before the transfer is started.
        client.queueTripEvents(trip);
        client.transferSingleTrip(trip);
    }

    public void transferSingleTrip(final Trip trip) {
        transferSingleTrip(trip, false);
    }

    /**
     * resendFailedTrips is unboxed when passed on, so it must not be null. A failed trip is reset
     * remotely first. A reset of true retransmits it and false deletes it locally. An unsuccessful
     * call or a missing reset value leaves the trip unchanged, with no listener callback.
     */
    public void transferSingleTrip(final Trip trip, final Boolean resendFailedTrips) {
        if (trip.status == EventStatus.FAILED_TO_SEND) {
            SCPSmartDriveManager.getInstance(mContext).getCCHelper()
                    .resetTrip(trip.unitSerialNumber, trip.portalId,
                            new ServiceCallback<ServiceResponse<BufferedTripResetResponse>>() {

                                @Override
                                public void onResult(ServiceResponse<BufferedTripResetResponse> response) {
                                    if (response.isSuccessful()) {
                                        BufferedTripResetResponse resetResponse = response.getResult();
                                        if (resetResponse != null && resetResponse.getReset() != null) {
                                            if (resetResponse.getReset()) {
                                                transferTrip(trip, resendFailedTrips);
                                            } else {
                                                Timber.i("Deleting trip because we were not able to reset its status");
                                                // Could not reset the status of the trip on the cloud,
                                                // delete the trip locally
                                                dbHelper.deleteTrip(trip);
                                            }
                                        }
                                    }
                                }
                            });
        } else {
            transferTrip(trip, resendFailedTrips);
        }
    }

    /**
     * Skips DELIVERED and SENDING trips. Every other trip, FAILED_TO_SEND included, is sent
     * without a follow-up pass.
     */
    public void transferTrips(List<Trip> trips) {
        for (Trip trip : trips) {
            if (trip.status != EventStatus.DELIVERED
                    && trip.status != EventStatus.SENDING) {
                transferSingleTrip(trip);
            }
        }
    }

    public List<Batch> convertTripToBatches(Trip trip) {
        TransmissionClient client = new TransmissionClient(mContext.getApplicationContext());
        // Splits all stored events of the trip into batches using the client's
        // MAX_MESSAGES_PER_BATCH limit, without sending them.
        return client.getBatches(dbHelper.getAllEventsForTrip(trip), TransmissionClient.MAX_MESSAGES_PER_BATCH);
    }

    /**
     * Fire-and-forget: the result is neither reported to listeners nor stored here.
     */
    public void sendDidEnterEvent(String unitSerial, double latitude, double longitude, double altitude, double accuracy) {
        Timber.i("Send geofencing event: %s", EventType.GeofenceEntry.getEventName());
        TransmissionClient client = new TransmissionClient(mContext.getApplicationContext());
        client.sendGeofencingEvent(unitSerial, EventType.GeofenceEntry, latitude, longitude, altitude, accuracy);
    }

    public void sendDidExitEvent(String unitSerial, double latitude, double longitude, double altitude, double accuracy) {
        Timber.i("Send geofencing event: %s", EventType.GeofenceExit.getEventName());
        TransmissionClient client = new TransmissionClient(mContext.getApplicationContext());
        client.sendGeofencingEvent(unitSerial, EventType.GeofenceExit, latitude, longitude, altitude, accuracy);
    }

    public void sendImAliveEvent(String unitSerial) {
        Timber.i("Send ImAlive event: %s", EventType.ImAlive.getEventName());
        TransmissionClient client = new TransmissionClient(mContext.getApplicationContext());
        client.sendImAliveEvent(EventType.ImAlive, unitSerial);
    }

    /**
     * The incident is always sent as an AccidentAnalysisPeakAboveThreshold event with the given
     * location and record.
     */
    public void sendIncidentEvent(String serial, Location location, IncidentRecord incidentRecord) {
        Timber.i("Send incident event: %s", EventType.AccidentAnalysisPeakAboveThreshold.getEventName());
        TransmissionClient client = new TransmissionClient(mContext.getApplicationContext());
        client.sendIncidentEvent(serial, EventType.AccidentAnalysisPeakAboveThreshold, location, incidentRecord);
    }

}

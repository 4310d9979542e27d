/*
 * Talks to a bound messenger service named CCFrameworkService. Each public call builds a Message
 * with an operation code and a payload, then sends it with its own reply handler. If the service
 * is not bound yet, the call wraps itself in a Listener, setListener starts a bind unless one is
 * under way, and onServiceConnected replays the queued calls. IncomingHandler turns each reply
 * into a BatchResult for batch submissions, or a ServiceResponse for the other calls. The calls
 * and the connection share mService, mBound and binds.
 */
package com.veldevan.mhub.interaction;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.veldevan.common.models.BufferedTripConfirmResponse;
import com.veldevan.common.models.BufferedTripParameters;
import com.veldevan.common.models.BufferedTripResetResponse;
import com.veldevan.common.models.GetSentTripsParameters;
import com.veldevan.ibeacons.api.ServiceCallback;
import com.veldevan.ibeacons.api.ServiceError;
import com.veldevan.ibeacons.api.ServiceResponse;
import com.veldevan.mhub.mprofiler.Batch;
import com.veldevan.mhub.mprofiler.BatchResult;
import com.veldevan.mhub.mprofiler.TripSendingResponseListener;
import com.veldevan.portalapiclient.DateDeserializer;
import com.veldevan.portalapiclient.models.EntityList;
import com.veldevan.portalapiclient.models.Trip;

import org.joda.time.DateTime;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Helper for the CCFramework service (trip batches, buffered trip confirm/reset, sent trips):
 * binds it, queues calls until bound and turns the replies into results.
 */
public class CCHelper {

    /**
     * Request codes. On replies the handler singles out only MSG_SUBMIT_BATCH; every other code
     * goes to the service callback.
     */
    private static final int MSG_SUBMIT_BATCH = 11;
    private static final int MSG_GET_SENT_TRIPS = 12;
    private static final int MSG_CONFIRM_BUFFERED_TRIP = 13;
    private static final int MSG_RESET_BUFFERED_TRIP = 14;

    /**
     * Set only while connected; send uses it without a check, and callers reach send only when
     * mBound is true.
     */
    private Messenger mService = null;
    private Context mContext;
    /**
     * True once the connection is reported and until it is lost or unbound.
     */
    private boolean mBound;
    /**
     * True from bindService until the connection is reported, so a second caller queues instead of
     * binding again.
     */
    private boolean binds;
    /**
     * Calls waiting for the connection; created on first use.
     */
    private ArrayList<Listener> mListeners;

    public CCHelper(Context context) {
        mContext = context;
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            mBound = true;
            binds = false;
            // Queued calls are moved to a copy and the shared list is cleared before replaying. A
            // call that queues itself again then lands in the emptied list, not the one being
            // iterated.
            if (mListeners != null && mListeners.size() > 0) {
                ArrayList<Listener> pending = new ArrayList<>(mListeners);
                mListeners.clear();
                for (Listener listener : pending) {
                    listener.onServiceBound();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // After a disconnect mBound is false, so the next call queues and starts a new bind.
            mService = null;
            mBound = false;
            binds = false;
        }
    };

    private void setListener(Listener listener) {
        // A bind already under way is not repeated; all queued calls wait for the same connection.
        if (!binds) {
            bindCCFramework(mContext);
        }
        if (mListeners == null) {
            mListeners = new ArrayList<>();
        }
        mListeners.add(listener);
    }

    public void bindCCFramework(Context context) {
        Intent intent = new Intent();
        // The service is found by class name inside this app's own package.
        intent.setClassName(context.getPackageName(), "com.veldevan.portalapiclient.interaction.CCFrameworkService");
        context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // Set before the connection arrives, so calls made meanwhile only queue.
        binds = true;
    }

    public void unbindCCFramework(Context context) {
        // Unbinds only when a bind was requested or is live. Calls still in mListeners stay there.
        if (mBound || binds) {
            context.unbindService(mConnection);
            mBound = false;
            binds = false;
        }
    }

    private interface Listener {
        void onServiceBound();
    }

    /**
     * Replies come with arg1 1 on success (obj: JsonObject of the result), arg2 1 when cached,
     * and the error text under "MSG_ERROR_MESSAGE_FROM_CODE" otherwise.
     */
    private static class IncomingHandler extends Handler {
        private final Context mContext;
        private final ServiceCallback mServiceCallback;
        private final TripSendingResponseListener mBatchListener;
        private final String mBatchId;
        private final Type mResultType;

        private IncomingHandler(Context context, ServiceCallback serviceCallback, Type resultType,
                                TripSendingResponseListener batchListener, String batchId) {
            mContext = context;
            mServiceCallback = serviceCallback;
            mResultType = resultType;
            mBatchListener = batchListener;
            mBatchId = batchId;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            ServiceError serviceError;
            Object result = null;
            // arg1 1 means success; a success with no obj leaves result null.
            if (msg.arg1 == 1) {
                serviceError = ServiceError.NO_ERROR;
                if (msg.obj != null) {
                    try {
                        // The Gson is built with a deserializer for DateTime fields.
                        Gson gson = new GsonBuilder().registerTypeAdapter(DateTime.class, new DateDeserializer()).create();
                        // obj is read as its string form and parsed into the type the caller
                        // chose.
                        result = gson.fromJson(String.valueOf(msg.obj), mResultType);
                    } catch (RuntimeException e) {
                        // A reply that fails to parse becomes PARSE_ERROR with a null result.
                        serviceError = ServiceError.PARSE_ERROR;
                    }
                }
            } else {
                String errorMessage = msg.getData().getString("MSG_ERROR_MESSAGE_FROM_CODE");
                serviceError = ServiceError.getServiceErrorFromErrorMessage(mContext, errorMessage);
            }

            if (msg.what == MSG_SUBMIT_BATCH) {
                if (mBatchListener == null) return;
                if (serviceError == ServiceError.NO_ERROR && result != null) {
                    mBatchListener.onMessageSendSuccess((BatchResult) result);
                } else {
                    // A success without a result is reported as NO_DATA, so the failure callback
                    // never gets NO_ERROR.
                    mBatchListener.onMessageSendFailure(serviceError == ServiceError.NO_ERROR ? ServiceError.NO_DATA : serviceError, mBatchId);
                }
            } else if (mServiceCallback != null) {
                // arg2 1 marks the result as cached.
                mServiceCallback.onResult(new ServiceResponse<>(result, msg.arg2 == 1, serviceError, null));
            }
        }
    }

    private void send(Message message, ServiceCallback callback, Type resultType,
                      TripSendingResponseListener batchListener, String batchId) {
        // Each request gets its own handler, so a reply reaches its callback with no request id.
        // The handler uses the calling thread's Looper, so the caller needs one, as the main
        // thread has, and replies are handled on that thread.
        message.replyTo = new Messenger(new IncomingHandler(mContext, callback, resultType, batchListener, batchId));
        try {
            mService.send(message);
        } catch (RemoteException e) {
            // On RemoteException the callback and listener hear nothing.
            e.printStackTrace();
        }
    }

    /**
     * Submits one batch (JSON); the listener gets the BatchResult or the error with the batch id.
     */
    public void sendTripEvents(final Batch batch, final TripSendingResponseListener listener) {
        if (!mBound) {
            // Queued as a retry of the same call, which runs again once the service connects.
            setListener(() -> sendTripEvents(batch, listener));
            return;
        }
        Message msg = Message.obtain(null, MSG_SUBMIT_BATCH, 0, 0);
        // The batch goes as JSON text; the batch id goes only to the handler, for failure reports.
        msg.obj = new Gson().toJson(batch);
        send(msg, null, BatchResult.class, listener, batch.batch_id);
    }

    public void confirmTrip(final String unitSerialNumber, final String portalId,
                            final ServiceCallback<ServiceResponse<BufferedTripConfirmResponse>> callback) {
        if (!mBound) {
            setListener(() -> confirmTrip(unitSerialNumber, portalId, callback));
            return;
        }
        Message msg = Message.obtain(null, MSG_CONFIRM_BUFFERED_TRIP, 0, 0);
        msg.obj = getBufferedTripParameters(unitSerialNumber, portalId);
        send(msg, callback, BufferedTripConfirmResponse.class, null, null);
    }

    public void resetTrip(final String unitSerialNumber, final String portalId,
                          final ServiceCallback<ServiceResponse<BufferedTripResetResponse>> callback) {
        if (!mBound) {
            setListener(() -> resetTrip(unitSerialNumber, portalId, callback));
            return;
        }
        Message msg = Message.obtain(null, MSG_RESET_BUFFERED_TRIP, 0, 0);
        msg.obj = getBufferedTripParameters(unitSerialNumber, portalId);
        send(msg, callback, BufferedTripResetResponse.class, null, null);
    }

    /**
     * Trips the portal holds for the unit from startDate on. The start millis travel split into
     * arg1 (high 32 bits) and arg2 (low 32 bits).
     */
    public void getSentTrips(final String unitSerialNumber, final DateTime startDate,
                             final ServiceCallback<ServiceResponse<EntityList<Trip>>> callback) {
        if (!mBound) {
            setListener(() -> getSentTrips(unitSerialNumber, startDate, callback));
            return;
        }
        long millis = startDate.getMillis();
        // The high 32 bits go in arg1 and the low 32 in arg2. For example, millis
        // 0x0000018A12345678 gives arg1 0x18A and arg2 0x12345678. arg2 can come out negative,
        // since only the bit pattern matters.
        Message msg = Message.obtain(null, MSG_GET_SENT_TRIPS, (int) (millis >> 32), (int) millis);
        msg.obj = new GetSentTripsParameters(unitSerialNumber);
        // The TypeToken keeps the generic EntityList<Trip> type, so Gson can parse into it at
        // runtime.
        send(msg, callback, new TypeToken<EntityList<Trip>>() {
        }.getType(), null, null);
    }

    private BufferedTripParameters getBufferedTripParameters(String unitSerialNumber, String portalId) {
        BufferedTripParameters parameters = new BufferedTripParameters();
        // The unit serial number is sent as the subscription id, and portalId as the trip id.
        parameters.setSubscriptionId(unitSerialNumber);
        parameters.setTripId(portalId);
        return parameters;
    }
}

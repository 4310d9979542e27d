/*
 * Binds to the beacons framework service by class name and drives it over Messenger. Each request
 * carries the beacon manager type as arg2 and this helper's reply messenger as replyTo. Reports
 * come back either through that reply messenger or through SDFrameworkService via the static
 * active helper, and both paths run dispatch on the main looper to reach the Listener. Call
 * bindBeaconsFramework first: the start request goes out only once the connection is up, carrying
 * the last checking mode set. unbindBeaconsFramework sends the stop request while still bound,
 * then unbinds and resets the flags.
 */
package com.veldevan.mhub.interaction;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldevan.common.SharedConstants;
import com.veldevan.common.models.IncidentRecord;
import com.veldevan.common.models.SDBeacon;
import com.veldevan.common.models.TripStatus;
import com.veldevan.lizy.interaction.MissingActivityMessage;
import com.veldevan.mhub.utils.ForegroundNotification;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Helper for the beacons framework service (iBFrameworkService): starts and stops its beacon
 * manager and passes what it reports to the Listener. The beacon manager type (arg2 of every
 * request) is 1 SCPBeaconManager, 2 BluetoothDeviceManager, 3 Bluetooth scanner.
 */
public class iBHelper {

    /**
     * Request codes sent as msg.what; start, stop and checking-mode requests all carry the current
     * checking mode as arg1.
     */
    private static final int MSG_START = 1;
    private static final int MSG_STOP = 2;
    private static final int MSG_SET_CHECKING_MODE = 4;
    static final int MSG_FOREGROUND_NOTIFICATION = 6;
    /**
     * Sent unchanged as arg1 of every foreground notification reply.
     */
    static final int FOREGROUND_NOTIFICATION_ID = 301;

    /**
     * The helper bound last; SDFrameworkService hands it what beacon code reports through
     * SDHelper(Context).
     */
    private static iBHelper sActive;

    private final Listener mListener;
    private final int mBleManagerType;
    /**
     * Built with this helper, so replies the framework sends to msg.replyTo reach this helper's
     * dispatch.
     */
    private final Messenger mReplyMessenger = new Messenger(new IncomingHandler(this));
    /**
     * Null until onServiceConnected and again after a disconnect; send is only reached while
     * mBound is true.
     */
    private Messenger mService;
    private boolean mBound;
    /**
     * Holds what bindService returned, so unbindService is only called for a bind the system
     * accepted.
     */
    private boolean mBindRequested;
    /**
     * Kept while unbound too, so a mode chosen before the connection reaches the framework as arg1
     * of the start request.
     */
    private int mCheckingMode = 1;

    /**
     * Called only from dispatch; both shown handlers that call dispatch run on the main looper.
     */
    public interface Listener {
        void myCarDetected(String unitSerialNumber);

        void myCarNotDetected();

        void onMissingBeaconsChecked(ArrayList<MissingActivityMessage> messages, int check);

        void periodicMyVehicleStatusUpdate(boolean beaconInRange, String serialNumber);

        void onTripStateChanged(TripStatus status);

        void onTripStateNoChanges();

        void onBeaconManagerStatusChanged(boolean started);

        void onMyCarBeaconRangingResult(List<SDBeacon> ranges);

        void onTripIncidentsDetected(ArrayList<IncidentRecord> incidentRecords);
    }

    public iBHelper(Listener listener, int bleManagerType) {
        mListener = listener;
        mBleManagerType = bleManagerType;
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            mBound = true;
            // Starting here rather than in bindBeaconsFramework, because mService does not exist
            // until this callback.
            send(MSG_START, mCheckingMode);
        }

        public void onServiceDisconnected(ComponentName className) {
            // mBindRequested stays true, so a later unbindBeaconsFramework still releases the
            // binding.
            mService = null;
            mBound = false;
        }
    };

    public void bindBeaconsFramework(Context context) {
        // Set before the bind result is known, so SDFrameworkService forwards reports to this
        // helper even if bindService fails; a later helper's bind replaces it.
        sActive = this;
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), "com.veldevan.ibeacons.interaction.iBFrameworkService");
        // False when the service cannot be bound; unbindBeaconsFramework then skips both the stop
        // request and unbindService.
        mBindRequested = context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindBeaconsFramework(Context context) {
        // Cleared only while it still points here, so unbinding an older helper does not cut off a
        // newer one.
        if (sActive == this) sActive = null;
        if (mBindRequested) {
            // The stop request has to go out before unbinding, while mService is still valid.
            if (mBound) send(MSG_STOP, mCheckingMode);
            context.unbindService(mConnection);
            mBindRequested = false;
            mBound = false;
        }
    }

    /**
     * 1 = currently active activities, 2 = today's activities (morning check).
     */
    public void setCheckingMode(int checkingMode) {
        mCheckingMode = checkingMode;
        // While unbound only the stored value changes; onServiceConnected later sends it as arg1
        // of the start request.
        if (mBound) send(MSG_SET_CHECKING_MODE, checkingMode);
    }

    private void send(int what, int arg1) {
        // No target handler, since the message only travels through mService; arg2 carries the
        // beacon manager type on every request.
        Message msg = Message.obtain(null, what, arg1, mBleManagerType);
        msg.replyTo = mReplyMessenger;
        try {
            // A RemoteException is only printed; the request is lost and nothing retries it.
            mService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    static iBHelper getActive() {
        return sActive;
    }

    /**
     * Answers a request for the foreground notification (what 6) with RecordTripService's one
     * (null before it runs in the foreground).
     */
    static void replyForegroundNotification(Message msg) {
        // Without replyTo there is nowhere to answer, so the request is dropped.
        if (msg.replyTo == null) return;
        Message reply = Message.obtain(null, MSG_FOREGROUND_NOTIFICATION, FOREGROUND_NOTIFICATION_ID, 0);
        reply.obj = ForegroundNotification.INSTANCE.hasNotification() ? ForegroundNotification.INSTANCE.getNotification() : null;
        try {
            msg.replyTo.send(reply);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes one report of the beacon code to the listener; false for codes it does not know.
     */
    @SuppressWarnings("unchecked")
    boolean dispatch(Message msg) {
        // A new Gson on every call; only the missing-beacons and incidents cases use it.
        Gson gson = new Gson();
        switch (msg.what) {
            case SharedConstants.MSG_MY_CAR_DETECTED:
                mListener.myCarDetected((String) msg.obj);
                return true;
            case SharedConstants.MSG_MY_CAR_NOT_DETECTED:
                mListener.myCarNotDetected();
                return true;
            case SharedConstants.MSG_MISSING_BEACONS_CHECKED: {
                String json = msg.getData().getString("com.veldevan.ibeacons.EXTRA_MISSING_BEACONS_MSG");
                // A missing extra gives an empty list instead of passing null on.
                ArrayList<MissingActivityMessage> messages = json == null ? new ArrayList<>()
                        : gson.fromJson(json, new TypeToken<ArrayList<MissingActivityMessage>>() {
                }.getType());
                mListener.onMissingBeaconsChecked(messages, msg.arg1);
                return true;
            }
            case SharedConstants.MSG_CURRENT_VEHICLE_STATUS:
                // Only arg1 == 1 counts as in range; any other value is reported as out of range.
                mListener.periodicMyVehicleStatusUpdate(msg.arg1 == 1, (String) msg.obj);
                return true;
            // Gives the same reply SDFrameworkService gives for what 6, so the request is answered
            // whichever messenger it reaches.
            case MSG_FOREGROUND_NOTIFICATION:
                replyForegroundNotification(msg);
                return true;
            case SharedConstants.MSG_S_BEACON_TRIP_STATUS:
                mListener.onTripStateChanged((TripStatus) msg.obj);
                return true;
            case SharedConstants.MSG_S_BEACON_TRIP_STATUS_NO_UPDATES:
                mListener.onTripStateNoChanges();
                return true;
            case SharedConstants.MSG_BEACON_MANAGER_STATUS_CHANGED:
                // Only arg1 == 1 means started.
                mListener.onBeaconManagerStatusChanged(msg.arg1 == 1);
                return true;
            case SharedConstants.MSG_SEND_MY_CAR_BEACON_UPDATE:
                mListener.onMyCarBeaconRangingResult((List<SDBeacon>) msg.obj);
                return true;
            case SharedConstants.MSG_S_BEACON_INCIDENTS_DETECTED: {
                String json = msg.getData().getString("com.veldevan.ibeacons.EXTRA_INCIDENTS_MSG");
                ArrayList<IncidentRecord> incidents = json == null ? new ArrayList<>()
                        : gson.fromJson(json, new TypeToken<ArrayList<IncidentRecord>>() {
                }.getType());
                mListener.onTripIncidentsDetected(incidents);
                return true;
            }
            default:
                Timber.i("iBHelper: unknown message %s", msg.what);
                // Returning false tells both callers to log or pass the message on to
                // Handler.handleMessage.
                return false;
        }
    }

    /**
     * Static with an explicit helper reference, so the handler keeps no implicit outer instance;
     * it is bound to the main looper, so the listener is called on the main thread.
     */
    private static class IncomingHandler extends Handler {
        private final iBHelper mHelper;

        private IncomingHandler(iBHelper helper) {
            super(Looper.getMainLooper());
            mHelper = helper;
        }

        @Override
        public void handleMessage(Message msg) {
            if (!mHelper.dispatch(msg)) super.handleMessage(msg);
        }
    }
}

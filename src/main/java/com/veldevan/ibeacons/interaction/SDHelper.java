/*
 * Sends status reports from the beacon code to a Messenger-based service. Each report is an
 * android.os.Message whose what code comes from SharedConstants, with its payload in obj, in arg1,
 * or as a JSON string in the data bundle. A helper either binds itself from a Context, or wraps a
 * Messenger it is handed and counts as bound at once. Every public send method checks mBound
 * first. While it is false, the call is wrapped in a Listener that re-invokes the same method, and
 * the service connection replays and clears those Listeners once it connects.
 * getCurrentForegroundNotification is the one request that expects an answer, which arrives
 * through IncomingHandler.
 */
package com.veldevan.ibeacons.interaction;

import android.app.Notification;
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
import com.veldevan.common.SharedConstants;
import com.veldevan.common.models.IncidentRecord;
import com.veldevan.common.models.SDBeacon;
import com.veldevan.common.models.TripStatus;
import com.veldevan.ibeacons.SCPBeaconManager;
import com.veldevan.ibeacons.model.ScpBeacon;
import com.veldevan.ibeacons.model.UserActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class SDHelper {
    /**
     * Stays null for helpers made from a Messenger, which therefore never bind or unbind a
     * connection themselves.
     */
    private Context mContext;

    /**
     * Client side of the service's Messenger that every send goes through. It is null until a
     * connection or the Messenger constructor supplies it, and null again after a disconnect.
     */
    private Messenger mMessenger;
    /**
     * True once mMessenger can be used; while it is false the send methods queue instead of
     * sending.
     */
    private boolean mBound;
    /**
     * Records that bindService was called, so unbindSDFramework only unbinds a connection this
     * helper made; unbinding a connection that was never bound throws IllegalArgumentException.
     */
    private boolean mBindRequested;
    /**
     * Calls waiting for a connection, kept in the order they were made; created lazily by
     * setListener and emptied after each replay.
     */
    private ArrayList<Listener> mListeners;

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  We are communicating with the
            // service using a Messenger, so here we get a client-side
            // representation of that from the raw IBinder object.
            mMessenger = new Messenger(service);
            // Set before the replay loop so each replayed method sees the helper as bound and
            // sends. Otherwise it would queue itself again, adding to mListeners while the list is
            // being iterated, which throws ConcurrentModificationException.
            mBound = true;
            if(mListeners!=null&&mListeners.size()>0){
                for(Listener listener:mListeners){
                    if(listener!=null)
                        listener.onServiceBound();
                }
                // Cleared so that a later reconnect does not send the same messages a second time.
                mListeners.clear();
            }

        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mMessenger = null;
            // With mBound false, later send calls queue again and go out only when
            // onServiceConnected runs once more.
            mBound = false;
        }
    };

    /**
     * Used on the service side to report to a client's msg.replyTo. No binding happens and
     * mBindRequested stays false, so unbindSDFramework only resets mBound for such a helper.
     */
    SDHelper(Messenger messenger){
        mMessenger = messenger;
        mBound = true;
        if(mListeners!=null&&mListeners.size()>0){
            for(Listener listener:mListeners){
                if(listener!=null)
                    listener.onServiceBound();
            }
            mListeners.clear();
        }
    }

    public SDHelper(Context context) {
        mContext = context;
        mBound = false;
        // Binding is asynchronous: the constructor returns before onServiceConnected, so send
        // calls made right after construction are queued.
        bindSDFramework();
    }

    private void setListener(Listener listener){
        if(mListeners==null)
            mListeners = new ArrayList<>();
        mListeners.add(listener);
    }

    private void bindSDFramework() {
        String packageName = mContext.getPackageName();
        Intent intent = new Intent();
        // Binds by explicit class name inside the app's own package, so the target service has to
        // be declared in that same package.
        intent.setClassName(packageName, "com.veldevan.mhub.interaction.SDFrameworkService");
        // Skips the bind when already bound, in which case mBindRequested is left as it was.
        if(!mBound) {
            mContext.bindService(intent,
                    mConnection, Context.BIND_AUTO_CREATE);
            mBindRequested = true;
        }
    }

    public void unbindSDFramework(){
        if(mBindRequested){
            mContext.unbindService(mConnection);
            mBindRequested = false;
        }
        // Reset even when nothing was unbound. Any send after this queues and waits for a
        // connection that this helper does not request again.
        mBound = false;
    }

    public void notifyMyCarDetected(final String unitSerialNumber) {
        // Not yet bound: remember the call with its argument and return; onServiceConnected runs
        // it again later.
        if(!mBound){
            setListener(new Listener() {
                @Override
                public void onServiceBound() {
                    notifyMyCarDetected(unitSerialNumber);
                }
            });
            return;
        }
        Timber.i("subscriptionID:"+unitSerialNumber);
        // my car detected
        Message msg = Message.obtain(null,
                SharedConstants.MSG_MY_CAR_DETECTED, 0, 0);
        msg.obj = unitSerialNumber;
        // A failed send is only logged; the message is not queued for another attempt.
        try {
            mMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    public void notifyIncidentsDetected(final ArrayList<IncidentRecord> incidents) {
        if(!mBound){
            setListener(new Listener() {
                @Override
                public void onServiceBound() {
                    notifyIncidentsDetected(incidents);
                }
            });
            return;
        }

        Gson gson = new Gson();
        // The list travels as a JSON string in the data bundle rather than as obj, so the receiver
        // has to parse it back into the same model type.
        String json = gson.toJson(incidents);

        // incidents detected
        Message msg = Message.obtain(null,
                SharedConstants.MSG_S_BEACON_INCIDENTS_DETECTED, 0, 0);
        msg.getData().putString("com.veldevan.ibeacons.EXTRA_INCIDENTS_MSG", json);
        try {
            mMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void notifyTripStatusChanges(final TripStatus tripStatus) {
        if(!mBound){
            setListener(new Listener() {
                @Override
                public void onServiceBound() {
                    notifyTripStatusChanges(tripStatus);
                }
            });
            return;
        }
        // trip status changed
        Message msg = Message.obtain(null,
                SharedConstants.MSG_S_BEACON_TRIP_STATUS, 0, 0);
        msg.obj = tripStatus;
        try {
            mMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    public void notifyNoTripStatusUpdates() {
        if(!mBound){
            setListener(new Listener() {
                @Override
                public void onServiceBound() {
                    notifyNoTripStatusUpdates();
                }
            });
            return;
        }
        // no trip status updates
        Message msg = Message.obtain(null,
                SharedConstants.MSG_S_BEACON_TRIP_STATUS_NO_UPDATES, 0, 0);
        try {
            mMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like the other notify methods, this one queues until the service is connected.
     */
    public void notifyMyCarNotDetected() {
        if(!mBound){
            setListener(new Listener() {
                @Override
                public void onServiceBound() {
                    notifyMyCarNotDetected();
                }
            });
            return;
        }
        // my car not detected
        Message msg = Message.obtain(null,
                SharedConstants.MSG_MY_CAR_NOT_DETECTED, 0, 0);
        try {
            mMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void notifyMissingBeacons(final HashMap<UserActivity, List<ScpBeacon>> missingBeacons,
                                     final SCPBeaconManager.CheckingMode checkingMode) {
        if(!mBound){
            setListener(new Listener() {
                @Override
                public void onServiceBound() {
                    notifyMissingBeacons(missingBeacons,checkingMode);
                }
            });
            return;
        }

        // Flattens the map into one entry per activity and beacon pair. For example, an activity
        // with two missing beacons plus another with one gives three MissingActivityMessage
        // entries, and an empty map gives an empty JSON array.
        ArrayList<MissingActivityMessage> missingBeaconList = new ArrayList<>();
        for (Map.Entry<UserActivity, List<ScpBeacon>> entry : missingBeacons.entrySet()) {
            UserActivity userActivity = entry.getKey();
            List<ScpBeacon> missedBeacons = entry.getValue();
            for(ScpBeacon beacon:missedBeacons){
                // lastTimeUpdated is read as epoch milliseconds and shown to the minute in the
                // device's default time zone; a new formatter is built for each beacon.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                String dateString = formatter.format(new Date(beacon.lastTimeUpdated));
                missingBeaconList.add(new MissingActivityMessage(beacon.name,userActivity.name, beacon.lastAddress,dateString));
            }
        }

        Gson gson = new Gson();
        String json = gson.toJson(missingBeaconList);

        // missing beacons
        Message msg = Message.obtain(null,
                SharedConstants.MSG_MISSING_BEACONS_CHECKED, 0, 0);
        // arg1 carries the checking mode as its SharedConstants int, which the service side turns
        // back into the enum.
        msg.arg1 = getCheckingModeInt(checkingMode);
        msg.getData().putString("com.veldevan.ibeacons.EXTRA_MISSING_BEACONS_MSG", json);
        try {
            mMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void notifyCurrentMyCarStatus(final boolean vehicleInRange,final String unitSerialNumber) {
        if(!mBound){
            setListener(new Listener() {
                @Override
                public void onServiceBound() {
                    notifyCurrentMyCarStatus(vehicleInRange, unitSerialNumber);
                }
            });
            return;
        }
        // current my car status
        Message msg = Message.obtain(null,
                SharedConstants.MSG_CURRENT_VEHICLE_STATUS, vehicleInRange ? 1 : 0, 0);
        // arg1 is 1 when the vehicle is in range and 0 otherwise. A null serial leaves obj unset,
        // so (true, null) sends arg1 1 with no obj.
        if (unitSerialNumber != null) {
            msg.obj = unitSerialNumber;
        }
        try {
            mMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void notifyBeaconMangerStatusChanged(final boolean isStartNotification) {

        // Same queue-or-send pattern as the other methods; once bound, arg1 is 1 for a start
        // notification and 0 otherwise.
        if(!mBound){
            setListener(new Listener() {
                @Override
                public void onServiceBound() {
                    notifyBeaconMangerStatusChanged(isStartNotification);
                }
            });
            return;
        }
        // beacon manager switched on or off
        Message msg = Message.obtain(null,
                SharedConstants.MSG_BEACON_MANAGER_STATUS_CHANGED, isStartNotification ? 1 : 0, 0);
        try {
            mMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }



    /**
     * Receives the service's reply to a notification request and passes the Notification from obj
     * and the id from arg1 to the callback; any other what code is ignored.
     */
    private static class IncomingHandler extends Handler {
        private GetNotificationListener mCallback;
        private IncomingHandler(GetNotificationListener callback){
            mCallback = callback;
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // reply with the current notification
                case SharedConstants.MSG_GET_NOTIFICATION:
                    Notification notification = (Notification) msg.obj;
                    mCallback.onNotificationReceived(notification, msg.arg1);
                    break;
            }
        }
    }
    public void getCurrentForegroundNotification(GetNotificationListener callback){
        if(!mBound){
            setListener(new Listener() {
                @Override
                public void onServiceBound() {
                    getCurrentForegroundNotification(callback);
                }
            });
            return;
        }
        // request the current notification
        Message msg = Message.obtain(null,
                SharedConstants.MSG_GET_NOTIFICATION);
        // A fresh reply Messenger is made for each request, so each callback gets only its own
        // answer. The handler takes the Looper of the thread that creates it, so the caller needs
        // a thread with a Looper. Queued requests are replayed from onServiceConnected, which runs
        // on the main thread.
        msg.replyTo = new Messenger(new SDHelper.IncomingHandler(callback));
        try {
            mMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    public void sendCurrentMyVehicleBeacons(final List<SDBeacon> beacons) {
        if(!mBound){
            setListener(new Listener() {
                @Override
                public void onServiceBound() {
                    sendCurrentMyVehicleBeacons(beacons);
                }
            });
            return;
        }

        // current my vehicle beacons
        Message msg = Message.obtain(null,
                SharedConstants.MSG_SEND_MY_CAR_BEACON_UPDATE);
        // The list is sent directly as obj, unlike the JSON bundle strings used for incidents and
        // missing beacons.
        msg.obj = beacons;
        try {
            mMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Implemented by callers of getCurrentForegroundNotification; notificationID is the arg1 of
     * the service's reply.
     */
    public interface GetNotificationListener{
        void onNotificationReceived(Notification notification,int notificationID);
    }

    /**
     * One deferred send; each instance re-calls the method that created it.
     */
    private interface Listener{
        void onServiceBound();
    }
    // 1 = currently active, 2 = active today
    private int getCheckingModeInt(SCPBeaconManager.CheckingMode checkingMode) {
        // Any mode other than TODAY_ACTIVE maps to the currently-active code; a null mode throws
        // NullPointerException from the switch.
        switch (checkingMode) {
            case CURRENTLY_ACTIVE:
                return SharedConstants.CHECKING_MODE_CURRENTLY_ACTIVE;
            case TODAY_ACTIVE:
                return SharedConstants.CHECKING_MODE_TODAY_ACTIVE;
            default:
                return SharedConstants.CHECKING_MODE_CURRENTLY_ACTIVE;
        }
    }
}

/*
 * Gives the rest of the app a callback API over a Messenger-based service inside this app's own
 * package, binding to that service on demand. Each public request first checks mBound: if it is
 * false, the request stores itself as a Listener and starts a bind, and onServiceConnected later
 * re-runs every stored request. A bound request builds a Message from a request code, the int
 * args, obj and an optional Bundle. Its replyTo is a new IncomingHandler, which turns the reply
 * into a ServiceResponse for that request's callback. The activity operations chain requests: a
 * create or delete is followed by beacon saves, and an update saves beacons, renames if needed,
 * then adds.
 */
package com.veldevan.ibeacons.interaction;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.veldevan.common.SharedConstants;
import com.veldevan.common.models.AccessoryBeacon;
import com.veldevan.ibeacons.api.MultipleResponseListener;
import com.veldevan.ibeacons.api.ServiceCallback;
import com.veldevan.ibeacons.api.ServiceError;
import com.veldevan.ibeacons.api.ServiceResponse;
import com.veldevan.ibeacons.api.gson.ScpBeaconTypeAdapter;
import com.veldevan.ibeacons.api.gson.UserActivityTypeAdapter;
import com.veldevan.ibeacons.api.model.RecordingBeacon;
import com.veldevan.ibeacons.api.model.RenameActivityBody;
import com.veldevan.ibeacons.model.ActivityBeacon;
import com.veldevan.ibeacons.model.ScpBeacon;
import com.veldevan.ibeacons.model.UserActivity;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Helper class for the CCFramework service, handles binding and unbinding of the connection
 * and provide clean api for interaction
 */
public class CCHelper {

    /**
     * Client side of the service's Messenger; it stays null until onServiceConnected sets it.
     */
    private Messenger mService = null;

    private Context mContext;
    /**
     * True from onServiceConnected until a disconnect or unbindCCFramework; public requests send
     * directly only while it is true.
     */
    private boolean mBound;
    /**
     * True while a bind has been requested but not yet connected, so setListener does not start a
     * second bind for each queued call.
     */
    private boolean binds;
    /**
     * Requests made while unbound, in arrival order; created on first use and emptied once the
     * connection arrives.
     */
    private ArrayList<Listener> mListeners;

    public CCHelper(Context context) {
        mContext = context;
    }

    /**
     * The same instance is passed to bindService and unbindService, so both calls refer to one
     * connection.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.  We are communicating with the
            // service using a Messenger, so here we get a client-side
            // representation of that from the raw IBinder object.
            mService = new Messenger(service);
            mBound = true;
            binds = false;
            // Each stored listener calls its request method again, and because mBound is now true
            // that call sends the message instead of queuing.
            if(mListeners != null && mListeners.size() > 0) {
                for (Listener listener : mListeners) {
                    if(listener != null){
                        listener.onServiceBound();
                    }
                }
                // Cleared after the loop so a later connection does not replay requests that have
                // already been sent.
                mListeners.clear();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            mService = null;
            // Both flags are cleared, so the next unbound request goes through setListener and
            // calls bindCCFramework again.
            mBound = false;
            binds = false;
        }
    };

    /**
     * Starts a bind only when none is pending; further calls made while waiting just join the
     * list.
     */
    private void setListener(Listener listener) {
        if(!binds){
            bindCCFramework();
        }
        if(mListeners == null){
            mListeners = new ArrayList<>();
        }
        mListeners.add(listener);
    }

    /**
     * Receives the replies of the service and passes the result
     * back to the given callback
     */
    private static class IncomingHandler extends Handler {
        private ServiceCallback mServiceCallback;
        private Context mContext;

        /**
         * The no-argument Handler constructor attaches to the Looper of the thread that creates
         * it, so replies are handled on that thread.
         */
        private IncomingHandler(Context context, ServiceCallback serviceCallback) {
            super();
            mServiceCallback = serviceCallback;
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // Stays NO_ERROR on the success path and is otherwise derived from the error text in
            // the reply's Bundle.
            ServiceError serviceError;
            // arg1 == 1 marks a successful request
            if (msg.arg1 == 1) {
                serviceError = ServiceError.NO_ERROR;
                // For each known code, a non-null obj returns from inside the case; a null obj
                // breaks out of the switch to the generic callback at the end, with null data and
                // NO_ERROR.
                switch (msg.what) {
                    // beacons list
                    case SharedConstants.MSG_GET_BEACONS:
                        if (msg.obj != null) {
                            String resultText = String.valueOf(msg.obj);
                            // The TypeToken keeps the List<ScpBeacon> element type that erasure
                            // would drop, and the registered adapter handles each ScpBeacon.
                            Type typeOfBeaconsList = new TypeToken<List<ScpBeacon>>() {
                            }.getType();
                            GsonBuilder gsonBuilder = new GsonBuilder();
                            gsonBuilder.registerTypeAdapter(ScpBeacon.class, new ScpBeaconTypeAdapter());
                            Gson gson = gsonBuilder.create();
                            List<ScpBeacon> results = gson.fromJson(resultText, typeOfBeaconsList);
                            // Every beacon that comes back from this request is flagged as paired
                            // before it reaches the caller.
                            for (ScpBeacon result : results) {
                                result.paired = true;
                            }
                            if (mServiceCallback != null) {
                                // Like every reply here, the second ServiceResponse argument is
                                // true only when arg2 equals 1.
                                mServiceCallback.onResult(new ServiceResponse<List<ScpBeacon>>(results, msg.arg2 == 1, serviceError, null));
                            }
                            return;
                        }
                        break;
                    // user activities list
                    case SharedConstants.MSG_GET_USER_ACTIVITIES:
                        if (msg.obj != null) {
                            String resultText = String.valueOf(msg.obj);
                            Type typeOfActivitiesList = new TypeToken<List<UserActivity>>() {
                            }.getType();
                            GsonBuilder gsonBuilder = new GsonBuilder();
                            gsonBuilder.registerTypeAdapter(UserActivity.class, new UserActivityTypeAdapter());
                            Gson gson = gsonBuilder.create();
                            List<UserActivity> results = gson.fromJson(resultText, typeOfActivitiesList);
                            if (mServiceCallback != null) {
                                mServiceCallback.onResult(new ServiceResponse<List<UserActivity>>(results, msg.arg2 == 1, serviceError, null));
                            }
                            return;
                        }
                        break;
                    // recording beacon
                    case SharedConstants.MSG_GET_RECORDING_BEACON:
                        if (msg.obj != null) {
                            String resultText = String.valueOf(msg.obj);
                            // A RecordingBeacon is parsed with plain Gson, without a custom
                            // adapter, unlike the list replies.
                            Type typeOfRecordingBeacon = new TypeToken<RecordingBeacon>() {
                            }.getType();
                            Gson gson = new Gson();
                            RecordingBeacon result = gson.fromJson(resultText, typeOfRecordingBeacon);
                            if (mServiceCallback != null) {
                                mServiceCallback.onResult(new ServiceResponse<RecordingBeacon>(result, msg.arg2 == 1, serviceError, null));
                            }
                            return;
                        }
                        break;
                    // save beacon
                    case SharedConstants.MSG_SAVE_BEACON:
                        // Write replies carry no data: obj only has to be non-null, and the
                        // callback gets null data.
                        if (msg.obj != null) {
                            if (mServiceCallback != null) {
                                mServiceCallback.onResult(new ServiceResponse<Void>(null, msg.arg2 == 1, serviceError, null));
                            }
                            return;
                        }
                        break;
                    // remove beacon
                    case SharedConstants.MSG_REMOVE_BEACON:
                        if (msg.obj != null) {
                            if (mServiceCallback != null) {
                                mServiceCallback.onResult(new ServiceResponse<Void>(null, msg.arg2 == 1, serviceError, null));
                            }
                            return;
                        }
                        break;
                    // remove recording beacon
                    case SharedConstants.MSG_REMOVE_RECORDING_BEACON:
                        if (msg.obj != null) {
                            if (mServiceCallback != null) {
                                mServiceCallback.onResult(new ServiceResponse<Void>(null, msg.arg2 == 1, serviceError, null));
                            }
                            return;
                        }
                        break;
                    // set recording beacon
                    case SharedConstants.MSG_SET_RECORDING_BEACON:
                        if (msg.obj != null) {
                            if (mServiceCallback != null) {
                                mServiceCallback.onResult(new ServiceResponse<Void>(null, msg.arg2 == 1, serviceError, null));
                            }
                            return;
                        }
                        break;
                    // create user activity
                    case SharedConstants.MSG_ADD_USER_ACTIVITY:
                        if (msg.obj != null) {
                            if (mServiceCallback != null) {
                                mServiceCallback.onResult(new ServiceResponse<Void>(null, msg.arg2 == 1, serviceError, null));
                            }
                            return;
                        }
                        break;
                    // delete user activity
                    case SharedConstants.MSG_REMOVE_USER_ACTIVITY:
                        if (msg.obj != null) {
                            if (mServiceCallback != null) {
                                mServiceCallback.onResult(new ServiceResponse<Void>(null, msg.arg2 == 1, serviceError, null));
                            }
                            return;
                        }
                        break;
                    // rename user activity
                    case SharedConstants.MSG_RENAME_USER_ACTIVITY:
                        if (msg.obj != null) {
                            if (mServiceCallback != null) {
                                mServiceCallback.onResult(new ServiceResponse<Void>(null, msg.arg2 == 1, serviceError, null));
                            }
                            return;
                        }
                        break;
                    // battery status
                    case SharedConstants.MSG_UPDATE_BEACON_BATTERY_STATUS:
                    // update beacon firmware
                    case SharedConstants.MSG_UPDATE_BEACON_FIRMWARE:
                        // This branch is reached for both the battery status code and the firmware
                        // code, because the two case labels fall through to it.
                        if (msg.obj != null) {
                            if (mServiceCallback != null) {
                                mServiceCallback.onResult(new ServiceResponse<Void>(null, msg.arg2 == 1, serviceError, null));
                            }
                            return;
                        }
                        break;
                    // Unknown codes go to the base Handler and return, so the callback is not
                    // invoked for them.
                    default:
                        super.handleMessage(msg);
                        return;
                }
            } else {
                // Failure path: any arg1 other than 1 reads the error text from the reply Bundle
                // and maps it to a ServiceError through the context.
                Bundle bundle = msg.getData();
                String errorMessage = bundle.getString("MSG_ERROR_MESSAGE_FROM_CODE");
                serviceError = ServiceError.getServiceErrorFromErrorMessage(mContext, errorMessage);
            }
            // Reached both by failures and by success codes whose obj was null.
            if (mServiceCallback != null) {
                mServiceCallback.onResult(new ServiceResponse<>(null, msg.arg2 == 1, serviceError, null));
            }
        }
    }

    /**
     * Uses an explicit Intent naming the service class within this package; BIND_AUTO_CREATE
     * creates the service if it is not already running.
     */
    public void bindCCFramework(){
        //The service runs in this app's own package
        final String APP_PACKAGE = mContext.getPackageName();

        Intent intent = new Intent();
        intent.setClassName(APP_PACKAGE, "com.veldevan.portalapiclient.interaction.CCFrameworkService");
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // The flag is set right after the request, before any connection arrives, so queued calls
        // do not trigger further binds.
        binds = true;
    }

    public void unbindCCFramework(){
        // Does nothing unless connected or a bind is pending. mService is left as it is.
        if (mBound || binds) {
            mContext.unbindService(mConnection);
            mBound = false;
            binds = false;
        }
    }

    private interface Listener {
        void onServiceBound();
    }

    /**
     * Every public request begins with this pattern: when unbound, it queues a Listener that calls
     * the same method with the same arguments.
     */
    public void getBeacons(final ServiceCallback<ServiceResponse<List<ScpBeacon>>> serviceCallback) {

        if (!mBound) {
            setListener(new Listener() {
                @Override
                public void onServiceBound() {
                    getBeacons(serviceCallback);
                }
            });
            return;
        }

        // No payload is sent; both args are 0.
        Message msg = Message.obtain(null, SharedConstants.MSG_GET_BEACONS, 0, 0);
        // A fresh handler per request ties the reply to this call's callback, so several requests
        // can be in flight at once.
        msg.replyTo = new Messenger(new IncomingHandler(mContext, serviceCallback));
        try {
            mService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The beacon's identity goes in the args and obj, and its full JSON goes in the Bundle.
     */
    public void saveBeacon(final ScpBeacon beacon, final ServiceCallback<ServiceResponse<Void>> serviceCallback) {
        if (!mBound) {
            setListener(new Listener() {
                @Override
                public void onServiceBound() {
                    saveBeacon(beacon, serviceCallback);
                }
            });
            return;
        }
        // arg1 carries majorId, arg2 carries minorId and obj carries UUId; the remove,
        // set-recording and battery requests use the same layout.
        Message saveBeaconRequest = Message.obtain(null, SharedConstants.MSG_SAVE_BEACON, beacon.majorId, beacon.minorId, beacon.UUId);
        saveBeaconRequest.replyTo = new Messenger(new IncomingHandler(mContext, serviceCallback));

        // Serialises with the same ScpBeaconTypeAdapter that getBeacons uses to parse, so the
        // service receives the same JSON shape.
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(ScpBeacon.class, new ScpBeaconTypeAdapter());
        Gson gson = builder.create();

        Bundle data = new Bundle();
        data.putString("MSG_BEACON_OBJECT_KEY", gson.toJson(beacon));
        saveBeaconRequest.setData(data);

        try {
            mService.send(saveBeaconRequest);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only major, minor and UUId, with no Bundle.
     */
    public void removeBeacon(final ScpBeacon beacon, final ServiceCallback<ServiceResponse<Void>> serviceCallback) {
        if (!mBound) {
            setListener(new Listener() {
                @Override
                public void onServiceBound() {
                    removeBeacon(beacon, serviceCallback);
                }
            });
            return;
        }
        Message removeBeaconRequest = Message.obtain(null, SharedConstants.MSG_REMOVE_BEACON, beacon.majorId, beacon.minorId, beacon.UUId);
        removeBeaconRequest.replyTo = new Messenger(new IncomingHandler(mContext, serviceCallback));
        try {
            mService.send(removeBeaconRequest);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * No bound check and no queuing here, so the service must already be connected when this is
     * called. IncomingHandler handles code 30 like the other write operations.
     */
    public void updateBeaconFirmware(AccessoryBeacon accessoryBeacon, final ServiceCallback<ServiceResponse<Void>> serviceCallback){
        // Both args are 0; the accessory travels only as JSON in obj.
        Message fwMessage = Message.obtain(null, SharedConstants.MSG_UPDATE_BEACON_FIRMWARE, 0,0);
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        // Uses plain Gson with no registered adapter.
        fwMessage.obj = gson.toJson(accessoryBeacon);
        fwMessage.replyTo = new Messenger(new IncomingHandler(mContext, serviceCallback));
        try{
            mService.send(fwMessage);
        } catch (RemoteException e){
            e.printStackTrace();
        }
    }

    /**
     * The subscription id travels in arg1, with arg2 fixed at 0.
     */
    public void getRecordingBeacon(final int subscription, final ServiceCallback<ServiceResponse<RecordingBeacon>> serviceCallback) {
        if (!mBound) {
            setListener(new Listener() {
                @Override
                public void onServiceBound() {
                    getRecordingBeacon(subscription, serviceCallback);
                }
            });
            return;
        }
        Message msg = Message.obtain(null, SharedConstants.MSG_GET_RECORDING_BEACON, subscription, 0);
        msg.replyTo = new Messenger(new IncomingHandler(mContext, serviceCallback));
        try {
            mService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both public overloads reduce their beacon type to UUId, majorId and minorId, then call the
     * shared private method.
     */
    public void removeRecordingBeacon(final int subscription, ScpBeacon beacon, final ServiceCallback<ServiceResponse<Void>> serviceCallback) {
        removeRecordingBeacon(subscription, beacon.UUId, beacon.majorId, beacon.minorId, serviceCallback);
    }

    public void removeRecordingBeacon(final int subscription, RecordingBeacon beacon, final ServiceCallback<ServiceResponse<Void>> serviceCallback) {
        removeRecordingBeacon(subscription, beacon.getuUId(), beacon.getMajorId(), beacon.getMinorId(), serviceCallback);
    }

    /**
     * Takes a raw ServiceCallback, so either public overload can pass its typed callback.
     */
    private void removeRecordingBeacon(final int subscription, final String UUId, final int majorId, final int minorId, final ServiceCallback serviceCallback) {
        if (!mBound) {
            setListener(new Listener() {
                @Override
                public void onServiceBound() {
                    removeRecordingBeacon(subscription, UUId, majorId, minorId, serviceCallback);
                }
            });
            return;
        }
        Message removeRecordingRequest = Message.obtain(null, SharedConstants.MSG_REMOVE_RECORDING_BEACON, majorId, minorId, UUId);
        removeRecordingRequest.replyTo = new Messenger(new IncomingHandler(mContext, serviceCallback));

        Bundle data = new Bundle();
        // Unlike getRecordingBeacon, the subscription goes in the Bundle, because the args are
        // already used for major and minor.
        data.putInt("MSG_SUBSCRIPTION_ID_KEY", subscription);
        removeRecordingRequest.setData(data);

        try {
            mService.send(removeRecordingRequest);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same layout as the removal request: beacon identity in args and obj, subscription in the
     * Bundle.
     */
    public void setRecordingBeacon(final int subscription, final ScpBeacon beacon, final ServiceCallback serviceCallback) {
        if (!mBound) {
            setListener(new Listener() {
                @Override
                public void onServiceBound() {
                    setRecordingBeacon(subscription, beacon, serviceCallback);
                }
            });
            return;
        }
        Message recordingRequest = Message.obtain(null, SharedConstants.MSG_SET_RECORDING_BEACON, beacon.majorId, beacon.minorId, beacon.UUId);
        recordingRequest.replyTo = new Messenger(new IncomingHandler(mContext, serviceCallback));

        Bundle data = new Bundle();
        data.putInt("MSG_SUBSCRIPTION_ID_KEY", subscription);
        recordingRequest.setData(data);
        try {
            mService.send(recordingRequest);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get all the user activities
     * @param serviceCallback : onResult, a List<UserActivity> object is sent back
     */
    public void getUserActivities(final ServiceCallback<ServiceResponse<List<UserActivity>>> serviceCallback) {
        if (!mBound) {
            setListener(new Listener() {
                @Override
                public void onServiceBound() {
                    getUserActivities(serviceCallback);
                }
            });
            return;
        }

        // Both args are 0; the reply JSON is parsed with UserActivityTypeAdapter in
        // IncomingHandler.
        Message msg = Message.obtain(null, SharedConstants.MSG_GET_USER_ACTIVITIES, 0, 0);
        msg.replyTo = new Messenger(new IncomingHandler(mContext, serviceCallback));
        try {
            mService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requesting creating user activity, if it goes successfully, the beacons of the activity are saved
     * @param activity : {@link UserActivity}
     * @param serviceCallback : onResult
     */
    public void addUserActivity(final UserActivity activity, final ServiceCallback<ServiceResponse<Void>> serviceCallback) {
        // serviceCallback must not be null, because the listener below and the reply's else branch
        // call it without a check.
        if (!mBound) {
            setListener(new Listener() {
                @Override
                public void onServiceBound() {
                    addUserActivity(activity, serviceCallback);
                }
            });
            return;
        }

        // Each beacon save below gets its callback from listen() on this one listener, whose
        // success and error paths both pass the response to serviceCallback.
        final MultipleResponseListener updateBeaconListener = new MultipleResponseListener() {
            @Override
            public void onSuccess(ServiceResponse data) {
                serviceCallback.onResult(data);
            }

            @Override
            public void onError(ServiceResponse reason) {
                serviceCallback.onResult(reason);
            }
        };

        //Request creating activity
        Message addActivityRequest = Message.obtain(null, SharedConstants.MSG_ADD_USER_ACTIVITY, 0, 0);
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(UserActivity.class, new UserActivityTypeAdapter());
        Gson gson = builder.create();
        // The activity is serialised with UserActivityTypeAdapter, the adapter used to parse
        // activity lists.
        addActivityRequest.obj = gson.toJson(activity);

        // The wrapper runs before serviceCallback, so beacon saves can follow a successful create.
        addActivityRequest.replyTo = new Messenger(new IncomingHandler(mContext, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse data) {
                // When creation fails, or there are no beacons to save, the create reply goes
                // straight to the caller.
                if (data.isSuccessful() && activity.activityBeacons != null && !activity.activityBeacons.isEmpty()) {
                    for (ActivityBeacon activityBeacon : activity.activityBeacons) {
                        if (activityBeacon.beacon != null) {
                            // Entries without a beacon are skipped, and each save is a separate
                            // request to the service.
                            saveBeacon(activityBeacon.beacon, updateBeaconListener.<ServiceResponse<Void>>listen());
                        }
                    }
                } else {
                    serviceCallback.onResult(data);
                }
            }
        }));
        try {
            mService.send(addActivityRequest);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * If not bound, the call queues itself like the other public calls. unlinkedBeacons must not
     * be null because size() is called on it.
     */
    public void removeUserActivity(UserActivity activity, List<ScpBeacon> unlinkedBeacons, final ServiceCallback<ServiceResponse<Void>> serviceCallback) {
        if (!mBound) {
            setListener(new Listener() {
                @Override
                public void onServiceBound() {
                    removeUserActivity(activity, unlinkedBeacons, serviceCallback);
                }
            });
            return;
        }
        final MultipleResponseListener updateBeaconListener = new MultipleResponseListener() {
            @Override
            public void onSuccess(ServiceResponse data) {
                serviceCallback.onResult(data);
            }

            @Override
            public void onError(ServiceResponse reason) {
                serviceCallback.onResult(reason);
            }
        };

        // The delete request identifies the activity only by its name, sent as obj.
        Message deleteRequest = Message.obtain(null, SharedConstants.MSG_REMOVE_USER_ACTIVITY, 0, 0);
        deleteRequest.obj = activity.name;

        deleteRequest.replyTo = new Messenger(new IncomingHandler(mContext, new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse data) {
                // On success, each unlinked beacon is saved again; an empty list, or a failure,
                // passes the delete reply straight through.
                if (data.isSuccessful() && unlinkedBeacons.size() > 0) {
                    for (ScpBeacon unlinkedBeacon : unlinkedBeacons) {
                        saveBeacon(unlinkedBeacon, updateBeaconListener.<ServiceResponse<Void>>listen());
                    }
                } else {
                    serviceCallback.onResult(data);
                }
            }
        }));

        try {
            mService.send(deleteRequest);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * This method does no bound check of its own; the saveBeacon, renameUserActivity and
     * addUserActivity calls it triggers each queue themselves if unbound. savedBeacons must not be
     * null.
     */
    public void updateUserActivity(final UserActivity activity, final String oldName, List<ScpBeacon> savedBeacons, final ServiceCallback<ServiceResponse<Void>> callback) {
        // Success continues to the rename/add step and an error ends the chain with that response,
        // so the activity is changed only after the beacon saves.
        final MultipleResponseListener updateBeaconListener = new MultipleResponseListener() {
            @Override
            public void onSuccess(ServiceResponse data) {
                renameAndUpdateUserActivity(activity, oldName, callback);
            }

            @Override
            public void onError(ServiceResponse reason) {
                callback.onResult(reason);
            }
        };

        // With at least one beacon, the rename/add step starts from the listener; with none, it
        // starts at once.
        if (savedBeacons.size() > 0) {
            for (ScpBeacon savedBeacon : savedBeacons) {
                saveBeacon(savedBeacon, updateBeaconListener.<ServiceResponse<Void>>listen());
            }
        } else {
            renameAndUpdateUserActivity(activity, oldName, callback);
        }
    }

    /**
     * activity.name must not be null because equals is called on it.
     */
    private void renameAndUpdateUserActivity(final UserActivity activity, final String oldName, final ServiceCallback<ServiceResponse<Void>> callback) {
        // Example: oldName "Walk" and activity.name "Run" first rename Walk to Run, then add the
        // activity; if both names are "Walk", only the add is sent.
        if (!activity.name.equals(oldName)) {
            renameUserActivity(activity.name, oldName, new ServiceCallback<ServiceResponse<Void>>() {
                @Override
                public void onResult(ServiceResponse data) {
                    if (data.isSuccessful()) {
                        // The update is saved by sending the whole activity through the create
                        // request under its current name.
                        addUserActivity(activity, callback);
                    } else {
                        callback.onResult(data);
                    }
                }
            });
        } else {
            addUserActivity(activity, callback);
        }
    }

    /**
     * If not bound, the call queues itself like the public calls. Callers reach this only through
     * updateUserActivity, and that path does not guarantee a connection.
     */
    private void renameUserActivity(String input, String oldName, ServiceCallback<ServiceResponse<Void>> serviceCallback) {
        if (!mBound) {
            setListener(new Listener() {
                @Override
                public void onServiceBound() {
                    renameUserActivity(input, oldName, serviceCallback);
                }
            });
            return;
        }
        //Message data holder
        RenameActivityBody renameBody = new RenameActivityBody();
        //Update name
        renameBody.newName = input;
        renameBody.oldName = oldName;

        //Pass the update request to the service
        Message renameActivity = Message.obtain(null, SharedConstants.MSG_RENAME_USER_ACTIVITY, 0, 0);
        Gson gson = new Gson();
        // The JSON object holds newName and oldName, and it is sent as obj with both args at 0.
        renameActivity.obj = gson.toJson(renameBody);
        renameActivity.replyTo = new Messenger(new IncomingHandler(mContext, serviceCallback));

        try {
            mService.send(renameActivity);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void updateBeaconBatteryStatus(final ScpBeacon beacon, final ServiceCallback<ServiceResponse<Void>> serviceCallback) {
        if (!mBound) {
            setListener(new Listener() {
                @Override
                public void onServiceBound() {
                    updateBeaconBatteryStatus(beacon, serviceCallback);
                }
            });
            return;
        }
        // Add all information
        Map<String, String> lastStatus = new HashMap<String, String>();
        // The voltage is stored as text via String.valueOf, so the JSON map holds only strings.
        lastStatus.put("Value", String.valueOf(beacon.batteryVoltage));
        // Uses the device's default time zone. Z writes the offset without a colon, for
        // example +0200.
        String lastReportedOn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date());
        lastStatus.put("ReportedOn", lastReportedOn);

        Gson gson = new Gson();
        // Same identity layout as saveBeacon: majorId, minorId and UUId.
        Message batteryStatusMsg = Message.obtain(null, SharedConstants.MSG_UPDATE_BEACON_BATTERY_STATUS, beacon.majorId, beacon.minorId, beacon.UUId);
        //Pass the update request to the service
        batteryStatusMsg.replyTo = new Messenger(new IncomingHandler(mContext, serviceCallback));
        Bundle data = new Bundle();
        data.putString("MSG_BATTERY_STATUS_KEY", gson.toJson(lastStatus));
        // The same timestamp is sent twice: inside the status JSON and under its own key.
        data.putString("MSG_BATTERY_STATUS_REPORTED_ON_KEY", lastReportedOn);
        batteryStatusMsg.setData(data);

        try {
            mService.send(batteryStatusMsg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}

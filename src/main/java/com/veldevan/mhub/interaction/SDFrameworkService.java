package com.veldevan.mhub.interaction;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.veldevan.mhub.app.SCPSmartDriveManager;

import timber.log.Timber;

/**
 * Bound service of the trip-recording SDK that the beacons framework and the portal client reach
 * by name (their SDHelper): 5 selected vehicle (obj unit serial number), 6 foreground
 * notification request (answered with what 6, arg1 the id, obj the notification); the beacon
 * reports 1-4 and 7-11 go to the bound iBHelper, i.e. to RecordTripService.
 */
public class SDFrameworkService extends Service {

    private static final int MSG_SELECT_SMARTDRIVE_VEHICLE = 5;

    private Messenger mMessenger;

    private static class IncomingHandler extends Handler {
        private final Context mContext;

        private IncomingHandler(Context context) {
            super(Looper.getMainLooper());
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SELECT_SMARTDRIVE_VEHICLE:
                    SCPSmartDriveManager.getInstance(mContext).setLastSelectedUnitSerialNumber((String) msg.obj);
                    break;
                case iBHelper.MSG_FOREGROUND_NOTIFICATION:
                    iBHelper.replyForegroundNotification(msg);
                    break;
                default:
                    iBHelper helper = iBHelper.getActive();
                    if (helper == null || !helper.dispatch(msg)) {
                        Timber.i("SDFrameworkService: message %s not handled", msg.what);
                        super.handleMessage(msg);
                    }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMessenger = new Messenger(new IncomingHandler(getApplicationContext()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }
}

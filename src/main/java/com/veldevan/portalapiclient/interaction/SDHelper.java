package com.veldevan.portalapiclient.interaction;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.veldevan.portalapiclient.models.InsuredVehicle;

import java.util.ArrayList;

/**
 * Helper class for communicating with the SD Framework.
 * <p>
 * Instantiate by passing in a Context, this class will bind to the SDFramework's service.
 * Requests made before the service is bound are queued and sent once the binding is established.
 */
public class SDHelper {
    /**
     * Request code that the SD Framework service handles; it must match the value there.
     */
    private static final int MSG_SELECT_SMARTDRIVE_VEHICLE = 5;

    private Context mContext;
    private boolean mBound;
    private Messenger mMessenger;

    /**
     * Deferred requests. onServiceConnected runs them once, in the order added, and then clears
     * the list.
     */
    private ArrayList<Listener> mListeners;

    private interface Listener {
        void onServiceBound();
    }

    private void setListener(Listener l) {
        if (mListeners == null) {
            mListeners = new ArrayList<>();
        }
        mListeners.add(l);
    }

    /**
     * Simple constructor that will immediate bind the framework service.
     *
     * @param context That is handling the binding.
     */
    public SDHelper(Context context) {
        mContext = context;
        mBound = false;
        // Binding completes asynchronously, so mBound stays false until onServiceConnected runs.
        bindSDFramework();
    }

    /**
     * Binds the SD Framework service
     */
    private void bindSDFramework() {
        String packageName = mContext.getPackageName();
        Intent intent = new Intent();
        // The service class is looked up in the caller's own package, so it must be declared in
        // the same app.
        intent.setClassName(packageName, "com.veldevan.mhub.interaction.SDFrameworkService");
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds the SD Framework service.
     * Does <b>not</b> remove any pending requests.
     */
    private void unbindSDFramework() {
        if (mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
        }
    }

    /**
     * Implements {@link android.content.ServiceConnection} interface to handle
     * connection to the SD Framework service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mMessenger = new Messenger(service);
            mBound = true;

            if (mListeners != null && mListeners.size() > 0) {
                // notify all interested pending requests
                for (Listener l : mListeners) {
                    if (l != null) {
                        l.onServiceBound();
                    }
                }
                // Cleared after the loop, so each queued listener is offered only one connection.
                mListeners.clear();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // After a disconnect, requests queue again instead of sending, until a new connection
            // arrives.
            mMessenger = null;
            mBound = false;
        }
    };

    /**
     * Sends the selected vehicle's unit serial number to the SD Framework service and then unbinds it.
     *
     * @param insuredVehicle The {@link InsuredVehicle} object that was selected.
     */
    public void smartDriveVehicleSelected(final InsuredVehicle insuredVehicle) {
        // While unbound, the call is queued and later replayed with the same vehicle once
        // connected.
        if (!mBound) {
            setListener(new Listener() {
                @Override
                public void onServiceBound() {
                    smartDriveVehicleSelected(insuredVehicle);
                }
            });
            return;
        }

        Message msg = Message.obtain(null, MSG_SELECT_SMARTDRIVE_VEHICLE);

        // insuredVehicle must be non-null. The serial number is the only payload, and no replyTo
        // is set, so no answer is expected.
        msg.obj = insuredVehicle.getUnitSerialNumber();

        try {
            mMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Unbinding after one send means later calls on this instance only queue, because nothing
        // binds again.
        unbindSDFramework();
    }
}

/*
 * Sends log entries through a bound Messenger to a log service in the same application package.
 * bindLogFramework starts the binding, and the ServiceConnection callback later fills in mService
 * and sets mBound. sendLogEntry wraps the group, body and date in a LogParameters carried by a
 * Message, and unbindLogFramework releases the binding. Entries are dropped, not queued, while the
 * service is not connected, so anything sent between the bind and the connection callback is lost.
 */
package com.veldevan.common.interaction;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.veldevan.common.SharedConstants;
import com.veldevan.common.models.LogParameters;

import java.util.Date;

public class LogHelper {
    private Messenger mService = null;
    private Context mContext;
    /**
     * True only between onServiceConnected and a disconnect or unbind. It is the only check
     * sendLogEntry makes.
     */
    private boolean mBound;
    /**
     * Set as soon as bindService is called, before any connection exists, so a bind that never
     * connected is still unbound.
     */
    private boolean mBindRequested;

    public LogHelper(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Establish connection with the service.
     */
    public void bindLogFramework() {
        if(mContext != null) {
            String packageName = mContext.getPackageName();
            Intent intent = new Intent();
            // The service is addressed by its explicit class name inside the caller's own package.
            intent.setClassName(packageName, "com.veldevan.log.interaction.LogFrameworkService");
            mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            mBindRequested = true;
        }
    }

    /**
     * Detach our existing connection.
     */
    public void unbindLogFramework() {
        // Unbinds whenever a bind was requested, whether or not the service is connected.
        if (mBindRequested && mContext != null) {
            mContext.unbindService(mConnection);
            mBindRequested = false;
            mBound = false;
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wraps the service's binder so that Message objects can be sent to it.
            mService = new Messenger(service);
            mBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            mBound = false;
        }
    };

    public void sendLogEntry(String group, String body) {
        // Stamps the entry with the current time at the moment of the call.
        sendLogEntry(group, body, new Date());
    }

    public void sendLogEntry(String group, String body, Date date){
        if(!mBound) return;
        LogParameters parameters = new LogParameters();
        parameters.setGroup(group);
        parameters.setBody(body);
        parameters.setDate(date);
        // Message.obtain takes a Message from the shared pool. Its what field is MSG_LOG_ENTRY and
        // both int arguments are zero.
        Message message = Message.obtain(null, SharedConstants.MSG_LOG_ENTRY, 0, 0);
        message.obj = parameters;
        try {
            mService.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}

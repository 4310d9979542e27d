/*
 * Starts the notification service whenever the daily alarm broadcast arrives, as a foreground
 * service on Android O and later.
 */
package com.veldevan.mhub.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class NotificationAlarmReceiver extends BroadcastReceiver {

    /**
     * Shared with the scheduler, so that setting and cancelling the alarm build matching pending
     * intents.
     */
    public static final int REQUEST_CODE = 10002;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, NotificationService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, service);
        } else {
            context.startService(service);
        }
    }
}

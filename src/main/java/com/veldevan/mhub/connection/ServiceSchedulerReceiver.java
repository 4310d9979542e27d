/*
 * Handles a broadcast, logged as boot completed, by starting trip recording unless the app is set
 * to start it itself or autostart is off. It then registers the daily notification alarm.
 * scheduleAlarms and cancelAlarms build the same pending intent for NotificationAlarmReceiver, so
 * one undoes the other.
 */
package com.veldevan.mhub.connection;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.veldevan.mhub.app.SCPSmartDriveManager;

import java.util.Calendar;

import timber.log.Timber;

public class ServiceSchedulerReceiver extends BroadcastReceiver {

    public static final String TAG = "ServiceSchedulerReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.i("BOOT_COMPLETED broadcast received: " + intent.getAction());

        // start RecordTripService
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                context.getApplicationContext());
        boolean serviceStartsFromApp =
                prefs.getBoolean("com.veldevan.SERVICE_STARTS_FROM_APP_PREF", false);
        // Autostart defaults to on, so recording starts unless it has been turned off or the
        // app-start flag is set.
        if (!serviceStartsFromApp
                && prefs.getBoolean("Autostart", true))
            SCPSmartDriveManager.getInstance(
                            context.getApplicationContext())
                    .runRecordTripService();

        // Set the notifications service to run daily
        scheduleAlarms(context);
    }

    public static void scheduleAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NotificationAlarmReceiver.class);
        PendingIntent alarmIntent;
        // FLAG_UPDATE_CURRENT with the fixed request code reuses one pending intent, so scheduling
        // again replaces the existing alarm instead of adding a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            alarmIntent = PendingIntent.getBroadcast(context, NotificationAlarmReceiver.REQUEST_CODE, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            alarmIntent = PendingIntent.getBroadcast(context, NotificationAlarmReceiver.REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Targets 10:00 today in the device time zone. If this is called later, say at 14:30, the
        // start time has already passed and AlarmManager delivers the first alarm soon after, then
        // roughly daily.
        Calendar alarmStartTime = Calendar.getInstance();
        alarmStartTime.set(Calendar.HOUR_OF_DAY, 10);
        alarmStartTime.set(Calendar.MINUTE, 0);
        alarmStartTime.set(Calendar.SECOND, 0);

        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                alarmStartTime.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY,
                alarmIntent);
    }

    public static void cancelAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NotificationAlarmReceiver.class);
        PendingIntent alarmIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            alarmIntent = PendingIntent.getBroadcast(context, NotificationAlarmReceiver.REQUEST_CODE, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            alarmIntent = PendingIntent.getBroadcast(context, NotificationAlarmReceiver.REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Cancellation matches an equal pending intent, so the intent and request code here must
        // stay identical to those in scheduleAlarms.
        alarmManager.cancel(alarmIntent);
    }
}

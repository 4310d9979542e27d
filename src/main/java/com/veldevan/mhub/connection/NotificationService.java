/*
 * Runs once per alarm as an IntentService. It shows a foreground notice and opens the database
 * helper. If the preference allows, it then checks the last finished trip to show, repeat or clear
 * a reminder about unsent trips. onHandleIntent runs on a worker thread, so posting and clearing
 * notifications are handed to the main looper. mNotificationUtil is set here before any of those
 * runnables are posted, and the helper obtained here is released in onDestroy.
 */
package com.veldevan.mhub.connection;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.veldevan.common.utils.NotificationUtil;
import com.veldevan.mhub.R;
import com.veldevan.mhub.app.SCPSmartDriveManager;
import com.veldevan.mhub.dal.SDDatabaseHelper;
import com.veldevan.mhub.models.Trip;
import com.veldevan.mhub.utils.PrefUtil;

import java.util.List;

import org.joda.time.DateTime;

public class NotificationService extends IntentService {
    public static final String TAG = "NotificationService";
    private static final int NOTIFICATION_SERVICE_ID = 10107;


    private SDDatabaseHelper mDbHelper;
    private NotificationUtil mNotificationUtil;

    /**
     * A fixed id for the unsent-trip reminder, so a new reminder replaces the previous one and
     * clearing removes it.
     */
    private static final int OLD_EVENTS_NOTIFICATION_REF = 7003;

    public NotificationService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mNotificationUtil = new NotificationUtil(this);
        NotificationCompat.Builder notificationBuilder = mNotificationUtil.getNotification(getString(R.string.app_name_sd),
                getString(R.string.notification_service_run),
                R.drawable.ic_notification);
        // When started through startForegroundService on Android O and later, the service has to
        // enter the foreground promptly, so this comes before the database work.
        startForeground(NOTIFICATION_SERVICE_ID, notificationBuilder.build());
        mDbHelper = getHelper();

        PrefUtil mCache = new PrefUtil(this);

        if(mCache.getCheckForOldTrips()) checkForOldTrips();

        // Passing true also removes the foreground notice once the check is done.
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        // Each helper obtained through OpenHelperManager is matched by one release. The null check
        // skips the release when onHandleIntent never ran.
        if (mDbHelper != null) {
            OpenHelperManager.releaseHelper();
            mDbHelper = null;
        }
        super.onDestroy();
    }

    private void showNotification(String text) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {

                String title = SCPSmartDriveManager.getInstance(NotificationService.this).getAppName();
                String message = text;

                Intent notificationIntent = new Intent("com.veldevan.mhub.intent.action.launch");
                int requestCode = 0;
                PendingIntent contentIntent;

                // Android R and later get an immutable pending intent. Earlier versions pass no
                // flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    contentIntent = PendingIntent.getActivity(NotificationService.this, requestCode, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                else
                    contentIntent = PendingIntent.getActivity(NotificationService.this, requestCode, notificationIntent, 0);

                NotificationCompat.Builder notification = mNotificationUtil.getNotification(title,
                        message, android.R.drawable.ic_dialog_alert)
                        .setContentIntent(contentIntent)
                        .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION);
                mNotificationUtil.notify(NotificationService.OLD_EVENTS_NOTIFICATION_REF, notification);
            }
        });
    }

    private void cancelNotification() {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                mNotificationUtil.clearNotifications(NotificationService.OLD_EVENTS_NOTIFICATION_REF);
            }
        });
    }

    /**
     * The last trip in the list decides the outcome. If it started eight days ago, the reminder is
     * shown on every run. If it started three days ago, the two-day reminder is shown only while
     * the UnsentTripNotificationShown flag is unset, and showing it sets the flag. If it started
     * yesterday, or the list is empty, the reminder is cleared.
     */
    private void checkForOldTrips() {
        List<Trip> unsentTrips = mDbHelper.getAllFinishedTrips();
        if (unsentTrips != null
                && unsentTrips.size() > 0
                && unsentTrips.get(unsentTrips.size() - 1) != null
                && unsentTrips.get(unsentTrips.size() - 1).tripStart != null) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            DateTime oldestTripTime = unsentTrips.get(unsentTrips.size() - 1).tripStart.startTime;
            if (oldestTripTime.isBefore(DateTime.now().minusWeeks(1))) {
                showNotification(getString(R.string.notification_old_trips));
            } else if (oldestTripTime.isBefore(DateTime.now().minusDays(2))) {
                if (!prefs.getBoolean("UnsentTripNotificationShown", false)) {
                    showNotification(getString(R.string.notification_old_trips_two_days));
                    prefs.edit().putBoolean("UnsentTripNotificationShown", true).apply();
                }
            } else {
                cancelNotification();
            }
        } else {
            cancelNotification();
        }
    }

    private SDDatabaseHelper getHelper() {
        // Lazily obtains one helper per service instance, paired with the release in onDestroy.
        if (mDbHelper == null) {
            mDbHelper = OpenHelperManager.getHelper(this, SDDatabaseHelper.class);
        }
        return mDbHelper;
    }

}

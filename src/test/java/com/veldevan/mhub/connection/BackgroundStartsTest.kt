/*
 * Robolectric tests that reach the app's background entry points by sending intents to the
 * application: the boot broadcast, the trip service, an activity-recognition result and a
 * current-trip broadcast. Each test then inspects what the shadows recorded, such as scheduled
 * alarms, started services, posted notifications, started activities and enqueued work. TripDrive
 * prepares the VM once per class. Each test then logs in, grants the notification permission and
 * runs the SmartDrive check before acting. Because Robolectric only records service starts, a test
 * that needs a started service to run builds that service itself from the recorded intent.
 */
package com.veldevan.mhub.connection

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.WorkManager
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.veldevan.common.models.EventType
import com.veldevan.mamba.AppHost
import com.veldevan.mamba.MyApp
import com.veldevan.mamba.SplashActivity
import com.veldevan.mhub.R
import com.veldevan.mhub.app.ActivityRecognitionReceiver
import com.veldevan.mhub.app.RecordTripService
import com.veldevan.mhub.app.SCPSmartDriveManager
import com.veldevan.mhub.app.TripDrive
import com.veldevan.mhub.app.WakeUpWorker
import com.veldevan.mhub.enums.EventStatus
import com.veldevan.mhub.enums.TripMode
import com.veldevan.mhub.models.Event
import com.veldevan.mhub.models.Trip
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The SDK's background starts, delivered by the host through their manifest entries. */
@RunWith(RobolectricTestRunner::class)
class BackgroundStartsTest {

    companion object {
        @JvmStatic @BeforeClass
        fun androidVm() = TripDrive.androidVm()
    }

    @Before
    fun setUp() {
        // The order matters: the SmartDrive check below runs with a logged-in user and with
        // notifications already permitted.
        TripDrive.login()
        // Without this grant, posting the reminder notification could be refused on platform
        // levels that require the runtime permission.
        shadowOf(TripDrive.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        (TripDrive.app as MyApp).checkSmartDrive()
        // Each nextStartedService call pops one recorded start, so this empty loop drains every
        // start made during setup, and later assertions see only starts the test causes.
        while (shadowOf(TripDrive.app).nextStartedService != null) { }
    }

    @Test
    fun bootSchedulesTheDailyCheckThatRemindsOfOldUnsentTrips() {
        // The broadcast reaches the receivers that the manifest declares for the boot action.
        TripDrive.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The condition never holds, so this just lets up to 500 ms of queued work run before the
        // checks.
        AppHost.idleUntil(500) { false }
        assertNull(shadowOf(TripDrive.app).nextStartedService)   // the app class starts the trip service itself
        // single fails if no alarm, or more than one alarm, repeats once a day.
        val alarm = shadowOf(TripDrive.app.getSystemService(AlarmManager::class.java)).scheduledAlarms
                .single { it.interval == AlarmManager.INTERVAL_DAY }
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)

        val db = TripDrive.db()
        // The trip's start and end events are eight days old and still NEW, which is the old,
        // unsent case that checkForOldTrips looks for.
        val trip = Trip(TripMode.Active, true, "SD-5001")
        db.createTrip(trip)
        trip.tripStart = Event().apply {
            this.trip = trip; type = EventType.TripStartup; status = EventStatus.NEW; startTime = DateTime.now().minusDays(8)
        }.also { db.saveEvent(it) }
        trip.tripEnd = Event().apply {
            this.trip = trip; type = EventType.TripShutdown; status = EventStatus.NEW; startTime = DateTime.now().minusDays(8)
        }.also { db.saveEvent(it) }
        // The trip is updated only after both events are saved, so the stored trip can refer to
        // them.
        db.updateTrip(trip)
        SCPSmartDriveManager.getInstance(TripDrive.app).checkForOldTrips(true)

        // Sending the alarm's PendingIntent does what the alarm manager would do when the alarm
        // fires.
        alarm.operation!!.send()                     // 10:00 comes
        AppHost.idleUntil(500) { false }
        val intent = shadowOf(TripDrive.app).nextStartedService!!
        assertEquals(NotificationService::class.java.name, intent.component!!.className)
        // The recorded start is not run by Robolectric, so the service is built with that intent
        // and given one start command (flags 0, start id 1).
        Robolectric.buildService(NotificationService::class.java, intent).create().startCommand(0, 1)
        val notifications = shadowOf(TripDrive.app.getSystemService(NotificationManager::class.java))
        // The notification with id 7003 may be posted asynchronously, so this polls for up to five
        // seconds.
        assertTrue(AppHost.idleUntil(5_000) { notifications.getNotification(7003) != null })
        assertEquals(TripDrive.app.getString(R.string.notification_old_trips),
                shadowOf(notifications.getNotification(7003)).contentText)

        // Sending the content intent records the activity start that a tap would cause.
        notifications.getNotification(7003).contentIntent.send()   // the user taps it: the app opens
        val opened = shadowOf(TripDrive.app).nextStartedActivity
        // Resolving through the package manager finds the manifest activity that the intent
        // reaches, whichever way the intent addresses it.
        assertEquals(SplashActivity::class.java.name, TripDrive.app.packageManager.resolveActivity(opened, 0)?.activityInfo?.name)
    }

    @Test
    fun tripServiceEnqueuesTheWakeUpWorkWhichStartsTheServiceAgain() {
        // Android names the app's process after its package when the manifest names none; Robolectric leaves it
        // unset, and WorkManager runs work only in the app's own process.
        TripDrive.app.applicationInfo.processName = TripDrive.app.packageName
        TripDrive.startService()
        // single asserts that exactly one work item exists under this unique name.
        val work = WorkManager.getInstance(TripDrive.app).getWorkInfosForUniqueWork("PeriodicWakeUpCheck").get().single()
        // WorkManager tags each request with its worker class name, which identifies the enqueued
        // worker.
        assertTrue(WakeUpWorker::class.java.name in work.tags)
        // its first period runs at once; no RecordTripService is among the running services, so it is started
        assertTrue(AppHost.idleUntil(10_000) {
            // Each poll pops one recorded start, so any starts of other services are skipped until
            // the trip service shows up or ten seconds pass.
            shadowOf(TripDrive.app).nextStartedService?.component?.className == RecordTripService::class.java.name })
    }

    @Test
    fun activityRecognitionResultIsHandedOnLocally() {
        var handed: ActivityRecognitionResult? = null
        // A local registration receives only broadcasts sent in-process through
        // LocalBroadcastManager, which is the path this test expects the receiver to use.
        LocalBroadcastManager.getInstance(TripDrive.app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { handed = i.getParcelableExtra("com.veldevan.android.ACTIVITY_RESULT_KEY") }
        }, IntentFilter("com.veldevan.android.ACTION_ACTIVITY_CHANGED"))
        // In a vehicle with confidence 90, at time 1000 ms and elapsed realtime 1000 ms.
        val result = ActivityRecognitionResult(DetectedActivity(DetectedActivity.IN_VEHICLE, 90), 1000L, 1000L)
        // The intent is addressed to the receiver class, so it is delivered without any action.
        TripDrive.app.sendBroadcast(Intent(TripDrive.app, ActivityRecognitionReceiver::class.java)
                .putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result))
        AppHost.idleUntil(500) { handed != null }
        // If nothing arrives within 500 ms, handed stays null and the !! fails the test.
        assertEquals(DetectedActivity.IN_VEHICLE, handed!!.mostProbableActivity.type)
    }

    @Test
    fun notificationTapOpensTheTripActivityWithItsQuestion() {
        // Both extras are given values opposite to the defaults used below, so the checks pass
        // only if the values are carried through to the started activity.
        TripDrive.app.sendBroadcast(Intent("com.veldevan.android.ACTION_CALL_CURRENT_TRIP_ACTIVITY")
                .putExtra("com.veldevan.android.SHOULD_SHOW_QUESTION_DIALOG_KEY", true)
                .putExtra("com.veldevan.android.QUESTION_TYPE_INTENT_KEY", false))
        AppHost.idleUntil(500) { false }
        val started = shadowOf(TripDrive.app).nextStartedActivity
        assertNotNull(started)
        assertEquals(SplashActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("com.veldevan.android.SHOULD_SHOW_QUESTION_DIALOG_KEY", false))
        assertTrue(!started.getBooleanExtra("com.veldevan.android.QUESTION_TYPE_INTENT_KEY", true))
    }
}

/*
 * Runs as a foreground service that detects when a drive starts and ends and records it as a trip.
 * Location fixes from the fused provider (or lines of an extracted data-feed file), activity
 * recognition results and beacon callbacks all flow into onLocationChanged and the validate
 * methods, which start location updates, run a 10-second start countdown and an autostop end
 * countdown, and then call startTrip or endTrip. While an active trip runs, recordTripTask writes
 * position events once per second and analyzeSpeed turns consecutive fixes into acceleration,
 * braking and cornering drafts that saveGPSEvent stores. Events saved during the end countdown are
 * held as unapproved until the countdown is canceled (they join the trip) or the trip ends (they
 * are deleted). State is shared through fields and through SCPSmartDriveManager's current trip and
 * tripInProgress flag, and configureService must have run before anything that touches
 * mSmartDriveDBHelper or mSmartDriveManager.
 */
package com.veldevan.mhub.app;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleService;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.veldevan.common.models.EventType;
import com.veldevan.common.models.IncidentRecord;
import com.veldevan.common.models.SDBeacon;
import com.veldevan.common.models.TripStatus;
import com.veldevan.common.utils.NotificationUtil;
import com.veldevan.mhub.R;
import com.veldevan.mhub.app.models.LocationWithSystemTimestamp;
import com.veldevan.mhub.app.sensors.SensorManager;
import com.veldevan.mhub.dal.SDDatabaseHelper;
import com.veldevan.mhub.enums.EventStatus;
import com.veldevan.mhub.enums.TripMode;
import com.veldevan.mhub.interaction.LizyHelper;
import com.veldevan.lizy.interaction.MissingActivityMessage;
import com.veldevan.mhub.interaction.iBHelper;
import com.veldevan.mhub.models.AccelerationHistoryEvent;
import com.veldevan.mhub.models.DistractedDriverEvent;
import com.veldevan.mhub.models.Event;
import com.veldevan.mhub.models.PreRecordedTripItem;
import com.veldevan.mhub.models.Trip;
import com.veldevan.mhub.utils.ActivityRecognitionUtils;
import com.veldevan.mhub.utils.BackgroundHelper;
import com.veldevan.mhub.utils.ForegroundNotification;
import com.veldevan.mhub.utils.RequirementsVerifierUtil;
import com.veldevan.mhub.utils.SmartDriveUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

import timber.log.Timber;

/**
 * The three listener interfaces are the entry points for beacon callbacks from iBHelper,
 * beacon-analysis results from BeaconAnalyzer and distraction events from
 * DistractionDetectionManager; their implementations sit near the end of the class.
 */
public class RecordTripService extends LifecycleService implements iBHelper.Listener,
        BeaconAnalyzer.BeaconAnalyzerListener, DistractionDetectionManager.DistractionDetectionManagerListener {

    public final String TAG = this.getClass().getSimpleName();

    /**
     * Milliseconds; used as both the interval and the fastest interval of the high-accuracy
     * location request built in createLocationRequest.
     */
    public static final int ONE_SECOND = 1000;
    /**
     * Standard gravity. analyzeSpeed divides a speed change in m/s per second by it to get g: a
     * gain of 3.04 m/s within one second gives 3.04 / 9.81 = 0.31 g, the default acceleration
     * threshold.
     */
    private static final float GFORCE_IN_METERS_PER_SEC = 9.81f;

    /**
     * Notification id shared by notifyMissingBeacons and cancelMissingBeacons, so a new
     * missing-beacons message replaces the previous one.
     */
    private static final int NOTIFICATION_MISSING_BEACONS = 352;
    /**
     * Notification id of the start/end question; removeDialogNotification clears it when timers
     * are canceled or the service is destroyed.
     */
    private static final int DIALOG_NOTIFICATION_REF = 302;
    /**
     * Length of the window after an IN_VEHICLE result during which non-vehicle activity results
     * are stored but do not trigger validation.
     */
    private static final int IGNORE_DETECTED_ACTIVITIES_TIMER_IN_MILLIS = 60 * 1000;
    /**
     * Cap on locationBuffer. Cornering only runs on a full buffer, so with 5 entries it uses
     * indexes 0, 2 and 4 as first, middle and last.
     */
    private static final int LOCATION_BUFFER_SIZE = 5;
    private static final int TRIP_START_IDLE_LOCATION_BUFFER_SIZE = 3;
    /**
     * Size of the sliding window checked for a start: the average speed must exceed 10 km/h and at
     * least 5 - 2 = 3 fixes must exceed 10 km/h.
     */
    private static final int TRIP_START_LOCATION_BUFFER_SIZE = 5;
    /**
     * Size of the window whose average speed decides whether the end countdown starts or is
     * canceled.
     */
    private static final int TRIP_END_LOCATION_BUFFER_SIZE = 5;

    /**
     * Day key stored in PREF_LAST_MORNING_CHECK, so the morning missing-beacons notification is
     * shown at most once per calendar day.
     */
    private static final SimpleDateFormat MORNING_CHECK_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    /**
     * Chooses the beacon a trip is attributed to; it is told about trip start, end-countdown start
     * and cancel, and is cleared after each trip ends or is finalized.
     */
    private BeaconAnalyzer beaconAnalyzer;
    private NotificationUtil mNotificationUtil;
    /**
     * Receiver instances are kept in fields so unregisterBroadcastReceivers can remove exactly the
     * objects that registerBroadcastReceivers registered.
     */
    private CheckStatusReceiver mCheckStatusReceiver;
    private CancelTimerReceiver mCancelTimerReceiver;
    private ActivityRecognitionReceiver mActivityRecognitionReceiver;
    private ScanBeaconsReceiver mScanBeaconsReceiver;
    private NotificationActionReceiver mNotificationActionReceiver;
    private StartTripReceiver mStartTripReceiver;
    private EndTripReceiver mEndTripReceiver;
    private TripsSentReceiver mTripsSentReceiver;
    private KillServiceReceiver mKillServiceReceiver;
    /**
     * Created lazily in setupLocationApiClient; startLocationUpdates and startIdleLocationUpdates
     * return early while it is null, and the stop methods skip the removal call.
     */
    private FusedLocationProviderClient mFusedLocationProviderClient;
    /**
     * Posts recordTripTask, the setup fallback and the data-feed reader; stopSensors removes
     * recordTripTask from it to end the one-second loop.
     */
    private Handler handler = new Handler();

    // Autostart (default: true)
    private boolean autostartPref;
    // Autostop (default: true)
    private boolean autostopPref;
    // Autostop threshold in minutes (default: 5.0)
    private float autostopThresholdPref;
    // Automatically+unattended sending of trips to back-end (default: false)
    private boolean tripAutoSendingPref;
    // Automatically resend the trips that failed to be sent (default: false)
    private boolean resendFailedTripsPref;
    // Voice control enabled (default: false)
    private boolean voiceControlPref;
    // Should ask a confirmation from user if Recording trip should be started/ended?
    // If false then it will record trip directly without asking
    private boolean tripConfirmationNotificationEnabledPref;
    // Distracted driver detection
    private boolean distractionDetectionPref;
    /**
     * Read once in configureService; onDestroy calls ecsManager.stopMonitoring only when it is
     * true, which relies on ecsManager having been created in the same configureService call.
     */
    private boolean emergencyCallPref;
    /**
     * These three flags gate the acceleration, braking and cornering branches of analyzeSpeed and
     * are kept current by prefChangeListener.
     */
    private boolean detectAcceleration;
    private boolean detectBraking;
    private boolean detectCornering;
    // data feed feature
    private boolean dataFeedPref;

    /**
     * Obtained through OpenHelperManager in getDbHelper and released in onDestroy; every event and
     * trip write in this class goes through it.
     */
    private SDDatabaseHelper mSmartDriveDBHelper;
    /**
     * Last accurate fixes that carried a GPS speed, each paired with the system time it arrived
     * at; null until the first such fix and reset to null when a trip starts or ends.
     */
    private ArrayList<LocationWithSystemTimestamp> locationBuffer = null;
    /**
     * Last five fixes of the running trip that passed the 50 m accuracy filter, used only to
     * average the speed for autostop.
     */
    private ArrayList<Location> tripEndLocationBuffer = null;
    /**
     * Fixes seen while no trip is in progress, used to detect the start of a drive; set to null
     * when location updates stop or timers are canceled.
     */
    private ArrayList<Location> tripStartLocationBuffer = null;
    private ArrayList<Location> tripStartIdleLocationBuffer = new ArrayList<>();

    // keeps the events saved while the trip end timer is running
    private ArrayList<Event> unapprovedEvents;
    /**
     * Kilometres driven while the end countdown runs. approveAllUnapprovedEvents adds it to the
     * trip distance; removeAllUnapprovedEvents discards it.
     */
    private float unapprovedDistance = 0;

    /**
     * Draft samples of one ongoing maneuver, each a g value already reduced by an offset; null
     * means no draft is open, and the saveDraft methods reset a valid draft to null after saving
     * it.
     */
    private ArrayList<AccelerationHistoryEvent> eventAccelerationData = null;
    private ArrayList<AccelerationHistoryEvent> eventBreakingData = null;
    private ArrayList<AccelerationHistoryEvent> eventCorneringData = null;

    /**
     * Fix of the last event written by saveEvent or saveDistractionEvent; recordTripTask measures
     * the 3 m and heading checks against it.
     */
    private Location savedLocation;
    /**
     * Last fix accepted during a trip. It is null between trips, and that null is what makes the
     * first accepted fix of a trip create the TripStartup event.
     */
    private Location location = null;
    /**
     * Snapshot taken when the end countdown starts or a manual end arrives; endTrip prefers it for
     * the TripShutdown event over fixes that arrived afterwards.
     */
    private Location finalLocation = null;

    /**
     * Static LiveData fed by analyzeSpeed with the latest g estimates and a formatted log line;
     * postValue lets observers receive them on the main thread.
     */
    public static MutableLiveData<Float> accelerationBraking = new MutableLiveData<>();
    public static MutableLiveData<Float> accelerationAcc = new MutableLiveData<>();
    public static MutableLiveData<Float> accelerationCornering = new MutableLiveData<>();
    public static MutableLiveData<String> eventLogging = new MutableLiveData<>();
    /**
     * Last parsed data-feed line, compared with the next one to skip repeated locations and to
     * send an activity result only when the motion value changes.
     */
    private PreRecordedTripItem previousItem;
    private BufferedReader dataFeederBufferedReader;

    /**
     * Tick counter advanced once per recordTripTask run; savedTime is the tick of the last regular
     * position attempt, and a new one is only considered once more than 20 ticks have passed.
     */
    private int time = 0;
    private int savedTime = 0;
    /**
     * Bearing in degrees between the last two distinct accepted fixes; -1 until one has been
     * computed, in which case events leave their direction unset.
     */
    private double movementDirection = -1;
    /**
     * Cleared after a regular position is saved with zero speed and set again by any fix with
     * speed above 0, so a parked car does not keep producing regular positions.
     */
    private boolean allowRegularPositionUpdate = true;

    /**
     * Both countdowns are TripTimer instances rebuilt by createTripStartTimer and
     * createTripEndTimer, for example when the autostop threshold changes.
     */
    private TripTimer mEndTripTimer = null;
    private TripTimer mStartTripTimer = null;

    /**
     * CountDownTimer has no running-state query, so these flags track whether each countdown is
     * running and must be set or cleared wherever a timer is started, canceled or finishes.
     */
    private boolean startTimerIsRunning = false;
    private boolean endTimerIsRunning = false;

    /**
     * Makes the distracted-driving notification appear at most once per trip; endTrip clears it.
     */
    private boolean distractedDrivingNotificationShown = false;

    /**
     * Set as the first step of configureService, so the fallback task and later onStartCommand
     * calls skip the setup once it has begun.
     */
    private boolean serviceFinishedSetup = false;
    /**
     * Set by notifyMissingBeacons to whether the last notification was the morning check;
     * mMorningCheckDeletedReceiver clears it.
     */
    private boolean mMorningCheckShown;
    /**
     * Set to true as soon as startLocationUpdates is called, even when the client is missing or
     * permission is denied; the validate methods use it to avoid a second start and to decide when
     * to stop.
     */
    private boolean locationUpdatesStarted = false;

    /**
     * Thresholds in g, parsed from string preferences. accelerationFromSensorThreshold is the
     * minimum accelerometer average that confirms a GPS-based estimate and is fixed at 0.15.
     */
    private float brakingThreshold = 0;
    private float accelerationThreshold = 0;
    private float corneringThreshold = 0;
    private float accelerationFromSensorThreshold = 0;

    private boolean ignoreDetectedActivitiesTimerIsRunning = false;
    /**
     * Set and cleared by ScanBeaconsReceiver; onIgnoreDetectedActivitesStop also clears it.
     */
    private boolean mForceBeaconScanning = false;
    /**
     * Latest activity result. The instance built with (100, 100) is also assigned in endTrip and
     * TripTimer.onFinish as the reset value, so a new activity result is needed before the
     * activity checks change again.
     */
    private DetectedActivity currentActivity = new DetectedActivity(100, 100);


    /**
     * Recreated by setupActivityRecognitionClient and used by disableActivityRecognitionClient to
     * remove the updates tied to the same PendingIntent.
     */
    private ActivityRecognitionClient mActivityRecognitionClient;
    private PendingIntent mActivityRecognitionPendingIntent;

    /**
     * mIBHelper is only created when trips are recorded only with a beacon in range, and
     * mLizyHelper only when voiceControlPref is on; calls on them rely on those same conditions.
     */
    private iBHelper mIBHelper;
    private LizyHelper mLizyHelper;
    EmergencyCallSpeakerManager ecsManager;
    /**
     * mIBeaconInRange follows the beacon callbacks. mBeaconForTripDetected is a snapshot of it
     * taken when the start countdown begins and is passed into the new Trip.
     */
    private boolean mIBeaconInRange = false;
    private boolean mBeaconForTripDetected;

    /**
     * High-accuracy one-second request, built once in createLocationRequest and reused for every
     * start of trip location updates.
     */
    private LocationRequest mLocationRequest;
    /**
     * Static, so onDestroy clears it explicitly; analyzeSpeed asks it for accelerometer averages
     * over system-time ranges to confirm GPS g estimates.
     */
    public static SensorManager sSensorManager;
    /**
     * Serial of the detected beacon or of the last selected unit; cancelTimers and the start
     * timer's onFinish clear it when no beacon is in range.
     */
    private String unitSerialNumber;
    /**
     * Last status from onTripStateChanged; in beacon builds ACTIVE is read as the beacon moving
     * and IDLE allows location updates to be stopped.
     */
    private TripStatus currentTripStatus = null;
    /**
     * First fix of the current start-detection run, used as the TripStartup location when the trip
     * begins; stopLocationUpdates and the validate methods reset it.
     */
    private Location firstLocation = null;
    private Location lastIdleLocation;
    /**
     * Cached in configureService; methods that read it directly, such as endTrip and
     * needActivityRecognition, depend on setup having run.
     */
    SCPSmartDriveManager mSmartDriveManager;

    /**
     * Started in onCreate with the service handler and stopped in onDestroy.
     */
    private RequirementsVerifierUtil requirementsVerifierUtil;

    /**
     * Application context assigned in onCreate; broadcasts, preferences and helpers use it instead
     * of the service.
     */
    private Context mContext;

    /**
     * Created in configureService only when distractionDetectionPref is on; startSensors,
     * stopSensors and resumeTrip call it under the same preference check.
     */
    DistractionDetectionManager ddManager;

    /**
     * Clears mMorningCheckShown when the morning-check notification is deleted, via a local
     * broadcast registered in registerBroadcastReceivers.
     */
    private BroadcastReceiver mMorningCheckDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mMorningCheckShown = false;
        }
    };

    /**
     * Receives the high-accuracy trip updates. Only the last location of each batch goes to
     * onLocationChanged, and availability changes are rebroadcast locally for the UI.
     */
    private LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            onLocationChanged(locationResult.getLastLocation());
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            super.onLocationAvailability(locationAvailability);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(
                    new Intent("com.veldevan.android.ACTION_LOCATION_AVAILABILITY").putExtra(
                            "com.veldevan.android.KEY_LOCATION_AVAILABLE", locationAvailability.isLocationAvailable()));
        }
    };

    /**
     * Fallback posted from onCreate: if no onStartCommand has configured the service within 5
     * seconds, it runs configureService itself.
     */
    private final Runnable checkIfServiceSetupTask = new Runnable() {
        @Override
        public void run() {
            if (!serviceFinishedSetup) {
                configureService();
            }
        }
    };

    //timer that will record trip every one second
    private Runnable recordTripTask = new Runnable() {
        @Override
        public void run() {
            // Reposting before doing the work keeps the loop running every second even when
            // location is still null; the loop only ends when stopSensors removes the callback.
            handler.postDelayed(recordTripTask, 1000);
            time++;
            SCPSmartDriveManager smartDriveManager = SCPSmartDriveManager.getInstance(mContext);
            // Tracks the highest GPS speed seen during the trip on the trip object.
            if (smartDriveManager.getGPSSpeed() > smartDriveManager.trip.maxSpeed) {
                smartDriveManager.trip.maxSpeed = smartDriveManager.getGPSSpeed();
            }
            if (location != null) {
                // Tachograph branch: an accurate fix (12 m or better) whose bearing differs by
                // more than 5 degrees from the last saved event, for example bearings 90 and 100
                // give 10. It is only saved after moving more than 3 m at over 10 km/h; otherwise
                // nothing is written this tick.
                if (location.getAccuracy() <= 12 && savedLocation != null && getMovementAngleBetween(savedLocation, location) > 5) {
                    if (location.distanceTo(savedLocation) > 3 && convertToKmPerHour(location.getSpeed()) > 10) {
                        mSmartDriveDBHelper.updateTrip(smartDriveManager.trip);
                        saveEvent(location, EventType.TachographData);
                    }
                } else {
                    // Regular positions need the accuracy threshold and more than 20 ticks since
                    // the last attempt; the else branch below also resets savedTime, so a skipped
                    // attempt waits another 20 ticks.
                    if (location.getAccuracy() <= MHubConstants.REGULAR_LOCATION_ACCURACY_THRESHOLD && ((time - savedTime) > 20)) {
                        if (allowRegularPositionUpdate && (savedLocation == null || location.distanceTo(savedLocation) > 3)) {
                            mSmartDriveDBHelper.updateTrip(smartDriveManager.trip);
                            saveEvent(location, EventType.RegularPosition);
                            savedTime = time;
                            // Zero speed blocks further regular positions until onLocationChanged
                            // sees a moving fix again.
                            if (location.getSpeed() <= 0) {
                                allowRegularPositionUpdate = false;
                            }
                        } else {
                            savedTime = time;
                            Timber.i("Skipping regular position update because no movement has been detected since the last update");
                            // With autostop on, standing still between regular positions can start
                            // the end countdown on its own, unless activity recognition still says IN_VEHICLE.
                            if (autostopPref && !endTimerIsRunning && currentActivity.getType() != DetectedActivity.IN_VEHICLE) {
                                Timber.i("Starting trip end timer because of skipped regular position update");
                                // Reset the speed shown in the UI to zero
                                smartDriveManager.liveGPSSpeed.setValue(0f);
                                startTripEndTimer();
                            }
                        }
                    }
                }

                // The UI distance includes unapprovedDistance, so kilometres driven during the end
                // countdown are shown even though they are not yet part of the trip.
                Intent inte = new Intent("com.veldevan.android.ACTION_UPDATE_DISTANCE");
                inte.putExtra("com.veldevan.android.DISTANCE_INTENT_KEY", smartDriveManager.trip.distance + unapprovedDistance);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(inte);
            }
        }
    };

    /**
     * Keeps the cached preference fields in step with SharedPreferences and restarts the affected
     * parts; stopDataFeeding's commit also lands here for DataFeedPref.
     */
    SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            switch (key) {
                //autostart
                case "Autostart":
                    // Autostop has no key of its own and always follows Autostart.
                    autostartPref = prefs.getBoolean(key, true);
                    autostopPref = autostartPref;
                    if (autostopPref) {
                        // A fresh end timer built with the current threshold replaces the stored
                        // one.
                        createTripEndTimer();
                        endTimerIsRunning = false;
                    } else {
                        if (endTimerIsRunning) {
                            cancelTimers();
                        }
                    }
                    if (autostartPref) {
                        createTripStartTimer();
                        startTimerIsRunning = false;
                        // Activity recognition is only used when trips are not restricted to a
                        // beacon in range.
                        if (needActivityRecognition()) {
                            setupActivityRecognitionClient();
                        }
                    } else {
                        disableActivityRecognitionClient();
                        // Turning autostart off keeps the service alive only while an active trip
                        // is recording; otherwise the service stops itself.
                        if (SCPSmartDriveManager.getInstance(RecordTripService.this).tripInProgress &&
                                SCPSmartDriveManager.getInstance(RecordTripService.this).trip.mode == TripMode.Active) {
                            if (startTimerIsRunning) {
                                cancelTimers();
                            }
                        } else {
                            stopSelf();
                        }
                    }
                    break;
                case "com.veldevan.mhub.PREF_DETECT_ACCELERATION":
                    detectAcceleration = prefs.getBoolean("com.veldevan.mhub.PREF_DETECT_ACCELERATION", true);
                    break;
                case "com.veldevan.mhub.PREF_DETECT_BRAKING":
                    detectBraking = prefs.getBoolean("com.veldevan.mhub.PREF_DETECT_BRAKING", true);
                    break;
                case "com.veldevan.mhub.PREF_DETECT_CORNERING":
                    detectCornering = prefs.getBoolean("com.veldevan.mhub.PREF_DETECT_CORNERING", true);
                    break;
                // autostop threshold
                case "StopThreshold":
                    // A running countdown is restarted with the full new duration: with 3 minutes
                    // left of a 5-minute countdown, switching to 2.0 gives a new 2-minute
                    // countdown.
                    autostopThresholdPref = prefs.getFloat(key, 5.0f);
                    if (autostopPref) {
                        if (endTimerIsRunning) {
                            cancelTimers();
                            createTripEndTimer();
                            endTimerIsRunning = true;
                            mEndTripTimer.start();
                            Timber.i("Restarting end timer");
                        } else {
                            createTripEndTimer();
                        }
                    }
                    break;
                case "BreakingThreshold":
                    // The thresholds are stored as strings, so a non-numeric value makes
                    // Float.parseFloat throw NumberFormatException here.
                    brakingThreshold = Float.parseFloat(prefs.getString("BreakingThreshold", "0.31"));
                    break;
                case "AcceleratingThreshold":
                    accelerationThreshold = Float.parseFloat(prefs.getString("AcceleratingThreshold", "0.31"));
                    break;
                case "CorneringThreshold":
                    corneringThreshold = Float.parseFloat(prefs.getString("CorneringThreshold", "0.25"));
                    break;
                case "com.veldevan.mhub.TRIP_AUTO_SENDING_PREF":
                    tripAutoSendingPref = prefs.getBoolean(key, false);
                    break;
                case "DataFeedPref":
                    dataFeedPref = prefs.getBoolean(key, false);
                    Timber.i("dataFeed pref:%s", dataFeedPref);
                    // Feed mode replaces real location, sensors and activity recognition with
                    // lines from a file; turning it off restores activity recognition and the
                    // location client.
                    if(dataFeedPref) {
                        stopLocationUpdates();
                        stopSensors();
                        disableActivityRecognitionClient();
                        initDataFeeder();
                    } else {
                        if (needActivityRecognition()) {
                            setupActivityRecognitionClient();
                        }
                        setupLocationApiClient();
                    }
                    break;
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to restart the service after it is killed; setup itself
        // happens only once per instance.
        super.onStartCommand(intent, flags, startId);
        Timber.i("Service started, start id " + startId + ": " + intent);
        if (!serviceFinishedSetup) {
            configureService();
        }
        return START_STICKY;
    }

    private void configureService() {
        // The flag is set before any other step, so a second entry point cannot start a parallel
        // setup.
        serviceFinishedSetup = true;
        // Puts the service in the foreground with the ended-trip text right away, before the
        // slower setup steps.
        showNotification(getResources().getString(R.string.trip_ended));

        sSensorManager = SensorManager.getInstance(this, this);
        mSmartDriveDBHelper = getDbHelper();
        mSmartDriveManager = SCPSmartDriveManager.getInstance(mContext);
        // No trip is considered in progress after setup; checkForUnfinishedTrips at the end
        // decides whether a stored trip is resumed.
        SCPSmartDriveManager.getInstance(this).setTripStatus(false);
        BackgroundHelper.INSTANCE.setWakeLock(this);
        BackgroundHelper.INSTANCE.enqueuePeriodicWakeUpWork(this);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPref.registerOnSharedPreferenceChangeListener(prefChangeListener);
        autostartPref = sharedPref.getBoolean("Autostart", true);
        // Same key as autostart, matching the preference listener where autostop follows
        // autostart.
        autostopPref = sharedPref.getBoolean("Autostart", true);
        tripAutoSendingPref = sharedPref.getBoolean("com.veldevan.mhub.TRIP_AUTO_SENDING_PREF", false);
        autostopThresholdPref = sharedPref.getFloat("StopThreshold", 5.0f);
        resendFailedTripsPref = sharedPref.getBoolean("PREF_AUTOSEND_FAILED_TRIPS", false);
        voiceControlPref = sharedPref.getBoolean("PREF_VOICE_CONTROL_ENABLED", false);
        tripConfirmationNotificationEnabledPref = sharedPref.getBoolean("PREF_TRIP_CONFIRMATION_NOTIFICATION_ENABLED", false);
        distractionDetectionPref = sharedPref.getBoolean("DISTRACTION_DETECTION_PREF", false);
        emergencyCallPref = sharedPref.getBoolean("EMERGENCY_CALL_PREF", false);

        brakingThreshold = Float.parseFloat(sharedPref.getString("BreakingThreshold", "0.31"));
        accelerationThreshold = Float.parseFloat(sharedPref.getString("AcceleratingThreshold", "0.31"));
        corneringThreshold = Float.parseFloat(sharedPref.getString("CorneringThreshold", "0.25"));
        accelerationFromSensorThreshold = Float.parseFloat("0.15");

        detectAcceleration = sharedPref.getBoolean("com.veldevan.mhub.PREF_DETECT_ACCELERATION", true);
        detectBraking = sharedPref.getBoolean("com.veldevan.mhub.PREF_DETECT_BRAKING", true);
        detectCornering = sharedPref.getBoolean("com.veldevan.mhub.PREF_DETECT_CORNERING", true);

        Timber.d("autostart:%s", autostartPref);
        Timber.i("Trip auto send enabled - %s", tripAutoSendingPref);
        Timber.i("Distracted Driver enabled - %s", distractionDetectionPref);
        // Because both flags come from the same key, this block runs exactly when autostart is on;
        // in feed mode the real location and activity sources are left off.
        if (autostartPref || autostopPref) {
            if (!dataFeedPref) {
                if (needActivityRecognition()) {
                    setupActivityRecognitionClient();
                }
                setupLocationApiClient();
            }
            if (autostartPref) {
                createTripStartTimer();
            }
            if (autostopPref) {
                createTripEndTimer();
            }
        }

        registerBroadcastReceivers();

        // Without autostart and without a trip, tell the UI that the service is created
        if (!autostartPref && SCPSmartDriveManager.getInstance(this).trip == null) {
            Intent intent = new Intent("com.veldevan.android.ACTION_SERVICE_IS_CREATED");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        // Bind the beacons framework only when trips are recorded only with a beacon in range
        if (SCPSmartDriveManager.getInstance(mContext).getTripRecordingOnlyWhenBeaconInRange()) {
            int bleManagerType = SmartDriveUtils.INSTANCE.getIntPreference(mContext, "com.veldevan.mhub.PREF_BLUETOOTH_MANAGER_TYPE");
            mIBHelper = new iBHelper(this, bleManagerType);
            mIBHelper.bindBeaconsFramework(this);
        }

        // One manager per service, as for ecsManager: each manager observes the detector's events.
        if (distractionDetectionPref && ddManager == null) {
            ddManager = new DistractionDetectionManager(mContext, this, this);
        }

        if (emergencyCallPref) {
            if (ecsManager == null) {
                ecsManager = new EmergencyCallSpeakerManager(mContext);
            }
            ecsManager.startMonitoring();
        }

        if (voiceControlPref) {
            mLizyHelper = new LizyHelper(mContext);
            mLizyHelper.bindLizyFramework();
        }

        // Runs last because it needs the DB helper, beaconAnalyzer and, through resumeTrip, the
        // sensor manager and ddManager created above.
        checkForUnfinishedTrips();
    }

    /**
     * Toggles mForceBeaconScanning from the force and release actions; actions other than those
     * two are ignored.
     */
    private class ScanBeaconsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "com.veldevan.android.ACTION_FORCE_BEACON_SCANNING":
                        Timber.i("Forced beacon scanning");
                        mForceBeaconScanning = true;
                        break;
                    case "com.veldevan.android.ACTION_RELEASE_BEACON_SCANNING":
                        Timber.i("Released beacon scanning");
                        mForceBeaconScanning = false;
                        break;
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the super call is kept because LifecycleService uses it for its
        // own lifecycle events.
        super.onBind(intent);
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context must be set first, because IdleLocationManager, the data feeder
        // and later broadcasts all use mContext.
        mContext = getApplicationContext();
        IdleLocationManager.INSTANCE.init(mContext);

        Timber.i("Service created");

        // Read here as well as in configureService so the feed can start before setup and so
        // configureService skips the real location sources.
        dataFeedPref = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("DataFeedPref", false);
        if (dataFeedPref) {
            initDataFeeder();
        }
        mNotificationUtil = new NotificationUtil(this);
        // Created in onCreate rather than configureService because endTrip and
        // checkForUnfinishedTrips call it during setup.
        beaconAnalyzer = new BeaconAnalyzer(this, this);

        BackgroundHelper.INSTANCE.observePowerSaveMode(mContext, true);
        BackgroundHelper.INSTANCE.observeDeviceIdleMode(mContext, true);

        requirementsVerifierUtil = new RequirementsVerifierUtil(this, handler);
        requirementsVerifierUtil.start();
        // Check after 5 seconds if the configureService() was manually called, if not call it.
        handler.postDelayed(checkIfServiceSetupTask, 5000);
    }

    @Override
    public void onDestroy() {
        Timber.i("Service destroyed");
        // Teardown mirrors setup: verifiers, sensors, wake lock, activity recognition, both
        // location streams, receivers and preference listener are released before helper
        // frameworks and power observers.
        requirementsVerifierUtil.stop();
        if (emergencyCallPref) {
            ecsManager.stopMonitoring();
        }
        stopSensors();
        if (sSensorManager != null) {
            // The sensor manager is static, so clearing it here keeps a dead service's state from
            // lingering in it.
            sSensorManager.clear();
        }
        BackgroundHelper.INSTANCE.releaseWakeLock();
        removeDialogNotification();
        disableActivityRecognitionClient();
        stopLocationUpdates();
        stopIdleLocationUpdates();
        unregisterBroadcastReceivers();
        PreferenceManager
                .getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(prefChangeListener);
        if (mSmartDriveDBHelper != null) {
            // Balances the getHelper call in getDbHelper; skipped when setup never obtained a
            // helper.
            OpenHelperManager.releaseHelper();
        }
        if (mIBHelper != null) {
            mIBHelper.unbindBeaconsFramework(this);
        }

        if (mLizyHelper != null) {
            mLizyHelper.unbindLizyFramework();
        }

        if (ddManager != null) {
            ddManager.clear();
        }

        BackgroundHelper.INSTANCE.observePowerSaveMode(mContext, false);
        BackgroundHelper.INSTANCE.observeDeviceIdleMode(mContext, false);

        // The superclass call comes last so the lifecycle only reaches DESTROYED after all
        // releases; the location-stop listener checks that state before restarting idle updates.
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Passes memory trim levels to BackgroundHelper along with the application context.
        BackgroundHelper.INSTANCE.onTrimMemory(mContext, level);
    }

    private class CheckStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra defaults to true, so a broadcast without it runs the full unfinished-trip
            // check; only an explicit false limits it to a UI refresh.
            if (intent.getBooleanExtra("com.veldevan.android.IS_INTERNAL_STATUS_CHECK", true)) {
                checkForUnfinishedTrips();
            } else {
                updateUI();
            }
        }
    }

    private class CancelTimerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A cancel request is handled like the No answer: during the start countdown it starts
            // a passive trip, otherwise it cancels the timers.
            noButtonPressed();
        }
    }

    private class NotificationActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Yes on the end question ends the trip, Yes on the start question starts an active
            // trip, and No goes to noButtonPressed. The same handler serves notification buttons,
            // local broadcasts and voice answers.
            boolean yesPressed = intent.getBooleanExtra("com.veldevan.android.NOTIFICATION_ACTION_TYPE", false);
            boolean isEndQuestion = intent.getBooleanExtra("com.veldevan.android.NOTIFICATION_QUESTION_TYPE", false);
            if (yesPressed) {
                if (isEndQuestion) {
                    endTrip(true);
                } else {
                    startTrip(TripMode.Active);
                }
            } else {
                noButtonPressed();
            }

            // Check if the app is in foreground.
            ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) return;
            List<ActivityManager.RunningTaskInfo> task = manager.getRunningTasks(Integer.MAX_VALUE);
            boolean isForeground = !task.isEmpty()
                    && task.get(0)
                    .topActivity
                    .getPackageName()
                    .equalsIgnoreCase(mContext.getPackageName());

            // Voice feedback is requested unless the app is in the foreground and a start was
            // approved; that case is reported to the UI through a local broadcast instead.
            if (!isForeground || isEndQuestion || !yesPressed) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("sayText", true);
                bundle.putBoolean("yesPressed", yesPressed);
                bundle.putBoolean("startDialog", !isEndQuestion);
                if (voiceControlPref) {
                    // mLizyHelper exists only when voiceControlPref was on during setup, which is
                    // the same flag checked here.
                    mLizyHelper.tripStartEndQuestion(bundle);
                }
            } else {
                Intent i = new Intent("com.veldevan.android.FOREGROUND_TRIP_START_APPROVED");
                i.putExtra("sayText", true);
                i.putExtra("yesPressed", true);
                i.putExtra("startDialog", true);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
            }
        }
    }

    /**
     * Ends the current trip: resets per-trip state, cancels timers, then for an active trip either
     * deletes it when too short or writes the shutdown event, odometer, beacon serial and car
     * position and may send it; other trips are deleted. killService decides whether the end is
     * announced and whether a service without autostart stops.
     */
    private void endTrip(boolean killService) {
        Timber.i("endTrip killService:%s", killService);

        if (mSmartDriveManager.trip != null) {
            Timber.i("End trip. Trip marked as Beacon Trip - %s", mSmartDriveManager.trip.isIBeaconDetected);
        }

        // Resets the activity so autostop and start checks wait for a fresh activity result.
        currentActivity = new DetectedActivity(100, 100);
        locationBuffer = null;
        tripEndLocationBuffer = null;
        distractedDrivingNotificationShown = false;

        if (eventCorneringData != null) {
            eventCorneringData.clear();
        }
        if (eventAccelerationData != null) {
            eventAccelerationData.clear();
        }
        if (eventBreakingData != null) {
            eventBreakingData.clear();
        }
        // cancelTimers runs while tripInProgress is still true, so its check can still mark the
        // trip as beacon-detected before the status is cleared below.
        cancelTimers();

        mSmartDriveManager.setTripStatus(false);
        // Unapproved events are the positions saved during the end countdown; deleting them,
        // together with their distance, makes the trip end where the countdown began.
        removeAllUnapprovedEvents();
        Timber.i("EndTrip(). smartDriveManager.trip: %s", mSmartDriveManager.trip);
        Timber.i("EndTrip(). smartDriveManager.trip.mode: %s", mSmartDriveManager.trip != null ? mSmartDriveManager.trip.mode : null);

        if (mSmartDriveManager.trip != null && mSmartDriveManager.trip.mode == TripMode.Active) {

            // The countdown snapshot wins over the last fix; both are null only if no fix was
            // accepted during the trip.
            Location lastLocation = finalLocation == null ? (location == null ? null : location) : finalLocation;

            // Trips of 0.102 km or less are deleted, for example a trip of 0.1 km, as is a trip
            // without any accepted fix.
            if (mSmartDriveManager.trip.distance <= 0.102f || lastLocation == null) {
                Timber.i("Deleting trip that has lees than 100m distance");
                mSmartDriveDBHelper.deleteTrip(mSmartDriveManager.trip);
                showNotification(getResources().getString(R.string.trip_ended));
            } else {
                // delete all pending events of the current trip
                mSmartDriveDBHelper.deleteAllPendingEventsForTrip(mSmartDriveManager.trip);

                // The end countdown was canceled above, so saveEvent attaches this shutdown event
                // to the trip directly instead of buffering it as unapproved.
                mSmartDriveManager.trip.tripEnd = saveEvent(lastLocation, EventType.TripShutdown);
                new EventGeocodingTask().execute(mSmartDriveManager.trip.tripEnd, true, mContext);

                // Events of this trip computed their odometer from the stored base value; only now
                // is the trip distance added to the stored odometer.
                updateOdometer(mSmartDriveManager.trip.distance);

                // The analyzer's choice overrides the serial when recording needs a beacon, or
                // fills it when the trip had none; it can be null, which the auto-send check below
                // handles.
                if (mSmartDriveManager.getTripRecordingOnlyWhenBeaconInRange() || mSmartDriveManager.trip.unitSerialNumber == null) {
                    mSmartDriveManager.trip.unitSerialNumber = beaconAnalyzer.getFinalTripBeacon();
                }
                Timber.i("Trip marked as recorded with beacon serial number: %s", mSmartDriveManager.trip.unitSerialNumber);
                mSmartDriveDBHelper.updateTrip(mSmartDriveManager.trip);

                SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(this);
                // Stores the end position as the car's parked location; the values are narrowed to
                // float.
                preferenceManager.edit().putFloat("CarLatitudePref", (float) lastLocation.getLatitude())
                        .putFloat("CarLongitudePref", (float) lastLocation.getLongitude()).apply();
                Timber.d("lat:" + preferenceManager.getFloat("CarLatitudePref", 0) + " long:" + preferenceManager.getFloat("CarLongitudePref", 0));

                showNotification(getResources().getString(R.string.trip_recorded));

                // After 15 minutes show "Trip Ended" text to user.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (!SCPSmartDriveManager.getInstance(mContext).tripInProgress) {
                            showNotification(getResources().getString(R.string.trip_ended));
                        }
                    }
                }, 15 * 60000);

                Timber.i("Trip auto-sending enabled - %s", mSmartDriveManager.isIBeaconTripAutoSendingEnabled());
                Timber.i("Trip marked as Beacon Trip - %s", mSmartDriveManager.trip.isIBeaconDetected);
                Timber.i("Trip auto send enabled - %s", tripAutoSendingPref);

                // Auto-send applies when the general preference is on, or when beacon auto-sending
                // is on and the trip saw a beacon; without a serial the trip is deleted instead of
                // sent.
                if (tripAutoSendingPref || (mSmartDriveManager.isIBeaconTripAutoSendingEnabled() && mSmartDriveManager.trip.isIBeaconDetected)) {
                    if (mSmartDriveManager.trip.unitSerialNumber != null) {
                        mSmartDriveManager.sendTrip(mSmartDriveManager.trip, resendFailedTripsPref);
                    } else {
                        Timber.i("Deleting trip because BeaconAnalyzer didn't like it");
                        mSmartDriveDBHelper.deleteTrip(mSmartDriveManager.trip);
                    }
                }
            }

            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.Scope.android.ACTION_TRIP_ENDED"));
            updateUI();

            if (dataFeedPref) {
                stopDataFeeding();
            }

        } else {
            // Passive trips have no database row of their own purpose, and this branch also
            // handles a null trip.
            Timber.i("Deleting passive trip");
            mSmartDriveDBHelper.deleteTrip(mSmartDriveManager.trip);
        }

        stopLocationUpdates();
        stopSensors();

        // The trip reference is cleared only after all writes above that needed it; beaconAnalyzer
        // data is cleared so the next trip starts empty.
        location = null;
        mSmartDriveManager.trip = null;
        beaconAnalyzer.clearData();

        // False is used when startTrip replaces a trip and when beacon status updates stop; then
        // neither the ending notice nor stopSelf happens.
        if (killService) {
            Timber.i("Trip ending!");
            mSmartDriveManager.notifyTripEnding();

            if (!autostartPref) {
                //if there's no autostart, service is useless
                Timber.i("Killing RecordTripService because autostartPref is false");
                stopSelf();
            }
        }
    }

    private void startTrip(TripMode tripMode) {
        // A new trip starts with no unapproved events or distance from a previous countdown.
        unapprovedEvents = null;
        unapprovedDistance = 0;

        Timber.i("startTrip() tripMode: %s", tripMode.name());

        // Active mode first ends any existing trip (for example a passive one), using the current
        // fix as its final location, and restarts location updates because endTrip stopped them.
        if (tripMode.equals(TripMode.Active)) {
            if (SCPSmartDriveManager.getInstance(this).trip != null) {
                finalLocation = location;
                endTrip(false);
                startLocationUpdates();
            }
            tripEndLocationBuffer = null;
            locationBuffer = null;
            startSensors();

            // Treats the user as in a vehicle with full confidence, so autostop checks that look
            // for a non-vehicle activity do not fire until a real activity result arrives.
            currentActivity = new DetectedActivity(DetectedActivity.IN_VEHICLE, 100);
            if (unitSerialNumber == null) {
                unitSerialNumber = SCPSmartDriveManager.getInstance(this).getLastSelectedUnitSerialNumber();
                Timber.i("beacon serial number is null. reading last selected unit serial number: %s", unitSerialNumber);
            }
            // mBeaconForTripDetected is read here, before cancelTimers below resets it to false.
            SCPSmartDriveManager.getInstance(this).trip = new Trip(tripMode, mBeaconForTripDetected, unitSerialNumber);
            SCPSmartDriveManager.getInstance(this).setTripStatus(true);
            beaconAnalyzer.tripStartDetected();
            updateUI();

            mSmartDriveDBHelper.createTrip(SCPSmartDriveManager.getInstance(this).trip);

            Timber.i("Active Trip started. Beacon in range - " + mBeaconForTripDetected + " auto sending enabled:" + tripAutoSendingPref);
            // Clears the start countdown, the start buffer and any dialog now that the trip
            // exists.
            cancelTimers();
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.Scope.android.ACTION_TRIP_STARTED"));
            showNotification(getResources().getString(R.string.trip_in_progress));
            // First recording tick one second after the start; the task then reposts itself.
            handler.postDelayed(recordTripTask, 1000);
        } else {
            // start passive mode
            Timber.i("Starting Passive trip");
            // A passive trip gets location updates and marks a trip in progress, but no database
            // row is created and no recording task runs; endTrip deletes it.
            cancelTimers();
            startLocationUpdates();
            SCPSmartDriveManager.getInstance(this).trip = new Trip(tripMode, mIBeaconInRange, unitSerialNumber);
            SCPSmartDriveManager.getInstance(this).setTripStatus(true);
        }
    }

    /**
     * Restores a stored trip as the current one and restarts everything a running trip needs;
     * unlike startTrip it does not create a new row or reset distance.
     */
    private void resumeTrip(Trip trip) {
        Timber.i("Resuming trip");
        SCPSmartDriveManager.getInstance(this).trip = trip;
        SCPSmartDriveManager.getInstance(this).setTripStatus(true);
        startLocationUpdates();
        startSensors();
        if (distractionDetectionPref) {
            // Continues distraction ids after the last one stored for this trip, so resumed events
            // do not reuse ids.
            ddManager.setCustomEventStartId(mSmartDriveDBHelper.getLastDistractionId(SCPSmartDriveManager.getInstance(this).trip));
        }
        beaconAnalyzer.tripStartDetected();
        // Reloads the beacon data saved for the trip after tripStartDetected has reset the
        // analyzer.
        beaconAnalyzer.recoverData();
        updateUI();
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.Scope.android.ACTION_TRIP_STARTED"));
        showNotification(getResources().getString(R.string.trip_in_progress));
        handler.postDelayed(recordTripTask, 1000);
    }

    /**
     * Resumes unfinished active trips that started or had their last event less than 2 minutes ago,
     * finalizes the other ones and deletes passive trips and trips without events
     */
    private void checkForUnfinishedTrips() {
        Timber.i("Checking for unfinished trips..");
        SCPSmartDriveManager smartDriveManager = SCPSmartDriveManager.getInstance(mContext);
        List<Trip> trips = mSmartDriveDBHelper.getAllUnfinishedTrips();

        if (trips != null && trips.size() > 0) {
            Timber.i("there are " + trips.size() + " unfinished trips");

            // A single unfinished trip that is already the current one only needs a UI refresh.
            if (trips.size() == 1 && smartDriveManager.trip != null && smartDriveManager.trip.id == trips.get(0).id) {
                updateUI();
                return;
            }

            // Once resumeTrip sets a current trip, any later trips in this list take the else
            // branch below and are finalized instead of resumed.
            for (Trip trip : trips) {
                if (trip.mode == TripMode.Passive) {
                    mSmartDriveDBHelper.deleteTrip(trip);
                    continue;
                }
                if (smartDriveManager.trip == null) {
                    // check how much time since last event
                    mSmartDriveDBHelper.deleteAllPendingEventsForTrip(trip);

                    DateTime nowTime = new DateTime();
                    // Trips created less than 2 minutes ago are resumed.
                    if (nowTime.getMillis() - trip.startTime.getMillis() < 2 * 60 * 1000) {
                        //if trip is less than 2 minutes old (since it was created) automatically recreate it
                        resumeTrip(trip);
                        continue;
                    } else {
                        Event lastFinalEvent = mSmartDriveDBHelper.getTripsLastPosition(trip);
                        if (lastFinalEvent == null) {
                            Timber.i("Deleting unfinished trip. Trip didn't have any events");
                            mSmartDriveDBHelper.deleteTrip(trip);
                        } else {
                            // Otherwise the age of the last position event decides: 90 seconds ago
                            // resumes the trip, 3 minutes ago finalizes it.
                            if (nowTime.getMillis() - lastFinalEvent.timestamp.getMillis() < 2 * 60 * 1000) {
                                // if lastFinalEvent is not older than 2 minutes, recreate the trip
                                resumeTrip(trip);
                                continue;
                            } else {
                                // Any non-negative distance finalizes the trip; only a negative
                                // distance leads to deletion.
                                if (trip.distance >= 0) {
                                    // the trip wasn't finished, so let's FINALIZE it now
                                    Timber.i("Finalizing unfinished trip");
                                    // The last position event is turned into the shutdown event
                                    // and becomes the trip end.
                                    lastFinalEvent.type = EventType.TripShutdown;
                                    trip.tripEnd = lastFinalEvent;
                                    // recover beacon detection data and select beacon for this trip
                                    beaconAnalyzer.recoverData();
                                    if (mSmartDriveManager.getTripRecordingOnlyWhenBeaconInRange() || trip.unitSerialNumber == null) {
                                        trip.unitSerialNumber = beaconAnalyzer.getFinalTripBeacon();
                                    }
                                    SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(this);
                                    preferenceManager.edit().putFloat("CarLatitudePref", (float) lastFinalEvent.latitude)
                                            .putFloat("CarLongitudePref", (float) lastFinalEvent.longitude).apply();
                                    // save data to db
                                    mSmartDriveDBHelper.updateEvent(lastFinalEvent);
                                    mSmartDriveDBHelper.updateTrip(trip);

                                    // send trip to the backend
                                    if (tripAutoSendingPref || (smartDriveManager.isIBeaconTripAutoSendingEnabled() && trip.isIBeaconDetected)) {
                                        smartDriveManager.sendTrip(trip, resendFailedTripsPref);
                                    }
                                } else {
                                    Timber.i("Deleting unfinished trip. It was shorter than 100m");
                                    mSmartDriveDBHelper.deleteTrip(trip);
                                }
                                // Cleared after each finalized trip so recovered beacon data does
                                // not carry over to the next one.
                                beaconAnalyzer.clearData();
                                continue;
                            }
                        }
                    }
                } else {
                    // With a trip already current, every other unfinished trip is finalized or
                    // deleted without beacon analysis.
                    if (trip.id != smartDriveManager.trip.id) {
                        mSmartDriveDBHelper.deleteAllPendingEventsForTrip(trip);
                        if (trip.distance < 0) {
                            Timber.i("Active trip already selected. Deleting unfinished trip. It was shorter than 100m");
                            mSmartDriveDBHelper.deleteTrip(trip);
                        } else {
                            Timber.i("Active trip already selected. Finalizing unfinished trip");
                            Event lastFinalEvent = mSmartDriveDBHelper.getTripsLastPosition(trip);
                            if (lastFinalEvent == null) {
                                mSmartDriveDBHelper.deleteTrip(trip);
                                continue;
                            }
                            trip.tripEnd = lastFinalEvent;
                            lastFinalEvent.type = EventType.TripShutdown;
                            SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(this);
                            preferenceManager.edit().putFloat("CarLatitudePref", (float) lastFinalEvent.latitude)
                                    .putFloat("CarLongitudePref", (float) lastFinalEvent.longitude).apply();
                            // save data to db
                            mSmartDriveDBHelper.updateEvent(lastFinalEvent);
                            mSmartDriveDBHelper.updateTrip(trip);
                            if (tripAutoSendingPref || (smartDriveManager.isIBeaconTripAutoSendingEnabled() && trip.isIBeaconDetected)) {
                                smartDriveManager.sendTrip(trip, resendFailedTripsPref);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Merges the countdown-period events into the trip after driving resumed. Each event's
     * distance was the unapproved distance at save time, so adding the current trip distance
     * shifts it: trip 12.0 km and event 0.3 km gives 12.3 km. The trip distance itself is
     * increased only after the loop, so the shift uses the pre-merge value.
     */
    private void approveAllUnapprovedEvents() {
        if (unapprovedEvents != null) {
            for (Event event : unapprovedEvents) {
                event.trip = SCPSmartDriveManager.getInstance(this).trip;
                event.distance += SCPSmartDriveManager.getInstance(this).trip.distance;
                mSmartDriveDBHelper.updateEvent(event);
                //send to mot
                if (event.type == EventType.RegularPosition) {
                    Location loc = new Location(" ");
                    loc.setLatitude(event.latitude);
                    loc.setLongitude(event.longitude);
                    if (SCPSmartDriveManager.getInstance(this).getMOTEnabled()) {
                        MOTManager.getInstance(this).analyzeLocation(loc, SCPSmartDriveManager.getInstance(this).trip);
                    }
                } else if (event.type == EventType.DistractedDrivingStart) {
                    Timber.d("Distraction: Approving start event with ID:%s", event.distractionEventId);
                } else if (event.type == EventType.DistractedDrivingEnd) {
                    Timber.d("Distraction: Approving end event with ID:%s", event.distractionEventId);
                }
            }
            // Unapproved distance is added only when there is at least one unapproved event;
            // otherwise it is dropped when the fields are reset below.
            if (unapprovedEvents.size() > 0) {
                SCPSmartDriveManager.getInstance(this).trip.distance += unapprovedDistance;
                mSmartDriveDBHelper.updateTrip(SCPSmartDriveManager.getInstance(this).trip);
            }
            unapprovedEvents = null;
            unapprovedDistance = 0;
        }
    }

    /**
     * Deletes every countdown-period event from the database and drops the unapproved distance.
     */
    private void removeAllUnapprovedEvents() {
        if (unapprovedEvents != null) {
            for (Event event : unapprovedEvents) {
                mSmartDriveDBHelper.deleteEvent(event);
            }
            unapprovedEvents = null;
            unapprovedDistance = 0;
        }
    }

    private void updateUI() {
        Intent intent = new Intent("com.veldevan.android.START_STOP_INTENT_KEY");
        // The flag starts as tripInProgress and is narrowed for a running trip: a passive trip
        // reports false.
        intent.putExtra("com.veldevan.android.START_STOP_KEY", SCPSmartDriveManager.getInstance(this).tripInProgress);
        if (SCPSmartDriveManager.getInstance(this).trip != null) {
            if (SCPSmartDriveManager.getInstance(this).tripInProgress) {
                intent.putExtra("com.veldevan.android.START_STOP_KEY", SCPSmartDriveManager.getInstance(this).trip.mode != TripMode.Passive);
            }
            intent.putExtra("com.veldevan.android.START_TIME_KEY", SCPSmartDriveManager.getInstance(this).trip.startTime);
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void createTripStartTimer() {
        // Start countdown of 10 seconds with one-second ticks.
        mStartTripTimer = new TripTimer(10000, 1000, false);
    }

    private void createTripEndTimer() {
        // Minutes to milliseconds: 5.0 gives 300000 ms and 0.5 gives 30000 ms.
        long duration = (long) (autostopThresholdPref * 60000);
        mEndTripTimer = new TripTimer(duration, 1000, true);
    }

    private void startTripEndTimer() {
        endTimerIsRunning = true;
        mEndTripTimer.start();
        beaconAnalyzer.tripEndTimerStarted();
        // Freezes the end position at the moment stopping was detected, so fixes during the
        // countdown do not move the TripShutdown event.
        finalLocation = location;
    }

    private void cancelTripEndTimer() {
        // Approval runs before the flag is cleared and the timer canceled, so the held events join
        // the trip because driving has resumed.
        approveAllUnapprovedEvents();
        endTimerIsRunning = false;
        mEndTripTimer.cancel();
        beaconAnalyzer.tripEndTimerCanceled();
    }

    private void startSensors() {
        // ddManager is non-null whenever distractionDetectionPref is true, since configureService
        // creates it under that flag.
        sSensorManager.start();
        if (distractionDetectionPref) {
            ddManager.startMonitoring();
        }
    }

    private void stopSensors() {
        if (sSensorManager != null) {
            sSensorManager.stop();
        }
        if (distractionDetectionPref) {
            ddManager.stopMonitoring();
        }
        // Also ends the one-second recording loop.
        handler.removeCallbacks(recordTripTask);
    }

    protected void setupLocationApiClient() {
        // The settings check only logs its outcome; location updates are not blocked by a failed
        // check.
        createLocationRequest();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        LocationSettingsRequest mLocationSettingsRequest = builder.build();
        SettingsClient client = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(mLocationSettingsRequest);
        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                Timber.i("All location settings are satisfied");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                int statusCode = ((ApiException) e).getStatusCode();
                Timber.e("Location failed with status code: %s", statusCode);
                switch (statusCode) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Timber.e("Location settings are not satisfied.");
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Timber.e("Location settings are inadequate, and cannot be fixed here. Fix in Settings.");
                }
            }
        });
        // The provider client is created once and kept for both trip and idle location requests.
        if (mFusedLocationProviderClient == null) {
            mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext);
        }
    }

    protected void createLocationRequest() {
        if (mLocationRequest == null) {
            mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(ONE_SECOND);
            mLocationRequest.setFastestInterval(ONE_SECOND);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
    }

    private void startLocationUpdates() {
        // The flag is set before the checks, so in feed mode it alone lets the feeder forward
        // lines as fixes, and it stays true when the client is missing or permission is denied.
        locationUpdatesStarted = true;
        if (!dataFeedPref) {
            if (mFusedLocationProviderClient == null) {
                Timber.i("Location provider client not found");
                return;
            }

            // From Android Q on, background location permission is checked; earlier versions check
            // fine location.
            String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    : Manifest.permission.ACCESS_FINE_LOCATION;

            int locationPermissionState = ContextCompat.checkSelfPermission(this, permission);
            if (locationPermissionState == PackageManager.PERMISSION_GRANTED) {
                Timber.i("Starting Location updates...");

                // Idle low-power updates are stopped before trip updates begin;
                // stopLocationUpdates can restart them.
                stopIdleLocationUpdates();

                Task locationTask = mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                locationTask.addOnSuccessListener(new OnSuccessListener() {
                    @Override
                    public void onSuccess(Object o) {
                        Timber.i("Location updates started");
                    }
                });
                locationTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Timber.e("Failed to start Location updates: " + e);
                    }
                });
            } else {
                Timber.i("Cannot start Location updates - location permission denied...");
            }
        }
    }

    private void stopLocationUpdates() {
        if (mFusedLocationProviderClient != null) {
            Timber.i("Stopping Location updates...");

            Task locationTask = mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
            locationTask.addOnSuccessListener(new OnSuccessListener() {
                @Override
                public void onSuccess(Object o) {
                    Timber.i("Location updates stopped");
                    // Idle updates are restored only in builds that record without a beacon
                    // requirement, only after removal actually succeeded, and only while the
                    // service is alive.
                    if (!mSmartDriveManager.getTripRecordingOnlyWhenBeaconInRange()
                            && getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
                        startIdleLocationUpdates();
                    }
                }
            });
            locationTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Timber.e("Failed to stop Location updates: " + e);
                }
            });
        }
        // These resets happen even without a client, so the next start detection begins with an
        // empty buffer and no first location.
        locationUpdatesStarted = false;
        tripStartLocationBuffer = null;
        firstLocation = null;
        Timber.i("firstLocation set to null 3");
    }

    /**
     * Check if location is possible based on the last location, the speed and the time difference between positions
     */
    private boolean isLocationPossible(Location newLocation) {
        // Without a previous fix there is nothing to compare against, so the fix is accepted.
        if (location == null) {
            return true;
        }
        float timeDiffSeconds = (newLocation.getTime() - location.getTime()) / 1000f;
        //if time difference is more than one minute, we cannot detect anything
        if (timeDiffSeconds >= 60) {
            Timber.i("If time difference is more than a minute, do not validate");
            return true;
        }

        float speed;
        if (newLocation.hasSpeed()) {
            speed = convertToKmPerHour(newLocation.getSpeed());
        } else {
            speed = convertToKmPerHour(calculateSpeed(location, newLocation));
        }
        //now calculate distance in meters
        float possibleDistance = speed * 1000f / 3600f * timeDiffSeconds;
        float distance = location.distanceTo(newLocation);
        //add 100m of buffer distance because GPS has variable accuracy
        return !(Math.abs(distance - possibleDistance) > 100f);
    }

    /**
     * Handles each trip-mode fix. Fixes worse than 50 m are dropped. During a trip it feeds
     * autostop, the trip start event, distance and maneuver analysis; without a trip it fills the
     * start buffer and may start the start countdown.
     */
    private void onLocationChanged(Location newLocation) {
        if (newLocation.hasAccuracy() && newLocation.getAccuracy() <= 50) {
            SCPSmartDriveManager smartDriveManager = SCPSmartDriveManager.getInstance(mContext);
            boolean hasGpsSpeed = newLocation.hasSpeed();
            // The live speed shows 0 when the fix has no GPS speed, even though a calculated speed
            // is set on the fix below.
            smartDriveManager.liveGPSSpeed.setValue(hasGpsSpeed ? convertToKmPerHour(newLocation.getSpeed()) : 0);
            if (newLocation.getSpeed() > 0) {
                allowRegularPositionUpdate = true;
            }

            // hasGpsSpeed is captured before setSpeed, so a fix whose speed was only calculated
            // still skips the GPS-based maneuver analysis below.
            if (!hasGpsSpeed && location != null) {
                Timber.i("No gps speed. Calculate speed manually");
                newLocation.setSpeed(calculateSpeed(location, newLocation));
            }

            if (smartDriveManager.tripInProgress) {
                addLocationToTripEndBuffer(newLocation);

                // Only accurate fixes with real GPS speed feed analyzeSpeed; any other fix closes
                // the open drafts and saves them if they are still valid.
                if (hasGpsSpeed && newLocation.getAccuracy() <= 12) {
                    gpsModeLocationUpdate(newLocation);
                } else {
                    saveDraftAcceleration();
                    saveDraftBreaking();
                    saveDraftCornering();
                }

                if (autostopPref) {
                    // A running countdown is canceled unless the end buffer is full and averages
                    // below 10 km/h; with fewer than five buffered fixes this branch cancels it.
                    if (endTimerIsRunning && !avgSpeedOfEndBufferIsBelowThreshold()) {
                        Timber.i("Trip end timer stopped from GPS");
                        cancelTripEndTimer();
                    } else if ((currentActivity.getType() != DetectedActivity.IN_VEHICLE && !endTimerIsRunning) && smartDriveManager.getGPSSpeed() < 10f ||
                            (!endTimerIsRunning && avgSpeedOfEndBufferIsBelowThreshold())) {
                        Timber.i("Trip end timer started from GPS. GPS speed: %s", smartDriveManager.getGPSSpeed());
                        startTripEndTimer();
                    }
                }

                // The first accepted fix of a trip creates TripStartup, placed at firstLocation
                // when start detection stored one, otherwise at this fix.
                if (location == null && smartDriveManager.trip.tripStart == null) {
                    //generate new tripstart
                    Location tripStartLocation;
                    if (firstLocation != null) {
                        tripStartLocation = firstLocation;
                        Timber.i("setting TripStartup cashed location");
                        firstLocation = null;
                        Timber.i("firstLocation set to null 2");
                    } else {
                        tripStartLocation = newLocation;
                        Timber.i("setting new TripStartup lat:" + newLocation.getLatitude() + " lng:" + newLocation.getLongitude());
                    }
                    smartDriveManager.trip.tripStart = saveEvent(tripStartLocation, EventType.TripStartup);
                    new EventGeocodingTask().execute(smartDriveManager.trip.tripStart, false, mContext);
                }

                // Rejected fixes change neither the stored location nor the distance.
                if (isLocationPossible(newLocation)) {
                    if (location != null) {
                        // Distance counts only above 1 km/h and is stored in km: a 15 m step adds
                        // 0.015 km, to unapprovedDistance while the countdown runs.
                        if (convertToKmPerHour(newLocation.getSpeed()) > 1) {
                            if (endTimerIsRunning) {
                                unapprovedDistance += newLocation.distanceTo(location) / 1000;
                            } else {
                                smartDriveManager.trip.distance += newLocation.distanceTo(location) / 1000;
                            }
                        }
                        // The bearing is only updated for different coordinates, so standing still
                        // keeps the last direction.
                        if (newLocation.getLatitude() != location.getLatitude() || newLocation.getLongitude() != location.getLongitude()) {
                            movementDirection = getMovementDirection(location, newLocation);
                        }
                    }
                    location = newLocation;
                } else {
                    Timber.i("New location is not possible. Skipping!");
                }
            } else {
                if (tripStartLocationBuffer == null) {
                    tripStartLocationBuffer = new ArrayList<>();
                } else if (tripStartLocationBuffer.size() > 0 && !startTimerIsRunning) {
                    Location lastLocation = tripStartLocationBuffer.get(tripStartLocationBuffer.size() - 1);
                    long timeDelta = (newLocation.getTime() - lastLocation.getTime()) / 1000;
                    if (timeDelta >= 10) {
                        Timber.i("Reset trip start location buffer because time gap between two location updates is too long: %s", timeDelta);
                        firstLocation = null;
                        tripStartLocationBuffer = new ArrayList<>();
                    }
                }

                // Add first location to field since we use it if timer starts to create the TripStart event
                if (firstLocation == null) {
                    firstLocation = newLocation;
                    Timber.i("Trip start location set to lat: " + newLocation.getLatitude() + " lng:" + newLocation.getLongitude());
                }

                tripStartLocationBuffer.add(newLocation);
                Timber.i("trip start location buffer size: %s", tripStartLocationBuffer.size());

                if (tripStartLocationBuffer.size() > TRIP_START_LOCATION_BUFFER_SIZE) {
                    tripStartLocationBuffer.remove(0);
                }
                // Example: speeds 8, 12, 15, 14 and 11 km/h average 12 with four above 10, so the
                // countdown starts; 30, 30, 5, 5 and 5 average 15 but only two exceed 10, so it
                // does not.
                if (tripStartLocationBuffer.size() >= TRIP_START_LOCATION_BUFFER_SIZE) {
                    float locBufferSpeedAvg = 0;
                    float locBufferAccuracyAvg = 0;
                    int speedLimitCounter = 0;
                    for (Location l : tripStartLocationBuffer) {
                        locBufferSpeedAvg += l.getSpeed();
                        locBufferAccuracyAvg += l.getAccuracy();
                        if (convertToKmPerHour(l.getSpeed()) > 10) {
                            speedLimitCounter++;
                        }
                    }
                    locBufferSpeedAvg /= tripStartLocationBuffer.size();
                    Timber.i("average speed:" + convertToKmPerHour(locBufferSpeedAvg) + " with average accuracy:" + locBufferAccuracyAvg / tripStartLocationBuffer.size());
                    // Requires at least 3 locations with speed > 10 km/h
                    if (!startTimerIsRunning && convertToKmPerHour(locBufferSpeedAvg) > 10 && speedLimitCounter >= TRIP_START_LOCATION_BUFFER_SIZE - 2) {
                        // The fix that triggered the countdown replaces the earlier first location
                        // as the future TripStartup position.
                        firstLocation = newLocation;
                        if (mStartTripTimer == null) {
                            createTripStartTimer();
                        }
                        mStartTripTimer.start();
                        // The beacon state at countdown start is what startTrip stores in the trip
                        // and what decides whether the start question is asked.
                        mBeaconForTripDetected = mIBeaconInRange;
                        startTimerIsRunning = true;
                        Timber.i("Trip start timer started");
                        showTripStartStopNotification(false);
                        if (!smartDriveManager.getTripRecordingOnlyWhenBeaconInRange()) {
                            Intent intent = new Intent("com.veldevan.android.ACTION_SHOW_DIALOG");
                            intent.putExtra("com.veldevan.android.QUESTION_TYPE_INTENT_KEY", true);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        }
                    }
                }
            }
        } else {
            Timber.i("low accuracy location update: %s", newLocation.getAccuracy());
        }
    }

    /**
     * Keeps a sliding window of the last five trip fixes, dropping the oldest.
     */
    private void addLocationToTripEndBuffer(Location newLocation) {
        if (tripEndLocationBuffer == null) {
            tripEndLocationBuffer = new ArrayList<>();
        }
        tripEndLocationBuffer.add(newLocation);
        if (tripEndLocationBuffer.size() > TRIP_END_LOCATION_BUFFER_SIZE) {
            tripEndLocationBuffer.remove(0);
        }
    }

    /**
     * Check during the trip if the average speed for the last 5 locations is below 10km/h
     */
    private boolean avgSpeedOfEndBufferIsBelowThreshold() {
        // Returns false until five fixes are buffered. Example: 12, 9, 8, 7 and 6 km/h average
        // 8.4, so it returns true.
        if (tripEndLocationBuffer != null && tripEndLocationBuffer.size() >= TRIP_END_LOCATION_BUFFER_SIZE) {
            float averageLocationSpeed = 0;
            for (Location l : tripEndLocationBuffer) {
                averageLocationSpeed += convertToKmPerHour(l.getSpeed());
            }
            averageLocationSpeed /= tripEndLocationBuffer.size();

            Location lastEndLocation = tripEndLocationBuffer.get(tripEndLocationBuffer.size() - 1);
            Timber.i("Average speed (km): %s | Last speed (km): %s Last accuracy (m): %s",
                    averageLocationSpeed, convertToKmPerHour(lastEndLocation.getSpeed()), lastEndLocation.getAccuracy());

            if (averageLocationSpeed < 10) {
                return true;
            }
        }
        return false;
    }

    private void gpsModeLocationUpdate(Location newLocation) {
        if (newLocation != null) {
            if (locationBuffer == null) {
                locationBuffer = new ArrayList<>();
            }
            // Each fix is stored with the system time it arrived, because the accelerometer
            // averages are looked up by these system times and not by the fix time.
            locationBuffer.add(new LocationWithSystemTimestamp(newLocation, System.currentTimeMillis()));
            if (locationBuffer.size() > LOCATION_BUFFER_SIZE) {
                locationBuffer.remove(0);
            }
            analyzeSpeed();
        }
    }

    private void saveDraftAcceleration() {
        // A valid draft is saved only if the trip has not ended yet, and it is reset to null
        // either way; an invalid draft keeps its now-filtered list.
        if (isDraftValid(EventType.DriverBehaviourAcceleration)) {
            if (SCPSmartDriveManager.getInstance(mContext).trip.tripEnd == null) {
                saveGPSEvent(EventType.DriverBehaviourAcceleration);
            }
            eventAccelerationData = null;
        }
    }

    private void saveDraftBreaking() {
        if (isDraftValid(EventType.DriverBehaviourExcessiveBraking)) {
            if (SCPSmartDriveManager.getInstance(mContext).trip.tripEnd == null) {
                saveGPSEvent(EventType.DriverBehaviourExcessiveBraking);
            }
            eventBreakingData = null;
        }
    }

    private void saveDraftCornering() {
        if (isDraftValid(EventType.DriverBehaviourCornering)) {
            if (SCPSmartDriveManager.getInstance(mContext).trip.tripEnd == null) {
                saveGPSEvent(EventType.DriverBehaviourCornering);
            }
            eventCorneringData = null;
        }
    }

    /**
     * Drops samples at or below the type's threshold minus its offset and reports whether any
     * remain. Example: cornering threshold 0.25 minus 0.05 gives 0.20, so a stored 0.22 stays and
     * 0.18 is removed. The filtering changes the draft list in place.
     */
    private boolean isDraftValid(EventType eventType) {
        float threshold;
        ArrayList<AccelerationHistoryEvent> eventData;
        float thresholdOffset = 0.05f;
        boolean isValid = false;
        if (eventType.equals(EventType.DriverBehaviourCornering)) {
            eventData = eventCorneringData;
            threshold = corneringThreshold;
        } else if (eventType.equals(EventType.DriverBehaviourAcceleration)) {
            eventData = eventAccelerationData;
            threshold = accelerationThreshold;
            thresholdOffset = MHubConstants.OFFSET_ACCELERATION;
        } else if (eventType.equals(EventType.DriverBehaviourExcessiveBraking)) {
            eventData = eventBreakingData;
            threshold = brakingThreshold;
        } else {
            // Types other than the three maneuvers are never valid.
            return isValid;
        }

        threshold -= thresholdOffset;

        if (eventData != null) {
            for (Iterator<AccelerationHistoryEvent> it = eventData.iterator(); it.hasNext(); ) {
                AccelerationHistoryEvent data = it.next();
                if (data.gForece <= threshold) {
                    it.remove();
                }
            }
            if (eventData.size() > 0) {
                isValid = true;
            }
        }
        return isValid;
    }

    /**
     * Speed in m/s from the distance and time between two fixes: 50 m in 2 s gives 25 m/s.
     */
    private float calculateSpeed(Location oldLocation, Location newLocation) {
        float distance = oldLocation.distanceTo(newLocation);
        float duration = Math.abs(newLocation.getTime() - oldLocation.getTime()) / 1000f;
        return distance / duration;
    }

    /**
     * Compares the newest two buffered fixes of an active trip. A rising speed closes the braking
     * draft and may extend the acceleration draft, and a falling speed does the opposite; equal
     * speeds leave both drafts open. With a full buffer it then estimates cornering from three
     * fixes.
     */
    private void analyzeSpeed() {
        if (locationBuffer.size() >= 2 && SCPSmartDriveManager.getInstance(this).tripInProgress &&
                SCPSmartDriveManager.getInstance(this).trip.mode == TripMode.Active) {

            Location previousLocation, latestLocation;
            // The buffer is in arrival order, so latestLocation holds the most recent fix and
            // previousLocation the one before it. Every comparison below relies on this: latestLocation
            // faster than previousLocation means the speed went up.
            previousLocation = locationBuffer.get(locationBuffer.size() - 2).getLocation();
            latestLocation = locationBuffer.get(locationBuffer.size() - 1).getLocation();

            long prevTimestamp = locationBuffer.get(locationBuffer.size() - 2).getTimestamp();
            long currTimestamp = locationBuffer.get(locationBuffer.size() - 1).getTimestamp();

            long timeDifference = latestLocation.getTime() - previousLocation.getTime();

            // Pairs more than 2 s apart or with equal fix times are skipped.
            if (timeDifference > 2000 || timeDifference == 0) {
                Timber.d("analyzeSpeed timeDifference error");
                return;
            }
            if (!latestLocation.hasSpeed() || !previousLocation.hasSpeed()) {
                Timber.d("analyzeSpeed curLocation or prevLocation has no speed");
                return;
            }

            // Stop analysis is skipped during the end countdown, matching saveEvent's MOT rule.
            if (SCPSmartDriveManager.getInstance(this).getMOTEnabled() && !endTimerIsRunning) {
                MOTManager.getInstance(this).analyzeLocationForStops(latestLocation, previousLocation, SCPSmartDriveManager.getInstance(this).trip, false);
            }

            if (latestLocation.getSpeed() > previousLocation.getSpeed()) {
                saveDraftBreaking();
                if (detectAcceleration) {
                    // Example: 10.0 to 13.5 m/s in 1000 ms is 3.5 m/s per second, or 0.357 g,
                    // which exceeds the default 0.31 threshold.
                    float speedIncreasePerSecond = ((latestLocation.getSpeed() - previousLocation.getSpeed()) / timeDifference) * 1000;
                    Timber.v("analyzeSpeed speedIncreasePerSecond is %s", Float.toString(speedIncreasePerSecond));
                    float approxAccGForce = speedIncreasePerSecond / GFORCE_IN_METERS_PER_SEC;
                    Timber.v("analyzeSpeed approxAccGForce is %s", Float.toString(approxAccGForce));
                    double sensorAverage = sSensorManager.getAccelerationFromAccelerometer(prevTimestamp, currTimestamp);
                    Timber.v("analyzeSpeed Sensor[ACCELERATION]: %s", sensorAverage);
                    String logString = "ACC || CUR SP: " + String.format(Locale.US, "%.2f", latestLocation.getSpeed())
                            + " PREV SP: " + String.format(Locale.US, "%.2f", previousLocation.getSpeed())
                            + " SPEED INCREASE: " + String.format(Locale.US, "%.2f", speedIncreasePerSecond)
                            + " APPROX G: " + String.format(Locale.US, "%.2f", approxAccGForce);
                    eventLogging.postValue(logString);
                    accelerationAcc.postValue(approxAccGForce);
                    // The absolute value makes a negative threshold preference act as its
                    // magnitude.
                    if (approxAccGForce > Math.abs(accelerationThreshold)) {
                        Timber.d("analyzeSpeed [ACCELERATION] GPS g-force is higher than threshold: %s", approxAccGForce);
                        // A GPS estimate only counts when the accelerometer average over the same
                        // system-time range also exceeds 0.15.
                        if (sensorAverage > accelerationFromSensorThreshold) {
                            // Below 10 km/h a confirmed acceleration neither extends nor closes
                            // the draft.
                            if (convertToKmPerHour(latestLocation.getSpeed()) > 10) {
                                if (eventAccelerationData == null) {
                                    eventAccelerationData = new ArrayList<>();
                                }
                                Timber.d("analyzeSpeed [ACCELERATION] Passed validation with value: %s", sensorAverage);
                                // The 0.1 subtracted here is the acceleration thresholdOffset in
                                // isDraftValid, so this entry stays valid as long as the threshold
                                // is not raised.
                                eventAccelerationData.add(new AccelerationHistoryEvent(approxAccGForce - MHubConstants.OFFSET_ACCELERATION, latestLocation));
                            } else {
                                Timber.d("analyzeSpeed [ACCELERATION] Skipping event because speed is below 10kmhs. Speed was: %s", convertToKmPerHour(latestLocation.getSpeed()));
                            }

                        } else {
                            Timber.d("analyzeSpeed [ACCELERATION] Failed validation with value: %s", sensorAverage);
                            // A failed accelerometer check closes the draft, saving it if it
                            // already holds valid samples.
                            saveDraftAcceleration();
                        }
                    } else {
                        if (sensorAverage > accelerationFromSensorThreshold) {
                            Timber.d("analyzeSpeed [ACCELERATION] SensorManager suspected exception - %s but GPS g-force is too low: %s", sensorAverage, approxAccGForce);
                        }
                        saveDraftAcceleration();
                    }
                }
            } else if (latestLocation.getSpeed() < previousLocation.getSpeed()) {
                saveDraftAcceleration();
                if (detectBraking) {
                    float speedDecreasePerSecond = ((previousLocation.getSpeed() - latestLocation.getSpeed()) / timeDifference) * 1000;
                    float approxDecGForce = speedDecreasePerSecond / GFORCE_IN_METERS_PER_SEC;
                    Timber.v("analyzeSpeed approxDecGForce is %s", Float.toString(approxDecGForce));
                    double sensorAverage = sSensorManager.getAccelerationFromAccelerometer(prevTimestamp, currTimestamp);

                    Timber.v("analyzeSpeed Sensor[BRAKING]: %s", sensorAverage);
                    String logString = "BR || CUR SP: " + String.format(Locale.US, "%.2f", latestLocation.getSpeed())
                            + " PREV SP: " + String.format(Locale.US, "%.2f", previousLocation.getSpeed())
                            + " SPEED DECREASE: " + String.format(Locale.US, "%.2f", speedDecreasePerSecond)
                            + " APPROX G: " + String.format(Locale.US, "%.2f", approxDecGForce);
                    eventLogging.postValue(logString);
                    accelerationBraking.postValue(approxDecGForce);
                    if (approxDecGForce > Math.abs(brakingThreshold)) {
                        Timber.d("analyzeSpeed [BRAKING] GPS g-force is higher than threshold: %s", approxDecGForce);
                        if (sensorAverage > accelerationFromSensorThreshold) {
                            Timber.d("analyzeSpeed [BRAKING] Passed validation with value: %s", sensorAverage);
                            if (eventBreakingData == null) {
                                eventBreakingData = new ArrayList<>();
                            }
                            // The 0.05 matches the braking thresholdOffset in isDraftValid.
                            eventBreakingData.add(new AccelerationHistoryEvent(approxDecGForce - MHubConstants.OFFSET_BRAKING, latestLocation));
                        } else {
                            Timber.d("analyzeSpeed [BRAKING] Failed validation with value: %s", sensorAverage);
                            saveDraftBreaking();
                        }
                    } else {
                        if (sensorAverage > accelerationFromSensorThreshold) {
                            Timber.d("analyzeSpeed [BRAKING] SensorManager suspected exception - %s but GPS g-force is too low: %s", sensorAverage, approxDecGForce);
                        }
                        saveDraftBreaking();
                    }
                }
            }

            // Cornering needs a full buffer of five fixes and the cornering preference.
            if (locationBuffer.size() < LOCATION_BUFFER_SIZE || !detectCornering) {
                return;
            }

            //validate if buffer doesn't have any GPS gap
            if (!isLocationBufferValidForCornering()) {
                return;
            }

            // Cornering g-force from the radius of the circle through the first, middle and last buffered locations
            int middle = locationBuffer.size() / 2;

            Location firstLocation = locationBuffer.get(0).getLocation();
            Location middleLocation = locationBuffer.get(middle).getLocation();
            Location lastLocation = locationBuffer.get(locationBuffer.size() - 1).getLocation();

            long middleLocationTimestamp = locationBuffer.get(middle).getTimestamp();

            // The radius of the circle through three points is abc / (4 × area), with the area
            // from Heron's formula. Example: sides 30, 40 and 50 m give s = 60, area 600 and
            // radius 25 m; at 15 m/s that is 225 / 25 = 9 m/s², or 0.92 g. Points on a line give
            // area 0 and radius 0, which is skipped.
            double lengthA = firstLocation.distanceTo(middleLocation);
            double lengthB = middleLocation.distanceTo(lastLocation);
            double lengthC = firstLocation.distanceTo(lastLocation);

            double perimeter = (lengthA + lengthB + lengthC) * 0.5;

            double areaABC = Math.sqrt(perimeter * (perimeter - lengthA) * (perimeter - lengthB) * (perimeter - lengthC));
            double radius = areaABC > 0 ? (lengthA * lengthB * lengthC) / (areaABC * 4.0) : 0;

            // The middle speed is compared in m/s, so 10 here is 36 km/h; the bearings of the
            // first and last fix must also differ by more than 10 degrees.
            if (middleLocation.getSpeed() > 10 && radius > 0 && getMovementAngleBetween(firstLocation, lastLocation) > 10) {
                float approxCordGForce = (float) Math.abs((Math.pow(middleLocation.getSpeed(), 2) / radius) / GFORCE_IN_METERS_PER_SEC);
                // The accelerometer is sampled at the middle fix's system time, where the speed
                // used for the estimate was taken.
                double sensorAverage = sSensorManager.getAccelerationFromAccelerometer(middleLocationTimestamp);

                Timber.v("analyzeSpeed approxCordGForce %s", Float.toString(approxCordGForce));
                Timber.v("analyzeSpeed Sensor[CORNERING]: %s", sensorAverage);

                String logString = "CRN || SPEED: " + String.format(Locale.US, "%.2f", middleLocation.getSpeed())
                        + " RADIUS: " + String.format(Locale.US, "%.2f", radius)
                        + " APPROX G: " + String.format(Locale.US, "%.2f", approxCordGForce)
                        + " ANGLE: " + String.format(Locale.US, "%.2f", getMovementAngleBetween(firstLocation, lastLocation));
                eventLogging.postValue(logString);
                accelerationCornering.postValue(approxCordGForce);

                if (approxCordGForce > corneringThreshold) {
                    Timber.d("analyzeSpeed [CORNERING] Calculated acceleration passed: %s", approxCordGForce);
                    if (sensorAverage > accelerationFromSensorThreshold) {
                        Timber.d("analyzeSpeed [CORNERING] Passed validation with value: %s", sensorAverage);
                        if (eventCorneringData == null) {
                            eventCorneringData = new ArrayList<>();
                        }
                        // The 0.05 matches the cornering thresholdOffset in isDraftValid.
                        eventCorneringData.add(new AccelerationHistoryEvent(approxCordGForce - MHubConstants.OFFSET_CORNERING, middleLocation));
                    } else {
                        Timber.d("analyzeSpeed [CORNERING] Failed validation with value: %s", sensorAverage);
                        saveDraftCornering();
                    }
                } else {
                    if (sensorAverage > accelerationFromSensorThreshold) {
                        Timber.d("analyzeSpeed [CORNERING] SensorManager suspected exception - %s but GPS g-force is too low: %s", sensorAverage, approxCordGForce);
                    }
                    saveDraftCornering();
                }
            } else {
                saveDraftCornering();
            }
        }
    }

    /**
     * Fails when any two consecutive buffered fixes are further apart in time than the cornering
     * constant; index pairs past the end are skipped.
     */
    private boolean isLocationBufferValidForCornering() {
        for (int lb = 0; lb <= locationBuffer.size(); lb++) {
            int lb2 = lb + 1;
            if (lb2 > locationBuffer.size() - 1) {
                continue;
            }
            Location l1 = locationBuffer.get(lb).getLocation();
            Location l2 = locationBuffer.get(lb2).getLocation();
            if ((l2.getTime() - l1.getTime()) > MHubConstants.LOCATION_TIME_DIFFERENCE_CORNERING_THRESHOLD) {
                Timber.i("We have a gps GAP. Cancel cornering exception calculation");
                return false;
            }
        }
        return true;
    }

    // bearing in degrees from fromLocation to toLocation
    private double getMovementDirection(Location fromLocation, Location toLocation) {

        double lat1 = fromLocation.getLatitude() * (Math.PI / 180);
        double lat2 = toLocation.getLatitude() * (Math.PI / 180);
        double long1 = fromLocation.getLongitude() * (Math.PI / 180);
        double long2 = toLocation.getLongitude() * (Math.PI / 180);

        double dLon = long2 - long1;

        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
                * Math.cos(lat2) * Math.cos(dLon);

        double brng = Math.atan2(y, x) / (Math.PI / 180);

        if (brng < 0)
            brng = 180.0 - Math.abs(brng) + 180.0;

        return brng;
    }

    /**
     * Uses the bearings reported by the fixes, not their positions. Example: bearings 350 and 10
     * give (350 - 10 + 180) % 360 = 160, then 160 - 180 = -20, so the result is 20.
     */
    private double getMovementAngleBetween(Location oldLocation, Location newLocation) {
        return Math.abs((oldLocation.getBearing() - newLocation.getBearing() + 180.0) % 360.0 - 180.0);
    }


    /**
     * m/s to km/h: 10 m/s gives 36 km/h.
     */
    private float convertToKmPerHour(float speed) {
        return speed * 3.6f;
    }

    /**
     * Builds an event from a fix and stores it. During the end countdown, regular positions and
     * tachograph data are buffered as unapproved with no trip link and carry the unapproved
     * distance; all other cases are linked to the trip with its distance. The odometer is the
     * stored base plus that distance either way.
     */
    private Event saveEvent(Location location, EventType eventType) {
        Event event = new Event();
        event.status = EventStatus.NEW;
        event.latitude = location.getLatitude();
        event.longitude = location.getLongitude();
        event.timestamp = new DateTime(location.getTime());
        event.speed = convertToKmPerHour(location.getSpeed());
        event.startTime = new DateTime(location.getTime());

        // The TripStartup event is saved while tripStart is still null, so it gets no trip
        // duration.
        if (SCPSmartDriveManager.getInstance(this).trip.tripStart != null) {
            event.tripDuration = new Duration(SCPSmartDriveManager.getInstance(this).trip.tripStart.timestamp, event.timestamp).getStandardSeconds();
        }

        if (movementDirection != -1) {
            event.direction = movementDirection;
        }

        // Start fields are filled only for event types other than positions, trip start and trip
        // shutdown.
        if (eventType != EventType.RegularPosition && eventType != EventType.TripStartup &&
                eventType != EventType.TripShutdown) {
            event.startLatitude = location.getLatitude();
            event.startLongitude = location.getLongitude();
            event.startSpeed = convertToKmPerHour(location.getSpeed());
        }

        if (SCPSmartDriveManager.getInstance(this).getMOTEnabled()) {
            if (SCPSmartDriveManager.getInstance(this).trip.mode == TripMode.Active && !endTimerIsRunning) {
                if (eventType == EventType.RegularPosition) {
                    MOTManager.getInstance(mContext).analyzeLocation(location, SCPSmartDriveManager.getInstance(this).trip);
                } else if (eventType == EventType.TripShutdown) {
                    MOTManager.getInstance(mContext).analyzeLocationForStops(location, null, SCPSmartDriveManager.getInstance(this).trip, true);
                }
            }
        }

        event.type = eventType;

        if (endTimerIsRunning && (eventType == EventType.RegularPosition || eventType == EventType.TachographData)) {
            if (unapprovedEvents == null) {
                unapprovedEvents = new ArrayList<>();
                unapprovedDistance = 0;
            }
            unapprovedEvents.add(event);
            event.distance = unapprovedDistance;
            event.odometer = getOdometer(SCPSmartDriveManager.getInstance(this).trip.distance + event.distance);
        } else {
            event.trip = SCPSmartDriveManager.getInstance(this).trip;
            event.distance = SCPSmartDriveManager.getInstance(this).trip.distance;
            event.odometer = getOdometer(event.distance);
        }

        mSmartDriveDBHelper.saveEvent(event);
        savedLocation = location;
        return event;
    }

    /**
     * Same storage rules as saveEvent, except that every distraction event is buffered as
     * unapproved during the end countdown, its timestamp comes from the detector, and its start
     * fields are always filled.
     */
    private Event saveDistractionEvent(DistractedDriverEvent distractionEvent, Location location, EventType eventType) {
        Event event = new Event();
        event.status = EventStatus.NEW;
        event.latitude = location.getLatitude();
        event.longitude = location.getLongitude();
        event.timestamp = new DateTime(distractionEvent.getTimestamp());
        event.speed = convertToKmPerHour(location.getSpeed());
        event.startTime = new DateTime(location.getTime());

        event.startLatitude = location.getLatitude();
        event.startLongitude = location.getLongitude();
        event.startSpeed = convertToKmPerHour(location.getSpeed());

        event.type = eventType;

        event.distractionEventId = distractionEvent.getId();
        event.distractionType = distractionEvent.getMProfilerDistractionType();
        event.eventDuration = distractionEvent.getDuration();
        event.gyroX = distractionEvent.getGyroX();
        event.gyroY = distractionEvent.getGyroY();
        event.gyroZ = distractionEvent.getGyroZ();

        if (SCPSmartDriveManager.getInstance(this).trip.tripStart != null) {
            event.tripDuration = new Duration(SCPSmartDriveManager.getInstance(this).trip.tripStart.timestamp, event.timestamp).getStandardSeconds();
        }

        if (movementDirection != -1) {
            event.direction = movementDirection;
        }

        if (endTimerIsRunning) {
            if (event.type == EventType.DistractedDrivingStart) {
                Timber.d("Distraction: New unapproved distraction start event generated with type:%s, DistractionId: %s", distractionEvent.getDistractionType().toString(), distractionEvent.getId());
            } else if (event.type == EventType.DistractedDrivingEnd) {
                Timber.d("Distraction: New unapproved distraction end event generated with type:%s, DistractionId: %s", distractionEvent.getDistractionType().toString(), distractionEvent.getId());
            }
            if (unapprovedEvents == null) {
                unapprovedEvents = new ArrayList<>();
                unapprovedDistance = 0;
            }
            unapprovedEvents.add(event);
            event.distance = unapprovedDistance;
            event.odometer = getOdometer(SCPSmartDriveManager.getInstance(this).trip.distance + event.distance);
        } else {
            if (event.type == EventType.DistractedDrivingStart) {
                Timber.d("Distraction: New distraction start event generated with type:%s, DistractionId: %s", distractionEvent.getDistractionType().toString(), distractionEvent.getId());
            } else if (event.type == EventType.DistractedDrivingEnd) {
                Timber.d("Distraction: New distraction end event generated with type:%s, DistractionId: %s", distractionEvent.getDistractionType().toString(), distractionEvent.getId());
            }
            event.trip = SCPSmartDriveManager.getInstance(this).trip;
            event.distance = SCPSmartDriveManager.getInstance(this).trip.distance;
            event.odometer = getOdometer(event.distance);
        }

        mSmartDriveDBHelper.saveEvent(event);
        savedLocation = location;
        return event;
    }


    /**
     * Turns a draft list into one maneuver event; callers only reach this after isDraftValid found
     * at least one sample, so the list is non-empty. The event starts at the first sample and ends
     * at the last.
     */
    private void saveGPSEvent(EventType exceptionType) {
        Event event = new Event();
        event.status = EventStatus.NEW;
        ArrayList<AccelerationHistoryEvent> exceptionData;

        if (exceptionType.equals(EventType.DriverBehaviourCornering)) {
            exceptionData = eventCorneringData;
            Timber.i("_____Cornering event detected_____");
        } else if (exceptionType.equals(EventType.DriverBehaviourAcceleration)) {
            exceptionData = eventAccelerationData;
            Timber.i("_____Acceleration event detected_____");
        } else if (exceptionType.equals(EventType.DriverBehaviourExcessiveBraking)) {
            exceptionData = eventBreakingData;
            Timber.i("_____Breaking event detected_____");
        } else {
            return;
        }
        for (AccelerationHistoryEvent e : exceptionData) {
            Timber.i(e.getLogEntry());
        }
        Timber.i("____________________________");

        AccelerationHistoryEvent start = exceptionData.get(0);
        AccelerationHistoryEvent end = exceptionData.get(exceptionData.size() - 1);

        event.latitude = start.location.getLatitude();
        event.longitude = start.location.getLongitude();
        event.timestamp = start.timestamp;
        event.speed = convertToKmPerHour(start.location.getSpeed());
        // Distance starts at the trip distance and grows by the path of the maneuver below.
        event.distance = SCPSmartDriveManager.getInstance(this).trip.distance;
        event.odometer = getOdometer(event.distance);

        if (movementDirection != -1) {
            event.direction = movementDirection;
        }

        // collect the g-forces and sum up the distance between the recorded points
        Location lastLocation = null;
        ArrayList<Float> accelerations = new ArrayList<>();
        // With more than two samples the path length sums the steps between consecutive samples:
        // three samples 20 m apart add 0.04 km.
        if (exceptionData.size() > 2) {
            for (AccelerationHistoryEvent e : exceptionData) {
                accelerations.add(e.gForece);
                if (lastLocation == null) {
                    lastLocation = e.location;
                    continue;
                }
                float distance = e.location.distanceTo(lastLocation);
                event.distance += distance / 1000;
                lastLocation = e.location;
            }
        } else {
            // With one or two entries, the straight line between first and last is added. With
            // one entry that is 0.
            accelerations.add(start.gForece);
            accelerations.add(end.gForece);
            event.distance += start.location.distanceTo(end.location) / 1000;
        }

        // Acceleration and braking fill the Y statistics, cornering the X statistics.
        if (exceptionType.equals(EventType.DriverBehaviourAcceleration) || exceptionType.equals(EventType.DriverBehaviourExcessiveBraking)) {
            event.averageAccelerometerY = calculateAverage(accelerations);
            event.maximumAccelerometerY = Collections.max(accelerations);
            event.minimumAccelerometerY = Collections.min(accelerations);
        } else if (exceptionType.equals(EventType.DriverBehaviourCornering)) {
            event.averageAccelerometerX = calculateAverage(accelerations);
            event.maximumAccelerometerX = Collections.max(accelerations);
            event.minimumAccelerometerX = Collections.min(accelerations);
        }

        event.endDirection = getMovementDirection(start.location, end.location);

        event.startTime = start.timestamp;
        event.startLatitude = start.location.getLatitude();
        event.startLongitude = start.location.getLongitude();
        event.startSpeed = convertToKmPerHour(start.location.getSpeed());

        // The end time is the moment the draft is saved, not the last sample's time, so the
        // duration includes the delay until the draft closed.
        event.endTime = DateTime.now(DateTimeZone.UTC);
        event.endLatitude = end.location.getLatitude();
        event.endLongitude = end.location.getLongitude();
        event.endSpeed = convertToKmPerHour(end.location.getSpeed());

        event.eventDuration = (event.endTime.getMillis() - event.startTime.getMillis()) / 1000;
        event.trip = SCPSmartDriveManager.getInstance(this).trip;
        event.type = exceptionType;

        //send exception to UI
        Intent intent = new Intent("com.veldevan.android.RECEIVER_INTENT_KEY");
        intent.putExtra("com.veldevan.android.EXCEPTION_KEY", event);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        mSmartDriveDBHelper.saveEvent(event);
    }

    private float calculateAverage(ArrayList<Float> accelerations) {
        float sum = 0;
        if (accelerations != null && !accelerations.isEmpty()) {
            for (Float g : accelerations) {
                sum += g;
            }
            // Arithmetic mean; an empty or null list gives 0.
            return sum / accelerations.size();
        }
        return sum;
    }

    /**
     * The stored odometer only changes when a trip ends, so during a trip this gives base plus
     * trip distance: 1000.0 and 12.5 km give 1012.5.
     */
    private float getOdometer(float distance) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        float defaultOdometer = sharedPreferences.getFloat("OdometerValue", 0.0f);

        return defaultOdometer + distance;
    }

    private void updateOdometer(float distance) {
        // Adds the finished trip's kilometres to the stored odometer.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        float odometer = sharedPreferences.getFloat("OdometerValue", 0.0f) + distance;
        sharedPreferences.edit().putFloat("OdometerValue", odometer).apply();
    }

    /**
     * Replaces the ongoing foreground notification (id 301) with the given text; tapping it sends
     * the ACTION_CALL_CURRENT_TRIP_ACTIVITY broadcast. From Android R on the PendingIntent is
     * immutable.
     */
    private void showNotification(String message) {
        Timber.i("showNotification: " + message);
        Intent baseIntent = new Intent("com.veldevan.android.ACTION_CALL_CURRENT_TRIP_ACTIVITY");
        baseIntent.putExtra("com.veldevan.android.APP_ID_KEY", SCPSmartDriveManager.getInstance(this).getAppPrefix());
        baseIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            resultPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, baseIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            resultPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, baseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder notificationBuilder = mNotificationUtil.getNotification(SCPSmartDriveManager.getInstance(this).getAppName(), message, R.drawable.ic_notification);
        notificationBuilder.setContentIntent(resultPendingIntent).setVisibility(NotificationCompat.VISIBILITY_SECRET).setOngoing(true);

        ForegroundNotification.INSTANCE.setNotification(notificationBuilder.build());
        startForeground(301, ForegroundNotification.INSTANCE.getNotification());
    }

    /**
     * Asks the user to confirm a start or end when the preference allows it. The end question is
     * skipped for beacon-detected trips or with auto-send on, and the start question when a beacon
     * was in range at countdown start. The notification is only posted when the app is not in the
     * foreground; the voice question does not depend on that.
     */
    private void showTripStartStopNotification(final boolean isEndNotification) {
        boolean showQuestion;
        if (!tripConfirmationNotificationEnabledPref) {
            Timber.i("Asking for trip start/end is configured to false for this tenant");
            return;
        }

        if (isEndNotification) {
            showQuestion = !(SCPSmartDriveManager.getInstance(this).trip.isIBeaconDetected || tripAutoSendingPref);
        } else {
            showQuestion = !mBeaconForTripDetected;
        }

        Timber.d("Should show notification/should Lizy speak? - %s", showQuestion);

        if (showQuestion) {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) {
                return;
            }
            List<ActivityManager.RunningTaskInfo> task = manager.getRunningTasks(Integer.MAX_VALUE);
            boolean isForeground = !task.isEmpty()
                    && task.get(0)
                    .topActivity
                    .getPackageName()
                    .equalsIgnoreCase(mContext.getPackageName());
            //if the app is not in foreground, show the notification
            if (!isForeground) {
                Intent baseIntent = new Intent("com.veldevan.android.ACTION_CALL_CURRENT_TRIP_ACTIVITY");
                baseIntent.putExtra("com.veldevan.android.APP_ID_KEY", SCPSmartDriveManager.getInstance(this).getAppPrefix());
                baseIntent.putExtra("com.veldevan.android.SHOULD_SHOW_QUESTION_DIALOG_KEY", true);
                baseIntent.putExtra("com.veldevan.android.QUESTION_TYPE_INTENT_KEY", !isEndNotification);

                PendingIntent resultPendingIntent = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Request codes 1, 2 and 3 keep the content, Yes and No PendingIntents
                    // distinct, since intents that differ only in extras would otherwise share one
                    // PendingIntent.
                    resultPendingIntent = PendingIntent.getBroadcast(this, 1, baseIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    resultPendingIntent = PendingIntent.getBroadcast(this, 1, baseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                String notificationMessage = getString(isEndNotification ? R.string.end_question : R.string.start_question);
                NotificationCompat.Builder notificationBuilder = mNotificationUtil.getNotification(
                        SCPSmartDriveManager.getInstance(this).getAppName(), notificationMessage, R.drawable.ic_notification)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)
                        .setContentIntent(resultPendingIntent);

                // Yes
                baseIntent = new Intent("com.Scope.android.ACTION_NOTIFICATION_ACTION");
                baseIntent.putExtra("com.veldevan.android.NOTIFICATION_QUESTION_TYPE", isEndNotification);
                baseIntent.putExtra("com.veldevan.android.NOTIFICATION_ACTION_TYPE", true); // Yes Pressed
                // No
                Intent noIntent = new Intent(baseIntent);
                noIntent.putExtra("com.veldevan.android.NOTIFICATION_ACTION_TYPE", false); // No Pressed
                PendingIntent yesPendingIntent = null, noPendingIntent = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Yes
                    yesPendingIntent = PendingIntent.getBroadcast(this, 2, baseIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    //No
                    noPendingIntent = PendingIntent.getBroadcast(this, 3, noIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    // Yes
                    yesPendingIntent = PendingIntent.getBroadcast(this, 2, baseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    //No
                    noPendingIntent = PendingIntent.getBroadcast(this, 3, noIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                NotificationCompat.Action actionYes = new NotificationCompat.Action(R.drawable.ic_action_accept,
                        getString(R.string.yes), yesPendingIntent);
                NotificationCompat.Action actionNo = new NotificationCompat.Action(R.drawable.ic_action_remove, getString(R.string.no), noPendingIntent);

                notificationBuilder.addAction(actionYes);
                notificationBuilder.addAction(actionNo);
                mNotificationUtil.notify(DIALOG_NOTIFICATION_REF, notificationBuilder);
            }

            String question = isEndNotification ? mContext.getString(R.string.end_question) : mContext.getString(R.string.start_question);

            if (voiceControlPref) {
                // The first recognised "yes" or "no" is passed straight to the notification action
                // receiver, the same path as a button tap; other sentences are ignored.
                mLizyHelper.speakAndWaitForAnswer(question, isEndNotification, new LizyHelper.Listener() {
                    @Override
                    public void lizyFinishedWithResult(ArrayList<String> sentences) {
                        Intent intent = new Intent();
                        for (String sentence : sentences) {
                            Timber.i("Listen result:%s", sentence);
                            if (sentence.equals("yes")) {
                                intent.putExtra("com.veldevan.android.NOTIFICATION_ACTION_TYPE", true);
                                intent.putExtra("com.veldevan.android.NOTIFICATION_QUESTION_TYPE", isEndNotification);
                                mNotificationActionReceiver.onReceive(mContext, intent);
                                break;
                            } else if (sentence.equals("no")) {
                                intent.putExtra("com.veldevan.android.NOTIFICATION_ACTION_TYPE", false);
                                intent.putExtra("com.veldevan.android.NOTIFICATION_QUESTION_TYPE", isEndNotification);
                                mNotificationActionReceiver.onReceive(mContext, intent);
                                break;
                            }
                        }
                    }

                    @Override
                    public void lizyFinishedWithError(String errorMessage) {
                        Timber.d("Lizy - No answer recognized");
                    }
                });
            }
        }
    }

    private void removeDialogNotification() {
        mNotificationUtil.clearNotifications(DIALOG_NOTIFICATION_REF);
    }

    /**
     * One CountDownTimer subclass serves both countdowns; isEndTimer selects the end behaviour in
     * onTick and onFinish.
     */
    private class TripTimer extends CountDownTimer {

        private boolean isEndTimer;

        TripTimer(long millisInFuture, long countDownInterval, boolean isEndTimer) {
            super(millisInFuture, countDownInterval);
            this.isEndTimer = isEndTimer;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            SCPSmartDriveManager smartDriveManager = SCPSmartDriveManager.getInstance(mContext);
            // Remaining seconds, truncated: in a 5-minute countdown the values run from 299 down
            // to 0.
            long timed = millisUntilFinished / 1000;
            Timber.i("timer seconds:" + timed + "   speed:" + smartDriveManager.getGPSSpeed());
            if (isEndTimer) {
                if (smartDriveManager.trip.mode == TripMode.Active) {
                    // In an active trip the end countdown stays silent until 30 s remain, asks the
                    // question once at 30, then broadcasts the remaining seconds each tick.
                    if (timed < 30) {
                        Intent intent = new Intent("com.veldevan.android.ACTION_SHOW_QUESTION");
                        intent.putExtra("com.veldevan.android.QUESTION_TYPE_INTENT_KEY", false);
                        intent.putExtra("com.veldevan.android.SECONDS_UNTIL_FINISH_INTENT_KEY", timed);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    } else if (timed == 30) {
                        showTripStartStopNotification(true);
                        if (!smartDriveManager.getTripRecordingOnlyWhenBeaconInRange()) {
                            Intent intent = new Intent("com.veldevan.android.ACTION_SHOW_DIALOG");
                            intent.putExtra("com.veldevan.android.QUESTION_TYPE_INTENT_KEY", false);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        }
                    }
                }
            } else {
                // The start countdown broadcasts its remaining seconds on every tick.
                Intent intent = new Intent("com.veldevan.android.ACTION_SHOW_QUESTION");
                intent.putExtra("com.veldevan.android.QUESTION_TYPE_INTENT_KEY", true);
                intent.putExtra("com.veldevan.android.SECONDS_UNTIL_FINISH_INTENT_KEY", timed);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        }

        @Override
        public void onFinish() {
            Timber.i("Timer Finished");
            // reset the current activity so a new activity event must arrive to start a new timer
            currentActivity = new DetectedActivity(100, 100);

            if (isEndTimer) {
                // The flag is cleared before endTrip so saveEvent attaches the shutdown event to
                // the trip.
                endTimerIsRunning = false;
                endTrip(true);
            } else {
                startTrip(TripMode.Active);
                // The beacon snapshot and start buffer are reset after the trip has been created
                // with them.
                mBeaconForTripDetected = false;
                if (!mIBeaconInRange) {
                    unitSerialNumber = null;
                }
                startTimerIsRunning = false;
                tripStartLocationBuffer = null;
            }
        }
    }

    private void noButtonPressed() {
        // A No during the start countdown starts a passive trip instead of an active one; at any
        // other time it cancels the timers, so a running trip keeps recording.
        if (startTimerIsRunning) {
            startTrip(TripMode.Passive);
        } else {
            cancelTimers();
        }
    }

    /**
     * Registers every receiver on the local broadcast manager; the action receiver is also
     * registered on the context for the notification buttons.
     */
    private void registerBroadcastReceivers() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);

        mStartTripReceiver = new StartTripReceiver();
        IntentFilter startFilter = new IntentFilter("com.Scope.android.ACTION_START_TRIP");
        localBroadcastManager.registerReceiver(mStartTripReceiver, startFilter);

        mEndTripReceiver = new EndTripReceiver();
        IntentFilter endFilter = new IntentFilter("com.Scope.android.ACTION_END_TRIP");
        localBroadcastManager.registerReceiver(mEndTripReceiver, endFilter);

        mCheckStatusReceiver = new CheckStatusReceiver();
        IntentFilter checkFilter = new IntentFilter("com.veldevan.android.ACTION_CHECK_SERVICE_STATUS");
        localBroadcastManager.registerReceiver(mCheckStatusReceiver, checkFilter);

        mCancelTimerReceiver = new CancelTimerReceiver();
        IntentFilter cancelFilter = new IntentFilter("com.veldevan.android.ACTION_CANCEL_TIMER");
        localBroadcastManager.registerReceiver(mCancelTimerReceiver, cancelFilter);

        mActivityRecognitionReceiver = new ActivityRecognitionReceiver();
        IntentFilter activityFilter = new IntentFilter("com.veldevan.android.ACTION_ACTIVITY_CHANGED");
        localBroadcastManager.registerReceiver(mActivityRecognitionReceiver, activityFilter);

        mNotificationActionReceiver = new NotificationActionReceiver();
        IntentFilter actionFilter = new IntentFilter("com.Scope.android.ACTION_NOTIFICATION_ACTION");
        localBroadcastManager.registerReceiver(mNotificationActionReceiver, actionFilter);
        // The notification's yes / no buttons are system broadcasts (PendingIntent.getBroadcast).
        ContextCompat.registerReceiver(mContext, mNotificationActionReceiver, actionFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        mTripsSentReceiver = new TripsSentReceiver();
        IntentFilter tripsSentFilter = new IntentFilter("com.veldevan.android.ACTION_NO_TRIPS");
        localBroadcastManager.registerReceiver(mTripsSentReceiver, tripsSentFilter);

        mKillServiceReceiver = new KillServiceReceiver();
        IntentFilter killServiceFilter = new IntentFilter("com.veldevan.android.ACTION_KILL_SERVICE");
        localBroadcastManager.registerReceiver(mKillServiceReceiver, killServiceFilter);

        mScanBeaconsReceiver = new ScanBeaconsReceiver();
        IntentFilter scanBeaconsFilter = new IntentFilter("com.veldevan.android.ACTION_FORCE_BEACON_SCANNING");
        scanBeaconsFilter.addAction("com.veldevan.android.ACTION_RELEASE_BEACON_SCANNING");
        localBroadcastManager.registerReceiver(mScanBeaconsReceiver, scanBeaconsFilter);

        localBroadcastManager.registerReceiver(mMorningCheckDeletedReceiver, new IntentFilter("com.veldevan.mhub.app.ACTION_MORNING_CHECK_DELETED"));
    }

    private void unregisterBroadcastReceivers() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);

        localBroadcastManager.unregisterReceiver(mStartTripReceiver);
        localBroadcastManager.unregisterReceiver(mEndTripReceiver);
        localBroadcastManager.unregisterReceiver(mCheckStatusReceiver);
        localBroadcastManager.unregisterReceiver(mCancelTimerReceiver);
        localBroadcastManager.unregisterReceiver(mNotificationActionReceiver);
        // The action receiver was registered twice, so it is removed from both the local manager
        // and the context.
        mContext.unregisterReceiver(mNotificationActionReceiver);
        localBroadcastManager.unregisterReceiver(mActivityRecognitionReceiver);
        localBroadcastManager.unregisterReceiver(mTripsSentReceiver);
        localBroadcastManager.unregisterReceiver(mKillServiceReceiver);
        localBroadcastManager.unregisterReceiver(mMorningCheckDeletedReceiver);
        localBroadcastManager.unregisterReceiver(mScanBeaconsReceiver);
    }

    private SDDatabaseHelper getDbHelper() {
        // Fetches the helper once and reuses it; onDestroy releases it through OpenHelperManager.
        if (mSmartDriveDBHelper == null) {
            mSmartDriveDBHelper = OpenHelperManager.getHelper(this, SDDatabaseHelper.class);
        }
        return mSmartDriveDBHelper;
    }

    private class StartTripReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A manual start always starts an active trip, ending any current trip first.
            startTrip(TripMode.Active);
        }
    }

    private class EndTripReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without a running countdown the final location is the current fix; it is read before
            // endTrip clears location.
            if (!RecordTripService.this.endTimerIsRunning) {
                RecordTripService.this.finalLocation = RecordTripService.this.location;
            }
            Location finalLocationPosition = RecordTripService.this.finalLocation;
            boolean wasInVehicle = currentActivity.getType() == DetectedActivity.IN_VEHICLE;
            endTrip(true);

            // After a manual end while still in a vehicle at over 10 km/h with autostart on, a
            // passive trip starts right away.
            if (RecordTripService.this.autostartPref && wasInVehicle
                    && finalLocationPosition != null && convertToKmPerHour(finalLocationPosition.getSpeed()) > 10) {
                startTrip(TripMode.Passive);
            }
        }
    }

    private class ActivityRecognitionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The result is forwarded only when the broadcast carries one.
            ActivityRecognitionResult detectedActivities = intent.getParcelableExtra("com.veldevan.android.ACTIVITY_RESULT_KEY");
            Timber.i("ActivityRecognitionResult: " + detectedActivities);
            if (detectedActivities != null) {
                handleDetectedActivity(detectedActivities);
            }
        }
    }

    /**
     * Replaces any previous registration and requests activity results every 3 s through a
     * broadcast to the top-level ActivityRecognitionReceiver class, then starts idle location
     * updates.
     */
    private synchronized void setupActivityRecognitionClient() {
        if (mActivityRecognitionClient != null) {
            disableActivityRecognitionClient();
        }

        mActivityRecognitionClient = ActivityRecognition.getClient(mContext);
        int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
        if (errorCode != ConnectionResult.SUCCESS) {
            Timber.w("GooglePlay services unavailable: %s", errorCode);
        }

        // The fully qualified name selects the top-level receiver class, not the inner
        // ActivityRecognitionReceiver of this service.
        Intent intent = new Intent(mContext, com.veldevan.mhub.app.ActivityRecognitionReceiver.class);

        // From Android S on the PendingIntent must be mutable so Play services can add the
        // activity result extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mActivityRecognitionPendingIntent = PendingIntent.getBroadcast(mContext,
                    0,
                    intent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            mActivityRecognitionPendingIntent = PendingIntent.getBroadcast(mContext,
                    1,
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }

        Task activityTask = mActivityRecognitionClient.requestActivityUpdates(3000L, mActivityRecognitionPendingIntent);
        activityTask.addOnSuccessListener(new OnSuccessListener() {
            @Override
            public void onSuccess(Object o) {
                Timber.i("Connected to Activity Recognition Service");
            }
        });

        activityTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Timber.i("Connection to Activity Recognition Service failed with " + e.getLocalizedMessage());
            }
        });

        startIdleLocationUpdates();
    }

    private void disableActivityRecognitionClient() {
        if (mActivityRecognitionClient != null) {
            // Removes the updates tied to the stored PendingIntent and cancels it; the client
            // field itself is left set.
            Task activityTask = mActivityRecognitionClient.removeActivityUpdates(mActivityRecognitionPendingIntent);
            activityTask.addOnSuccessListener(new OnSuccessListener() {
                @Override
                public void onSuccess(Object o) {
                    Timber.i("Disconnected from Activity Recognition Service");
                }

            });

            activityTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Timber.e("Disconnection from Activity Recognition Service failed with " + e);
                }
            });

            if (mActivityRecognitionPendingIntent != null) {
                mActivityRecognitionPendingIntent.cancel();
            }
        }
    }

    /**
     * Applies an activity result in non-beacon builds. A change into IN_VEHICLE is reported to
     * IdleLocationManager, and every IN_VEHICLE result opens or restarts the 60-second ignore
     * window when no trip runs. Other results are still stored in currentActivity during the
     * window, and the window's end validates with that stored value.
     */
    private void handleDetectedActivity(ActivityRecognitionResult result) {
        if (needActivityRecognition()) {
            DetectedActivity activity = result.getMostProbableActivity();
            String name = ActivityRecognitionUtils.INSTANCE.getDetectedActivityName(activity.getType());

            Timber.i("DetectedActivity name: " + name + ", confidence:" + activity.getConfidence());

            if (currentActivity.getType() != DetectedActivity.IN_VEHICLE && activity.getType() == DetectedActivity.IN_VEHICLE) {
                IdleLocationManager.INSTANCE.handleDetectedActivity(activity.getType());
            }

            currentActivity = activity;
            if (activity.getType() == DetectedActivity.IN_VEHICLE) {
                startIgnoringDetectedActivities();
            }
            if (ignoreDetectedActivitiesTimerIsRunning && currentActivity.getType() != DetectedActivity.IN_VEHICLE) {
                Timber.i("Ignoring detected activity: %s", name);
                return;
            }
            validateActivityAndTripStatus();
        }
    }

    /**
     * Low-power updates every 5 s with at least 10 m displacement, delivered to
     * idleLocationCallback and not to the trip callback.
     */
    private void startIdleLocationUpdates() {
        if (mFusedLocationProviderClient == null) {
            Timber.i("Location provider client not found");
            return;
        }

        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? Manifest.permission.ACCESS_BACKGROUND_LOCATION
                : Manifest.permission.ACCESS_FINE_LOCATION;

        int locationPermissionState = ContextCompat.checkSelfPermission(this, permission);
        if (locationPermissionState == PackageManager.PERMISSION_GRANTED) {
            Timber.i("Starting idle Location updates...");
            /*
             * Enable idle Location updates
             */
            LocationRequest locationRequest = LocationRequest.create()
                    .setSmallestDisplacement(10)
                    .setInterval(5000L)
                    .setPriority(LocationRequest.PRIORITY_LOW_POWER);

            Task locationTask = mFusedLocationProviderClient.requestLocationUpdates(locationRequest, idleLocationCallback, Looper.myLooper());
            locationTask.addOnSuccessListener(new OnSuccessListener() {
                @Override
                public void onSuccess(Object o) {
                    Timber.i("Idle Location updates started");
                }
            });
            locationTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Timber.e("Failed to start idle Location updates: " + e);
                }
            });
        } else {
            Timber.i("Cannot start idle Location updates - location permission denied...");
        }
    }

    private void stopIdleLocationUpdates() {
        if (mFusedLocationProviderClient != null) {
            Timber.i("Stopping idle Location updates...");

            Task locationTask = mFusedLocationProviderClient.removeLocationUpdates(idleLocationCallback);
            locationTask.addOnSuccessListener(new OnSuccessListener() {
                @Override
                public void onSuccess(Object o) {
                    Timber.i("Idle Location updates stopped");
                }
            });
            locationTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Timber.e("Failed to stop idle Location updates: " + e);
                }
            });
        }
    }

    /**
     * Passes each batch of low-power locations to IdleLocationManager.
     */
    private LocationCallback idleLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);

            IdleLocationManager.INSTANCE.handleLocations(locationResult.getLocations());

            Timber.i("Idle DetectedActivity: " + ActivityRecognitionUtils.INSTANCE.getDetectedActivityName(IdleLocationManager.INSTANCE.getDetectedActivity()));
        }

        @Override
        public void onLocationAvailability(LocationAvailability availability) {
            super.onLocationAvailability(availability);
        }
    };

    /**
     * Beacon builds decide from the beacon's trip status, other builds from the activity result.
     */
    private void validateActivityAndTripStatus() {
        SCPSmartDriveManager smartDriveManager = SCPSmartDriveManager.getInstance(mContext);
        if (smartDriveManager.getTripRecordingOnlyWhenBeaconInRange()) {
            validateActivityAndTripStatusBeaconBuilds(smartDriveManager);
        } else {
            validateActivityAndTripStatusSmartBuilds(smartDriveManager);
        }
    }

    /**
     * With autostop and a moving beacon or running trip: a trip with no countdown starts the end
     * countdown when speed is under 10 km/h and the beacon is not moving; otherwise speed of 10
     * km/h or more, or a moving beacon, cancels the countdown and, with no trip and a beacon in
     * range, starts location updates. Nothing happens during the start countdown. Otherwise an
     * idle beacon with updates running stops them.
     */
    private void validateActivityAndTripStatusBeaconBuilds(SCPSmartDriveManager smartDriveManager) {

        boolean beaconMoving = currentTripStatus == TripStatus.ACTIVE;
        Timber.i("Activity Update beacon is moving: " + beaconMoving + "  Beacon still in range: " + mIBeaconInRange);

        if (autostopPref && (beaconMoving || smartDriveManager.tripInProgress)) {
            if (!startTimerIsRunning) {
                if (!endTimerIsRunning && smartDriveManager.tripInProgress) {
                    if (smartDriveManager.getGPSSpeed() < 10 && !beaconMoving) {
                        Timber.i("Trip end timer started from TripStatus update");
                        startTripEndTimer();
                    }
                } else if (smartDriveManager.getGPSSpeed() >= 10 || beaconMoving) {
                    if (endTimerIsRunning) {
                        Timber.i("Trip end timer canceled from TripStatus update");
                        cancelTripEndTimer();
                    }
                    if (!smartDriveManager.tripInProgress) {
                        if(smartDriveManager.getTripRecordingOnlyWhenBeaconInRange()) {
                            if (!mIBeaconInRange) {
                                return;
                            }
                        }

                        if (!startTimerIsRunning && !locationUpdatesStarted) {
                            startLocationUpdates();
                            firstLocation = null;
                            Timber.i("[BB] firstLocation set to null 1");
                            Timber.i("[BB] Start Location updates - activity confidence lvl:%s", currentActivity.getConfidence());
                        }
                    }
                }
            }
        } else if (!endTimerIsRunning) {
            if (autostartPref && beaconMoving) {
                Timber.i("[BB] getTripRecordingOnlyWhenBeaconInRange:" + smartDriveManager.getTripRecordingOnlyWhenBeaconInRange() + "beacon in range: " + mIBeaconInRange);
                if (smartDriveManager.getTripRecordingOnlyWhenBeaconInRange() &&
                        !mIBeaconInRange) {
                    return;
                }
                if (!startTimerIsRunning) {
                    startLocationUpdates();
                }
            } else if (currentTripStatus == TripStatus.IDLE && !startTimerIsRunning && locationUpdatesStarted) {
                stopLocationUpdates();
            }
        }
    }

    /**
     * Same decision tree as the beacon builds, with a confident IN_VEHICLE activity in place of a
     * moving beacon; a confidence equal to the constant does not count.
     */
    private void validateActivityAndTripStatusSmartBuilds(SCPSmartDriveManager smartDriveManager) {
        int confidence = MHubConstants.ACTIVITY_CONFIDENCE_THRESHOLD;

        // Make sure we know for sure that the user is in a vehicle
        boolean activityInVehicle = currentActivity.getType() == DetectedActivity.IN_VEHICLE && currentActivity.getConfidence() > confidence;
        if (autostopPref && (activityInVehicle || smartDriveManager.tripInProgress)) {
            if (!startTimerIsRunning) {
                if (!endTimerIsRunning && smartDriveManager.tripInProgress) {
                    if (smartDriveManager.getGPSSpeed() < 10 && !activityInVehicle) {
                        Timber.i("Trip end timer started from Activity");
                        startTripEndTimer();
                    }
                } else if (smartDriveManager.getGPSSpeed() >= 10 || activityInVehicle) {
                    if (endTimerIsRunning) {
                        Timber.i("Trip end timer canceled from Activity");
                        cancelTripEndTimer();
                    }
                    if (!smartDriveManager.tripInProgress && !startTimerIsRunning && !locationUpdatesStarted) {
                        startLocationUpdates();
                        firstLocation = null;
                        Timber.i("[SB] firstLocation set to null 1");
                        Timber.i("[SB] Start Location updates - activity confidence lvl:%s", currentActivity.getConfidence());
                    }
                }
            }
        } else if (!endTimerIsRunning) {
            if (autostartPref && activityInVehicle) {
                if (!startTimerIsRunning) {
                    startLocationUpdates();
                }
            } else if (!activityInVehicle && !startTimerIsRunning && locationUpdatesStarted) {
                stopLocationUpdates();
            }
        }
    }

    /**
     * Only without a running trip: the 60-second window is restarted from zero if it was already
     * running.
     */
    private void startIgnoringDetectedActivities() {
        Timber.i("Trying to start ignoring for detected activities. Timer running: %s", ignoreDetectedActivitiesTimerIsRunning);
        if (!mSmartDriveManager.tripInProgress) {
            if (ignoreDetectedActivitiesTimerIsRunning) {
                Timber.i("Restarting to ignore detected activities for 60 seconds");
                ignoreDetectedActivitiesTimer.cancel();
            } else {
                Timber.i("Start to ignore detected activities for 60 seconds");
            }
            onIgnoreDetectedActivitiesStart();
        }
    }

    private void onIgnoreDetectedActivitiesStart() {
        ignoreDetectedActivitiesTimerIsRunning = true;
        ignoreDetectedActivitiesTimer.start();
    }

    /**
     * When the window ends, validation runs once with whatever activity was stored during the
     * window.
     */
    private void onIgnoreDetectedActivitesStop() {
        Timber.i("Stopping to ignore detected activities - force stop everything!");
        mForceBeaconScanning = false;
        ignoreDetectedActivitiesTimerIsRunning = false;
        validateActivityAndTripStatus();
    }

    /**
     * Sixty seconds with no tick work; only the finish matters.
     */
    private CountDownTimer ignoreDetectedActivitiesTimer = new CountDownTimer(IGNORE_DETECTED_ACTIVITIES_TIMER_IN_MILLIS, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            onIgnoreDetectedActivitesStop();
        }
    };

    /**
     * Cancels both countdowns and the ignore window and resets start-detection state. Before
     * resetting, an active trip without a beacon flag is marked beacon-detected if a beacon is in
     * range and speed is at least 10 km/h.
     */
    private void cancelTimers() {
        if (mEndTripTimer != null) {
            mEndTripTimer.cancel();
            SCPSmartDriveManager smartDriveManager = SCPSmartDriveManager.getInstance(mContext);
            if(smartDriveManager.activeTripInProgress() && !smartDriveManager.trip.isIBeaconDetected && mIBeaconInRange && smartDriveManager.getGPSSpeed() >= 10){
                SCPSmartDriveManager.getInstance(mContext).trip.isIBeaconDetected = true;
            }
        }
        endTimerIsRunning = false;
        if (mStartTripTimer != null) {
            mStartTripTimer.cancel();
        }
        if (ignoreDetectedActivitiesTimer != null) {
            Timber.i("Disabling ignore detected activities timer");
            ignoreDetectedActivitiesTimer.cancel();
        }
        ignoreDetectedActivitiesTimerIsRunning = false;
        mBeaconForTripDetected = false;

        if (!mIBeaconInRange) {
            unitSerialNumber = null;
        }

        tripStartLocationBuffer = null;
        startTimerIsRunning = false;
        removeDialogNotification();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.Scope.android.ACTION_TIMERS_HAVE_STOPED"));
        Timber.i("Timers canceled");
    }

    private class TripsSentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Restores the ended-trip notification text.
            showNotification(getResources().getString(R.string.trip_ended));
        }
    }

    private class KillServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    }


    private void setIBeaconInRange(boolean status) {
        mIBeaconInRange = status;
    }

    /**
     * The parameter hides the field; a null serial falls back to the last selected unit before it
     * is stored.
     */
    @Override
    public void myCarDetected(String unitSerialNumber) {
        SCPSmartDriveManager smartDriveManager = SCPSmartDriveManager.getInstance(mContext);
        Timber.i("MyCar beacon detected %s", unitSerialNumber);

        setIBeaconInRange(true);
        if (unitSerialNumber == null) {
            unitSerialNumber = SCPSmartDriveManager.getInstance(this).getLastSelectedUnitSerialNumber();
            Timber.i("Assuming that unit serial number is last selected vehicle's serial number: %s", unitSerialNumber);
        }

        this.unitSerialNumber = unitSerialNumber;

        // A beacon seen during an active trip at 10 km/h or more, outside the end countdown, marks
        // the trip as beacon-detected.
        if(smartDriveManager.activeTripInProgress() && !smartDriveManager.trip.isIBeaconDetected && !endTimerIsRunning && smartDriveManager.getGPSSpeed() >= 10){
            smartDriveManager.trip.isIBeaconDetected = true;
        }

        // Re-feeds a full-confidence IN_VEHICLE result while the ignore window runs;
        // handleDetectedActivity applies its own needActivityRecognition check.
        if (ignoreDetectedActivitiesTimerIsRunning && currentActivity.getType() == DetectedActivity.IN_VEHICLE) {
            Timber.i("Just found myCar beacon and ignore act. detection still running - lets mock in vehicle");

            DetectedActivity mockedActivity = new DetectedActivity(DetectedActivity.IN_VEHICLE, 100);
            handleDetectedActivity(new ActivityRecognitionResult(mockedActivity, System.currentTimeMillis(), System.currentTimeMillis()));
        }
    }

    /**
     * Losing the beacon clears the in-range flag, removes the missing-beacons notification and
     * tells the analyzer the start trigger is gone.
     */
    @Override
    public void myCarNotDetected() {
        Timber.i("MyCar beacon lost");
        setIBeaconInRange(false);
        cancelMissingBeacons();
        beaconAnalyzer.tripStartTriggerBeaconLost();
    }

    @Override
    public void onMyCarBeaconRangingResult(List<SDBeacon> ranges) {
        beaconAnalyzer.addScanningResult(ranges);
    }

    @Override
    public void onBeaconManagerStatusChanged(boolean started) {
        Timber.i("BeaconManager status changed: %s", started);
        if (!started) {
            myCarNotDetected();
        }
    }

    @Override
    public void periodicMyVehicleStatusUpdate(boolean beaconInRange, String serialNumber) {
        Timber.i("Periodic MyVehicle update:" + beaconInRange + " serial:" + serialNumber);
        // Acts only on a change of the in-range state, then runs the matching detected or lost
        // handler.
        if (mIBeaconInRange != beaconInRange) {
            setIBeaconInRange(beaconInRange);
            if (mIBeaconInRange) {
                myCarDetected(serialNumber);
            } else {
                myCarNotDetected();
            }
        }
    }

    /**
     * Any status marks the current trip as beacon-detected and started from the beacon, and treats
     * the beacon as in range. START only logs; the other statuses run validation.
     */
    @Override
    public void onTripStateChanged(TripStatus status) {
        if (status == null) return;
        if (mSmartDriveManager.trip != null) {
            mSmartDriveManager.trip.isIBeaconDetected = true;
            mSmartDriveManager.trip.isTripStartedFromSBeacon = true;
        }

        currentTripStatus = status;
        setIBeaconInRange(true);
        switch (status) {
            case START:
                if (!mSmartDriveManager.tripInProgress) {
                    Timber.i("Starting trip from SBeacon trip status update");
                }
                break;
            case END:
                if (mSmartDriveManager.tripInProgress) {
                    Timber.i("Ending trip from SBeacon trip status update");
                }
                validateActivityAndTripStatus();
                break;
            case IDLE:
                validateActivityAndTripStatus();
                break;
            case ACTIVE:
                validateActivityAndTripStatus();
                break;
        }
    }

    @Override
    public void onTripIncidentsDetected(ArrayList<IncidentRecord> incidentRecords) {
        Timber.i("OnTripIncidentsDetected: %s", incidentRecords.size());
        // Only the last record of the list is sent, with the current fix, and only during a trip.
        if (!incidentRecords.isEmpty() && location != null && mSmartDriveManager.tripInProgress) {
            IncidentRecord record = incidentRecords.get(incidentRecords.size() - 1);
            mSmartDriveManager.sendIncidentEvent(location, record);
        }
    }

    @Override
    public void onDistractedDriverStartEventDetected(DistractedDriverEvent distractionEvent) {
        Timber.d("Distraction: Start event detected with type:%s, eventId: %s", distractionEvent.getDistractionType().toString(), distractionEvent.getId());
        // A start event is saved only during a trip with a known fix.
        if (location != null && mSmartDriveManager.tripInProgress) {
            saveDistractionEvent(distractionEvent, location, EventType.DistractedDrivingStart);
        }
    }

    @Override
    public void onDistractedDriverEventCanceled(DistractedDriverEvent distractionEvent) {
        // During the countdown the event is removed from the unapproved list first; removing then
        // breaking out of the loop avoids a concurrent modification of the list being iterated.
        if (endTimerIsRunning) {
            boolean deleted = false;
            if (unapprovedEvents != null) {
                for (Event event : unapprovedEvents) {
                    if (event.distractionEventId == distractionEvent.getId()) {
                        unapprovedEvents.remove(event);
                        Timber.d("Distraction: Deleting event from unapproved event buffer eventId:%s", distractionEvent.getId());
                        deleted = true;
                        break;
                    }
                }
            }
            if (deleted) {
                //delete from syncDB
                mSmartDriveDBHelper.deleteDistractionEventWithId(distractionEvent.getId(), null);
                //delete from trip
                mSmartDriveDBHelper.deleteDistractionEventWithId(distractionEvent.getId(), mSmartDriveManager.trip);
            } else {
                Timber.d("Distraction: Deleting event from DB eventId:%s", distractionEvent.getId());
                mSmartDriveDBHelper.deleteDistractionEventWithId(distractionEvent.getId(), mSmartDriveManager.trip);
            }
        } else {
            Timber.d("Distraction: Deleting event from DB eventId:%s", distractionEvent.getId());
            mSmartDriveDBHelper.deleteDistractionEventWithId(distractionEvent.getId(), mSmartDriveManager.trip);
        }
    }

    @Override
    public Location onDistractedDriverEventPaused() {
        if (location != null) {
            Timber.i("Distraction: Current location:" + location.getLatitude() + " ," + location.getLongitude());
        }
        // May return null when no fix has been accepted.
        return location;
    }

    @Override
    public void onDistractedDriverEndEventDetected(DistractedDriverEvent distractionEvent, Location endLocation) {
        Location endEventLocation = endLocation == null ? location : endLocation;
        float speed = SCPSmartDriveManager.getInstance(mContext).getGPSSpeed();
        Timber.d("onDistractedDriverEndEventDetected: " + distractionEvent.getDistractionType() + ", eventId: " + distractionEvent.getId() + ", DD notif. shown: " + distractedDrivingNotificationShown + ", speed: " + speed);
        // An end event is saved only when the detector supplied a location, a trip runs and speed
        // is at least 10 km/h; the first saved end of a trip also shows the notification.
        if (endLocation != null && mSmartDriveManager.tripInProgress && speed >= 10) {
            saveDistractionEvent(distractionEvent, endEventLocation, EventType.DistractedDrivingEnd);
            if (!distractedDrivingNotificationShown) {
                showDistractedDriverNotification();
            }
            Timber.i("Distraction: End location:" + endEventLocation.getLatitude() + " ," + endEventLocation.getLongitude());
        }
    }

    @Override
    public void onTripStateNoChanges() {
        // Only trips started from a beacon status are ended this way, without stopping the
        // service.
        if (mSmartDriveManager.tripInProgress && mSmartDriveManager.trip != null && mSmartDriveManager.trip.isTripStartedFromSBeacon) {
            Timber.i("No updates from SBeacon for more than 30 seconds. Stopping trip!");
            endTrip(false);
        }
    }

    @Override
    public void onMissingBeaconsChecked(ArrayList<MissingActivityMessage> messages, int check) {
        // Check 2 is handled as the morning check: it notifies or cancels at most once per day and
        // only from 07:00 on, since the hour must exceed 6. At 06:30 nothing happens and the day
        // is not stored, so a later check can still run.
        if (check == 2) {
            Calendar calendar = Calendar.getInstance();
            String todayDate = MORNING_CHECK_DATE_FORMAT.format(calendar.getTime());
            if (calendar.get(Calendar.HOUR_OF_DAY) > 6 && !todayDate.equals(getLastMorningCheck())) {
                if (messages.size() > 0) {
                    notifyMissingBeacons(messages, true);
                } else {
                    cancelMissingBeacons();
                }
                setLastMorningCheck(todayDate);
            }

            // switch the checking mode back
            mIBHelper.setCheckingMode(1);
        } else if (messages.size() > 0) {
            notifyMissingBeacons(messages, false);
        } else {
            cancelMissingBeacons();
        }
    }

    @Override
    public void onStartTripScanStart() {
    }

    @Override
    public void onMidTripScanStart() {

    }

    /**
     * When trips need a beacon and the analyzer has no final beacon after the mid-trip scan, the
     * trip is ended and the service may stop.
     */
    @Override
    public void onMidTripScanFinished() {
        String finalTripBeacon = beaconAnalyzer.getFinalTripBeacon();
        if (mSmartDriveManager.getTripRecordingOnlyWhenBeaconInRange() && finalTripBeacon == null) {
            Timber.i("Discarding trip because BeaconAnalyzer didn't like it");
            endTrip(true);
        }
    }

    private void showDistractedDriverNotification() {
        // Set first so the notification shows only once for this trip.
        distractedDrivingNotificationShown = true;

        Intent intent = new Intent(this, RecordTripService.class);
        mNotificationUtil.sendLocalNotification(intent, NotificationUtil.LOCAL_DISTRACTED_DRIVING_NOTIFICATION_ID, "LOCAL_DISTRACTED_DRIVING_NOTIFICATION_TYPE", "Contoso Road", "L’utilisation du téléphone au volant multiplie par 23 le risque d’accident.\n", false, false);
    }

    /**
     * Speaks only the first message when voice control is on, but lists every message in the
     * notification, using the long text when address and time are known.
     */
    private void notifyMissingBeacons(ArrayList<MissingActivityMessage> messages, boolean forMorningCheck) {

        if (!messages.isEmpty()) {
            MissingActivityMessage message = messages.get(0);
            if (voiceControlPref) {
                if (message.lastKnownAddress != null && message.lastTimeSeen != null) {
                    mLizyHelper.speakAssetMissing(message);
                } else {
                    mLizyHelper.speakAssetMissingShort(message);
                }
            }
        }

        StringBuilder messageStringBuilder = new StringBuilder();
        for (MissingActivityMessage msg : messages) {
            if (msg.lastKnownAddress != null && msg.lastTimeSeen != null) {
                String text = SmartDriveUtils.INSTANCE.formatString(mContext.getString(R.string.i_beacons_assets_missing),
                        new String[]{
                                msg.beaconName,
                                msg.activityName,
                                msg.lastKnownAddress,
                                msg.lastTimeSeen,
                        });
                messageStringBuilder.append(text);
            } else {
                String text = SmartDriveUtils.INSTANCE.formatString(mContext.getString(R.string.i_beacons_assets_missing_short),
                        new String[]{
                                msg.beaconName,
                                msg.activityName,
                        });
                messageStringBuilder.append(text);
            }
            // The builder already holds the appended text, so each message is followed by a
            // newline.
            if (messageStringBuilder.length() != 0) {
                messageStringBuilder.append('\n');
            }
        }

        String title = forMorningCheck ? getString(R.string.today_missing_beacons_title)
                : getString(R.string.missing_beacons_title);

        Intent intent = new Intent(this, RecordTripService.class);
        mNotificationUtil.sendLocalNotification(intent, NOTIFICATION_MISSING_BEACONS, "LOCAL_NOTIFICATION_TYPE", title, messageStringBuilder.toString(), false, false);

        mMorningCheckShown = forMorningCheck;
    }

    private void cancelMissingBeacons() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NOTIFICATION_MISSING_BEACONS);
        }
    }

    public void setLastMorningCheck(String value) {
        // Stores the day of the last morning check in the format of MORNING_CHECK_DATE_FORMAT.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putString("PREF_LAST_MORNING_CHECK", value);
        editor.apply();
    }

    public String getLastMorningCheck() {
        String defaultValue = "";
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return defaultPrefs.getString("PREF_LAST_MORNING_CHECK", defaultValue);
    }

    /**
     *  FEATURE FOR DATA FEEDING FROM FILE
     */

    private void initDataFeeder() {
        Timber.i("initializing data feeder");
        // end current passive trip if exists
        if(SCPSmartDriveManager.getInstance(this).trip != null && SCPSmartDriveManager.getInstance(this).trip.mode == TripMode.Passive) {
            endTrip(false);
        }
        String dataFeederFileName = PreferenceManager.getDefaultSharedPreferences(mContext).getString("DataFeedFilenamePref", " ");
        File zipDataFile  = new File(getExternalFilesDir(null), dataFeederFileName);
        if(zipDataFile.exists()) {

            try {
                File outputDir = new File(getExternalCacheDir(), "dataFeed");
                unzipFile(zipDataFile, outputDir);

                File[] listFiles = outputDir.listFiles();
                for (File file : listFiles) {
                    Timber.i(file.getName());
                }

            } catch (IOException e) {
                Timber.e(e);
            }
        }
    }

    private void unzipFile(File zipFile, File outputDir) throws IOException {
        // Extracts each entry under outputDir, skipping entries whose canonical path leaves the
        // directory and creating parent folders as needed.
        try (ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            ZipEntry zipEntry;
            // One 8 KB buffer is reused for every entry.
            byte[] buffer = new byte[8192];

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                File outputFile = new File(outputDir, zipEntry.getName());

                // Security check to ensure the zip entry is not outside the target directory
                if (!outputFile.getCanonicalPath().startsWith(outputDir.getCanonicalPath() + File.separator)) {
                    continue; // skip this entry
                }

                File dir = zipEntry.isDirectory() ? outputFile : outputFile.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                }

                if (zipEntry.isDirectory()) {
                    continue; // Directory already created
                }

                // The scanner is created even when writing fails, and its completion starts the
                // feed from that file.
                try {
                    try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile)) {
                        int count;
                        while ((count = zipInputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, count);
                        }
                    }
                } finally {
                    // Ensure the file is visible to the MediaStore
                    new SingleMediaScanner(mContext, outputFile);
                }
            }
        }
    }

    /**
     * Connects to the media scanner, scans one file and, once the scan completes, opens that file
     * as the data feed and posts the reader task.
     */
    private class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection mMs;
        private File mFile;

        SingleMediaScanner(Context context, File f) {
            this.mFile = f;
            mMs = new MediaScannerConnection(context, this);
            mMs.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            mMs.scanFile(mFile.getAbsolutePath(), null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            mMs.disconnect();
            // Start data feeding
            try {
                Timber.i("starting data feed");
                FileInputStream fis = new FileInputStream(mFile);
                dataFeederBufferedReader = new BufferedReader(new InputStreamReader(fis));
                handler.post(readLineFromDataFeeder);
            } catch (Exception e) {
                Timber.e(e);
                stopDataFeeding();
            }
        }
    }

    /**
     * Closes the reader, resets the feed preferences and deletes the extracted files. commit
     * writes synchronously, and the DataFeedPref change reaches prefChangeListener, which restores
     * real location and activity sources.
     */
    private void stopDataFeeding() {
        Timber.i("dataFeeding stoped");
        try {
            if(dataFeederBufferedReader != null) {
                dataFeederBufferedReader.close();
            }
        } catch (IOException e) {
            Timber.e(e);
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putString("DataFeedFilenamePref", "");
        editor.putBoolean("DataFeedPref", false);
        editor.commit();

        File outputDir = new File(getExternalCacheDir(), "dataFeed");
        File[] listFiles = outputDir.listFiles();
        if(listFiles != null) {
            for (File file : listFiles) {
                if(file.delete()) {
                    Timber.i("dataFeed file deleted");
                }
            }
        }
    }

    /**
     * Reads one line every 10 ms. A line becomes a fix only while location updates count as
     * started, mirroring real updates, and an activity result is sent only when the motion value
     * changes: 1 maps to IN_VEHICLE, any other value to STILL.
     */
    private Runnable readLineFromDataFeeder = new Runnable() {
        @Override
        public void run() {
            try {
                // Turning feed mode off ends the loop at the next run by closing the reader
                // instead of reposting.
                if(!dataFeedPref) {
                    dataFeederBufferedReader.close();
                    return;
                }

                String line = dataFeederBufferedReader.readLine();
                // At end of file a STILL activity and, when there is one, a zero-speed copy of
                // the last fix are fed. This lets the normal end-timer logic close the trip.
                if(line == null) {
                    // end of the file: report standing still with zero speed
                    ActivityRecognitionResult result = new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.STILL, 100), System.currentTimeMillis(), System.currentTimeMillis());
                    handleDetectedActivity(result);
                    if (location != null) {
                        Location l = new Location("");
                        l.setLatitude(location.getLatitude());
                        l.setLongitude(location.getLongitude());
                        l.setBearing(location.getBearing());
                        l.setAltitude(location.getAltitude());
                        l.setAccuracy(location.getAccuracy());
                        l.setSpeed(0);
                        onLocationChanged(l);
                    }
                    stopDataFeeding();
                    return;
                }
                // The next read is scheduled before the line is parsed.
                handler.postDelayed(readLineFromDataFeeder, 10);
                PreRecordedTripItem item = new PreRecordedTripItem(line);

                if(locationUpdatesStarted) {
                    if(previousItem == null || item.locationDiffersFrom(previousItem)) {
                        Location l = item.getLocationObject();
                        onLocationChanged(l);
                    }
                }

                if(previousItem == null || item.motionActivity != previousItem.motionActivity) {
                    DetectedActivity activity = new DetectedActivity(item.motionActivity == 1 ? DetectedActivity.IN_VEHICLE : DetectedActivity.STILL, 100);
                    ActivityRecognitionResult result = new ActivityRecognitionResult(activity, System.currentTimeMillis(), System.currentTimeMillis());
                    handleDetectedActivity(result);
                }
                previousItem = item;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Activity recognition is used only when trips are not restricted to a beacon in range.
     */
    private boolean needActivityRecognition() {
        return !mSmartDriveManager.getTripRecordingOnlyWhenBeaconInRange();
    }
}

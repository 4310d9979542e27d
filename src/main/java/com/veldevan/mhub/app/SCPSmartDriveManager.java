package com.veldevan.mhub.app;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.veldevan.common.models.IncidentRecord;
import com.veldevan.common.utils.CommonLiveDataKt;
import com.veldevan.common.utils.SingleLiveEvent;
import com.veldevan.mhub.R;
import com.veldevan.mhub.connection.TransmissionManager;
import com.veldevan.mhub.connection.TransmissionManagerListener;
import com.veldevan.mhub.dal.SDDatabaseHelper;
import com.veldevan.mhub.enums.TripMode;
import com.veldevan.mhub.interaction.CCHelper;
import com.veldevan.mhub.logger.LogManager;
import com.veldevan.mhub.models.Event;
import com.veldevan.mhub.models.Trip;
import com.veldevan.mhub.mprofiler.MProfilerConfiguration;
import com.veldevan.mhub.utils.PrefUtil;
import com.veldevan.mhub.utils.SmartDriveUtils;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

import timber.log.Timber;

/**
 * This is main manager singleton class implementing main minimum controlling aspects of trip
 * monitoring and sending
 */

public class SCPSmartDriveManager {

    private static SCPSmartDriveManager sInstance;
    private Context mContext;

    private SDDatabaseHelper mSDDatabaseHelper;
    private CCHelper mCCHelper;

    /**
     * These fields are package-private and are updated through setTripStatus.
     */
    boolean tripInProgress = false;
    Trip trip = null;
    Class mainActivity;

    private boolean mIBeaconTripAutoSendingEnabled = true;
    private Boolean mMOTEnabled = null;
    private Boolean mRecordOnlyBeaconTrips = null;
    /**
     * This LiveData fires once per trip end, via notifyTripEnding.
     */
    public SingleLiveEvent<Void> liveTripEnded = new SingleLiveEvent<>();
    public MutableLiveData<Float> liveGPSSpeed = new MutableLiveData<>();
    private Handler trialEndHandler;

    public MProfilerConfiguration mProfilerConfiguration;

    private SCPSmartDriveManager(Context context) {
        mContext = context.getApplicationContext();
        CommonLiveDataKt.getLiveActiveTripInProgress().setValue(false);
        if (mProfilerConfiguration == null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            Gson gson = new Gson();
                String json = sharedPreferences.getString("com.veldevan.mhub.MPROFILER_CONFIGURATION", "");
                // An empty string means no configuration was ever saved. The field then stays
                // null, and the log line below prints "null".
                if (json.length() > 0) {
                mProfilerConfiguration = gson.fromJson(json, MProfilerConfiguration.class);
            }

            // A posted callback does not outlive the process, so the stored end date is
            // rescheduled each time the singleton is built.
            if (getTrialEndDate() != null) {
                scheduleTrialEndTask(getTrialEndDate());
            }
            Log.i("MProfiler",new Gson().toJson(mProfilerConfiguration));
            liveGPSSpeed.setValue(0f);
        }
    }

    /**
     * sharedInstance method of singleton class providing single instance of this class independent
     * on client calls count
     *
     * @return instance of {@link SCPSmartDriveManager}
     */
    public static synchronized SCPSmartDriveManager getInstance(Context context) {
        if (sInstance == null) {
            // The application context is stored so the singleton never holds an Activity. The
            // synchronized getter ensures only one instance is created.
            sInstance = new SCPSmartDriveManager(context.getApplicationContext());
        }
        return sInstance;
    }


    public void connectToCCFramework() {
        // Repeated calls reuse the existing helper. Only the first call binds.
        if(mCCHelper == null) {
            mCCHelper = new CCHelper(mContext);
            mCCHelper.bindCCFramework(mContext);
        }
    }

    public void disconnectFromCCFramework() {
        if(mCCHelper != null) {
            // Clearing the reference lets a later connect create and bind a new helper.
            mCCHelper.unbindCCFramework(mContext);
            mCCHelper = null;
        }
    }

    public void setupProfilerConfiguration(MProfilerConfiguration configuration) {
        mProfilerConfiguration = configuration;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putString("com.veldevan.mhub.MPROFILER_CONFIGURATION", new Gson().toJson(configuration));
        editor.apply();
    }

    public CCHelper getCCHelper() {
        // The framework is bound on demand, so callers always receive a helper.
        connectToCCFramework();
        return mCCHelper;
    }

    public void setAppName(String appName){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putString("com.veldevan.mhub.APP_NAME", appName);
        editor.apply();
    }

    public String getAppName(){
        String appName = mContext.getResources().getString(R.string.notification_title);
        String defaultAppName = "DriveProfiler";
        // The saved name is used only while the resource still holds the default "DriveProfiler".
        // A resource override takes precedence over setAppName.
        if(appName.equals(defaultAppName)){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            appName = preferences.getString("com.veldevan.mhub.APP_NAME", defaultAppName);
        }
        return appName;
    }

    public String getUsername(){
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString("username", "");
    }

    public Date getTrialEndDate() {
        long trialDateMillis = PreferenceManager.getDefaultSharedPreferences(mContext).getLong("com.veldevan.mhub.TRIAL_PERIOD_END_DATE", 0);
        // A stored 0 means no trial end date was ever set.
        Date date = trialDateMillis == 0 ? null : new Date(trialDateMillis);
        return date;
    }

    public boolean trialPeriodHasEnded() {
        Date trialEndDate = getInstance(mContext).getTrialEndDate();
        if (trialEndDate != null) {
            Date today = new Date();
            // An end date exactly equal to now already counts as ended.
            if (trialEndDate.getTime() <= today.getTime()) {
                return true;
            }
        }
        return false;
    }

    public void setTrialEndDate(Date date) {
        // The date must be non-null. Saving it also reschedules the trial-end task.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putLong("com.veldevan.mhub.TRIAL_PERIOD_END_DATE", date.getTime()).apply();
        scheduleTrialEndTask(date);
    }

    public Float getGPSSpeed() {
        return liveGPSSpeed.getValue();
    }

    public LiveData<Float> getLiveGPSSpeed(){
        return liveGPSSpeed;
    }

    /**
     * Setter for config enabling or disabling automatic trip transfer after arrival next to beacon
     * Default otherwise set to enabled
     *
     * @param flag flag to set or unset enabling of transfer
     */
    public void setIBeaconTripAutoSending(boolean flag) {
        // This flag is held only in memory, so it returns to true in a new process.
        mIBeaconTripAutoSendingEnabled = flag;
    }

    /**
     * Getter for config if iBeacon transfer after trip is enabled or not
     * Default otherwise set to enabled
     *
     * @return boolean flag if enabled or not
     */
    public boolean isIBeaconTripAutoSendingEnabled() {
        return mIBeaconTripAutoSendingEnabled;
    }


    /**
     * Setter for config enabling or disabling MOT, stored in preferences
     *
     * @param enabled boolean the value of flag
     */
    public void setMOTEnabled(boolean enabled) {
        mMOTEnabled = enabled;
        PreferenceManager.getDefaultSharedPreferences(mContext)
                .edit().putBoolean("com.veldevan.mhub.PREF_MOT_ENABLED", mMOTEnabled).apply();
    }


    /**
     * Getter for config if MOT is enabled or not
     * Default otherwise set to false
     *
     * @return boolean flag if enabled or not
     */
    public boolean getMOTEnabled() {
        // The preference is read once and cached. The setter updates both the cache and the
        // preference so they stay in step.
        if (mMOTEnabled == null) {
            mMOTEnabled = PreferenceManager.getDefaultSharedPreferences(mContext)
                    .getBoolean("com.veldevan.mhub.PREF_MOT_ENABLED", false);
        }
        return mMOTEnabled;
    }

    /**
     * Getter for config if trip recording should occur only when beacon in range
     * Default otherwise set to false
     *
     * @return boolean flag if enabled or not
     */
    public boolean getTripRecordingOnlyWhenBeaconInRange() {
        // Same lazy caching as the MOT flag. The default is false when never set.
        if (mRecordOnlyBeaconTrips == null) {
            mRecordOnlyBeaconTrips = PreferenceManager.getDefaultSharedPreferences(mContext)
                    .getBoolean("com.veldevan.mhub.PREF_RECORD_ONLY_BEACON_TRIPS", false);
        }
        return mRecordOnlyBeaconTrips;
    }

    /**
     * Setter for config of trip recording only when beacon in range
     * Default otherwise set to false
     *
     * @param enabled The value of flag if recording of trips should be done in range of beacon only
     */
    public void setTripRecordingOnlyWhenBeaconInRange(boolean enabled) {
        mRecordOnlyBeaconTrips = enabled;
        PreferenceManager.getDefaultSharedPreferences(mContext)
                .edit().putBoolean("com.veldevan.mhub.PREF_RECORD_ONLY_BEACON_TRIPS", mRecordOnlyBeaconTrips).apply();
    }

    /**
     * The abbreviation of application. By this prefix the unique identifier of
     * mobile device/application is created.
     *
     * @param appPrefix The prefix to be in connection to unique ID of device
     */
    public void setAppNameAbbreviation(String appPrefix) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putString("com.veldevan.mhub.APP_PREFIX", appPrefix);
        editor.apply();
    }

    /**
     * This is identifier of primary iBeacon unit. Events are sent with this identifier.
     *
     * @param lastUnitNumber The serial number of the selected unit
     */
    public void setLastSelectedUnitSerialNumber(String lastUnitNumber) {
        Timber.i("selected unit serial number:" + lastUnitNumber);
        PreferenceManager.getDefaultSharedPreferences(mContext)
                .edit()
                .putString("com.veldevan.mhub.UNIT_SERIAL_NUMBER", lastUnitNumber)
                .apply();
    }

    /**
     * Gets the last/primary identifier of iBeacon set with
     * {@link #setLastSelectedUnitSerialNumber(String)}
     *
     * @return String of identifier, or null if not set
     */
    public String getLastSelectedUnitSerialNumber() {
        return PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString("com.veldevan.mhub.UNIT_SERIAL_NUMBER", null);
    }

    public String getAppPrefix() {
        return PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString("com.veldevan.mhub.APP_PREFIX", "SD_Android");
    }

    /**
     * Returns the app prefix joined with the device's Android ID.
     *
     * @return unique identifier of this app installation
     */
    public String getUniqueID() {
        String prefID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // With no prefix set, this gives "SD_Android_" followed by the Android ID.
        return getAppPrefix() + "_" + prefID;
    }

    public void setTripActivity(Class mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void logout() {
        // Logout clears the selected unit, deletes all trips and events, then asks the record
        // service to stop by local broadcast.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().remove("com.veldevan.mhub.UNIT_SERIAL_NUMBER").apply();
        setLastSelectedUnitSerialNumber(null);
        deleteAllTrips();
        stopRecordTripService();
    }

    public boolean activeTripInProgress() {
        Timber.i("tripInProgress - " + tripInProgress + " trip.mode - " + (trip==null ? "trip null" : trip.mode));

        // This assumes trip is set whenever tripInProgress is true.
        if (tripInProgress && trip.mode == TripMode.Active)
            return true;

        return false;
    }

    public void runRecordTripService() {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null)
            return;

        // A service is treated as already running only when both its class name and its UID match
        // this app. In that case no second start is issued.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(RecordTripService.class.getName())) {
                if (mContext.getApplicationInfo().uid == service.uid) {
                    new LogManager().i("PhoneAsMHub", "Running service UID:" + service.uid);
                    return;
                }
            }
        }

        new LogManager().i("PhoneAsMHub", "Starting new service");
        Intent broadcastIntent = new Intent(mContext, RecordTripService.class);
        // A service started this way must call startForeground shortly after starting, or the
        // system stops it.
        ContextCompat.startForegroundService(mContext, broadcastIntent);
    }

    private boolean isRecordTripServiceRunning() {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null)
            return false;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(RecordTripService.class.getName())
                    && mContext.getApplicationInfo().uid == service.uid) {
                return true;
            }
        }
        return false;
    }

    public void stopRecordTripService(){
        Intent intent = new Intent("com.veldevan.android.ACTION_KILL_SERVICE");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void enableTripAutoStart() {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putBoolean("Autostart", true);
        editor.apply();
    }

    public void disableTripAutoStart() {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putBoolean("Autostart", false);
        editor.apply();
    }

    public boolean isTripAutoStartEnabled() {
        // Auto start defaults to true when it has never been set.
        return PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean("Autostart", true);
    }

    public void setTripAutoSendingEnabled(boolean isEnabled) {
        SmartDriveUtils.INSTANCE.setBooleanPreference(mContext, "com.veldevan.mhub.TRIP_AUTO_SENDING_PREF", isEnabled);
    }

    public boolean resendFailedTrips() {
        return SmartDriveUtils.INSTANCE.getBooleanPreference(mContext, "PREF_AUTOSEND_FAILED_TRIPS", false);
    }

    public void resendFailedTrips(boolean failed) {
        SmartDriveUtils.INSTANCE.setBooleanPreference(mContext, "PREF_AUTOSEND_FAILED_TRIPS", failed);
    }

    public void recordTripServiceHandledFromAppClass(boolean handled) {
        SmartDriveUtils.INSTANCE.setBooleanPreference(mContext, "com.veldevan.SERVICE_STARTS_FROM_APP_PREF", handled);
    }

    public boolean isTripAutoSendingEnabled() {
        // Auto sending defaults to false when it has never been set.
        return SmartDriveUtils.INSTANCE.getBooleanPreference(mContext, "com.veldevan.mhub.TRIP_AUTO_SENDING_PREF", false);
    }

    /**
     * Starts recording of a trip manually. The trip is ended with {@link #manualTripStop()}.
     * If trip auto start is disabled and the record trip service is not running, the service is
     * started first and the trip is started once the service reports that it is created.
     */
    public void manualTripStart() {
        // With auto start enabled, or when the record trip service is already running, only the
        // start broadcast is sent. Otherwise the receiver is registered (once) before the service
        // starts so its creation broadcast cannot be missed.
        if (isTripAutoStartEnabled() || isRecordTripServiceRunning()) {
            startTrip();
        } else {
            //1. Register broadcast receiver
            IntentFilter intentFilter = new IntentFilter("com.veldevan.android.ACTION_SERVICE_IS_CREATED");
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(serviceIsCreatedBroadcast);
            LocalBroadcastManager.getInstance(mContext).registerReceiver(serviceIsCreatedBroadcast, intentFilter);
            //2. Run the service
            runRecordTripService();
        }
    }

    /**
     * Ends a trip started with {@link #manualTripStart()}.
     */
    public void manualTripStop() {
        // Action strings are compared case-sensitively. This one must equal the receiver's filter
        // character for character.
        Intent i = new Intent("com.Scope.android.ACTION_END_TRIP");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    }

    public DateTime getTripStartTime(){
        if(trip != null){
            return trip.startTime;
        }
        return null;
    }


    /**
     * This method provides list of finished trips stored in database.
     *
     * @return list of finished {@link Trip} objects
     */
    public List<Trip> getAllTrips() {
        // The database helper is obtained lazily and kept for the lifetime of this singleton.
        // Every data method repeats this check before use.
        if (mSDDatabaseHelper == null) {
            mSDDatabaseHelper = OpenHelperManager.getHelper(mContext, SDDatabaseHelper.class);
        }

        return mSDDatabaseHelper.getAllFinishedTrips();
    }

    public List<Trip> getAllUnsentTrips() {
        if (mSDDatabaseHelper == null) {
            mSDDatabaseHelper = OpenHelperManager.getHelper(mContext, SDDatabaseHelper.class);
        }

        return mSDDatabaseHelper.getAllFinishedAndUnsentTrips();
    }

    public List<Trip> getAllUnsentTripsWithSerialNumber(String lastUnitSerialNumber) {
        if (mSDDatabaseHelper == null) {
            mSDDatabaseHelper = OpenHelperManager.getHelper(mContext, SDDatabaseHelper.class);
        }
        return mSDDatabaseHelper.getAllFinishedTripsRecorderWithSerialNumber(lastUnitSerialNumber);
    }



    public void deleteTrip(Trip trip) {
        if (mSDDatabaseHelper == null) {
            mSDDatabaseHelper = OpenHelperManager.getHelper(mContext, SDDatabaseHelper.class);
        }
        // Index 0 of this list is treated as the most recent trip, and index 1 as the one before
        // it.
        List<Trip> trips = mSDDatabaseHelper.getAllFinishedTrips();

        // Deleting trip
        // Check if it's most recent trip. If it is and there are more trips, store the next trip's end position as car latitude/longitude
        if (trips.indexOf(trip) == 0 && trips.size() > 1) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            if (trips.get(1) != null && trips.get(1).tripEnd != null)
                prefs.edit().putFloat("CarLatitudePref", (float)trips.get(1).tripEnd.endLatitude)
                        .putFloat("CarLongitudePref", (float)trips.get(1).tripEnd.endLongitude).apply();
        }

        // The deleted trip's distance comes off the stored odometer first. Events of every later
        // trip then shift down by the same amount. For example, deleting a 12.5 trip turns a later
        // event odometer of 100.0 into 87.5. This runs before the trip row is deleted, while the
        // trip's distance is still read from it.
        subtractOdometer(trip.distance);
        for (Trip t : trips) {
            if (t.startTime.isAfter(trip.startTime)) {
                // This trip is after trip it's being deleted --> need to adjust its events
                for (Event e : t.events) {
                    e.odometer -= trip.distance;
                    mSDDatabaseHelper.updateEvent(e);
                }
            }
        }

        mSDDatabaseHelper.deleteTrip(trip);

        // Deleting from list that is still in memory
        trips.remove(trip);
    }

    public void deleteAllTrips(){
        if (mSDDatabaseHelper == null) {
            mSDDatabaseHelper = OpenHelperManager.getHelper(mContext, SDDatabaseHelper.class);
        }
        mSDDatabaseHelper.deleteAllTrips();
        mSDDatabaseHelper.deleteAllEvents();
    }

    public boolean joinTrips(Trip trip1, Trip trip2) {
        if (mSDDatabaseHelper == null) {
            mSDDatabaseHelper = OpenHelperManager.getHelper(mContext, SDDatabaseHelper.class);
        }
        // Only joining if difference between two timestamps is < 15 minutes
        if (trip1.tripStart.timestamp.getMillis() - trip2.tripEnd.timestamp.getMillis() >= 0 && trip1.tripStart.timestamp.getMillis() - trip2.tripEnd.timestamp.getMillis() < MHubConstants.JOIN_THRESHOLD) {
            mSDDatabaseHelper.joinTrips(trip2, trip1);
            return true;
        }
        else if (trip2.tripStart.timestamp.getMillis() - trip1.tripEnd.timestamp.getMillis() >= 0 && trip2.tripStart.timestamp.getMillis() - trip1.tripEnd.timestamp.getMillis() < MHubConstants.JOIN_THRESHOLD) {
            mSDDatabaseHelper.joinTrips(trip1, trip2);
            return true;
        }
        return false;
    }
    /**
     * This method transfer single trip provided to TransmissionManager of framework
     *
     * @param trip The {@link Trip} to be transferred
     * @param isManualRetransfer flag passed to the transfer
     */
    public void sendTrip(Trip trip, boolean isManualRetransfer) {
        TransmissionManager.getInstance(mContext).transferSingleTrip(trip, isManualRetransfer);
    }

    public void sendTrip(Trip trip) {
        sendTrip(trip, false);
    }

    public void sendAllTrips() {
        if (mSDDatabaseHelper == null) {
            mSDDatabaseHelper = OpenHelperManager.getHelper(mContext, SDDatabaseHelper.class);
        }

        TransmissionManager.getInstance(mContext).transferTrips(mSDDatabaseHelper.getAllFinishedTrips());
    }

    public void sendAllUnsentTrips() {
        if (mSDDatabaseHelper == null) {
            mSDDatabaseHelper = OpenHelperManager.getHelper(mContext, SDDatabaseHelper.class);
        }

        TransmissionManager.getInstance(mContext).transferTrips(mSDDatabaseHelper.getAllFinishedAndUnsentTrips());
    }


    public abstract static class LocationAvailabilityReceiver extends BroadcastReceiver {
        public abstract void onLocationAvailable(boolean locationAvailable);

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra is reported as location unavailable.
            boolean locationAvailable = intent.getBooleanExtra("com.veldevan.android.KEY_LOCATION_AVAILABLE", false);
            onLocationAvailable(locationAvailable);
        }
    }

    /**
     * This method shall use in case any part of view where current state of manager is displayed
     * e.g In fragment event handling need to be bind to transferring event
     *
     * @param transmissionManagerListener Http transport callback to be added to registered set
     */
    public void addTransferListener(TransmissionManagerListener transmissionManagerListener) {
        TransmissionManager.getInstance(mContext).addListener(transmissionManagerListener);
    }

    /**
     * Removes a listener previously added with {@link #addTransferListener(TransmissionManagerListener)}
     *
     * @param transmissionManagerListener Http transport callback to be removed from registered set
     */
    public void removeTransferListener(TransmissionManagerListener transmissionManagerListener) {
        TransmissionManager.getInstance(mContext).removeListener(transmissionManagerListener);
    }

    void setTripStatus(boolean isTripInProgress) {
        tripInProgress = isTripInProgress;
        // The shared active-trip flag is updated only when there is no trip or the trip is in
        // Active mode. Trips in other modes leave it unchanged.
        if (trip == null || trip.mode == TripMode.Active) {
            CommonLiveDataKt.getLiveActiveTripInProgress().setValue(tripInProgress);
        }
    }

    void notifyTripEnding() {
        liveTripEnded.postCall();
    }

    /**
     * Broadcasts a simulated in-vehicle activity recognition result.
     *
     * @param context context used for the local broadcast
     */
    public void sendFakeActivityUpdate(Context context) {
        Intent serviceIntent = new Intent("com.veldevan.android.ACTION_ACTIVITY_CHANGED");
        // This simulates in-vehicle detection at full confidence (100), stamped with the current
        // time.
        ActivityRecognitionResult activityRecognitionResult = new ActivityRecognitionResult(
                new DetectedActivity(DetectedActivity.IN_VEHICLE, 100),
                System.currentTimeMillis(),
                System.currentTimeMillis());
        serviceIntent.putExtra("com.veldevan.android.ACTIVITY_RESULT_KEY", activityRecognitionResult);

        LocalBroadcastManager.getInstance(context).sendBroadcast(serviceIntent);
    }

    private void startTrip() {
        // Check GPS is enabled before sending
        String locationProviders = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        // Without the gps provider, the user is shown the settings dialog instead of a trip start.
        boolean gpsIsEnable = locationProviders.contains("gps");
        if (!gpsIsEnable) {
            showGPSDisabledAlertToUser(mContext);
        } else {
            Intent i = new Intent("com.Scope.android.ACTION_START_TRIP");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
        }
    }

    private void subtractOdometer(float distance) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences((mContext.getApplicationContext()));
        // If the subtraction would go below zero, including the unset default of -1, the stored
        // value is left unchanged rather than clamped. For example, 5.0 stored with a distance of
        // 8.0 gives -3.0, so 5.0 is kept.
        float odometerValue = prefs.getFloat("OdometerValue", -1);
        odometerValue -= distance;
        // Odometer value should be >= 0, because we can't travel in negative space
        if (odometerValue >= 0)
            prefs.edit().putFloat("OdometerValue", odometerValue).apply();
    }

    /**
     * End dates at or before now schedule nothing. Any earlier pending callback is removed, so at
     * most one trial-end task is queued. The delay is the gap to the end date: 2 days ahead gives
     * 172800000 ms.
     */
    private void scheduleTrialEndTask(Date trialDate) {
        Date today = new Date();
        if (trialDate == null || trialDate.getTime() <= today.getTime()) {
            return;
        }

        if (trialEndHandler == null) {
            // The handler binds to the Looper of the thread making the first call, and the
            // runnable later runs on that thread. That thread must have a Looper.
            trialEndHandler = new Handler();
        } else {
            trialEndHandler.removeCallbacks(endTrialRunnable);
        }
        long delay = trialDate.getTime() - today.getTime();
        trialEndHandler.postDelayed(endTrialRunnable, delay);
    }

    /**
     * When the trial ends, auto start is turned off and a local broadcast is sent. Its action
     * string equals the preference key.
     */
    private Runnable endTrialRunnable = new Runnable() {
        @Override
        public void run() {
            disableTripAutoStart();
            Intent i = new Intent("com.veldevan.mhub.TRIAL_PERIOD_END_DATE");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
        }
    };

    private void showGPSDisabledAlertToUser(final Context context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(context.getString(R.string.gps_disabled_title))
                .setMessage(context.getString(R.string.gps_disabled_text))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.gps_enable_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent callGPSSettingIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                context.startActivity(callGPSSettingIntent);
                            }
                        });
        alertDialogBuilder.setNegativeButton(context.getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * This receiver unregisters itself after the first delivery. Each manual start therefore
     * starts at most one trip.
     */
    private BroadcastReceiver serviceIsCreatedBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //3. Start trip
            startTrip();
            //4. Unregister to prevent double receiving
            LocalBroadcastManager.getInstance(context).unregisterReceiver(serviceIsCreatedBroadcast);
        }
    };

    public void registerLocationAvailabilityReceiver(LocationAvailabilityReceiver locationAvailabilityReceiver) {
        IntentFilter filter = new IntentFilter("com.veldevan.android.ACTION_LOCATION_AVAILABILITY");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(locationAvailabilityReceiver, filter);
    }

    public void unregisterLocationAvailabilityReceiver(LocationAvailabilityReceiver locationAvailabilityReceiver) {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(locationAvailabilityReceiver);
    }

    public void sendDidEnterEvent(String uid, double accuracy, double latitude, double longitude, double timestamp) {
        TransmissionManager.getInstance(mContext).sendDidEnterEvent(uid, accuracy, latitude, longitude, timestamp);
    }

    public void sendDidExitEvent(String uid, double accuracy, double latitude, double longitude, double timestamp) {
        TransmissionManager.getInstance(mContext).sendDidExitEvent(uid, accuracy, latitude, longitude, timestamp);
    }

    public void sendImAliveEvent() {
        String uid = getLastSelectedUnitSerialNumber();
        // Events are sent only when a unit serial number is set and non-empty. Otherwise the call
        // does nothing.
        if (uid != null && !uid.isEmpty()) {
            TransmissionManager.getInstance(mContext).sendImAliveEvent(uid);
        }
    }

    public void sendIncidentEvent(Location location, IncidentRecord incidentRecord) {
        String uid = getLastSelectedUnitSerialNumber();
        // Incidents follow the same rule and are dropped when no unit is selected.
        if (uid != null && !uid.isEmpty()) {
            TransmissionManager.getInstance(mContext).sendIncidentEvent(uid, location, incidentRecord);
        }
    }

    public void checkForOldTrips(boolean check) {
        PrefUtil prefUtil = new PrefUtil(mContext);
        prefUtil.setCheckForOldTrips(check);
    }

    public void setElevationApiKey(String key) {
        PrefUtil util = new PrefUtil(mContext);
        util.setElevationApiKey(key);
    }

    public void setStaticMapsApiKey(String key) {
        PrefUtil util = new PrefUtil(mContext);
        util.setStaticMapsApiKey(key);
    }
}

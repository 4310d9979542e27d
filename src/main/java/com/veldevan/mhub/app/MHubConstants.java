/*
 * Holds the app's shared constants: intent action and extra names, preference keys, default
 * event-detection thresholds, and speed, accuracy and timing limits. It has no methods or state,
 * and other classes read the fields directly. Every field is a static final primitive or String
 * literal, so javac inlines the value into each class that uses it, and changing a value means
 * recompiling all of them. Action, extra and preference strings are matched exactly, so senders
 * and receivers must share the same constant.
 */
package com.veldevan.mhub.app;

public class MHubConstants {

    /** Debugging and UI **/
    public static final int MILLISECONDS_IN_MINUTE = 60000;
    /**
     * ONE_SECOND at the end of the class has the same value, 1000.
     */
    public static final int MILLISECONDS_IN_SECOND = 1000;
    public static final String DEFAULT_APP_NAME = "DriveProfiler";
    public static final String DEFAULT_APP_PREFIX = "SD";

    //Notifications
    public static final String EXTRA_MISSING_BEACONS_TEXT = "EXTRA_MISSING_BEACONS_TEXT";
    /**
     * This key has no package prefix, so any other extra named "EXTRA_TYPE" placed on the same
     * Intent collides with it.
     */
    public final static String EXTRA_TYPE = "EXTRA_TYPE";
    public static final String ACTION_IBEACONS_ACT_NOTIFICATION = "com.veldevan.mhub.app.IBEACONS_NOTIFICATION";

    public static final String EXCEPTION_KEY = "com.veldevan.android.EXCEPTION_KEY";
    public static final String ERROR_MESSAGE = "com.veldevan.android.ERROR_MESSAGE";
    public static final String CLOSE_ACTIVITY_KEY = "com.veldevan.android.CLOSE_ACTIVITY_KEY";
    public static final String APP_NAME_KEY = "com.veldevan.android.APP_ID_KEY";
    /**
     * A tag shared by log calls across classes, unlike the per-class TAG in EventGeocodingTask.
     */
    public static final String LOG_TAG = "PhoneAsMHub";
    public static final String START_STOP_KEY = "com.veldevan.android.START_STOP_KEY";
    public static final String START_TIME_KEY = "com.veldevan.android.START_TIME_KEY";
    public static final String DISTANCE_INTENT_KEY = "com.veldevan.android.DISTANCE_INTENT_KEY";
    public static final String SHOW_ERROR_MESSAGE = "com.veldevan.android.SHOW_ERROR_MESSAGE";
    public static final String SECONDS_UNTIL_FINISH_INTENT_KEY = "com.veldevan.android.SECONDS_UNTIL_FINISH_INTENT_KEY";
    public static final String MUST_SHOW_QUESTION_DIALOG_KEY = "com.veldevan.android.SHOULD_SHOW_QUESTION_DIALOG_KEY";
    public static final String QUESTION_TYPE_INTENT_KEY = "com.veldevan.android.QUESTION_TYPE_INTENT_KEY";
    public static final String NOTIFICATION_ACTION_TYPE = "com.veldevan.android.NOTIFICATION_ACTION_TYPE";
    public static final String NOTIFICATION_QUESTION_TYPE = "com.veldevan.android.NOTIFICATION_QUESTION_TYPE";
    /**
     * EventGeocodingTask uses this as the action of a LocalBroadcastManager broadcast after it
     * stores a geocoded address. A receiver must register for this exact string with
     * LocalBroadcastManager, because the broadcast is not sent system-wide.
     */
    public static final String RELOAD_LIST_ITEM_INTENT_KEY = "com.veldevan.android.RELOAD_LIST_ITEM_INTENT_KEY";
    public static final String IS_INTERNAL_STATUS_CHECK = "com.veldevan.android.IS_INTERNAL_STATUS_CHECK";
    /**
     * Package-private, so only classes in com.veldevan.mhub.app can use this and the next key.
     */
    static final String ACTION_LOCATION_AVAILABILITY = "com.veldevan.android.ACTION_LOCATION_AVAILABILITY";
    static final String KEY_LOCATION_AVAILABLE = "com.veldevan.android.KEY_LOCATION_AVAILABLE";


    public static final String EXCEPTION_RECIEVER_INTENT_KEY = "com.veldevan.android.RECEIVER_INTENT_KEY";
    public static final String START_STOP_RECEIVER_INTENT_KEY = "com.veldevan.android.START_STOP_INTENT_KEY";


    /**
     * These defaults are Strings, not floats, so a reader must parse them, for example
     * Float.parseFloat("0.31") gives 0.31f. Acceleration and braking share the same default value.
     */
    public static final String DEFAULT_ACCELERATION_FROM_SENSOR_THRESHOLD = "0.15";
    public static final String DEFAULT_ACCELERATION_THRESHOLD = "0.31";
    public static final String DEFAULT_CORNERING_THRESHOLD = "0.25";
    public static final String DEFAULT_BRAKING_THRESHOLD = "0.31";
    /**
     * Unlike the threshold defaults above, these offsets are float literals and need no parsing.
     */
    public static final float OFFSET_ACCELERATION = 0.1f;
    public static final float OFFSET_CORNERING = 0.05f;
    public static final float OFFSET_BRAKING = 0.05f;


    public static final int UNIT_TYPE_ID = 21;

    // Preferences
    public static final String PREF_BLUETOOTH_MANAGER_TYPE = "com.veldevan.mhub.PREF_BLUETOOTH_MANAGER_TYPE";
    public static final String PREF_ODOMETER_LOCAL_VALUE = "OdometerValue";
    public static final String PREF_ODOMETER_SERVER_VALUE = "OdometerServerValue";
    public static final String PREF_MOT_ENABLED = "com.veldevan.mhub.PREF_MOT_ENABLED";
    public static final String PREF_DETECT_CORNERING = "com.veldevan.mhub.PREF_DETECT_CORNERING";
    public static final String PREF_DETECT_BRAKING = "com.veldevan.mhub.PREF_DETECT_BRAKING";
    public static final String PREF_DETECT_ACCELERATION = "com.veldevan.mhub.PREF_DETECT_ACCELERATION";
    public static final String PREF_RECORD_ONLY_BEACON_TRIPS = "com.veldevan.mhub.PREF_RECORD_ONLY_BEACON_TRIPS";
    public static final String PREF_UNIT_ID = "UnitId";
    public static final String PREF_AUTOSEND_FAILED_TRIPS = "PREF_AUTOSEND_FAILED_TRIPS";
    public static final String PREF_UNSENT_TRIP_NOTIFICATION_SHOWN = "UnsentTripNotificationShown";



    public static final String ACTION_SHOW_DIALOG = "com.veldevan.android.ACTION_SHOW_DIALOG";
    public static final String ACTION_SHOW_QUESTION = "com.veldevan.android.ACTION_SHOW_QUESTION";
    /**
     * This group and ACTION_TIMERS_HAVE_BEEN_SUSPENDED use a different prefix from the other
     * actions. Matching is exact, so use these constants rather than retyped strings.
     */
    public static final String ACTION_NOTIFICATION_ACTION                = "com.Scope.android.ACTION_NOTIFICATION_ACTION";
    public static final String ACTION_TRIP_STARTED                 = "com.Scope.android.ACTION_TRIP_STARTED";
    public static final String ACTION_TRIP_ENDED                   = "com.Scope.android.ACTION_TRIP_ENDED";
    public static final String ACTION_START_TRIP                   = "com.Scope.android.ACTION_START_TRIP";
    public static final String ACTION_END_TRIP                     = "com.Scope.android.ACTION_END_TRIP";
    public static final String ACTION_UPDATE_DISTANCE              = "com.veldevan.android.ACTION_UPDATE_DISTANCE";
    public static final String ACTION_CALL_CURRENT_TRIP_ACTIVITY   = "com.veldevan.android.ACTION_CALL_CURRENT_TRIP_ACTIVITY" ;
    public static final String ACTION_FORCE_BEACON_SCANNING        = "com.veldevan.android.ACTION_FORCE_BEACON_SCANNING";
    public static final String ACTION_RELEASE_BEACON_SCANNING      = "com.veldevan.android.ACTION_RELEASE_BEACON_SCANNING";
    /**
     * ACTION_PHASE_2 and ACTION_SERVICE_IS_CREATED hold the same string, so a receiver filtering
     * on either one gets broadcasts sent with both.
     */
    public static final String ACTION_PHASE_2                      = "com.veldevan.android.ACTION_SERVICE_IS_CREATED";
    public static final String ACTION_SERVICE_IS_CREATED           = "com.veldevan.android.ACTION_SERVICE_IS_CREATED";
    /**
     * The string value does not follow the field name, so code must refer to the constant, not to
     * a string built from the name.
     */
    public static final String ACTION_TIMERS_HAVE_BEEN_SUSPENDED   = "com.Scope.android.ACTION_TIMERS_HAVE_STOPED";
    public static final String ACTION_ACTIVITY_CHANGED             = "com.veldevan.android.ACTION_ACTIVITY_CHANGED";
    public static final String ACTION_CHECK_SERVICE_STATUS         = "com.veldevan.android.ACTION_CHECK_SERVICE_STATUS";
    public static final String ACTION_CANCEL_TIMER                 = "com.veldevan.android.ACTION_CANCEL_TIMER";
    public static final String ACTION_NO_TRIPS                     = "com.veldevan.android.ACTION_NO_TRIPS";
    public static final String ACTION_KILL_SERVICE                 = "com.veldevan.android.ACTION_KILL_SERVICE";
    public static final String ACTION_MORNING_CHECK_DELETED        = "com.veldevan.mhub.app.ACTION_MORNING_CHECK_DELETED" ;

    /**
     * Unlike the action strings, the values of the next two constants do not start with ACTION_.
     */
    public static final String FOREGROUND_TRIP_START_APPROVED      = "com.veldevan.android.FOREGROUND_TRIP_START_APPROVED";
    public static final String ACTIVITY_RESULT_KEY                 = "com.veldevan.android.ACTIVITY_RESULT_KEY";

    /**
     * These values are plain readable phrases, not package-qualified strings, so their text is the
     * event name itself.
     */
    public static final String FLURRY_AUTO_TRIP_START_ACTION       = "Auto Trip Start Event" ;
    public static final String FLURRY_AUTO_TRIP_END_ACTION         = "Auto Trip End Event" ;

    /**
     * Preference key for the braking threshold, whose default is DEFAULT_BRAKING_THRESHOLD.
     */
    public static final String BREAK_THRESHOLD_PREF = "BreakingThreshold";
    public static final String CORNERING_THRESHOLD_PREF = "CorneringThreshold";
    public static final String ACCEL_THRESHOLD_PREF = "AcceleratingThreshold";
    public static final String AUTOSTOP_THRESHOLD_PREF = "StopThreshold";
    public static final String SMART_DRIVE_DATA_FEED_PREF = "DataFeedPref";
    public static final String SMART_DRIVE_DATA_FEED_FILENAME_PREF = "DataFeedFilenamePref";
    public static final String SMART_DRIVE_VOICE_RECOGNITION_PREF = "VoiceRecognitionPref";
    public static final String SMART_DRIVE_VOICE_CONTROL_PREF = "SMART_DRIVE_VOICE_CONTROL_PREF";
    public final static String DISTRACTION_DETECTION_PREF = "DISTRACTION_DETECTION_PREF";
    public final static String DISTRACTION_DETECTION_ENABLE_FILTER_PREF = "DISTRACTION_DETECTION_ENABLE_FILTER_PREF";
    public final static String DISTRACTION_DETECTION_TYPE_PHONE_CALL_PREF = "DISTRACTION_DETECTION_TYPE_PHONE_CALL_PREF";
    public final static String DISTRACTION_DETECTION_TYPE_PHONE_USE_PREF = "DISTRACTION_DETECTION_TYPE_PHONE_USE_PREF";
    public final static String DISTRACTION_DETECTION_HYSTERESIS_TIME_PREF = "DISTRACTION_DETECTION_HYSTERESIS_TIME_PREF";
    public final static String DISTRACTION_DETECTION_THRESHOLD_PREF = "DISTRACTION_DETECTION_THRESHOLD_PREF";
    public final static String DISTRACTION_DETECTION_FILTER_CUT_OFF_PREF = "DISTRACTION_DETECTION_FILTER_CUT_OFF_PREF";
    public final static String DISTRACTION_DETECTION_MINIMUM_START_DURATION_PREF = "DISTRACTION_DETECTION_MINIMUM_START_DURATION_PREF";
    public final static String DISTRACTION_DETECTION_MINIMUM_TOTAL_DURATION_PREF = "DISTRACTION_DETECTION_MINIMUM_TOTAL_DURATION_PREF";
    public final static String DISTRACTION_DETECTION_SAMPLE_RATE_PREF = "DISTRACTION_DETECTION_SAMPLE_RATE_PREF";
    public final static String DISTRACTION_DETECTION_WINDOW_SIZE_PREF = "DISTRACTION_DETECTION_WINDOW_SIZE_PREF";
    /**
     * The next seven keys share a package-style prefix, unlike the short keys above them.
     */
    public static final String SERVICE_STARTS_FROM_APP_PREF = "com.veldevan.SERVICE_STARTS_FROM_APP_PREF";
    public static final String APP_NAME = "com.veldevan.mhub.APP_NAME";
    public static final String APP_PREFIX = "com.veldevan.mhub.APP_PREFIX";
    public static final String UNIT_SERIAL_NUMBER = "com.veldevan.mhub.UNIT_SERIAL_NUMBER";
    public static final String TRIAL_PERIOD_END_DATE = "com.veldevan.mhub.TRIAL_PERIOD_END_DATE";
    public static final String MPROFILER_CONFIGURATION = "com.veldevan.mhub.MPROFILER_CONFIGURATION";
    public static final String TRIP_AUTO_SENDING_PREF = "com.veldevan.mhub.TRIP_AUTO_SENDING_PREF";

    /**
     * These autostop and autostart keys are short, unprefixed strings.
     */
    public static final String AUTOSTOP_PREF = "Autostop";
    public static final String AUTOSTART_PREF = "Autostart";
    public static final String EMERGENCY_CALL_PREF = "EMERGENCY_CALL_PREF";
    /**
     * Latitude and longitude are stored under two separate keys, so a reader needs both to rebuild
     * one position.
     */
    public static final String CAR_LATITUDE_PREF = "CarLatitudePref";
    public static final String CAR_LONGITUDE_PREF = "CarLongitudePref";

    /**
     * This uses the same unit as AUTOSTART_SPEED_THRESHOLD (10 m/s), so the stop speed is half the
     * start speed. That leaves a 5 to 10 m/s band where neither threshold is crossed.
     */
    public static final float DEFAULT_AUTOSTOP_THRESHOLD = 5.0f;// Meters/s -> ~ 18km/h
    public static final int DEFAULT_MINIMUM_ACCELERATION_SPEED_THRESHOLD = 10; // 10 m/s = 36 km/h -> ~ 22 mph

    /** speed threshold in meters per second. it is minimum speed of vehicle, once it has been reached,
     * we consider that trip have started */
    public static final float AUTOSTART_SPEED_THRESHOLD = 10f;

    /** time difference between location with GPS_ACCURACY_THRESHOLD accuracy and not accurate location.
     * if difference is greater then not accurate location is ignored.
     */
    static final int LOCATION_TIME_DIFFERENCE_TIME_TRIP_START_TIMER_THRESHOLD = 10;

    /** threshold for valid location accuracy in meters. If location has larger accuracy then need.
     * we ignore it, otherwise they are considered as valid for time-trip-start calculation.
     */
    public static final int LOCATION_ACCURACY_THRESHOLD = 12;

    /** how many locations, with required accuracy, do we need to calculate average values
     * for starting of time trip (when speed > AUTOSTART_SPEED_THRESHOLD) */
    static final int TRIP_START_VALID_LOCATION_COUNT = 3;

    /** threshold of suspicious cornering. If difference between course of two subsequent location
     * points is greater then this threshold and they are in LOCATION_TIME_DIFFERENCE_CORNERING_THRESHOLD, then
     * we consider this as incorrect cornering
     */
    public static final int CORNERING_COURSE_CHANGE_THRESHOLD = 10;
    /**
     * Half of CORNERING_COURSE_CHANGE_THRESHOLD (10), so it reacts to smaller course changes.
     */
    public static final int TACHO_COURSE_CHANGE_THRESHOLD = 5;
    /**
     * The cornering comment above uses this as the time window paired with
     * CORNERING_COURSE_CHANGE_THRESHOLD.
     */
    public static final int LOCATION_TIME_DIFFERENCE_CORNERING_THRESHOLD = 3000;

    /*
     * Those parameters is used to be sure that driving is not happen in arena and that the user
     * really drives on the road.
     */
    public static final float EVENT_SPEED_THRESHOLD = 10f;
    /**
     * The accuracy limits get looser in steps: LOCATION_ACCURACY_THRESHOLD is 12, this regular
     * limit is 50, and the start limit below is 100.
     */
    public static final int REGULAR_LOCATION_ACCURACY_THRESHOLD = 50;
    public static final int START_LOCATION_ACCURACY_THRESHOLD = 100;

    /**
     * The product is worked out in int arithmetic as 28,800,000 and then widened to long. This
     * fits below Integer.MAX_VALUE (2,147,483,647), but a span of 25 days or more would overflow
     * before widening unless one factor is written as a long, for example 1000L.
     */
    public static final long LAST_SPEECH_DELTA = 8 * 60 * 60 * 1000; //8 hours in milliseconds

    /**
     * Both values are seconds: the start dialog shows in the last 10 seconds and the end dialog in
     * the last 30.
     */
    public static final long SHOW_TRIP_START_DIALOG_AT_LAST_SECONDS = 10;
    public static final long SHOW_TRIP_END_DIALOG_AT_LAST_SECONDS = 30;

    /**
     * time threshold in seconds for detection of path in trip or, later, trip segment
     */
    public static final int timeThreshold = 20;

    /**
     * distance threshold in meters for detection of path in trip or, later, trip segment
     */
    public static final int distanceThreshold = 102;

    /**
     * time threshold in milliseconds for detection of path pieces joining
     */
    public static final int JOIN_THRESHOLD = 15 * 60 * 1000; //15 minutes

    public static final int ACTIVITY_CONFIDENCE_THRESHOLD = 35;
    /**
     * 3 * MILLISECONDS_IN_SECOND evaluates to 3000. It is still a compile-time constant because it
     * refers only to another constant.
     */
    public static final int ACTIVITY_RECOGNITION_INTERVAL = 3 * MILLISECONDS_IN_SECOND;

    /**
     * Same value as MILLISECONDS_IN_SECOND, 1000.
     */
    public static final int ONE_SECOND = 1000;
}

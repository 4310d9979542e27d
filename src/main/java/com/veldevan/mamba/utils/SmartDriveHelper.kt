/*
 * Wraps the trip-recording manager and the trip-management helper behind one singleton that the
 * app calls to configure, start, stop and query trip recording. On first access the init block
 * swaps its LiveData fields for the helper's and manager's own instances and registers logging
 * callbacks. configureSmartDrive has to run before runSmartDrive: it writes fixed preferences,
 * registers the notification-click and trip-event receivers and starts the helper, and
 * stopSmartDrive or onAppTerminate undo those registrations. Trip start and end broadcasts become
 * stored notifications, and a counter lets several callers share one forced beacon scan.
 */
package com.veldevan.mamba.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.veldevan.common.utils.SingleLiveEvent
import com.veldevan.ibeacons.scpBluetoothScanner.SCPBluetoothScannerManager
import com.veldevan.ibeacons.scpBluetoothScanner.sbeacon.SBeaconManager
import com.veldevan.lizy.LizyManager
import com.veldevan.mamba.MyApp
import com.veldevan.mamba.R
import com.veldevan.mamba.SplashActivity
import com.veldevan.mamba.room.NotificationsRoom
import com.veldevan.mamba.room.entity.Notification
import com.veldevan.mhub.app.DistractionDetectionManager
import com.veldevan.mhub.app.OnNotificationClickReceiver
import com.veldevan.mhub.app.SCPSmartDriveManager
import com.veldevan.mhub.utils.ForegroundNotification
import com.veldevan.mhub.utils.SmartDriveUtils
import com.veldevan.mhub.utils.TripManagementHelper
import com.veldevan.portalapiclient.PortalApiClient

import org.joda.time.DateTime
import org.joda.time.Period

import timber.log.Timber

object SmartDriveHelper {

    /**
     * These initial instances are placeholders. The init block replaces them, along with
     * currentSpeed and tripEnded, before any caller can read the object, so observers always get
     * the helper's or the manager's own LiveData.
     */
    var tripDistance = MutableLiveData<Float>()
    var tripDuration = MutableLiveData<Period>()
    var tripCount = MutableLiveData<Int>()
    var unsentTripCount = MutableLiveData<Int>()
    var currentSpeed: LiveData<Float> = MutableLiveData()
    var tripEnded = SingleLiveEvent<Void>()
    var tripSendingFinished = SingleLiveEvent<Void>()


    init {
        /* GET TRIP MANAGEMENT HELPER */
        val tripManagement = TripManagementHelper.getInstance(MyApp.context)

        /* BIND TRIP MANAGEMENT LIVE DATA */
        tripDistance = tripManagement.tripDistance
        tripDuration = tripManagement.tripDuration
        tripCount = tripManagement.tripCount
        unsentTripCount = tripManagement.unsentTripCount
        tripSendingFinished = tripManagement.tripSendingFinished

        /* REGISTER TRIP EVENT RECEIVER */
        tripManagement.registerTripEventReceiver(object : TripManagementHelper.TripEventReceiver() {
            // These callbacks only write log lines. The stored notifications for trip start and
            // end come from tripEventReceiver instead.
            override fun onTripStarted() {
                Timber.i(
                    "Trip: %s",
                    MyApp.context.getString(R.string.event_trip_started)
                )
            }

            override fun onTripEnded() {
                Timber.i(
                    "Trip: %s",
                    MyApp.context.getString(R.string.event_trip_ended)
                )
            }
        })


        /* GET TRIP MANAGER */
        val tripManager = SCPSmartDriveManager.getInstance(MyApp.context)

        /* BIND TRIP ENDED AND SPEED LIVE DATA */
        tripEnded = tripManager.liveTripEnded
        currentSpeed = tripManager.liveGPSSpeed

        /* REGISTER LOCATION AVAILABILITY RECEIVER */
        tripManager.registerLocationAvailabilityReceiver(object :
            SCPSmartDriveManager.LocationAvailabilityReceiver() {
            // One of two log messages is chosen from the flag, with no other action taken.
            override fun onLocationAvailable(available: Boolean) {
                Timber.i(
                    "Location: %s",
                    MyApp.context.getString(if (available) R.string.event_location_available else R.string.event_location_not_available)
                )
            }
        })


    }

    /**
     * Non-null only between configureSmartDrive and the next stopSmartDrive or onAppTerminate.
     * Those methods check it to know whether there is a receiver left to unregister.
     */
    private var mOnNotificationClickReceiver: BroadcastReceiver? = null

    /**
     * Number of forceScanningBeacons calls not yet matched by releaseScanningBeacons. The release
     * path keeps it from going below zero.
     */
    private var countOfForceBeaconUpdatesRequested = 0

    /**
     * Connects the manager, applies fixed settings and registers receivers. Every call rewrites
     * all the preferences below, so any value changed under these keys between calls is reset to
     * what is written here.
     */
    fun configureSmartDrive(context: Context) {
        Timber.i("configureSmartDrive")

        /* INITIALIZE TRIP MANAGER */
        val tripManager = SCPSmartDriveManager.getInstance(context)

        /* CONNECT TRIP MANAGER TO CC FRAMEWORK */
        tripManager.connectToCCFramework()

        tripManager.setAppNameAbbreviation("Acme")
        tripManager.setAppName(context.getString(R.string.app_name))

        tripManager.setTripActivity(SplashActivity::class.java)

        /* SET DEFAULT USER PREFERENCES */
        tripManager.setMOTEnabled(false)
        // Recording is limited to when a beacon is in range, and auto-start is switched on.
        // runSmartDrive later checks that auto-start flag before starting the record service.
        tripManager.setTripRecordingOnlyWhenBeaconInRange(true)
        tripManager.recordTripServiceHandledFromAppClass(true)
        tripManager.enableTripAutoStart()


        // Auto-sending of trips and auto-sending of failed trips are both forced on at each
        // configure.
        SmartDriveUtils.setBooleanPreference(
            context,
            "com.veldevan.mhub.TRIP_AUTO_SENDING_PREF",
            true
        )

        SmartDriveUtils.setBooleanPreference(
            context,
            "PREF_AUTOSEND_FAILED_TRIPS",
            true
        )

        /* SET DISTRACTION CONFIG PARAMS */

        SmartDriveUtils.setBooleanPreference(
            context,
            "DISTRACTION_DETECTION_PREF",
            true
        )

        SmartDriveUtils.setBooleanPreference(
            context,
            "PREFERENCES_READ_INCIDENT_EVENTS",
            false
        )

        // The distraction-detection tuning values are fixed here rather than taken from user
        // input. The threshold is stored as a float, and the sample rate, window, hysteresis and
        // cut-off are stored as ints.
        SmartDriveUtils.setIntPreference(
            context,
            "DISTRACTION_DETECTION_SAMPLE_RATE_PREF",
            200
        )
        SmartDriveUtils.setIntPreference(
            context,
            "DISTRACTION_DETECTION_WINDOW_SIZE_PREF",
            200
        )
        SmartDriveUtils.setIntPreference(
            context,
            "DISTRACTION_DETECTION_HYSTERESIS_TIME_PREF",
            10000
        )
        SmartDriveUtils.setFloatPreference(
            context,
            "DISTRACTION_DETECTION_THRESHOLD_PREF",
            0.1f
        )
        SmartDriveUtils.setIntPreference(
            context,
            "DISTRACTION_DETECTION_FILTER_CUT_OFF_PREF",
            10
        )
        SmartDriveUtils.setBooleanPreference(
            context,
            "DISTRACTION_DETECTION_ENABLE_FILTER_PREF",
            false
        )
        SmartDriveUtils.setBooleanPreference(
            context,
            "DISTRACTION_DETECTION_TYPE_PHONE_USE_PREF",
            true
        )
        SmartDriveUtils.setBooleanPreference(
            context,
            "DISTRACTION_DETECTION_TYPE_PHONE_CALL_PREF",
            true
        )



        /* REGISTER NOTIFICATION RECEIVER */
        mOnNotificationClickReceiver?.let { context.unregisterReceiver(it) }
        mOnNotificationClickReceiver = OnNotificationClickReceiver()
        // Calling configureSmartDrive again without a stop in between first unregisters the
        // earlier receiver, so only the newest one stays registered.
        context.registerReceiver(
            mOnNotificationClickReceiver, IntentFilter("com.veldevan.android.ACTION_CALL_CURRENT_TRIP_ACTIVITY")
        )

        // The trip-event receiver goes through LocalBroadcastManager, unlike the click receiver,
        // so it only receives broadcasts sent inside this process.
        registerTripEventReceiver(context)

        SmartDriveUtils.setIntPreference(
            context,
            "com.veldevan.mhub.PREF_BLUETOOTH_MANAGER_TYPE",
            3
        )

        // The helper is started only after every preference above has been written and both
        // receivers are registered.
        val tripManagementHelper = TripManagementHelper.getInstance(context)
        tripManagementHelper.startHelper()
    }

    /**
     * Starts the record-trip service only when the portal reports at least one unit and either
     * auto-start is on or a trip is already active. For example, a user with a unit, auto-start
     * off and no active trip gets nothing started. With no unit, only a log line is written.
     */
    fun runSmartDrive(context: Context) {
        Timber.i("runSmartDrive userHasAtLeastOneSmartDriveUnit: ${PortalApiClient.getInstance().userHasAtLeastOneSmartDriveUnit()}")

        /* RUN RECORD TRIP SERVICE */
        val tripManager = SCPSmartDriveManager.getInstance(context)
        // The portal is queried again here rather than reusing the logged value, so the log and
        // the decision come from two separate calls.
        if (PortalApiClient.getInstance().userHasAtLeastOneSmartDriveUnit()) {
            Timber.i("runSmartDrive isTripAutoStartEnabled: ${tripManager.isTripAutoStartEnabled()} activeTripInProgress: ${tripManager.activeTripInProgress()}")
            if (tripManager.isTripAutoStartEnabled || tripManager.activeTripInProgress()) {
                tripManager.runRecordTripService()
            }
        } else {
            Timber.i(
                "SmartDrive: %s",
                MyApp.context.getString(R.string.event_no_smart_drive_units)
            )
        }
    }

    /**
     * Full teardown for sign-out. It runs the same steps as onAppTerminate, then logs out of the
     * manager.
     */
    fun stopSmartDrive(context: Context) {

        /* DISCONNECT TRIP MANAGER AND DESTROY LIZY SERVICE */
        val tripManager = SCPSmartDriveManager.getInstance(context)
        tripManager.disconnectFromCCFramework()
        LizyManager.getInstance(context).destroy()

        /* UNREGISTER NOTIFICATION RECEIVER */
        if (mOnNotificationClickReceiver != null) {
            // Clearing the field makes a later stop or terminate skip this call.
            // Context.unregisterReceiver throws for a receiver that is no longer registered.
            context.unregisterReceiver(mOnNotificationClickReceiver)
            mOnNotificationClickReceiver = null
        }

        unregisterTripEventReceiver(context)

        val tripManagement = TripManagementHelper.getInstance(context)
        tripManagement.stopHelper()

        tripManager.logout()
    }

    /**
     * Same teardown as stopSmartDrive, but without the manager logout, so the manager's login is
     * left in place.
     */
    fun onAppTerminate(context: Context) {

        /* DISCONNECT TRIP MANAGER AND DESTROY LIZY SERVICE */
        val tripManager = SCPSmartDriveManager.getInstance(context)
        tripManager.disconnectFromCCFramework()
        LizyManager.getInstance(context).destroy()

        /* UNREGISTER NOTIFICATION RECEIVER */
        if (mOnNotificationClickReceiver != null) {
            context.unregisterReceiver(mOnNotificationClickReceiver)
            mOnNotificationClickReceiver = null
        }

        unregisterTripEventReceiver(context)

        val tripManagement = TripManagementHelper.getInstance(context)
        tripManagement.stopHelper()
    }

    fun logout(context: Context) {

        /* LOGOUT FROM TRIP MANAGER */
        val tripManager = SCPSmartDriveManager.getInstance(context)
        tripManager.logout()
    }


    /**
     * Both counts are read from the manager's trip lists on each call, not from the tripCount or
     * unsentTripCount LiveData.
     */
    fun getTripCount(context: Context): Int {
        val tripManager = SCPSmartDriveManager.getInstance(context)
        return tripManager.allTrips.size
    }

    fun getUnsentTripCount(context: Context): Int {
        val tripManager = SCPSmartDriveManager.getInstance(context)
        return tripManager.allUnsentTrips.size
    }

    fun tripInProgress(context: Context): Boolean {
        val tripManager = SCPSmartDriveManager.getInstance(context)
        return tripManager.activeTripInProgress()
    }

    /**
     * Uses the application context for both the lookup and the update, so callers need no Context
     * of their own.
     */
    fun mockActivity() {
        SCPSmartDriveManager.getInstance(MyApp.context).sendFakeActivityUpdate(MyApp.context)
    }

    fun checkProcessingTrips() {
        val tripManagement = TripManagementHelper.getInstance(MyApp.context)
        tripManagement.checkProcessingTrips()
    }


    /* GEO-FENCE DETECTION METHODS */

    fun sendDidEnterEvent(
        context: Context,
        unitId: String,
        startLat: Double,
        startLng: Double,
        endLat: Double,
        endLng: Double
    ) {
        // The unit and both coordinate pairs are passed straight through, with no checks here.
        val tripManager = SCPSmartDriveManager.getInstance(context)
        tripManager.sendDidEnterEvent(unitId, startLat, startLng, endLat, endLng)
    }

    fun sendDidExitEvent(
        context: Context,
        unitId: String,
        startLat: Double,
        startLng: Double,
        endLat: Double,
        endLng: Double
    ) {
        val tripManager = SCPSmartDriveManager.getInstance(context)
        tripManager.sendDidExitEvent(unitId, startLat, startLng, endLat, endLng)
    }

    fun sendImAliveEvent(context: Context) {
        val tripManager = SCPSmartDriveManager.getInstance(context)
        tripManager.sendImAliveEvent()
    }


    fun getAppPrefix(context: Context): String {
        val tripManager = SCPSmartDriveManager.getInstance(context)
        return tripManager.appPrefix
    }

    fun getUnitId(context: Context): String {
        val tripManager = SCPSmartDriveManager.getInstance(context)
        return tripManager.uniqueID
    }

    fun sendAllTrips(context: Context) {
        val tripManager = SCPSmartDriveManager.getInstance(context)
        tripManager.sendAllUnsentTrips()
    }

    /**
     * Must stay equal to the fallback used in getTripEndThreshold, since both hard-code 5.0f.
     */
    fun getTripEndThresholdPreferenceDefaultValue(): Float = 5.0f

    fun isTripAutoStartEnabled(
        context: Context
    ): Boolean {
        val tripManager = SCPSmartDriveManager.getInstance(context)
        return tripManager.isTripAutoStartEnabled
    }


    /**
     * Unregistering first keeps exactly one registration. LocalBroadcastManager would otherwise
     * keep a second entry for the same receiver, deliver each broadcast twice and store duplicate
     * notifications.
     */
    private fun registerTripEventReceiver(context: Context) {
        val filter  = IntentFilter()
        filter.addAction("com.Scope.android.ACTION_TRIP_STARTED")
        filter.addAction("com.Scope.android.ACTION_TRIP_ENDED")
        val lbm = LocalBroadcastManager.getInstance(context)
        lbm.unregisterReceiver(tripEventReceiver)
        lbm.registerReceiver(tripEventReceiver, filter)
    }


    private fun unregisterTripEventReceiver(context: Context) {
        val lbm = LocalBroadcastManager.getInstance(context)
        lbm.unregisterReceiver(tripEventReceiver)
    }

    /* STORES A NOTIFICATION FOR EACH TRIP START AND END BROADCAST */
    private val tripEventReceiver = object : BroadcastReceiver() {

        // Each matching broadcast stores one notification stamped with the current time. A null
        // context, a missing action or any other action stores nothing.
        override fun onReceive(context: Context?, intent: Intent?) {

            if (context != null) {

                val action = intent?.action
                if (action != null) {

                    when (action) {

                        "com.Scope.android.ACTION_TRIP_STARTED" -> {
                            NotificationsRoom.add(
                                Notification(
                                    Notification.Type.TRIP_START,
                                    DateTime.now(),
                                    context.getString(R.string.trip_started_notification_title)
                                )
                            )
                        }


                        "com.Scope.android.ACTION_TRIP_ENDED" -> {
                            NotificationsRoom.add(
                                Notification(
                                    Notification.Type.TRIP_END,
                                    DateTime.now(),
                                    context.getString(R.string.trip_ended_notification_title)
                                )
                            )
                        }

                    }
                }
            }
        }
    }


    /**
     * Reads the value under the key that getTripEndThresholdPreferenceKey returns, falling back to
     * 5.0f when nothing is stored. The key and the default are repeated as literals across three
     * methods, so a change must be made in all of them.
     */
    fun getTripEndThreshold(): Float =
        PrefUtil.getFloat(
            "StopThreshold",
            5.0f
        )


    fun getTripEndThresholdPreferenceKey(): String {
        return "StopThreshold"
    }

    fun getNotificationForForegroundService(): android.app.Notification {
        return ForegroundNotification.getNotification()
    }


    fun getLastSelectedUnitSerialNumber(): String? {
        val tripManager = SCPSmartDriveManager.getInstance(MyApp.context)
        return tripManager.lastSelectedUnitSerialNumber
    }

    fun distractedDrivingPhoneCallConstant(): String {
        return DistractionDetectionManager.DistractionDetectionEvent.PHONE_CALL.toString()
    }

    fun distractedDrivingPhoneSMSSentConstant(): String {
        return DistractionDetectionManager.DistractionDetectionEvent.SMS_SENT.toString()
    }

    /**
     * Reference-counted start: only a call made while the count is 0 starts the scanner. For
     * example, two calls leave the count at 2 with a single start, and two matching releases bring
     * it back to 0, with only the second release stopping the scanner.
     */
    fun forceScanningBeacons() {
        Timber.i("forceScanningBeacons() called, countOfForceBeaconUpdatesRequested: $countOfForceBeaconUpdatesRequested")
        if (countOfForceBeaconUpdatesRequested == 0) {
            val sBeaconManager: SBeaconManager? = SCPBluetoothScannerManager.retrieveInstance()?.sBeaconManager
            sBeaconManager?.start()
        }
        countOfForceBeaconUpdatesRequested++
    }

    /**
     * The scanner is stopped only when the last outstanding request is released, that is, when the
     * count is exactly 1. A release with the count already at 0 changes nothing, so extra releases
     * cannot push it negative.
     */
    fun releaseScanningBeacons() {
        if (countOfForceBeaconUpdatesRequested == 1) {
            val sBeaconManager: SBeaconManager? = SCPBluetoothScannerManager.retrieveInstance()?.sBeaconManager
            sBeaconManager?.stop()
        }
        if (countOfForceBeaconUpdatesRequested > 0) {
            countOfForceBeaconUpdatesRequested -= 1
        }
    }

    fun getNotificationRefIdForForegroundService(): Int {
        return 301
    }


}

/*
 * Application subclass that sets up process-wide services at startup and ends the user session on
 * logout. onCreate publishes the instance to the companion object before anything else, because
 * the beacon receiver and IBFHelper reach the app through that static context. It then prepares
 * analytics, BLE defaults and the portal client, and listens for a local logout broadcast.
 * SmartDrive, the scanner service and emergency notifications start only when the stored config
 * type is BLE. logout() clears session state step by step and restarts the UI at
 * AfterTutorialActivity in a fresh task.
 */
package com.veldevan.mamba

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.provider.Settings

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.veldevan.ibeacons.BLEBeaconManager
import com.veldevan.ibeacons.IBFHelper
import com.veldevan.ibeacons.util.iBFPrefUtil
import com.veldevan.lizy.utils.PrefUtils
import com.veldevan.mamba.com.scope.mamba.utils.ConfigType
import com.veldevan.mamba.ecall.EmergencyNotificationHelper
import com.veldevan.mamba.logfiles.FileLoggingTree
import com.veldevan.mamba.tutorial.AfterTutorialActivity
import com.veldevan.mamba.utils.FileUtil
import com.veldevan.mamba.utils.PrefUtil
import com.veldevan.mamba.utils.SmartDriveHelper
import com.veldevan.mamba.utils.runSCPBluetoothScannerService
import com.veldevan.mamba.utils.showEmergencyNotification
import com.veldevan.mhub.utils.SDFPermissionUtil
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.PortalClientConfiguration

import timber.log.Timber

/**
 * Defines an Application object.
 */
class MyApp : MultiDexApplication() {

    /**
     * Any local broadcast with the LOGOUT action registered in onCreate forces a full logout
     * through this receiver.
     */
    private val logoutBroadcast: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            logout()
        }
    }

    /**
     * Backed by preferences rather than a field, so the token outlives the process; the setter
     * requires a non-null value because of the !! call.
     */
    var fcmToken: String?
        get() = PrefUtil.getString("GcmRegistrationToken")
        set(value) {
            PrefUtil.setString("GcmRegistrationToken", value!!)
        }

    override fun onCreate() {
        super.onCreate()

        // Must come first: the companion's context, used below by IBFHelper and by the beacon
        // receiver, reads this lateinit instance and throws if it is not set yet.
        instance = this

        // Analytics collection follows the user's consent, which ConsentsActivity applies.
        firebaseAnalytics = FirebaseAnalytics.getInstance(applicationContext)

        // Load default BLE settings!
        BLEBeaconManager.loadDefaultBLESettings(applicationContext)

        // The portal client must exist before checkSmartDrive() and logout() call
        // PortalApiClient.getInstance().
        initPortalApiClient()
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(logoutBroadcast,
                IntentFilter("com.veldevan.LOGOUT_BROADCAST"))

        instance.checkSmartDrive()
        instance.checkSCPBluetoothScanner()
        instance.createEmergencyNotificationHelper()

        //register beacon events receiver
        IBFHelper.registerEventsReceiver(context, beaconEventsReceiver)

        // Every Timber log after this point also goes to the file tree, which receives the device
        // description built below.
        Timber.plant(FileLoggingTree(applicationContext, getDeviceDescription()))
    }
    /**
     * Property initializers run during construction, so this receiver exists before onCreate
     * registers it even though it is declared later. Only the emergency-button event is acted on;
     * the other callbacks are empty.
     */
    private val beaconEventsReceiver: IBFHelper.EventsReceiver = object : IBFHelper.EventsReceiver() {
        override fun onEmergencyButtonPressed() {
            Timber.i("Showing EMERGENCY NOTIFICATION")
            context.showEmergencyNotification()
        }

        override fun onBeaconPaired(name: String) {}
        override fun onBeaconUnpaired(name: String) {}
        override fun onBeaconInRange(name: String) {}
        override fun onBeaconOutOfRange(name: String) {}
        override fun onMyCarFound() {}
        override fun onMyCarLost() {}
        override fun onMissingBeacons(msg: String) {}
        override fun onBeaconUpdated(name: String) {}
    }


    override fun onTerminate() {
        super.onTerminate()
        SmartDriveHelper.onAppTerminate(applicationContext)
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(logoutBroadcast)
        IBFHelper.unregisterEventsReceiver(this, beaconEventsReceiver)
    }

    private fun initPortalApiClient() {

        val portalClientConfiguration = PortalClientConfiguration.Builder()
                .baseUrl(getString(R.string.portal_base_url))
                .appId("YOUR_APP_ID")
                .versionName("2.4.4")
                .build()

        PortalApiClient.init(applicationContext, portalClientConfiguration)
    }

    private fun getDeviceDescription(): String {
        val androidId = Settings.Secure.getString(applicationContext.contentResolver,
                Settings.Secure.ANDROID_ID)
        // Manufacturer and model share one line separated by a comma, and the text ends with a
        // blank line, e.g. "DEVICE ID:<id>\nDEVICE MANUFACTURER:<maker>,DEVICE
        // MODEL:<model>\n...".
        return "DEVICE ID:$androidId\n" +
                "DEVICE MANUFACTURER:" + Build.MANUFACTURER + "," +
                "DEVICE MODEL:" + Build.MODEL + "\n" +
                "APP VERSION:2.4.4(162)\n" +
                "ANDROID:" + Build.VERSION.SDK_INT + "\n" + "APP ID:com.example.drivers" +
                "\n\n"
    }


    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Loads the secondary dex files as soon as the base context is attached, before onCreate
        // touches classes that may live in them.
        MultiDex.install(applicationContext)
    }

    fun onSelectedVehicleNull() {
        Timber.i("Selected vehicle is null - this should not happen!")

        logout()
    }

    fun logout() {
        Timber.i("Forcing logout!")
        FileUtil.clearAvatar()
        // Token deletion runs on its own thread, so logout carries on without waiting for it.
        revokePushToken()
        PrefUtils.setBooleanPreference(this, "FCM_NOTIFICATIONS_REGISTERED", false)

        PortalApiClient.getInstance().logout()
        SmartDriveHelper.logout(context)
        BLEBeaconManager.logout(context)

        IBFHelper.unregisterEventsReceiver(this, beaconEventsReceiver)

        val intent = Intent(applicationContext, AfterTutorialActivity::class.java)

        // Removing previous activities
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)

        //  makes sure the activity is created in it's own new task
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // Starting an activity from the Application context needs FLAG_ACTIVITY_NEW_TASK; together
        // with CLEAR_TASK, every activity in the old task is finished and AfterTutorialActivity
        // becomes the only one.
        startActivity(intent)
    }

    var firebaseAnalytics: FirebaseAnalytics? = null

    fun checkSmartDrive() {
        Timber.i("checkSmartDrive isSmartDriveEnabled! allPermissionsGranted: " +
                SDFPermissionUtil.locationPermissionsGranted(this))

        // Only the BLE config type enables SmartDrive; any other type stops it.
        val configType: ConfigType = PrefUtil.getConfigType()
        if (configType == ConfigType.BLE) {

            val selectedVehicle = PortalApiClient.getInstance().selectedVehicle

            // Beacons and SmartDrive are configured even when no vehicle is selected; only running
            // SmartDrive depends on the vehicle and on location permissions.
            configureBeaconsAndSmartDrive()

            if (selectedVehicle != null) {
                // Granted permissions start SmartDrive and denied ones stop it, so revoked
                // location access turns it off at the next check.
                if (SDFPermissionUtil.locationPermissionsGranted(this)) {
                    SmartDriveHelper.runSmartDrive(applicationContext)
                } else {
                    SmartDriveHelper.stopSmartDrive(context)
                }
            } else {
                Timber.e("checkSmartDrive selectedVehicle is null")
            }

        } else {
            SmartDriveHelper.stopSmartDrive(context)
            Timber.i("SmartDrive not turned ON because appType: $configType")
        }
    }

    private fun checkSCPBluetoothScanner() {
        if (PrefUtil.getConfigType() == ConfigType.BLE) {
            // The flag tells the scanner service whether to run: true for BLE, false for any other
            // config type.
            runSCPBluetoothScannerService(true)

        } else {
            runSCPBluetoothScannerService(false)
        }
    }

    private fun createEmergencyNotificationHelper() {
        if (PrefUtil.getConfigType() == ConfigType.BLE) {
            Timber.i("createEmergencyNotificationHelper()")
            EmergencyNotificationHelper.createInstance(applicationContext)
        }
    }

    private fun revokePushToken() {
        val revokeTokenThread: Thread = object : Thread() {
            override fun run() {
                FirebaseMessaging.getInstance().deleteToken()
            }
        }
        revokeTokenThread.start()
    }

    private fun configureBeaconsAndSmartDrive() {
        Timber.i("configureBeaconsAndSmartDrive")

        if (PrefUtil.getConfigType() == ConfigType.BLE) {
            val pref = iBFPrefUtil.getInstance(applicationContext)
            // Replaces the required manager list with this single entry each time it runs.
            pref.requiredBluetoothManagers = arrayListOf("SBeaconManager")
            SmartDriveHelper.configureSmartDrive(applicationContext)
        }
    }

    companion object {
        /**
         * The JVM names keep the property accessors from clashing with the getInstance() and
         * setInstance() functions below, which would otherwise share their signatures.
         */
        @get:JvmName("instanceApp") @set:JvmName("instanceSet")
        lateinit var instance: MyApp

        private fun setInstance(app: MyApp) {
            instance = app
        }

        fun getInstance(): MyApp {
            return instance
        }

        // Easy access to the applications resources
        val context: Context
            /**
             * The JVM name avoids the same clash with getContext(); both ways of reading it throw
             * if instance has not been set.
             */
            @JvmName("appContext") get() = getInstance().applicationContext

        fun getContext(): Context = context

    }
}

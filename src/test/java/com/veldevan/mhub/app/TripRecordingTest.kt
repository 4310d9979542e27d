package com.veldevan.mhub.app

import android.Manifest
import android.content.Intent
import android.location.Location
import androidx.preference.PreferenceManager
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.j256.ormlite.android.apptools.OpenHelperManager
import com.veldevan.common.models.SDBeacon
import com.veldevan.common.models.TripStatus
import com.veldevan.ibeacons.interaction.SDHelper
import com.veldevan.mamba.AppHost
import com.veldevan.ibeacons.interaction.iBFrameworkService
import com.veldevan.mhub.interaction.SDFrameworkService
import com.veldevan.portalapiclient.interaction.CCFrameworkService
import com.veldevan.mamba.MyApp
import com.veldevan.mamba.com.scope.mamba.utils.ConfigType
import com.veldevan.mamba.room.NotificationsRoom
import com.veldevan.mamba.room.entity.Notification
import com.veldevan.mamba.utils.PrefUtil
import com.veldevan.mhub.dal.SDDatabaseHelper
import com.veldevan.mhub.app.sensors.GyroSensor
import com.veldevan.mhub.connection.TransmissionManager
import com.veldevan.mhub.utils.TripManagementHelper
import com.veldevan.common.models.EventType
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.InsuredPerson
import com.veldevan.portalstub.PortalStubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import timber.log.Timber

/**
 * The trip SDK from its real start: logged in against the portal stand-in, a BLE configuration and a
 * selected vehicle, MyApp.checkSmartDrive starts RecordTripService; the beacon framework reports my car,
 * fixes come through the service's fused-location callback (Play services are absent under Robolectric).
 */
internal object TripDrive {
    val app get() = AppHost.app
    private var fixTime = 0L
    private var lon = 4.35

    lateinit var portal: PortalStubServer
    lateinit var beacons: SDHelper

    /** Retrofit answers on the main thread only where the VM is Android's; set before the app builds it. */
    fun androidVm() = AppHost.androidVm()

    /** Robolectric keeps statics across tests: the SDK's singletons would hold an earlier test's app and database. */
    private fun resetSingletons() {
        fun reset(cls: Class<*>, field: String, value: Any? = null) =
                cls.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
        reset(SCPSmartDriveManager::class.java, "sInstance")
        reset(TransmissionManager::class.java, "mInstance")
        reset(TripManagementHelper::class.java, "instance")
        reset(com.veldevan.mhub.app.sensors.SensorManager::class.java, "instance")
        reset(GyroSensor::class.java, "sensorManager")
        OpenHelperManager.setHelper(null)
        reset(OpenHelperManager::class.java, "instanceCount", 0)
    }

    /** Robolectric keeps one default binder (AppHost.registerServices ends with SDFrameworkService's): bind each service by its intent. */
    private fun bindPerIntent() {
        for (service in listOf(CCFrameworkService::class.java, iBFrameworkService::class.java, SDFrameworkService::class.java)) {
            val intent = Intent().setClassName(app.packageName, service.name)
            val binder = Robolectric.buildService(service).create().get().onBind(intent)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, binder)
        }
    }

    fun login() {
        resetSingletons()
        ShadowLog.stream = System.out
        if (Timber.forest().none { it is Timber.DebugTree }) Timber.plant(Timber.DebugTree())
        // Other test runs on this machine may hold the stand-in's port for a while: wait for it.
        val until = System.currentTimeMillis() + 120_000
        while (true) {
            try { portal = AppHost.startPortal(); break } catch (e: java.net.BindException) {
                if (System.currentTimeMillis() > until) throw e
                Thread.sleep(500)
            }
        }
        fixTime = System.currentTimeMillis()
        AppHost.registerServices()
        bindPerIntent()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION)
        var person: InsuredPerson? = null
        PortalApiClient.getInstance().standardAuth("driver@example.com", "Drive2024!",
                object : ServiceCallback<ServiceResponse<InsuredPerson>> {
                    override fun onResult(r: ServiceResponse<InsuredPerson>) { person = r.result }
                })
        assertTrue(AppHost.idleUntil { person != null })
        val vehicle = person!!.insuredVehicles[0]
        PrefUtil.configType = ConfigType.fromKey(vehicle.tripRecordingMode)
        PortalApiClient.getInstance().setSelectedVehicle(vehicle)
        beacons = SDHelper(app)
    }

    /** MyApp's start of SmartDrive; the host then runs the service it asked for. */
    fun startService(): ServiceController<RecordTripService> {
        AppHost.installProviders()   // WorkManager, which the service's setup uses, starts from its provider
        (app as MyApp).checkSmartDrive()
        var intent: Intent? = null
        while (true) {
            val next = shadowOf(app).nextStartedService ?: break
            if (next.component?.className == RecordTripService::class.java.name) intent = next
        }
        assertNotNull("RecordTripService not started", intent)
        return Robolectric.buildService(RecordTripService::class.java, intent).create().startCommand(0, 1)
    }

    /** The beacon framework reports the car in range and moving, as the ibeacons code does. */
    fun carDetected() {
        beacons.notifyMyCarDetected("SD-5001")
        beacons.notifyTripStatusChanges(TripStatus.ACTIVE)
        AppHost.idleUntil(2_000) { false }
    }

    /** One fix a second at [speedMs] m/s heading east, through the callback the service gave the fused provider. */
    fun drive(service: RecordTripService, seconds: Int, speedMs: Float, eachSecond: () -> Unit = {}) {
        val field = RecordTripService::class.java.getDeclaredField("mLocationCallback").apply { isAccessible = true }
        val callback = field.get(service) as LocationCallback
        repeat(seconds) {
            fixTime += 1000
            lon += speedMs / 111_000.0 / Math.cos(Math.toRadians(50.85))
            val fix = Location("fused").apply {
                latitude = 50.85; longitude = lon; accuracy = 5f; speed = speedMs; bearing = 90f; time = fixTime
            }
            callback.onLocationResult(LocationResult.create(listOf(fix)))
            beacons.sendCurrentMyVehicleBeacons(listOf(SDBeacon("SD-5001", 1, 1, 0.5)))
            eachSecond()
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        }
    }

    fun flag(service: RecordTripService, name: String): Boolean =
            RecordTripService::class.java.getDeclaredField(name).apply { isAccessible = true }.getBoolean(service)

    fun db(): SDDatabaseHelper = OpenHelperManager.getHelper(app, SDDatabaseHelper::class.java)
}

@RunWith(RobolectricTestRunner::class)
class TripRecordingTest {

    companion object {
        @JvmStatic @BeforeClass
        fun androidVm() = TripDrive.androidVm()
    }

    @Before
    fun setUp() = TripDrive.login()

    @Test
    fun fixesAboveThresholdRecordATripThatStopsEndsAndIsStored() {
        fun stored(type: Notification.Type) = runBlocking { NotificationsRoom.getByType(type) }.size
        val starts = stored(Notification.Type.TRIP_START)
        val ends = stored(Notification.Type.TRIP_END)
        val odometer = PreferenceManager.getDefaultSharedPreferences(TripDrive.app).getFloat("OdometerValue", 0f)
        val service = TripDrive.startService().get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // Beacon-only mode: location updates wait for my car reported in range and moving.
        TripDrive.beacons.notifyMyCarDetected("SD-5001")
        AppHost.idleUntil(1_000) { false }
        assertFalse(TripDrive.flag(service, "locationUpdatesStarted"))
        TripDrive.carDetected()
        assertTrue(TripDrive.flag(service, "locationUpdatesStarted"))

        TripDrive.drive(service, 90, 15f)        // 54 km/h: start buffer, 10 s countdown, trip
        assertTrue(SCPSmartDriveManager.getInstance(TripDrive.app).tripInProgress)
        TripDrive.drive(service, 320, 0f)        // standing: 5 min stop threshold ends it
        assertFalse(SCPSmartDriveManager.getInstance(TripDrive.app).tripInProgress)

        val trip = TripDrive.db().allTrips.single()
        assertTrue(trip.isIBeaconDetected)
        assertTrue(trip.distance > 0.5f)
        val types = TripDrive.db().getAllEventsForTrip(trip).map { it.type }
        assertTrue(types.toString(), types.containsAll(listOf(EventType.TripStartup, EventType.RegularPosition, EventType.TripShutdown)))
        // Driving east: each position heads at 90° and its odometer counts the trip so far.
        val positions = TripDrive.db().getAllEventsForTrip(trip).filter { it.type == EventType.RegularPosition && it.direction >= 0 }
        assertTrue(positions.isNotEmpty())
        positions.forEach {
            assertEquals(90.0, it.direction, 1.0)
            assertEquals(odometer + it.distance, it.odometer, 0.001f)
        }
        // One start and one end notification more (the notifications database outlives a test).
        AppHost.idleUntil(3_000) { stored(Notification.Type.TRIP_END) == ends + 1 }
        assertEquals(starts + 1, stored(Notification.Type.TRIP_START))
        assertEquals(ends + 1, stored(Notification.Type.TRIP_END))
    }

    @Test
    fun tooShortTripIsDroppedAndMyCarLostMarksNoBeacon() {
        val service = TripDrive.startService().get()
        TripDrive.carDetected()
        TripDrive.beacons.notifyMyCarNotDetected()
        TripDrive.drive(service, 20, 5.6f)       // 20 km/h: a trip of a few metres
        assertFalse(SCPSmartDriveManager.getInstance(TripDrive.app).trip.isIBeaconDetected)
        TripDrive.drive(service, 310, 0f)
        assertEquals(0, TripDrive.db().allTrips.size)
    }

    @Test
    fun fixesBelowTheStartThresholdStartNoTrip() {
        val service = TripDrive.startService().get()
        TripDrive.carDetected()
        TripDrive.drive(service, 40, 2.5f)       // 9 km/h: under the 10 km/h start threshold
        assertFalse(SCPSmartDriveManager.getInstance(TripDrive.app).tripInProgress)
        assertEquals(0, TripDrive.db().allTrips.size)
    }
}

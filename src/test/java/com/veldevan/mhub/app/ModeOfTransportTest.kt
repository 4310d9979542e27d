package com.veldevan.mhub.app

import android.location.Location
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.veldevan.common.models.SDBeacon
import com.veldevan.mamba.AppHost
import com.veldevan.mhub.enums.RequestType
import com.veldevan.mhub.enums.TripMode
import com.veldevan.mhub.models.MOTReport
import com.veldevan.mhub.models.Trip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Mode of transport: with MOT on, trip positions go to MOTManager, whose map images and elevations
 * come from the maps stand-in (setting maps_api_base_url). Its made-up world (stubs/portal-server/README.md):
 * water in a 0.1 degree checkerboard (50.8-50.9 N x 4.3-4.4 E is water), railways on every 0.1 degree
 * meridian, stations on them every 0.01 degree of latitude, ground 2*lat + lng metres high.
 */
@RunWith(RobolectricTestRunner::class)
class ModeOfTransportTest {

    companion object {
        @JvmStatic @BeforeClass
        fun androidVm() = TripDrive.androidVm()
    }

    private var fixTime = 0L
    private var lng = 4.31

    @Before
    fun setUp() {
        TripDrive.login()
        // the singleton would keep an earlier test's app and database
        MOTManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        fixTime = System.currentTimeMillis()
    }

    private fun fix(lat: Double, lon: Double, speedMs: Float, altitude: Double = 0.0) = Location("fused").apply {
        latitude = lat; longitude = lon; speed = speedMs; this.altitude = altitude; accuracy = 5f; bearing = 90f; time = fixTime
    }

    /** One fix a second at [speedMs] m/s east along 50.85 N, through the service's fused-location callback. */
    private fun drive(service: RecordTripService, seconds: Int, speedMs: Float) {
        val callback = RecordTripService::class.java.getDeclaredField("mLocationCallback")
                .apply { isAccessible = true }.get(service) as LocationCallback
        repeat(seconds) {
            fixTime += 1000
            lng += speedMs / 111_000.0 / Math.cos(Math.toRadians(50.85))
            callback.onLocationResult(LocationResult.create(listOf(fix(50.85, lng, speedMs))))
            TripDrive.beacons.sendCurrentMyVehicleBeacons(listOf(SDBeacon("SD-5001", 1, 1, 0.5)))
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        }
    }

    /** The trip's stored report once every buffered request is answered. */
    private fun answered(trip: Trip): MOTReport {
        fun report() = TripDrive.db().getTripWithId(trip.id).motReport
        assertTrue("MOT requests left", AppHost.idleUntil(30_000) { report().requestBuffer.isEmpty() })
        return report()
    }

    @Test
    fun tripPositionsOnAFerryAreAnalysedAsWater() {
        val service = TripDrive.startService().get()
        // SmartDriveHelper turns MOT off when it starts the SDK; a host app turns it on through the setter
        SCPSmartDriveManager.getInstance(TripDrive.app).setMOTEnabled(true)
        TripDrive.carDetected()
        drive(service, 90, 15f)
        drive(service, 320, 0f)

        val report = answered(TripDrive.db().allTrips.single())
        val maps = report.staticMapReports.toList()
        val water = maps.filter { it.requestType == RequestType.WaterAndRailway }
        assertTrue(maps.toString(), water.size >= 2)
        for (map in water) {
            assertTrue(map.requestSuccessful)
            assertEquals(listOf(36, 36, 0), listOf(map.totalPixels, map.waterPixels, map.railwayPixels))
        }
        assertEquals(1f, report.currentWaterTripPossibility, 0f)
        assertEquals(0f, report.currentRailwayTripPossibility, 0f)
        // where the trip stopped: no public transport stop on a ferry; under 200 km/h no elevation is asked
        assertEquals(1, maps.count { it.requestType == RequestType.Stop && it.requestSuccessful })
        assertEquals(0f, report.currentPublicTransportationPossibility, 0f)
        assertTrue(report.aircraftReports.isEmpty())
    }

    @Test
    fun railwayStopsAndFlyingAltitudeGiveTheirPossibilities() {
        val db = TripDrive.db()
        val trip = Trip(TripMode.Active, false, "").also { db.createTrip(it) }
        val mot = MOTManager.getInstance(TripDrive.app)
        // on the railway at 4.4 E, water west of it: 108 km/h asks a map only
        mot.analyzeLocation(fix(50.85, 4.4, 30f), trip)
        // 900 km/h also asks the elevation: 10 km up is flying, 300 m up is under 500 m above ground
        mot.analyzeLocation(fix(50.95, 4.35, 250f, 10_000.0), trip)
        mot.analyzeLocation(fix(51.05, 4.45, 250f, 300.0), trip)
        // just stopped at a station, just stopped between stations; still moving asks nothing
        mot.analyzeLocationForStops(fix(50.86, 4.4, 0f), fix(50.8599, 4.4, 5f), trip, false)
        mot.analyzeLocationForStops(fix(50.865, 4.4, 0f), null, trip, false)
        mot.analyzeLocationForStops(fix(50.87, 4.4, 5f), fix(50.8699, 4.4, 5f), trip, false)

        val report = answered(trip)
        val maps = report.staticMapReports.toList()
        val rail = maps.single { it.requestType == RequestType.WaterAndRailway && it.location.longitude == 4.4 }
        assertEquals(listOf(36, 6, 24), listOf(rail.totalPixels, rail.waterPixels, rail.railwayPixels))
        assertEquals(3, maps.count { it.requestType == RequestType.WaterAndRailway })
        val stops = maps.filter { it.requestType == RequestType.Stop }.sortedBy { it.location.latitude }
        assertEquals(2, stops.size)
        assertTrue(stops[0].publicTransportPixels > 0)
        assertEquals(0, stops[1].publicTransportPixels)
        assertEquals(0.5f, report.currentPublicTransportationPossibility, 0f)

        // each location once, though the first pending-requests run asks them again
        val flights = report.aircraftReports.sortedBy { it.location.latitude }
        assertEquals(listOf(2 * 50.95 + 4.35, 2 * 51.05 + 4.45), flights.map { it.elevation })
        assertEquals(10_000 - flights[0].elevation, flights[0].relativeAltitude, 1e-9)
        assertEquals(0.5f, report.currentAirplaneTripPossibility, 0f)
    }

    @Test
    fun aFailedMapRequestIsKeptAndRetriedEveryTwentyMinutes() {
        val db = TripDrive.db()
        val trip = Trip(TripMode.Active, false, "").also { db.createTrip(it) }
        val mot = MOTManager.getInstance(TripDrive.app)
        AppHost.idleUntil(500)          // its first connection check and pending run, with nothing pending
        fun requests() = db.getTripWithId(trip.id).motReport.requestBuffer.toList()
        TripDrive.portal.stop()
        // a place not asked before (Glide keeps the images it loaded)
        mot.analyzeLocation(fix(50.75, 4.4, 30f), trip)
        assertTrue(AppHost.idleUntil { requests().singleOrNull()?.retries == 1 })
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(20))
        assertTrue(AppHost.idleUntil { requests().singleOrNull()?.retries == 2 })
        assertTrue(db.getTripWithId(trip.id).motReport.staticMapReports.isEmpty())

        AppHost.startPortal()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(20))
        val report = answered(trip)
        assertEquals(24, report.staticMapReports.single().railwayPixels)
    }
}

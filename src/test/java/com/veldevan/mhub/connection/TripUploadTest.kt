/*
 * Robolectric tests of trip upload. Each test records a trip through TripDrive, or seeds trips
 * with SDDatabaseHelper, sends them through SCPSmartDriveManager, and then checks both sides. On
 * the local side, that means event and trip statuses turning DELIVERED or FAILED_TO_SEND and the
 * helper's trip counts. On the portal side, it means the trips in the server's store, which are
 * read by reflection. Sending is asynchronous, so every check after a send polls with
 * AppHost.idleUntil until a timeout. The last test calls TransmissionClient.getBatches directly,
 * so it involves no server at all.
 */
package com.veldevan.mhub.connection

import android.location.Location
import android.util.Base64
import com.veldevan.common.models.EventType
import com.veldevan.common.models.IncidentRecord
import com.veldevan.mamba.AppHost
import com.veldevan.mamba.MyApp
import com.veldevan.mhub.app.SCPSmartDriveManager
import com.veldevan.mhub.app.TripDrive
import com.veldevan.mhub.enums.EventStatus
import com.veldevan.mhub.enums.TripMode
import com.veldevan.mhub.models.Event
import com.veldevan.mhub.models.Trip
import com.veldevan.mhub.proto.AccidentAnalysisPeakAboveThresholdProto.AccidentAnalysisPeakAboveThreshold
import com.veldevan.mhub.utils.TripManagementHelper
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An ended trip goes to the portal stand-in in protobuf batches through CCHelper -> CCFrameworkService. */
@RunWith(RobolectricTestRunner::class)
class TripUploadTest {

    companion object {
        @JvmStatic @BeforeClass
        fun androidVm() = TripDrive.androidVm()
    }

    @Before
    fun setUp() = TripDrive.login()

    /** The stand-in's trips (its store keeps them package-private): trip id -> confirmed, points. */
    private fun portalTrips(): Map<String, Pair<Boolean, Int>> {
        val store = TripDrive.portal.store()
        // The store's list has no public accessor, so its field is read reflectively. associate
        // keeps the last entry for a repeated sourceKey.
        val list = store.javaClass.getDeclaredField("trips").apply { isAccessible = true }.get(store) as List<*>
        return list.associate { t ->
            fun f(n: String) = t!!.javaClass.getDeclaredField(n).apply { isAccessible = true }.get(t)
            // For example, a confirmed trip with three route points maps to its sourceKey paired
            // with (true, 3).
            f("sourceKey") as String to ((f("confirmed") as Boolean) to (f("route") as List<*>).size)
        }
    }

    @Test
    fun endedTripIsSentConfirmedAndThenFoundOnThePortal() {
        // startService hands back a controller, and get() gives the running service that the drive
        // calls feed.
        val service = TripDrive.startService().get()
        TripDrive.carDetected()
        TripDrive.drive(service, 90, 15f)
        TripDrive.drive(service, 320, 0f)       // ends the trip; SmartDriveHelper turned auto-sending on
        val db = TripDrive.db()
        // single asserts that driving produced exactly one local trip.
        val trip = db.allTrips.single()
        assertEquals("SD-5001", trip.unitSerialNumber)

        // Delivery runs in the background, so the trip's status is re-read from the database for
        // up to 20 seconds.
        assertTrue(AppHost.idleUntil(20_000) { db.allTrips.single().status == EventStatus.DELIVERED })
        val events = db.getAllEventsForTrip(trip)
        assertTrue(events.all { it.status == EventStatus.DELIVERED })
        // The portal keys trips by the sourceKey the app sent, which must equal the local
        // portalId. If the trip is missing, the !! fails the test.
        val onPortal = portalTrips()[trip.portalId]!!
        assertTrue(onPortal.first)                  // confirmed
        assertEquals(events.size, onPortal.second)  // every event's position arrived
        val helper = TripManagementHelper.getInstance(TripDrive.app)
        // The counts read below are current only after this refresh.
        helper.refreshTripCount()
        assertEquals(1, helper.tripCount.value)
        assertEquals(0, helper.unsentTripCount.value)

        // The portal has it: checkProcessingTrips drops the local copy.
        helper.checkProcessingTrips()
        // The local copy is removed asynchronously, so this polls until the database holds no
        // trips.
        assertTrue(AppHost.idleUntil(20_000) { db.allTrips.isEmpty() })
    }

    /** An incident goes to the stand-in as a unit event; its header's seconds and its millisecond field give its time back. */
    @Test
    fun incidentIsSentWithItsTimeToTheMillisecond() {
        // The header carries whole seconds and a separate field carries milliseconds. For example,
        // 1_765_432_109 seconds times 1000, plus 876 ms, rebuilds this value, so the check fails
        // if either part is lost.
        val at = 1_765_432_109_876L
        val place = Location("gps").apply { latitude = 46.16; longitude = -1.15 }
        SCPSmartDriveManager.getInstance(TripDrive.app).sendIncidentEvent(place, IncidentRecord(id = 7, actualIncidentTimestamp = at))
        val sent = TripDrive.portal.store().unitEvents
        assertTrue(AppHost.idleUntil(20_000) { sent.isNotEmpty() })
        // The unit event's body is the Base64 text of the protobuf message.
        val incident = AccidentAnalysisPeakAboveThreshold.parseFrom(Base64.decode(sent.single().get("body").asString, Base64.DEFAULT))
        assertEquals(at, incident.header.utcTimestampSeconds * 1000 + incident.timestampMilliseconds)
    }

    @Test
    fun leftTripsAreSentFromDiagnosticsAndARefusedOneFails() {
        (TripDrive.app as MyApp).checkSmartDrive()
        val db = TripDrive.db()
        val good = storedTrip(db, "SD-5001")
        val refused = storedTrip(db, "SD-UNKNOWN")   // no vehicle of the user: the stand-in answers IsValid false

        SCPSmartDriveManager.getInstance(TripDrive.app).sendAllUnsentTrips()
        // The status is read from the database each time, not from the Trip objects created above.
        fun status(t: Trip) = db.allTrips.single { it.id == t.id }.status
        assertTrue(AppHost.idleUntil(20_000) {
            // Both outcomes are awaited in one poll, because the two trips are sent side by side.
            status(good) == EventStatus.DELIVERED && db.getAllEventsForTrip(refused).all { it.status == EventStatus.FAILED_TO_SEND } })
        assertTrue(db.getAllEventsForTrip(good).all { it.status == EventStatus.DELIVERED })
        assertTrue(good.portalId in portalTrips().keys)           // beside the seeded trips
        assertTrue(refused.portalId !in portalTrips().keys)
        // the portal answers its confirmation with Confirmed false: the trip is left to be sent again
        assertTrue(AppHost.idleUntil(5_000) { status(refused) == EventStatus.FAILED_TO_SEND })
    }

    @Test
    fun eventsAreCutIntoBatchesOfFiftyThatFollowOneAnother() {
        val trip = Trip(TripMode.Active, true, "SD-5001")
        val start = DateTime.now().minusHours(1)
        // 120 events, ten seconds apart, each a little further east. Event 0 is the trip start,
        // event 119 is the trip end, and the rest are regular positions.
        val events = (0 until 120).map { i ->
            Event().apply {
                // Dividing by 1000.0 keeps the division in doubles, so the longitude steps 4.350,
                // 4.351, 4.352 and so on.
                this.trip = trip; status = EventStatus.PENDING; latitude = 50.85; longitude = 4.35 + i / 1000.0
                type = when (i) { 0 -> EventType.TripStartup; 119 -> EventType.TripShutdown; else -> EventType.RegularPosition }
                timestamp = start.plusSeconds(i * 10); startTime = timestamp
            }
        }
        // With a batch size of 50, the 120 events split as 50, 50 and 20.
        val batches = TransmissionClient(TripDrive.app).getBatches(events, 50)!!
        assertEquals(listOf(50, 50, 20), batches.map { it.Events.size })
        // Only the first batch holds event 0 and only the last holds event 119, so the start flag
        // and the end flag are each set once.
        assertEquals(listOf(true, false, false), batches.map { it.ContainsTripStart })
        assertEquals(listOf(false, false, true), batches.map { it.ContainsTripEnd })
        assertTrue(batches.all { it.TripId == trip.portalId && it.DeviceId == "SD-5001" })
        // A batch starts one second after the previous one ended.
        assertEquals(DateTime.parse(batches[0].End).plusSeconds(1).millis, DateTime.parse(batches[1].Start).millis)
    }

    /**
     * Stores a finished trip for the given unit serial: a start, one position and an end, all NEW,
     * with a distance of 2. The trip is created first so the events can refer to it, and it is
     * updated last to keep its start, end and distance.
     */
    private fun storedTrip(db: com.veldevan.mhub.dal.SDDatabaseHelper, serial: String): Trip {
        val trip = Trip(TripMode.Active, true, serial)
        db.createTrip(trip)
        trip.tripStart = savedEvent(db, trip, EventType.TripStartup)
        savedEvent(db, trip, EventType.RegularPosition)
        trip.tripEnd = savedEvent(db, trip, EventType.TripShutdown)
        trip.distance = 2f
        db.updateTrip(trip)
        return trip
    }

    /**
     * Saves one NEW event of the given type at a fixed point, timestamped now, with its start time
     * equal to its timestamp.
     */
    private fun savedEvent(db: com.veldevan.mhub.dal.SDDatabaseHelper, trip: Trip, type: EventType): Event {
        val e = Event()
        e.trip = trip; e.type = type; e.status = EventStatus.NEW
        e.latitude = 50.85; e.longitude = 4.35; e.timestamp = DateTime.now(); e.startTime = e.timestamp
        db.saveEvent(e)
        return e
    }
}

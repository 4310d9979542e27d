/*
 * Turns stored trip events, and one-off incident, keep-alive and geofence readings, into
 * base64-encoded protobuf messages and hands them in batches to the helper returned by
 * getCCHelper() for upload. Trip uploads move through statuses in the database: queueTripEvents
 * marks events PENDING, a transfer marks them SENDING, and the response listener marks each
 * batch's events DELIVERED or FAILED_TO_SEND. getBatches and getMessages fill mBatches and
 * mAllEvents, which the listener later uses to map a batch reply back to its events, while
 * mUnsentBatchCounter counts the replies still due. The database helper is fetched lazily and
 * released when the transmission ends, and the handler is told at that point.
 */
package com.veldevan.mhub.connection

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.os.Build
import android.util.Base64

import androidx.preference.PreferenceManager

import com.j256.ormlite.android.apptools.OpenHelperManager
import com.veldevan.common.models.EventType
import com.veldevan.common.models.IncidentRecord
import com.veldevan.ibeacons.api.ServiceError
import com.veldevan.mhub.app.SCPSmartDriveManager
import com.veldevan.mhub.dal.SDDatabaseHelper
import com.veldevan.mhub.enums.EventStatus
import com.veldevan.mhub.logger.LogManager
import com.veldevan.mhub.models.Event
import com.veldevan.mhub.models.Trip
import com.veldevan.mhub.mprofiler.Batch
import com.veldevan.mhub.mprofiler.BatchResult
import com.veldevan.mhub.mprofiler.MProfilerBatch
import com.veldevan.mhub.mprofiler.MProfilerBatchResult
import com.veldevan.mhub.mprofiler.MProfilerConnection
import com.veldevan.mhub.mprofiler.MProfilerError
import com.veldevan.mhub.mprofiler.MProfilerResponseListener
import com.veldevan.mhub.mprofiler.Message
import com.veldevan.mhub.mprofiler.TripSendingResponseListener
import com.veldevan.mhub.proto.AccidentAnalysisPeakAboveThresholdProto
import com.veldevan.mhub.proto.DistractedDrivingEndProto
import com.veldevan.mhub.proto.DistractedDrivingStartProto
import com.veldevan.mhub.proto.DriverBehaviourAccelerationProto
import com.veldevan.mhub.proto.DriverBehaviourCorneringProto
import com.veldevan.mhub.proto.DriverBehaviourExcessiveBrakingProto
import com.veldevan.mhub.proto.EventHeaderProto
import com.veldevan.mhub.proto.GeofenceEntryProto
import com.veldevan.mhub.proto.GeofenceExitProto
import com.veldevan.mhub.proto.ImAliveProto
import com.veldevan.mhub.proto.PeriodicPositionProto
import com.veldevan.mhub.proto.TachographDataProto
import com.veldevan.mhub.proto.TripShutdownProto
import com.veldevan.mhub.proto.TripStartupProto
import com.veldevan.mhub.proto.enums.GpsStatusTypeProto
import com.veldevan.mhub.proto.enums.TripSpeedSourceProto

import java.util.ArrayList
import java.util.LinkedList
import java.util.UUID
import java.util.concurrent.TimeUnit

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Duration

/**
 * One instance carries one trip transmission at a time in its fields; starting another send
 * replaces mBatches, mAllEvents and the counter that the shared responseListener reads.
 */
class TransmissionClient(context: Context) {

    /**
     * Told when a trip transmission starts and when it ends, with the last failure or null; when
     * it is null both calls are skipped.
     */
    var handler: TransmissionClientListener? = null

    /**
     * Acquired on demand by getHelper() and released and nulled by endTransmission(); code that
     * uses mDbHelper!! directly relies on an earlier getHelper() call in the same method.
     */
    private var mDbHelper: SDDatabaseHelper? = null
    private val mContext = context
    /**
     * Holds the driving-event thresholds, the server odometer offset and the values reset after a
     * successful upload.
     */
    private val mSharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
    /**
     * Batches of the current trip transmission; replies are matched to them by batch_id, and their
     * order fixes each batch's slice of mAllEvents.
     */
    private var mBatches: List<Batch>? = null

    /**
     * Events that produced a message, in the same order as the messages across all batches;
     * recreated by getBatches() for each non-empty send and appended to by getMessages().
     */
    private lateinit var mAllEvents: MutableList<Event>
    /**
     * Non-empty batches whose reply has not arrived yet; each success or failure callback lowers
     * it, and reaching zero ends the transmission.
     */
    private var mUnsentBatchCounter = 0

    /**
     * Marks a trip and its NEW or FAILED_TO_SEND events as PENDING so a later transfer picks them
     * up; it sends nothing itself.
     */
    fun queueTripEvents(trip: Trip) {

        // Move all events with status NEW to PENDING
        getHelper()!!.updateSingleTripEventStatus(trip, EventStatus.NEW, EventStatus.PENDING)
        // Move all events with status FAILED_TO_SEND to PENDING
        getHelper()!!.updateSingleTripEventStatus(trip, EventStatus.FAILED_TO_SEND, EventStatus.PENDING)
        // Move the trip to PENDING
        trip.status = EventStatus.PENDING
        // getHelper() above has set mDbHelper, so the non-null assertion holds here.
        mDbHelper!!.updateTrip(trip)
    }

    /**
     * Sends every PENDING event across all trips. The list is read before the bulk switch to
     * SENDING, so the objects in memory keep their old status until the listener writes DELIVERED
     * or FAILED_TO_SEND for them.
     */
    private fun transferAllPendingEvents() {
        val events = getHelper()!!.getAllEventsWithStatus(EventStatus.PENDING)
        LogManager().i("PhoneAsMHub", ((events?.size
                ?: 0).toString()) + " pending events queued to be sent")
        changeStatusForAllEvents(EventStatus.PENDING, EventStatus.SENDING)
        sendTripEvents(events)
    }

    /**
     * Sends the trip's unsent events at once, moving its PENDING events and the trip itself to
     * SENDING before batching.
     */
    fun transferSingleTrip(trip: Trip) {
        val events = getHelper()!!.getAllUnsentEventsForTrip(trip)
        LogManager().i("PhoneAsMHub", ((events?.size ?: 0).toString()) + " all single trip events queued to be sent")
        getHelper()!!.updateSingleTripEventStatus(trip, EventStatus.PENDING, EventStatus.SENDING)
        trip.status = EventStatus.SENDING
        mDbHelper!!.updateTrip(trip)

        sendTripEvents(events)
    }

    /**
     * Builds batches, counts the ones with messages and posts each with responseListener so
     * replies update event status. With no events, getBatches() has already ended the transmission
     * and returned null, so nothing starts. If every batch is empty, for example because no event
     * had a trip, the transmission starts and ends at once.
     */
    private fun sendTripEvents(events: List<Event>?) {
        mBatches = getBatches(events, MAX_MESSAGES_PER_BATCH)

        if (mBatches != null) {
            // Set before the loop posts anything, so every reply decrements a counter that already
            // includes all non-empty batches.
            mUnsentBatchCounter = mBatches!!.count { it.hasMessages() }
            handler?.onTransmissionStart()
            if (mUnsentBatchCounter == 0) {
                endTransmission(null)
            }

            for (batch in mBatches!!) {
                if (batch.hasMessages()) {
                    // Empty batches are neither counted nor posted, so no reply is expected for
                    // them.
                    SCPSmartDriveManager.getInstance(mContext).getCCHelper().sendTripEvents(batch, responseListener)
                }
            }
        }
    }

    /**
     * Sends one incident as its own single-message batch with no listener, so no event status or
     * counter changes. The message id is the incident id, and the batch gets a fresh random TripId
     * with Start and End both set to now.
     */
    fun sendIncidentEvent(unitId: String, eventType: EventType, incidentLocation: Location, incident: IncidentRecord) {
        LogManager().i("PhoneAsMHub", "Sending incident event: ${incident.id} for unitId: $unitId")
        val message = getIncidentMessage(unitId, eventType, incidentLocation, incident)
        message.id = incident.id

        val messages = ArrayList<Message>()
        messages.add(message)

        val batch = Batch()
        LogManager().i("PhoneAsMHub", "Creating batch ${batch.batch_id}")
        batch.DeviceName = Build.MANUFACTURER + " " + Build.MODEL
        batch.TripId = UUID.randomUUID().toString()
        batch.DeviceId = unitId
        batch.Start = DateTime.now().toString()
        batch.End = batch.Start
        batch.ForceSimplifiedProcessing = true
        batch.Events = messages
        SCPSmartDriveManager.getInstance(mContext).getCCHelper().sendTripEvents(batch, null)
    }

    /**
     * Sends a keep-alive message in the same single-batch shape as sendIncidentEvent, without a
     * listener; the message keeps its default id.
     */
    fun sendImAliveEvent(eventType: EventType, unitId: String) {
        LogManager().i("PhoneAsMHub", "Sending ImAlive event $eventType")
        val message = getImAliveEventMessage(eventType, unitId)
        val messages = ArrayList<Message>()
        val batch = Batch()
        messages.add(message)

        LogManager().i("PhoneAsMHub", "Creating batch ${batch.batch_id}")
        batch.DeviceName = Build.MANUFACTURER + " " + Build.MODEL
        batch.TripId = UUID.randomUUID().toString()
        batch.DeviceId = unitId
        batch.Start = DateTime.now().toString()
        batch.End = batch.Start
        batch.ForceSimplifiedProcessing = true
        batch.Events = messages

        SCPSmartDriveManager.getInstance(mContext).getCCHelper().sendTripEvents(batch, null)
    }

    /**
     * Sends the start and end points as two messages of the same event type in one batch, told
     * apart by ids 0 and 1; both carry the current time, not a time of crossing.
     */
    fun sendGeofencingEvent(unitId: String, eventType: EventType,
                            startLat: Double, startLng: Double,
                            endLat: Double, endLng: Double) {
        LogManager().i("PhoneAsMHub", "Sending geofencing event $eventType for unitId: $unitId")
        val startMessage = getGeofencingMessage(unitId, eventType, startLat, startLng)
        startMessage.id = 0

        val endMessage = getGeofencingMessage(unitId, eventType, endLat, endLng)
        endMessage.id = 1

        val messages = ArrayList<Message>()

        messages.add(startMessage)
        messages.add(endMessage)

        val batch = Batch()
        LogManager().i("PhoneAsMHub", "Creating batch ${batch.batch_id}")
        batch.DeviceName = Build.MANUFACTURER + " " + Build.MODEL
        batch.TripId = UUID.randomUUID().toString()
        batch.DeviceId = unitId
        batch.Start = DateTime.now().toString()
        batch.End = batch.Start
        batch.ForceSimplifiedProcessing = true
        batch.Events = messages

        SCPSmartDriveManager.getInstance(mContext).getCCHelper().sendTripEvents(batch, null)
    }

    /**
     * Splits events into batches of at most batchSize in list order, e.g. 120 events with size 50
     * give batches of 50, 50 and 20 (i = 0, 50, 100). TripId and DeviceId come from the first
     * event in the batch that has a trip. For null or empty input it ends the transmission and
     * returns null, so any caller of this public method triggers onTransmissionEnds in that case.
     */
    fun getBatches(events: List<Event>?, batchSize: Int): List<Batch>? {

        var lastEndDate: DateTime? = null

        val batches = LinkedList<Batch>()

        if (events != null && events.size >= 1) {

            // Reset here so offsets in getEventsFromBatch start at zero for this transmission;
            // getMessages below fills it.
            mAllEvents = LinkedList<Event>()

            var i = 0
            while (i < events.size) {
                val count = Math.min(events.size - i, batchSize)
                val batch = Batch()
                LogManager().i("PhoneAsMHub", "Creating batch ${batch.batch_id}")
                batch.DeviceName = Build.MANUFACTURER + " " + Build.MODEL
                val batchEvents = events.subList(i, i + count)
                for (event in batchEvents) {

                    if (batch.TripId == null && event.trip != null)
                        batch.TripId = event.trip.portalId
                    if (batch.DeviceId == null && event.trip != null)
                        batch.DeviceId = event.trip.unitSerialNumber
                    // Only the first event of a batch sets Start. After the first batch, Start is
                    // one second past the previous batch's last time, e.g. a previous End of
                    // 12:00:05 gives 12:00:06, so consecutive ranges do not overlap.
                    if (batch.Start == null) {
                        if (lastEndDate != null)
                            batch.Start = lastEndDate.plusSeconds(1).toString()
                        else
                            batch.Start = event.startTime.toString()
                    }
                    // End is overwritten by every event, so it ends as the last event's end time,
                    // or its start time when it has none.
                    if (event.endTime != null) {
                        batch.End = event.endTime.toString()
                        lastEndDate = event.endTime
                    } else {
                        batch.End = event.startTime.toString()
                        lastEndDate = event.startTime
                    }
                    if (event.type == EventType.TripStartup)
                        batch.ContainsTripStart = true
                    if (event.type == EventType.TripShutdown)
                        batch.ContainsTripEnd = true
                }
                // Events without a trip, or of a type with no builder, yield no message, so Events
                // can be shorter than batchEvents.
                batch.Events = getMessages(batchEvents)
                batches.add(batch)

                i += batchSize
            }
        } else {
            endTransmission(null)
            return null
        }

        LogManager().i("PhoneAsMHub", "${batches.size} created")

        return batches
    }

    /**
     * Worked example: for batches carrying 50 and 48 messages, the second has offset 50 and gets
     * mAllEvents[50, 98). The identity check (!==) gives each batch its own offset even if two
     * batches hold equal content.
     */
    private fun getEventsFromBatch(batch: Batch): List<Event> {
        var events: List<Event> = LinkedList<Event>()

        // mAllEvents holds the converted events in message order, so a batch's events start after
        // the messages of the batches before it (events without a message are not in the list).
        // If the list is shorter than that range, an empty list is returned and no status changes.
        val offset = mBatches!!.takeWhile { it !== batch }.sumOf { it.Events.size }
        if (mAllEvents.size >= (offset + batch.Events.size))
            events = mAllEvents.subList(offset, offset + batch.Events.size)

        return events
    }

    /**
     * One database update for every event with oldStatus, whatever its trip.
     */
    private fun changeStatusForAllEvents(oldStatus: EventStatus, newStatus: EventStatus) {
        getHelper()!!.updateEventStatus(oldStatus, newStatus)
    }

    /**
     * Sets and saves each event one at a time; an empty list changes nothing.
     */
    private fun changeStatusForEvents(events: List<Event>, status: EventStatus) {
        for (event in events) {
            event.status = status
            getHelper()!!.updateEvent(event)
        }
    }

    /**
     * Case-insensitive match on batch_id over the current mBatches only; returns null when the
     * reply matches no batch there, and callers then skip the status update but still count the
     * reply.
     */
    private fun getBatchWithId(batchId: String): Batch? {
        for (batch in mBatches!!) {
            if (batch.batch_id.equals(batchId, true)) {
                return batch
            }
        }

        return null
    }

    /**
     * Converts Event data to Message data
     *
     * @param events events to convert
     * @return converted events
     */
    private fun getMessages(events: List<Event>): List<Message> {

        // Message ids restart at 0 for each call, so an id is unique only within its batch.
        val messages = LinkedList<Message>()

        for (event in events) {

            // Events without a trip are dropped before conversion, since the builders and
            // getHeaderForEvent read trip fields.
            if (event.trip == null) {
                continue
            }

            var message: Message? = null

            if (event.type == EventType.RegularPosition) {
                message = getPeriodicPositionMessage(event)
            } else if (event.type == EventType.TachographData) {
                message = getTachographMessage(event)
            } else if (event.type == EventType.TripStartup) {
                message = getTripStartupMessage(event)
            } else if (event.type == EventType.TripShutdown) {
                message = getTripShutdownMessage(event)
            } else if (event.type == EventType.DriverBehaviourAcceleration) {
                message = getAccelerationMessage(event)
            } else if (event.type == EventType.DriverBehaviourExcessiveBraking) {
                message = getBreakingMessage(event)
            } else if (event.type == EventType.DriverBehaviourCornering) {
                message = getCorneringMessage(event)
            } else if (event.type == EventType.DistractedDrivingStart ||
                    event.type == EventType.DistractedDrivingEnd) {
                message = getDistractedDriverEventMessage(event)
            }

            // Only converted events are appended to mAllEvents, which keeps it index-aligned with
            // the messages of all batches.
            if (message != null) {
                message.id = messages.size
                messages.add(message)
                mAllEvents!!.add(event)
            }
        }
        return messages
    }

    /**
     * Builds a geofence entry or exit message from a header stamped with the current time and the
     * given coordinates. For any other event type the payload stays null and a Message with a null
     * payload is returned.
     */
    private fun getGeofencingMessage(unitId: String,
                     eventType: EventType, latitude: Double,
                     longitude: Double): Message {

        val eventId = eventType.eventId
        // Whole seconds since the epoch; the milliseconds are dropped.
        val currentTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())

        val eventHeaderProto = EventHeaderProto.EventHeader.newBuilder()
        eventHeaderProto.source = 21

        // UnitId
        eventHeaderProto.unitId = unitId

        // Event id
        eventHeaderProto.templateId = eventId.toInt()

        // Event name
        eventHeaderProto.description = eventType.eventName

        // Latitude & longitude
        eventHeaderProto.latitude = latitude
        eventHeaderProto.longitude = longitude

        // Current time
        eventHeaderProto.utcTimestampSeconds = currentTime

        // Status
        eventHeaderProto.generalStatus = 0x44

        var base64: String? = null
        when (eventType) {
            EventType.GeofenceEntry -> {
                val geofenceEntryProto = GeofenceEntryProto.GeofenceEntry.newBuilder()
                geofenceEntryProto.header = eventHeaderProto.build()

                val proto = geofenceEntryProto.build()
                base64 = Base64.encodeToString(proto.toByteArray(), Base64.NO_WRAP)
            }
            EventType.GeofenceExit -> {
                val geofenceExitProto = GeofenceExitProto.GeofenceExit.newBuilder()
                geofenceExitProto.header = eventHeaderProto.build()

                val proto = geofenceExitProto.build()
                base64 = Base64.encodeToString(proto.toByteArray(), Base64.NO_WRAP)
            }
            else -> {
            }
        }

        return Message(eventHeaderProto.unitId, eventType.eventId.toInt(), base64)
    }

    /**
     * Builds an accident-analysis message from the incident record; unlike the other one-off
     * builders, the header time is the incident's own timestamp rather than the time of sending.
     */
    private fun getIncidentMessage(unitId: String,
                                   eventType: EventType,
                                   incidentLocation: Location,
                                   incident: IncidentRecord): Message {
        // E.g. 12345 ms gives 12 s here and 345 in timestampMilliseconds below.
        val currentTime = TimeUnit.MILLISECONDS.toSeconds(incident.actualIncidentTimestamp)
        val eventHeaderProto = EventHeaderProto.EventHeader.newBuilder()
        eventHeaderProto.source = 21

        // UnitId
        eventHeaderProto.unitId = unitId

        // Event id
        eventHeaderProto.templateId = eventType.eventId.toInt()

        // Event name
        eventHeaderProto.description = eventType.eventName

        // Latitude & longitude
        eventHeaderProto.latitude = incidentLocation.latitude
        eventHeaderProto.longitude = incidentLocation.longitude

        // Incident time
        eventHeaderProto.utcTimestampSeconds = currentTime

        // Status
        eventHeaderProto.generalStatus = 0x44

        // Incident data
        val incidentProto = AccidentAnalysisPeakAboveThresholdProto.AccidentAnalysisPeakAboveThreshold.newBuilder()
        incidentProto.header = eventHeaderProto.build()
        // The header holds the whole seconds; this 32-bit field holds the milliseconds past them.
        incidentProto.timestampMilliseconds = (incident.actualIncidentTimestamp % 1000).toInt()
        incidentProto.accidentLatitude = incidentLocation.latitude
        incidentProto.accidentLongitude = incidentLocation.longitude
        // Location speed is in metres per second; multiplying by 3.6 gives km/h and toInt
        // truncates, e.g. 10.4 m/s becomes 37.44 and then 37.
        incidentProto.startSpeedKmh = (incidentLocation.speed * 3.6f).toInt()
        incidentProto.maxAccelerationR = incident.maximumResultantVector
        incidentProto.averageAccelerationR = incident.averageResultantVector
        incidentProto.averageAccelerationX = incident.averageVector.x
        incidentProto.averageAccelerationY = incident.averageVector.y
        incidentProto.averageAccelerationZ = incident.averageVector.z

        val proto = incidentProto.build()
        val base64 = Base64.encodeToString(proto.toByteArray(), Base64.NO_WRAP)

        return Message(eventHeaderProto.unitId, eventType.eventId.toInt(), base64)
    }

    /**
     * Keep-alive message with the current time and a fixed 0.0, 0.0 position, since no location is
     * passed in.
     */
    private fun getImAliveEventMessage(eventType: EventType, unitId: String): Message {
        val currentTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())

        val eventHeaderProto = EventHeaderProto.EventHeader.newBuilder()
        eventHeaderProto.source = 21

        // UnitId
        eventHeaderProto.unitId = unitId

        // Event id
        eventHeaderProto.templateId = eventType.eventId.toInt()

        // Event name
        eventHeaderProto.description = eventType.eventName

        // Latitude & longitude
        eventHeaderProto.latitude = 0.0
        eventHeaderProto.longitude = 0.0

        // Current time
        eventHeaderProto.utcTimestampSeconds = currentTime

        // Status
        eventHeaderProto.generalStatus = 0x44

        // ImAlive event
        val imAliveProto = ImAliveProto.ImAlive.newBuilder()
        imAliveProto.header = eventHeaderProto.build()
        val proto = imAliveProto.build()

        val base64 = Base64.encodeToString(proto.toByteArray(), Base64.NO_WRAP)
        return Message(eventHeaderProto.unitId, eventType.eventId.toInt(), base64)
    }

    /**
     * Trip start message: the trip id plus the shared header from getHeaderForEvent().
     */
    private fun getTripStartupMessage(event: Event): Message {
        val tripStartupEvent = TripStartupProto.TripStartup.newBuilder()
        tripStartupEvent.tripId = event.trip.id

        val headerForEvent = getHeaderForEvent(event)
        tripStartupEvent.header = headerForEvent.build()

        val proto = tripStartupEvent.build()
        val base64 = Base64.encodeToString(proto.toByteArray(), Base64.NO_WRAP)

        return Message(headerForEvent.unitId, event.type.eventId.toInt(), base64)
    }

    /**
     * Distance is multiplied by 1000 and truncated, e.g. 12.3456 becomes 12345. Duration prefers
     * the event's own positive tripDuration; otherwise it is the whole seconds between the trip's
     * start event and this event, and if the trip has no start event the field stays unset.
     */
    private fun getTripShutdownMessage(event: Event): Message {
        val startEvent = event.trip.tripStart

        val tripShutdownEvent = TripShutdownProto.TripShutdown.newBuilder()
        tripShutdownEvent.tripId = event.trip.id

        tripShutdownEvent.tripDistanceMeters = (event.trip.distance * 1000).toInt()
        if (event.tripDuration > 0) {
            tripShutdownEvent.tripDurationSeconds = (event.tripDuration).toInt()
        } else if (startEvent != null) {
            val duration: Duration = Duration(startEvent.timestamp,
                    event.timestamp)
            tripShutdownEvent.tripDurationSeconds = duration.standardSeconds.toInt()
        }

        val headerForEvent = getHeaderForEvent(event)
        tripShutdownEvent.header = headerForEvent.build()

        val proto = tripShutdownEvent.build()
        val base64 = Base64.encodeToString(proto.toByteArray(), Base64.NO_WRAP)

        return Message(headerForEvent.unitId, event.type.eventId.toInt(), base64)
    }

    /**
     * Same duration rule as getTripShutdownMessage, but the distance comes from the event rather
     * than the trip.
     */
    private fun getPeriodicPositionMessage(event: Event): Message {
        val startEvent = event.trip.tripStart
        val periodicPosition = PeriodicPositionProto.PeriodicPosition.newBuilder()

        periodicPosition.tripDistanceMeters = (event.distance * 1000).toInt()

        if (event.tripDuration > 0) {
            periodicPosition.tripDurationSeconds = (event.tripDuration).toInt()
        } else if (startEvent != null) {
            val duration: Duration = Duration(startEvent.timestamp,
                    event.timestamp)
            periodicPosition.tripDurationSeconds = duration.standardSeconds.toInt()
        }

        val headerForEvent = getHeaderForEvent(event)
        periodicPosition.header = headerForEvent.build()

        val proto = periodicPosition.build()
        val base64 = Base64.encodeToString(proto.toByteArray(), Base64.NO_WRAP)

        return Message(headerForEvent.unitId, event.type.eventId.toInt(), base64)
    }

    /**
     * Tachograph message with the shared header and rpm fixed at 0.
     */
    private fun getTachographMessage(event: Event): Message {
        val tachographData = TachographDataProto.TachographData.newBuilder()
        val headerForEvent = getHeaderForEvent(event)

        tachographData.header = headerForEvent.build()
        tachographData.rpm = 0

        val proto = tachographData.build()
        val base64 = Base64.encodeToString(proto.toByteArray(), Base64.NO_WRAP)

        return Message(headerForEvent.unitId, event.type.eventId.toInt(), base64)
    }

    /**
     * The threshold is read from preferences as text on each call and lowered by 0.1, so the
     * default "0.31" gives 0.21 before it goes to getExceededAccelerometerY(). A stored value that
     * is not a number makes toFloat() throw.
     */
    private fun getAccelerationMessage(event: Event): Message {
        val accelerationSensitivity = mSharedPref.getString("AcceleratingThreshold", "0.31")!! .toFloat() - 0.1f
        val accelerationSpeed = DriverBehaviourAccelerationProto.DriverBehaviourAcceleration.newBuilder()

        accelerationSpeed.accelerometerX = event.accelerometerX
        // The accelerometerY field takes the average Y reading, while X and Z take the single
        // readings.
        accelerationSpeed.accelerometerY = event.averageAccelerometerY
        accelerationSpeed.accelerometerZ = event.accelerometerZ

        accelerationSpeed.distanceMeters = event.eventDistance
        accelerationSpeed.durationSeconds = event.eventDuration

        accelerationSpeed.exceededAccelerometerYLimit = event.getExceededAccelerometerY(accelerationSensitivity)

        accelerationSpeed.specificAverageAccelerometerY = event.averageAccelerometerY
        accelerationSpeed.specificMaximumAccelerometerY = event.maximumAccelerometerY


        // The start GPS status is set to valid whatever the event recorded.
        accelerationSpeed.startGpsStatus = GpsStatusTypeProto.GpsStatusType.GPS_STATUS_VALID.number
        accelerationSpeed.startSpeed = event.startSpeed.toInt()
        accelerationSpeed.maximumSpeed = event.maxSpeed

        accelerationSpeed.startLatitude = event.startLatitude
        accelerationSpeed.startLongitude = event.startLongitude

        val headerForEvent = getHeaderForEvent(event)
        accelerationSpeed.header = headerForEvent.build()

        val proto = accelerationSpeed.build()
        val base64 = Base64.encodeToString(proto.toByteArray(), Base64.NO_WRAP)

        return Message(headerForEvent.unitId, event.type.eventId.toInt(), base64)
    }

    /**
     * Same layout as the acceleration message on the Y axis; its threshold is lowered by 0.05, so
     * the default "0.31" gives 0.26.
     */
    private fun getBreakingMessage(event: Event): Message {
        val breakingSensitivity = mSharedPref.getString("BreakingThreshold", "0.31")!! .toFloat() - 0.05f
        val breakingSpeed = DriverBehaviourExcessiveBrakingProto.DriverBehaviourExcessiveBraking.newBuilder()

        breakingSpeed.accelerometerX = event.accelerometerX
        breakingSpeed.accelerometerY = event.averageAccelerometerY
        breakingSpeed.accelerometerZ = event.accelerometerZ

        breakingSpeed.distanceMeters = event.eventDistance
        breakingSpeed.durationSeconds = event.eventDuration

        breakingSpeed.exceededAccelerometerYLimit = event.getExceededAccelerometerY(breakingSensitivity)

        breakingSpeed.specificAverageAccelerometerY = event.averageAccelerometerY
        breakingSpeed.specificMaximumAccelerometerY = event.maximumAccelerometerY

        breakingSpeed.startGpsStatus = GpsStatusTypeProto.GpsStatusType.GPS_STATUS_VALID.number
        breakingSpeed.startSpeed = event.startSpeed.toInt()
        breakingSpeed.maximumSpeed = event.maxSpeed

        breakingSpeed.startLatitude = event.startLatitude
        breakingSpeed.startLongitude = event.startLongitude

        val headerForEvent = getHeaderForEvent(event)
        breakingSpeed.header = headerForEvent.build()

        val proto = breakingSpeed.build()
        val base64 = Base64.encodeToString(proto.toByteArray(), Base64.NO_WRAP)

        return Message(headerForEvent.unitId, event.type.eventId.toInt(), base64)
    }

    /**
     * Cornering uses the X axis instead: the average X goes into accelerometerX and the limit
     * check uses getExceededAccelerometerX(). The default "0.25" minus 0.05 gives 0.20.
     */
    private fun getCorneringMessage(event: Event): Message {
        val corneringSensitivity = mSharedPref.getString("CorneringThreshold", "0.25")!! .toFloat() - 0.05f
        val corneringSpeed = DriverBehaviourCorneringProto.DriverBehaviourCornering.newBuilder()

        corneringSpeed.accelerometerX = event.averageAccelerometerX
        corneringSpeed.accelerometerY = event.accelerometerY
        corneringSpeed.accelerometerZ = event.accelerometerZ

        corneringSpeed.distanceMeters = event.eventDistance
        corneringSpeed.durationSeconds = event.eventDuration

        corneringSpeed.exceededAccelerometerXLimit = event.getExceededAccelerometerX(corneringSensitivity)

        corneringSpeed.specificAverageAccelerometerX = event.averageAccelerometerX
        corneringSpeed.specificMaximumAccelerometerX = event.maximumAccelerometerX

        corneringSpeed.startGpsStatus = GpsStatusTypeProto.GpsStatusType.GPS_STATUS_VALID.number
        corneringSpeed.startSpeed = event.startSpeed.toInt()
        corneringSpeed.maximumSpeed = event.maxSpeed

        corneringSpeed.startLatitude = event.startLatitude
        corneringSpeed.startLongitude = event.startLongitude

        val headerForEvent = getHeaderForEvent(event)
        corneringSpeed.header = headerForEvent.build()

        val proto = corneringSpeed.build()
        val base64 = Base64.encodeToString(proto.toByteArray(), Base64.NO_WRAP)

        return Message(headerForEvent.unitId, event.type.eventId.toInt(), base64)
    }

    /**
     * One header serves both variants; the start message has no duration field, while the end
     * message adds eventDuration. Any type other than DistractedDrivingStart is built as an end
     * message.
     */
    private fun getDistractedDriverEventMessage(event: Event): Message {
        val eventHeaderProto = getHeaderForEvent(event)
        val base64: String
        if (event.type == EventType.DistractedDrivingStart) {
            // Start
            val distractedDrivingStart = DistractedDrivingStartProto.DistractedDrivingStart.newBuilder()
            distractedDrivingStart.header = eventHeaderProto.build()
            distractedDrivingStart.distractionId = event.distractionEventId
            distractedDrivingStart.distractionType = event.distractionType
            // Sent as a float here, while the header keeps the same speed truncated to an Int.
            distractedDrivingStart.speed = event.speed.toFloat()
            distractedDrivingStart.gyroX = event.gyroX
            distractedDrivingStart.gyroY = event.gyroY
            distractedDrivingStart.gyroZ = event.gyroZ

            val proto = distractedDrivingStart.build()
            base64 = Base64.encodeToString(proto.toByteArray(), Base64.NO_WRAP)
        } else {
            val distractedDrivingEnd = DistractedDrivingEndProto.DistractedDrivingEnd.newBuilder()
            distractedDrivingEnd.header = eventHeaderProto.build()
            distractedDrivingEnd.distractionId = event.distractionEventId
            distractedDrivingEnd.distractionType = event.distractionType
            distractedDrivingEnd.duration = event.eventDuration
            distractedDrivingEnd.speed = event.speed.toFloat()
            distractedDrivingEnd.gyroX = event.gyroX
            distractedDrivingEnd.gyroY = event.gyroY
            distractedDrivingEnd.gyroZ = event.gyroZ
            val proto = distractedDrivingEnd.build()
            base64 = Base64.encodeToString(proto.toByteArray(), Base64.NO_WRAP)
        }

        return Message(eventHeaderProto.unitId, event.type.eventId.toInt(), base64)
    }

    /**
     * Shared header for trip events; callers build it into their payload and also read unitId from
     * the builder for the Message. The odometer is the local value plus the stored offset, e.g.
     * 1200 plus 50000 gives 51200, or just the local value when no offset is stored.
     */
    private fun getHeaderForEvent(event: Event): EventHeaderProto.EventHeader.Builder {

        val eventHeaderProto = EventHeaderProto.EventHeader.newBuilder()
        eventHeaderProto.source = 21
        eventHeaderProto.templateId = event.type.eventId.toInt()
        eventHeaderProto.description = event.type.eventName

        // Local odometer plus the offset stored from the server
        eventHeaderProto.odometer = event.odometer.toInt() + (mSharedPref.getInt("OdometerServerValue", 0))

        val trip = event.trip
        eventHeaderProto.unitId = trip.unitSerialNumberExcludingNullValues

        // Converted to UTC first, then whole seconds are taken by integer division, which drops
        // the milliseconds.
        val time = event.timestamp.toDateTime(DateTimeZone.UTC)
        eventHeaderProto.utcTimestampSeconds = (time.millis / (1000))

        eventHeaderProto.latitude = event.latitude
        eventHeaderProto.longitude = event.longitude

        // Speeds outside 0 up to 299, e.g. -1 or 300, leave the field at its protobuf default.
        if (event.speed >= 0 && event.speed < 300) {
            eventHeaderProto.speed = (event.speed).toInt()
        }
        // Negative directions are likewise left unset.
        if (event.direction >= 0) {
            eventHeaderProto.direction = (event.direction).toInt()
        }

        eventHeaderProto.tripSpeedSource = TripSpeedSourceProto.TripSpeedSource.TRIP_SPEED_SOURCE_GPS
        eventHeaderProto.generalStatus = 0x24
        return eventHeaderProto
    }

    /**
     * Shared by every batch of a transmission; each reply maps its batch id back to events through
     * getBatchWithId() and getEventsFromBatch().
     */
    private val responseListener: TripSendingResponseListener = object : TripSendingResponseListener() {

        // Last failure seen by this listener; it is set only in onMessageSendFailure and passed to
        // endTransmission() once the counter reaches zero.
        private var mError: ServiceError? = null
            override fun onMessageSendSuccess(batchResult: BatchResult) {
                super.onMessageSendSuccess(batchResult)

                LogManager().i("PhoneAsMHub", "Send batch success: ${batchResult.BatchId}")

                var batch = getBatchWithId(batchResult.BatchId)

                batch?.let {
                    // A reply that arrives but is not valid marks the batch's events
                    // FAILED_TO_SEND, though mError is not set for it.
                    if (batchResult.IsValid) {
                        changeStatusForEvents(getEventsFromBatch(it), EventStatus.DELIVERED)
                    } else {
                        changeStatusForEvents(getEventsFromBatch(it), EventStatus.FAILED_TO_SEND)
                    }
                }

                // When the last reply is a success callback, the stored OdometerValue is reset to
                // 0 and the notification flag cleared; both steps are skipped when the last reply
                // is a failure.
                mUnsentBatchCounter--
                if (mUnsentBatchCounter == 0) {
                    LogManager().i("PhoneAsMHub", if (mError == null) "All batches sent successfully" else "Error occurred when sending batches")
                    mSharedPref.edit().putFloat("OdometerValue", 0f).apply()
                    resetNotification()
                    endTransmission(mError)
                }
            }

            // Marks the batch's events FAILED_TO_SEND, so queueTripEvents() can move them back to
            // PENDING for another attempt.
            override fun onMessageSendFailure(error: ServiceError, batchId: String) {
                super.onMessageSendFailure(error, batchId)
                mError = error

                var batch = getBatchWithId(batchId)

                batch?.let {
                    changeStatusForEvents(getEventsFromBatch(it), EventStatus.FAILED_TO_SEND)
                }

                // The error is turned into a string resource id and read through the context.
                LogManager().i("PhoneAsMHub", "Send batch failure: $batchId," + "${mContext.getString(ServiceError.getErrorMessage(error))}")

                mUnsentBatchCounter--
                if (mUnsentBatchCounter == 0) {
                    endTransmission(mError)
                }
            }
    }

    /**
     * Releases the database helper if this instance holds one, then notifies the handler;
     * mDbHelper is nulled so a later getHelper() acquires it again.
     */
    private fun endTransmission(error: ServiceError?) {

        if (mDbHelper != null) {
            OpenHelperManager.releaseHelper()
            mDbHelper = null
        }

        handler?.onTransmissionEnds(error)
    }

    /**
     * Lazily acquires the helper through OpenHelperManager; the acquisition is paired with the
     * release in endTransmission().
     */
    private fun getHelper(): SDDatabaseHelper? {
        if (mDbHelper == null) {
            mDbHelper = OpenHelperManager.getHelper(mContext, SDDatabaseHelper::class.java)
        }
        return mDbHelper
    }

    companion object {
        /**
         * Upper size of both trip batches and MProfiler batches.
         */
        const val MAX_MESSAGES_PER_BATCH = 50

        /**
         * Same fixed-size chunking as getBatches(), but without time ranges or trip data, e.g. 101
         * messages give batches of 50, 50 and 1.
         */
        private fun getMProfilerBatches(messages: List<Message>,
                                          batchSize: Int): List<MProfilerBatch> {

            val batches = LinkedList<MProfilerBatch>()

            var i = 0
            while (i < messages.size) {
                val count = Math.min(messages.size - i, batchSize)

                val batch = MProfilerBatch()
                LogManager().i("PhoneAsMHub", "Creating batch ${batch.batch_id}")
                // subList returns a view, so later changes to messages show through in the batch.
                batch.messages = messages.subList(i, i + count)
                batches.add(batch)

                i += batchSize
            }

            LogManager().i("PhoneAsMHub", "${batches.size} created")

            return batches
        }
    }

    /**
     * Opens a separate MProfilerConnection for each batch and sends only the non-empty ones; the
     * response handler is attached only when listenResponse is true.
     */
    private fun sendMProfilerMessages(messages: List<Message>, listenResponse: Boolean) {
        val batches = getMProfilerBatches(messages, MAX_MESSAGES_PER_BATCH)

        for (batch in batches) {
            val connection = MProfilerConnection(mContext)

            if (listenResponse) {
                connection.setHandler(MProfilerResponseListener)
            }

            if (batch.hasMessages()) {
                connection.sendMessageBatch(batch)
            }
        }
    }

    /**
     * Both callbacks are empty, so replies received through it change no state.
     */
    private val MProfilerResponseListener: MProfilerResponseListener = object : MProfilerResponseListener() {
        override fun onMessageSendSuccess(batchResult: MProfilerBatchResult) {}
        override fun onMessageSendFailure(error: MProfilerError, batchId: UUID) {}
    }

    /**
     * Stores false under UnsentTripNotificationShown; called after the last batch of a trip
     * transmission gets a success reply.
     */
    private fun resetNotification() {
        mSharedPref.edit().putBoolean("UnsentTripNotificationShown", false).apply()
    }
}

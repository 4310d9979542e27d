package com.veldevan.mhub.models;

import android.util.Log;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.veldevan.mhub.dal.SDDatabaseHelper;
import com.veldevan.mhub.enums.EventStatus;
import com.veldevan.mhub.enums.TripMode;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Trip Pojo representing a trip and ORMLite entity. 
 */
@DatabaseTable(tableName = "Trips")
public class Trip implements Serializable

{

	private static final long serialVersionUID = 1L;
	/**
	 * {@link Trip} ID
	 */
	@DatabaseField(generatedId = true)
	public int id;
	/**
	 * Trip Events
	 */
	@ForeignCollectionField(eager = false, orderAscending = true, orderColumnName = "timestamp")
	public ForeignCollection<Event> events;
	/**
	 * Trip ID as random UUID string
	 */
	@DatabaseField
	public String portalId = UUID.randomUUID().toString();
	/**
	 * Maximum speed during trip 
	 */
	@DatabaseField(defaultValue = "0")
	public float maxSpeed;
	/**
	 * Distance traveled during trip 
	 */
	@DatabaseField(defaultValue = "0")
	public float distance;
	/**
	 * Trip start time
	 */
	@DatabaseField
	public DateTime startTime = new DateTime();
	/**
	 * Trip start event
	 */
	@DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
	public Event tripStart;
	/**
	 * Trip end event
	 */
	@DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
	public Event tripEnd;
	/**
	 * # see {@link TripMode}
	 */
	@DatabaseField(dataType = DataType.ENUM_INTEGER)
	public TripMode mode;
	@DatabaseField(canBeNull = false, defaultValue = "true")
	public Boolean canJoinUp;
	@DatabaseField(canBeNull = false, defaultValue = "true")
	public Boolean canJoinDown;
	@DatabaseField(canBeNull = false, defaultValue = "false")
	public Boolean isTripStartedFromSBeacon;
	@DatabaseField(canBeNull = false, defaultValue = "false")
	public Boolean isIBeaconDetected;

	@DatabaseField
	public String unitSerialNumber = null;
	@DatabaseField(dataType = DataType.ENUM_INTEGER, defaultValue = "0")
	public EventStatus status;
	/**
	 * Last status update timestamp
	 */
	@DatabaseField
	public DateTime lastStatusUpdate;
	/**
	 * MOT report linked to the trip.
	 */
	@DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
	public MOTReport motReport;

	/**
	 * ORMLite builds rows through this no-arg constructor and then overwrites mode with the stored
	 * value. status is not set here and stays null until setStatus runs.
	 */
	public Trip() {
		this.mode = TripMode.Active;
	}

	/**
	 * Goes through setStatus so that a new trip starts as NEW and also gets a lastStatusUpdate
	 * timestamp.
	 */
	public Trip(TripMode mode, boolean isIBeaconDetected, String serialNumberExcludingNullValues) {
		this.mode = mode;
		Log.i("TRIP", "update from constructor");
		setStatus(EventStatus.NEW);
		this.isIBeaconDetected = isIBeaconDetected;
		this.unitSerialNumber = serialNumberExcludingNullValues;
	}

	/**
	 * Formatted duration display
	 * @param startEvent
	 * @param endEvent
	 * @return formatted duration
	 */
	public String formattedDuration(Event startEvent, Event endEvent) {
		String duration = "--:--";
		if (startEvent == null || endEvent == null || startEvent.timestamp == null || endEvent.timestamp == null) {
			return duration;
		}
		// Whole seconds only. Leftover seconds are dropped, and hours have no upper cap: 3725 s
		// gives "01:02", and 360000 s gives "100:00".
		long allSecondsElapsed = new Duration(startEvent.timestamp, endEvent.timestamp).getStandardSeconds();
		int hours = (int) (allSecondsElapsed / 3600);
		allSecondsElapsed -= hours * 3600;
		int minutes = (int) (allSecondsElapsed / 60);

		duration = (hours < 10 ? "0" + String.valueOf(hours) : String.valueOf(hours)) + ":" + (minutes < 10 ? "0" + minutes : minutes);
		
		return duration;
	}

	/**
	 * 
	 * @return serialNumber displayed in the trip details or trip info aggregated entries 
	 */
	public String getUnitSerialNumberExcludingNullValues() {
		// A missing serial shows as a single space instead of null.
		String result = unitSerialNumber;
		if (result == null) {
			result = " ";
		}
		return result;
	}

	/**
	 * Formatted average speed display
	 * @param tripstart
	 * @param tripEnd
	 * @return formatted average speed
	 */
	public String formattedAverageSpeed(Event tripstart, Event tripEnd) {
		String speed = "--";
		if (tripstart == null || tripEnd == null || tripstart.timestamp == null || tripEnd.timestamp == null) {
			return speed;
		}
		long allSecondsElapsed = new Duration(tripstart.timestamp, tripEnd.timestamp).getStandardSeconds();

		float hours = allSecondsElapsed / (3600f);
		float averageSpeed = 0;
		// Skips the division when no time has passed, so the result is "0" instead of infinity or
		// NaN. Example: distance 30 over 1800 s gives hours 0.5 and "60".
		if (this.distance != 0 && allSecondsElapsed != 0) {
			averageSpeed = this.distance / hours;
		}

		return String.valueOf(Math.round(averageSpeed));
	}

	/**
	 * 
	 * @return formatted maximum speed display 
	 */
	public String formatedSpeed() {
		// Uses US separators with grouping on and at most one decimal. 1234.56 becomes "1,234.6",
		// and 12.0 becomes "12".
		return getSpeedFormat().format(this.maxSpeed);
	}

	/**
	 * 
	 * @return formatted distance traveled display
	 */
	public String formatedDistance() {
		return getDistanceFormat().format(this.distance);
	}

	/**
	 * 
	 * @param status new status to be set on the trip
	 * 
	 */
	public void setStatus(EventStatus status) {
		// status must be non-null, because name() is called on it. Before the row is saved, id is
		// still 0.
		Log.i("TRIP", "Trip: " + this.id + " status changed to:" + status.name());
		this.status = status;
		// The timestamp is refreshed on every call, even when the status is unchanged.
		this.lastStatusUpdate = DateTime.now();
	}

	/**
	 * 
	 * @return decimal distance format
	 */
	public DecimalFormat getDistanceFormat() {
		// Always prints exactly two decimals with '.' and no grouping, so 1234.5 becomes
		// "1234.50".
		DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
		df.setGroupingUsed(false);
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);
		return df;
	}

	/**
	 * 
	 * @return decimal speed format
	 */
	public DecimalFormat getSpeedFormat() {
		DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
		df.setMaximumFractionDigits(1);
		return df;
	}

	/**
	 * Updates trip status in case of change
	 * @param smartDriveDatabaseHelper
	 */
	public void checkTripStatus(SDDatabaseHelper smartDriveDatabaseHelper) {
		// The checks run in priority order: any NEW event, then all events DELIVERED, then any
		// SENDING, then any FAILED_TO_SEND. If none match, the current status stays. The row is
		// written only when the status changes.
		Log.i("Trip", "checkTripStatus started");
		EventStatus currentStatus = status;
		if (smartDriveDatabaseHelper.atLeastOneEventInTripIsWithStatus(this, EventStatus.NEW)) {
			currentStatus = EventStatus.NEW;
		} else {
			if (smartDriveDatabaseHelper.allTripEventsAreWithStatus(this, EventStatus.DELIVERED)) {
				currentStatus = EventStatus.DELIVERED;
			} else {
				if (smartDriveDatabaseHelper.atLeastOneEventInTripIsWithStatus(this, EventStatus.SENDING)) {
					currentStatus = EventStatus.SENDING;
				} else {
					if (smartDriveDatabaseHelper.atLeastOneEventInTripIsWithStatus(this, EventStatus.FAILED_TO_SEND)) {
						currentStatus = EventStatus.FAILED_TO_SEND;
					}
				}
			}
		}
		if (status != currentStatus) {
			Log.i("TRIP", "update from checkTripStatus");
			setStatus(currentStatus);
			smartDriveDatabaseHelper.updateTrip(this);
		}
		Log.i("Trip", "checkTripStatus finished");
	}

	/**
	 * Updates trip status in case of change
	 */
	public boolean checkTripStatus() {
		// Works on the in-memory events in ascending timestamp order and does not save anything.
		// The first NEW, SENDING or FAILED_TO_SEND event wins. Because order decides, [SENDING,
		// NEW] yields SENDING here but NEW in the helper-based overload. With no events the method
		// returns false.
		EventStatus status = this.status;
		for (Event event : this.events) {
			if (event.status == EventStatus.NEW || event.status == EventStatus.SENDING || event.status == EventStatus.FAILED_TO_SEND) {
				status = event.status;
				break;
			}
			else if (event.status == EventStatus.DELIVERED)
				status = EventStatus.DELIVERED;
		}

		if (this.status != status) {
			Log.i("TRIP", "update from checkTripStatus2");
			setStatus(status);
			// true means the caller must persist the trip.
			return true;
		}

		return false;
	}

	/**
	 * Get Trip start event
	 */
	public Event getTripStart() {
		// Only consulted when no start event is linked. The loop keeps the first event the iterator
		// returns (earliest by timestamp) and caches it in tripStart.
		if (tripStart == null && events.size() > 0) {
			Iterator<Event> iterator = events.iterator();
			while (iterator.hasNext()) {
				Event event = iterator.next();
				if (tripStart == null) {
					tripStart = event;
				}
			}
		}

		return tripStart;
	}

	/**
	 * Check if Trip events are in a given time range
	 */
	public boolean overlapsWithTimeRange(DateTime startTime, DateTime endTime) {
		// Needs a start event and tripEnd to be present. Both bounds are inclusive: a trip from 10
		// to 20 and a range from 20 to 30 overlap, because max 20 <= min 20.
		long a1 = getTripStart().startTime.getMillis();
		long a2 = tripEnd.startTime.getMillis();
		long b1 = startTime.getMillis();
		long b2 = endTime.getMillis();

		return Math.max(a1, b1) <= Math.min(a2, b2);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality uses id alone, so all unsaved trips (id 0) compare equal.
		return obj != null && obj instanceof Trip && ((Trip) obj).id == this.id;
	}

}

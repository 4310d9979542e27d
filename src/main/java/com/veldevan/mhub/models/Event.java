package com.veldevan.mhub.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.veldevan.common.models.EventType;
import com.veldevan.mhub.enums.EventStatus;
import com.veldevan.mhub.proto.enums.DistractedDrivingTypeProto.DistractedDrivingType;

import org.joda.time.DateTime;

import java.io.Serializable;

/**
 * One recorded trip event (position, tachograph, trip start/end, driver behaviour, distraction).
 * ORMLite entity; Serializable because it travels as an Intent extra.
 */
@DatabaseTable(tableName = "Events")
public class Event implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "trip_id")
	public Trip trip;
	@DatabaseField
	public EventType type;
	@DatabaseField(dataType = com.j256.ormlite.field.DataType.ENUM_INTEGER, defaultValue = "0")
	public EventStatus status;
	@DatabaseField
	public DateTime timestamp;
	@DatabaseField
	public DateTime startTime;
	@DatabaseField
	public DateTime endTime;
	@DatabaseField
	public double latitude;
	@DatabaseField
	public double longitude;
	@DatabaseField
	public double startLatitude;
	@DatabaseField
	public double startLongitude;
	@DatabaseField
	public double endLatitude;
	@DatabaseField
	public double endLongitude;
	/**
	 * Degrees; -1 = not known.
	 */
	@DatabaseField(defaultValue = "-1")
	public double direction = -1;
	@DatabaseField(defaultValue = "-1")
	public double endDirection = -1;
	/**
	 * km/h
	 */
	@DatabaseField
	public float speed;
	@DatabaseField
	public float startSpeed;
	@DatabaseField
	public float endSpeed;
	@DatabaseField
	public int maxSpeed;
	/**
	 * Trip distance at this event (km).
	 */
	@DatabaseField
	public float distance;
	@DatabaseField
	public int eventDistance;
	@DatabaseField
	public float odometer;
	/**
	 * Seconds since the trip start.
	 */
	@DatabaseField
	public long tripDuration;
	/**
	 * Seconds.
	 */
	@DatabaseField
	public long eventDuration;
	@DatabaseField
	public int distractionEventId;
	@DatabaseField
	public DistractedDrivingType distractionType;
	@DatabaseField
	public float gyroX;
	@DatabaseField
	public float gyroY;
	@DatabaseField
	public float gyroZ;
	@DatabaseField
	public float accelerometerX;
	@DatabaseField
	public float accelerometerY;
	@DatabaseField
	public float accelerometerZ;
	@DatabaseField
	public float averageAccelerometerX;
	@DatabaseField
	public float averageAccelerometerY;
	@DatabaseField
	public float maximumAccelerometerX;
	@DatabaseField
	public float maximumAccelerometerY;
	@DatabaseField
	public float minimumAccelerometerX;
	@DatabaseField
	public float minimumAccelerometerY;
	/**
	 * Geocoded address.
	 */
	@DatabaseField
	public String location;

	public Event() {
	}

	/**
	 * True when the strongest lateral g-force of the event reaches the limit.
	 */
	public boolean getExceededAccelerometerX(float limit) {
		return Math.abs(maximumAccelerometerX) >= limit;
	}

	/**
	 * True when the strongest longitudinal g-force of the event reaches the limit.
	 */
	public boolean getExceededAccelerometerY(float limit) {
		return Math.abs(maximumAccelerometerY) >= limit;
	}
}

package com.veldevan.mhub.models;

import android.location.Location;

import org.joda.time.DateTime;

/**
 * One g-force reading of a driver-behaviour draft, with the fix it belongs to.
 */
public class AccelerationHistoryEvent {

	public float gForece;
	public Location location;
	public DateTime timestamp;

	public AccelerationHistoryEvent(float gForce, Location location) {
		this.gForece = gForce;
		this.location = location;
		this.timestamp = new DateTime(location.getTime());
	}

	public String getLogEntry() {
		return timestamp + " g:" + gForece + " lat:" + location.getLatitude() + " lon:" + location.getLongitude()
				+ " speed:" + location.getSpeed();
	}
}

package com.veldevan.mhub.models;

import android.location.Location;

/**
 * One line of a pre-recorded trip (data feed): comma separated
 * time millis, latitude, longitude, altitude, speed (m/s), bearing, accuracy, motionActivity
 * (1 = in vehicle). Missing trailing values count as 0.
 */
public class PreRecordedTripItem {

	public long time;
	public double latitude;
	public double longitude;
	public double altitude;
	public float speed;
	public float bearing;
	public float accuracy;
	public int motionActivity;

	public PreRecordedTripItem(String line) {
		String[] parts = line.split(",");
		time = parts.length > 0 ? Long.parseLong(parts[0].trim()) : 0;
		latitude = value(parts, 1);
		longitude = value(parts, 2);
		altitude = value(parts, 3);
		speed = (float) value(parts, 4);
		bearing = (float) value(parts, 5);
		accuracy = (float) value(parts, 6);
		motionActivity = (int) value(parts, 7);
	}

	private static double value(String[] parts, int index) {
		return parts.length > index && !parts[index].trim().isEmpty() ? Double.parseDouble(parts[index].trim()) : 0;
	}

	public boolean locationDiffersFrom(PreRecordedTripItem other) {
		return latitude != other.latitude || longitude != other.longitude;
	}

	/**
	 * A fix as GPS would give it; the time is now, as for a live fix.
	 */
	public Location getLocationObject() {
		Location location = new Location("gps");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAltitude(altitude);
		location.setSpeed(speed);
		location.setBearing(bearing);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		return location;
	}
}

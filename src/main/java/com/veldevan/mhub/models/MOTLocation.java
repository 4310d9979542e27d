/*
 * Keeps the latitude, longitude and altitude of a fix as its own table row, shared by the lookup
 * rows that reference it.
 */
package com.veldevan.mhub.models;

import android.location.Location;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Position of a mode-of-transport lookup.
 */
@DatabaseTable(tableName = "MOTLocations")
public class MOTLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField
	public double latitude;
	@DatabaseField
	public double longitude;
	@DatabaseField
	public double altitude;

	public MOTLocation() {
	}

	/**
	 * Copies only these three values; speed, time and accuracy of the fix are not kept.
	 */
	public MOTLocation(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		altitude = location.getAltitude();
	}
}

/*
 * Stores one lookup still to be made, of a given type at a given position, for a trip's report.
 */
package com.veldevan.mhub.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.veldevan.mhub.enums.RequestType;

import java.io.Serializable;

/**
 * A pending mode-of-transport lookup of a trip's report; kept until it succeeds or runs out of
 * retries.
 */
@DatabaseTable(tableName = "MOTRequests")
public class MOTRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField(dataType = DataType.ENUM_STRING)
	public RequestType requestType;
	/**
	 * Auto-refreshed, so a loaded request comes with its full report.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "report_id")
	public MOTReport report;
	/**
	 * Inserting a request also inserts its location if the location has no id yet.
	 */
	@DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
	public MOTLocation location;
	/**
	 * The defaults give new rows not-in-progress with 0 retries.
	 */
	@DatabaseField(defaultValue = "false")
	public boolean inProgress;
	@DatabaseField(defaultValue = "0")
	public int retries;

	public MOTRequest() {
	}

	/**
	 * Leaves inProgress and retries at their defaults.
	 */
	public MOTRequest(RequestType requestType, MOTReport report, MOTLocation location) {
		this.requestType = requestType;
		this.report = report;
		this.location = location;
	}
}

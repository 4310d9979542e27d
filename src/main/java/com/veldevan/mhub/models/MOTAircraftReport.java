/*
 * Stores the result of one elevation lookup for a trip report; MOTReport counts only the
 * successful rows and treats a relativeAltitude of at least 500 as flying.
 */
package com.veldevan.mhub.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Ground elevation under a fast trip position and the height above it.
 */
@DatabaseTable(tableName = "MOTAircraftReports")
public class MOTAircraftReport implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(generatedId = true)
	public int id;
	/**
	 * Not auto-refreshed, so a loaded row's report holds only its id.
	 */
	@DatabaseField(foreign = true, columnName = "report_id")
	public MOTReport report;
	/**
	 * Creating this row also inserts an unsaved location, and loading the row refreshes it.
	 */
	@DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
	public MOTLocation location;
	@DatabaseField
	public boolean requestSuccessful;
	@DatabaseField
	public double elevation;
	@DatabaseField
	public double resolution;
	@DatabaseField
	public double relativeAltitude;

	public MOTAircraftReport() {
	}

	public MOTAircraftReport(MOTReport report) {
		this.report = report;
	}
}

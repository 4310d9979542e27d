/*
 * Stores the pixel counts of one fetched map for a trip's report; MOTReport turns these counts
 * into the water, railway and stop possibilities.
 */
package com.veldevan.mhub.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.veldevan.mhub.enums.RequestType;

import java.io.Serializable;

/**
 * Pixel counts of one static map around a trip position.
 */
@DatabaseTable(tableName = "MOTStaticMapReports")
public class MOTStaticMapReport implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField(foreign = true, columnName = "report_id")
	public MOTReport report;
	@DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
	public MOTLocation location;
	@DatabaseField(dataType = DataType.ENUM_STRING)
	public RequestType requestType;
	/**
	 * Stored as a blob alongside the counts.
	 */
	@DatabaseField(dataType = DataType.BYTE_ARRAY)
	public byte[] imageBytes;
	/**
	 * MOTReport skips maps with totalPixels 0 when averaging shares, which avoids a division by
	 * zero.
	 */
	@DatabaseField
	public int totalPixels;
	@DatabaseField
	public int waterPixels;
	@DatabaseField
	public int railwayPixels;
	@DatabaseField
	public int publicTransportPixels;
	/**
	 * Stays false unless set; unsuccessful maps are ignored in every possibility.
	 */
	@DatabaseField
	public boolean requestSuccessful;

	public MOTStaticMapReport() {
	}

	/**
	 * Takes the request's report, location and type so the result files under the same report and
	 * position; requestSuccessful and the counts still have to be set.
	 */
	public MOTStaticMapReport(MOTRequest request) {
		report = request.report;
		location = request.location;
		requestType = request.requestType;
	}
}

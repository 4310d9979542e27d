package com.veldevan.mhub.models;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.veldevan.mhub.enums.RequestType;

import java.io.Serializable;

/**
 * Mode-of-transport findings of one trip: pending lookups and their map / elevation results,
 * turned into possibilities (0..1).
 */
@DatabaseTable(tableName = "MOTReports")
public class MOTReport implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Height above ground (m) from which a fix counts as flying.
	 */
	private static final double AIRCRAFT_MIN_RELATIVE_ALTITUDE = 500;

	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField(foreign = true, columnName = "trip_id")
	public Trip trip;
	@ForeignCollectionField(eager = false)
	public ForeignCollection<MOTRequest> requestBuffer;
	@ForeignCollectionField(eager = false)
	public ForeignCollection<MOTStaticMapReport> staticMapReports;
	@ForeignCollectionField(eager = false)
	public ForeignCollection<MOTAircraftReport> aircraftReports;

	public MOTReport() {
	}

	public MOTReport(Trip trip) {
		this.trip = trip;
	}

	/**
	 * Mean share of water pixels over the successful water/railway maps.
	 */
	public float getCurrentWaterTripPossibility() {
		return getPixelShare(RequestType.WaterAndRailway, true);
	}

	/**
	 * Mean share of railway pixels over the successful water/railway maps.
	 */
	public float getCurrentRailwayTripPossibility() {
		return getPixelShare(RequestType.WaterAndRailway, false);
	}

	/**
	 * Share of the successful stop maps that show a public transport stop.
	 */
	public float getCurrentPublicTransportationPossibility() {
		int maps = 0;
		int withStop = 0;
		if (staticMapReports != null) {
			for (MOTStaticMapReport report : staticMapReports) {
				if (report.requestSuccessful && report.requestType == RequestType.Stop) {
					maps++;
					if (report.publicTransportPixels > 0) withStop++;
				}
			}
		}
		return maps == 0 ? 0 : (float) withStop / maps;
	}

	/**
	 * Share of the successful elevation results that were well above the ground.
	 */
	public float getCurrentAirplaneTripPossibility() {
		int reports = 0;
		int flying = 0;
		if (aircraftReports != null) {
			for (MOTAircraftReport report : aircraftReports) {
				if (report.requestSuccessful) {
					reports++;
					if (report.relativeAltitude >= AIRCRAFT_MIN_RELATIVE_ALTITUDE) flying++;
				}
			}
		}
		return reports == 0 ? 0 : (float) flying / reports;
	}

	private float getPixelShare(RequestType type, boolean water) {
		int maps = 0;
		float sum = 0;
		if (staticMapReports != null) {
			for (MOTStaticMapReport report : staticMapReports) {
				if (report.requestSuccessful && report.requestType == type && report.totalPixels > 0) {
					maps++;
					sum += (float) (water ? report.waterPixels : report.railwayPixels) / report.totalPixels;
				}
			}
		}
		return maps == 0 ? 0 : sum / maps;
	}
}

/*
 * Collects query-string parameters for portal requests in a map, one chained call per parameter,
 * and hands the map out from build. A later call that writes the same key replaces the earlier
 * value. For example, endDate and dateRange both write endDate, and clientDateTime and
 * clientDateTimeNow both write clientDateTime. Dates are formatted with the zone-offset ISO
 * pattern from Constants.
 */
package com.veldevan.portalapiclient;

import com.veldevan.portalapiclient.models.DateRangeSpan;
import com.veldevan.portalapiclient.models.ScoreInterval;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

class QueryParamsBuilder {

    private Map<String, String> mParamsMap;

    QueryParamsBuilder() {
        mParamsMap = new HashMap<>();
    }

    QueryParamsBuilder userId(int userId) {
        mParamsMap.put("userId", String.valueOf(userId));
        return this;
    }

    QueryParamsBuilder policyVehicleUnitId(String unitId) {
        mParamsMap.put("policyVehicleUnitId", unitId);
        return this;
    }

    QueryParamsBuilder tripNumber(String tripNumber) {
        // String.valueOf returns a String unchanged, except that null becomes the text "null".
        mParamsMap.put("trip", String.valueOf(tripNumber));
        return this;
    }

    QueryParamsBuilder pvu(String pvu) {
        mParamsMap.put("pvu", pvu);
        return this;
    }

    QueryParamsBuilder subscription(String subscription) {
        mParamsMap.put("subscription", subscription);
        return this;
    }

    /**
     * A null dateTime throws NullPointerException here; sortKeyDateRange is the only date setter
     * that skips nulls.
     */
    QueryParamsBuilder startDate(DateTime dateTime) {
        mParamsMap.put("startDate", dateTime.toString(Constants.ISO_8601_DATE_FORMAT));
        return this;
    }

    QueryParamsBuilder endDate(DateTime dateTime) {
        mParamsMap.put("endDate", dateTime.toString(Constants.ISO_8601_DATE_FORMAT));
        return this;
    }

    /**
     * Writes beginDate as the first key, not the startDate key that startDate() uses.
     */
    QueryParamsBuilder dateRange(DateTime beginDate, DateTime endDate) {
        mParamsMap.put("beginDate", beginDate.toString(Constants.ISO_8601_DATE_FORMAT));
        mParamsMap.put("endDate", endDate.toString(Constants.ISO_8601_DATE_FORMAT));
        return this;
    }

    /**
     * Either bound may be null and is then left out, giving an open-ended range.
     */
    QueryParamsBuilder sortKeyDateRange(DateTime start, DateTime end) {
        if (start != null) {
            mParamsMap.put("start", start.toString(Constants.ISO_8601_DATE_FORMAT));
        }
        if (end != null) {
            mParamsMap.put("end", end.toString(Constants.ISO_8601_DATE_FORMAT));
        }
        return this;
    }

    QueryParamsBuilder clientDateTime(DateTime clientDateTime) {
        mParamsMap.put("clientDateTime", clientDateTime.toString(Constants.ISO_8601_DATE_FORMAT));
        return this;
    }

    QueryParamsBuilder clientDateTimeNow() {
        mParamsMap.put("clientDateTime",
                DateTime.now().toString(Constants.ISO_8601_DATE_FORMAT));
        return this;
    }

    QueryParamsBuilder span(DateRangeSpan span) {
        // Sends the constant's name, so renaming a constant changes the value sent.
        mParamsMap.put("span", span.name());
        return this;
    }

    QueryParamsBuilder interval(ScoreInterval interval) {
        mParamsMap.put("interval", interval.name());
        return this;
    }

    /**
     * false leaves the parameter out instead of sending includeAvg=false; setRoute behaves the
     * same way.
     */
    QueryParamsBuilder includeAvg(boolean includeAvg) {
        if (includeAvg) {
            mParamsMap.put("includeAvg", "true");
        }
        return this;
    }

    QueryParamsBuilder setRoute(boolean getRoute) {
        if (getRoute) {
            mParamsMap.put("route", "true");
        }
        return this;
    }

    /**
     * String.valueOf(double) gives Java's shortest round-trip text: 48.5 becomes "48.5", and
     * 0.0001 becomes "1.0E-4" in exponent form.
     */
    QueryParamsBuilder latLong(double latitude, double longitude) {
        mParamsMap.put("latitude", String.valueOf(latitude));
        mParamsMap.put("longitude", String.valueOf(longitude));
        return this;
    }

    QueryParamsBuilder serviceJobId(int serviceJobId) {
        mParamsMap.put("serviceJobId", String.valueOf(serviceJobId));
        return this;
    }

    QueryParamsBuilder workshopId(int workshopId) {
        mParamsMap.put("workshopId", String.valueOf(workshopId));
        return this;
    }

    QueryParamsBuilder addPagingParameters() {
        mParamsMap.put("pageIndex", Constants.PAGE_INDEX);
        mParamsMap.put("pageSize", Constants.PAGE_SIZE);
        return this;
    }

    /**
     * Returns the live map, not a copy, so later builder calls still change what the caller holds.
     */
    Map<String, String> build() {
        return mParamsMap;
    }

}

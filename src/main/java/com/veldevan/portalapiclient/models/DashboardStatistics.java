/*
 * Holds summary totals that Gson fills from JSON into private fields. They are exposed through
 * getters only, with no setters, so an instance does not change after it is deserialised. The
 * duration arrives both as text and as a seconds count. The filter bounds stay as unparsed
 * strings.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

/**
 * Dashboard statistics
 */
public class DashboardStatistics {

    @SerializedName("TotalDistance")
    private int totalDistance;

    @SerializedName("TotalDuration")
    private String totalDuration;

    /**
     * Read from its own key, separately from totalDuration. Nothing here checks that the two
     * agree.
     */
    @SerializedName("TotalDurationSeconds")
    private int totalDurationSeconds;

    @SerializedName("CurrentOdometer")
    private int currentOdometer;

    @SerializedName("NumberOfTrips")
    private int numberOfTrips;

    @SerializedName("NumberOfExceptions")
    private int numberOfExceptions;

    /**
     * A float, so a fractional score is kept, unlike the int counters.
     */
    @SerializedName("Score")
    private float score;

    @SerializedName("FilterBegin")
    private String filterBegin;

    /**
     * Raw text. Callers must parse it themselves if they need a date.
     */
    @SerializedName("FilterEnd")
    private String filterEnd;

    public int getTotalDistance() {
        return totalDistance;
    }

    public String getTotalDuration() {
        return totalDuration;
    }

    public int getTotalDurationSeconds() {
        return totalDurationSeconds;
    }

    public int getNumberOfTrips() {
        return numberOfTrips;
    }

    public int getCurrentOdometer() {
        return currentOdometer;
    }

    public int getNumberOfExceptions() {
        return numberOfExceptions;
    }

    public float getScore() {
        return score;
    }

    public String getFilterBegin() {
        return filterBegin;
    }

    public String getFilterEnd() {
        return filterEnd;
    }

}

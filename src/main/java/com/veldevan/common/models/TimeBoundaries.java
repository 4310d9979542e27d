package com.veldevan.common.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Daily time window of a user activity, as "HH:mm" texts.
 */
public class TimeBoundaries implements Serializable {

    @SerializedName("From")
    public String from;

    @SerializedName("Till")
    public String till;
}

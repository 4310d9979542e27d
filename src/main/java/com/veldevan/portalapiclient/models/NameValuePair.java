/*
 * Gson fills the private fields by reflection from Name and Value; with getters only, instances
 * are read-only once parsed.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

/**
 * One name/value field of a notification.
 */
public class NameValuePair {

    @SerializedName("Name")
    private String name;

    @SerializedName("Value")
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

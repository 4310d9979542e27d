/*
 * Gson fills name, value and defaultValue from Name, Value and DefaultValue. With getters only,
 * the class leaves the choice between value and defaultValue to the caller.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

/**
 * One tenant setting; defaultValue applies when value is empty.
 */
public class TenantSetting {

    @SerializedName("Name")
    private String name;

    @SerializedName("Value")
    private String value;

    @SerializedName("DefaultValue")
    private String defaultValue;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}

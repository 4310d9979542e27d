package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Generic OData reply: the items are in the "value" array.
 */
public class ODataResponse<T> {

    @SerializedName("@odata.context")
    public String oDataContext;

    @SerializedName("@odata.count")
    public Integer count;

    @SerializedName("value")
    public List<T> value;
}

/*
 * Wraps a list response whose item type T is chosen by the caller, together with a count and a
 * flag for further results.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Generic list response.
 */
public class EntityList<T> {

    @SerializedName("Count")
    public int count;

    @SerializedName("HasMoreResults")
    public boolean hasMoreResults;

    /**
     * Stays null when the response has no Data key.
     */
    @SerializedName("Data")
    public List<T> dataList = null;
}

/*
 * Gson wrapper whose items come from the Items array; items is null when that key is missing.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Generic score list response.
 */
public class ScoreList<T> {

    @SerializedName("Items")
    public List<T> items;
}

/*
 * Generic wrapper for a list response that returns the error code and message as strings next to
 * the items. Gson can fill the items as T only when it is given the full generic type.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ResultList<T> {

    @SerializedName("Items")
    private List<T> mItemsList;

    @SerializedName("ErrorCode")
    private String mErrorCode;

    @SerializedName("ErrorMessage")
    private String mErrorMessage;

    public List<T> getItemsList() {
        return mItemsList;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

}

/*
 * Holds an error name and description parsed from a JSON error body; each field accepts either of
 * two key spellings.
 */
package com.veldevan.portalapiclient;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

class Error {
    @SerializedName(value = "error", alternate = {"Message"})
    private String mError;

    @SerializedName(value = "error_description", alternate = {"Description"})
    private String mErrorDescription;

    /**
     * Null input is rejected explicitly, and keys missing from the JSON leave the matching field
     * null.
     */
    static Error fromJSON(String json) throws JsonParseException {
        if (json == null) {
            throw new JsonParseException("Invalid JSON");
        }
        return new GsonBuilder().create().fromJson(json, Error.class);
    }

    String getError() {
        return mError;
    }

    String getErrorDescription() {
        return mErrorDescription;
    }
}

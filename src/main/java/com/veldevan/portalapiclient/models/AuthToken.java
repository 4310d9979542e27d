/*
 * Holds the login token response that Gson fills from JSON. Each field takes the key named in its
 * SerializedName annotation, and the getters return the fields unchanged. The empty constructor
 * sets nothing, so a key missing from the JSON leaves its field null, or 0 for expiresIn.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

public class AuthToken {

    @SerializedName("access_token")
    public String mAccessToken;

    @SerializedName("token_type")
    public String mTokenType;

    /**
     * Kept as a long, so a count beyond the int range still fits.
     */
    @SerializedName("expires_in")
    public long mExpiresIn;

    @SerializedName("userId")
    public String mUserId;

    @SerializedName("userName")
    public String mUserName;

    @SerializedName("role")
    public String mRole;

    @SerializedName("userDisplayName")
    public String mUserDisplayName;

    @SerializedName("currency")
    public String mCurrency;

    public AuthToken() {
    }

    public String getAccessToken() {
        return this.mAccessToken;
    }

    public String getTokenType() {
        return this.mTokenType;
    }

    public long getExpiresIn() {
        return this.mExpiresIn;
    }

    public String getUserId() {
        return this.mUserId;
    }

    public String getUserName() {
        return this.mUserName;
    }

    public String getRole() {
        return this.mRole;
    }

    public String getUserDisplayName() {
        return this.mUserDisplayName;
    }

    public String getCurrency() {
        return this.mCurrency;
    }
}

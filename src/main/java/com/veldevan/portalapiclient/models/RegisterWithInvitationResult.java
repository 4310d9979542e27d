/*
 * Read-only result parsed by Gson: the private fields come from the UserName and Password keys and
 * stay null when the reply omits them.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

/**
 * Credentials the server created for an invited user.
 */
public class RegisterWithInvitationResult {

    @SerializedName("UserName")
    private String userName;

    @SerializedName("Password")
    private String password;

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}

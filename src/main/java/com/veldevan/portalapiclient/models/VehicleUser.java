/*
 * Holds a user name and a creation date read from JSON through Gson. The date stays a raw string
 * and is not parsed here.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

public class VehicleUser
{
    @SerializedName("UserName")
    private String mUserName;

    @SerializedName("DateCreated")
    private String mDateCreated;

    public String getUserName()
    {
        return mUserName;
    }


    public String getDateCreated() {
        return mDateCreated;
    }


}

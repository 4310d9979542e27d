/*
 * Gson request body carrying an activity's old and new names.
 */
package com.veldevan.ibeacons.api.model;

import com.google.gson.annotations.SerializedName;

public class RenameActivityBody {
    @SerializedName("OldName")
    public String oldName;

    @SerializedName("NewName")
    public String newName;
}

package com.veldevan.portalapiclient.models

import com.google.gson.annotations.SerializedName

class TenantSetting {
    @SerializedName("Name")
    var name: String? = null

    @SerializedName("Value")
    var value: String? = null

    @SerializedName("DefaultValue")
    var defaultValue: String? = null
}

/*
 * Gson-mapped body with four nullable fields; firstName and lastName use the lowercase JSON keys
 * firstname and lastname.
 */
package com.veldevan.portalapiclient.models.europ_assistance

import com.google.gson.annotations.SerializedName

data class AssistanceRequestBody(
    @SerializedName("firstname") var firstName: String?,
    @SerializedName("lastname") var lastName: String?,
    var phone: String?,
    var registration: String?
)

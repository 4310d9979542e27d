/*
 * Gson-mapped session record with non-null Kotlin types; firstName and lastName read the lowercase
 * keys firstname and lastname.
 */
package com.veldevan.portalapiclient.models.europ_assistance

import com.google.gson.annotations.SerializedName

data class AssistanceSession (
    var id: Long,

    @SerializedName("firstname")
    var firstName: String,

    @SerializedName("lastname")
    var  lastName: String,

    var phone: String,

    var registration: String,

    var initiatedOn: String,

    var token: String,

    var responseCode: String,

    var responseReceivedOn: String,

    var webViewUrl: String
)

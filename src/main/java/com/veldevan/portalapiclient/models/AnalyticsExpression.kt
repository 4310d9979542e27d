/*
 * Gson model of one named numeric analytics value; a missing key leaves its field null.
 */
package com.veldevan.portalapiclient.models

import com.google.gson.annotations.SerializedName

class AnalyticsExpression {
    @SerializedName("Name")
    var name: String? = null

    @SerializedName("Value")
    var value: Double? = null
}

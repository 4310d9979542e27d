/*
 * Carries a user's feedback message so it can be serialized to JSON.
 */
package com.veldevan.portalapiclient.models

import com.google.gson.annotations.SerializedName

/**
 * emailAddress is written under the key SenderEmail, and every field may be null.
 */
data class UserFeedback (
    @SerializedName("UserName")
    var userName: String? = null,
    @SerializedName("SenderEmail")
    var emailAddress: String? = null,
    @SerializedName("Subject")
    var subject: String? = null,
    @SerializedName("Body")
    var body: String? = null,
    @SerializedName("Sentiment")
    var sentiment: String? = null
)

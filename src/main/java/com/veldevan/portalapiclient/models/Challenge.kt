/*
 * Gson model of a challenge that maps PascalCase JSON keys to fields and keeps start and end dates
 * as raw strings.
 */
package com.veldevan.portalapiclient.models

import com.google.gson.annotations.SerializedName

class Challenge {
    @SerializedName("CurrencyAmount")
    var currencyAmount = 0

    /**
     * Awarded amounts are nullable, so a missing key stays null and can be told apart from an
     * award of zero, while currencyAmount defaults to 0.
     */
    @SerializedName("CurrencyAmountAwarded")
    var currencyAmountAwarded: Int? = null

    @SerializedName("EndOn")
    var endOn: String? = null

    @SerializedName("ExperiencePointAmount")
    var experiencePointAmount = 0

    @SerializedName("ExperiencePointAmountAwarded")
    var experiencePointAmountAwarded: Int? = null

    @SerializedName("Id")
    var id = 0

    @SerializedName("ImgUrl")
    var imgUrl: String? = null

    @SerializedName("PlayerDisplayName")
    var playerDisplayName: String? = null

    @SerializedName("PlayerUniqueReferenceId")
    var playerUniqueReferenceId: String? = null

    @SerializedName("ProgressStatus")
    var progressStatus: String? = null

    @SerializedName("RuleName")
    var ruleName: String? = null

    @SerializedName("StartOn")
    var startOn: String? = null

    @SerializedName("Status")
    var status = 0

    @SerializedName("StatusString")
    var statusString: String? = null

    /**
     * Numeric status values 1 to 4; nothing in this class compares status against them.
     */
    companion object {
        val STATUS_PARTICIPATING = 1
        val STATUS_AVAILABLE = 2
        val STATUS_PARTICIPATED = 3
        val STATUS_NOT_PARTICIPATED = 4
    }
}

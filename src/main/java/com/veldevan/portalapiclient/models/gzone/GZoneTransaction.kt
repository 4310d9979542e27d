/*
 * Records the experience and currency tied to a game round. Its creation time stays a string until
 * createdOnDateTime parses it, which gives null when no time is present.
 */
package com.veldevan.portalapiclient.models.gzone

import com.google.gson.annotations.SerializedName

import org.joda.time.DateTime

class GZoneTransaction {
    @SerializedName("Experience")
    var experience = 0

    @SerializedName("Round")
    var round: GZoneRound? = null

    @SerializedName("Currency")
    var currency = 0

    @SerializedName("CreatedOn")
    var createdOn: String? = null

    // region Utility

    val createdOnDateTime: DateTime?
        get() = createdOn?.let { DateTime.parse(it) }

    // endregion
}

/*
 * Describes one round of a game, read from JSON. Its creation and completion times stay strings
 * and are parsed into DateTime values only when asked for.
 */
package com.veldevan.portalapiclient.models.gzone

import com.google.gson.annotations.SerializedName

import org.joda.time.DateTime

class GZoneRound {
    @SerializedName("Game")
    var game: GZoneGame? = null

    @SerializedName("CreatedOn")
    var createdOn: String? = null

    @SerializedName("CompletedOn")
    var completedOn: String? = null

    // region Utility

    val createdOnDateTime: DateTime?
        get() = createdOn?.let { DateTime.parse(it) }

    val completedOnDateTime: DateTime?
        get() = completedOn?.let { DateTime.parse(it) }

    /**
     * Completion is judged from the raw string, so both null and empty text count as not
     * completed.
     */
    val isCompleted: Boolean
        get() = !completedOn.isNullOrEmpty()

    // endregion
}

/*
 * Gson model of a named experience band from ExperienceFrom to ExperienceTo; missing bounds stay
 * 0.
 */
package com.veldevan.portalapiclient.models.gzone

import com.google.gson.annotations.SerializedName

class GZoneExperienceLevel {
    @SerializedName("Name")
    var name: String? = null

    @SerializedName("ExperienceFrom")
    var experienceFrom: Int = 0

    @SerializedName("ExperienceTo")
    var experienceTo: Int = 0
}

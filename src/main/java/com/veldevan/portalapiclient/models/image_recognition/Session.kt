/*
 * An immutable session record whose JSON keys come from the serialized names. It holds its access
 * group as an Int id, like AccessGroup's id.
 */
package com.veldevan.portalapiclient.models.image_recognition

import com.google.gson.annotations.SerializedName

data class Session(
    @SerializedName("PublicId") val publicId: String,
    @SerializedName("AccessGroupId") val accessGroupId: Int,
    @SerializedName("CreatedOn") val createdOn: String,
    @SerializedName("CreatedBy") val createdBy: String
)

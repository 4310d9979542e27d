/*
 * Describes an account: its first name, its admin flag and its access groups.
 */
package com.veldevan.portalapiclient.models.image_recognition

import java.util.ArrayList

data class Account(
    val id: Int,
    val firstName: String,
    val isAdmin: Boolean,
    val accessGroups: ArrayList<AccessGroup>
)

/*
 * An immutable value that pairs an access group's numeric id with its name.
 */
package com.veldevan.portalapiclient.models.image_recognition

data class AccessGroup(val id: Int, val name: String)

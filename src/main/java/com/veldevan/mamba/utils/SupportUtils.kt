/*
 * Builds a one-line text of a user's registration data for support messages, and shows service
 * errors as toasts. buildUserInfoString joins labelled parts with a comma and a space; the
 * extension form calls the same function with its receiver.
 */
package com.veldevan.mamba.utils

import android.content.Context
import android.widget.Toast
import com.veldevan.portalapiclient.ServiceError
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.macif.AuthenticationData

/**
 * One line of the user's registration data for support mails (hidden first line); missing parts
 * are left out.
 */
fun buildUserInfoString(data: AuthenticationData?): String {
    // Null data gives an empty string.
    if (data == null) return ""
    val parts = mutableListOf<String>()
    data.invitationForProcessing?.let { parts.add("invitation:$it") }
    data.policyOwner?.let { owner ->
        owner.phone?.let { parts.add("phone:$it") }
        owner.email?.let { parts.add("email:$it") }
        // Address lines are joined with spaces after null and blank lines are dropped.
        owner.address?.let { a ->
            parts.add("address:" + listOfNotNull(a.line1, a.line2, a.line3, a.line4, a.line5, a.line6)
                .filter { it.isNotBlank() }.joinToString(" "))
        }
    }
    data.availableDrivers?.forEach {
        // Each driver is its own part; a driver with index 2 gives driver2: followed by title,
        // first name and name, with nulls left out.
        parts.add("driver${it.index}:${listOfNotNull(it.title, it.firstName, it.name).joinToString(" ")}")
    }
    data.availableVehicles?.forEach {
        parts.add("vehicle${it.index}:${listOfNotNull(it.make, it.model, it.registrationNumber, it.policyNumber).joinToString(" ")}")
    }
    return parts.joinToString(", ")
}

/**
 * Without its own JVM name, the extension would compile to the same static signature as the
 * function above.
 */
@JvmName("buildUserInfoStringOf")
fun AuthenticationData?.buildUserInfoString(): String = buildUserInfoString(this)

/**
 * Toasts the service's own message, else the text of its error code.
 */
fun showServiceErrorToast(context: Context, response: ServiceResponse<*>) {
    // errorMessage wins whenever it is not null; the error-code text is only the fallback.
    val msg = response.errorMessage ?: ServiceError.getErrorText(context, response.errorCode)
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
}

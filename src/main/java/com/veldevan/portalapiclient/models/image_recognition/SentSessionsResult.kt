/*
 * Wraps a list of sessions in a single value field.
 */
package com.veldevan.portalapiclient.models.image_recognition

data class SentSessionsResult(val value: List<Session>)

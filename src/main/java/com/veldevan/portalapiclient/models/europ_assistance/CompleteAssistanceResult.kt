/*
 * Data holder without Gson annotations, so any JSON keys match the property names exactly as
 * spelled.
 */
package com.veldevan.portalapiclient.models.europ_assistance

data class CompleteAssistanceResult(
    var token: String,
    var completionReportedOn: String,
    var wasAlredyCompleted: Boolean,
    var isNowCompleted: Boolean,
    var tokenAvailable: Boolean
)

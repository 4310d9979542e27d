package com.veldevan.ibeacons.model

/**
 * IncidentRecord here names Vector unqualified; the shared one in common.models is meant.
 */
typealias Vector = com.veldevan.common.models.Vector

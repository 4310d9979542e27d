/*
 * Top-level behaviour codes, four equal to EventType's values, plus a trip incident event label.
 */
package com.veldevan.mamba.utils

const val SPEEDING_BEHAVIOUR = 50
const val ACCELERATION_BEHAVIOUR = 54
const val BRAKING_BEHAVIOUR = 55
const val CORNERING_BEHAVIOUR = 56
const val DISTRACTION_BEHAVIOUR = 99

const val TRIP_INCIDENT_EVENT = "Accident Analysis - Accident Peak Above Threshold"

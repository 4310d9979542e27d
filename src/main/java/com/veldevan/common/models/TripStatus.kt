package com.veldevan.common.models

/**
 * Trip state reported by the in-car beacon.
 */
enum class TripStatus {
    IDLE, START, ACTIVE, END, TIMEOUT, UNKNOWN
}

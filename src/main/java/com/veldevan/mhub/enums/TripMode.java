package com.veldevan.mhub.enums;

/**
 * How a trip was recorded. Stored as its ordinal (ENUM_INTEGER).
 */
public enum TripMode {
    Active,
    Passive
}

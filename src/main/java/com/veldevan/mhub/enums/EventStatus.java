package com.veldevan.mhub.enums;

/**
 * Sending state of an event or trip. Stored as its ordinal (ENUM_INTEGER, default 0 = NEW), so the
 * order must stay.
 */
public enum EventStatus {
    NEW,
    PENDING,
    SENDING,
    DELIVERED,
    FAILED_TO_SEND
}

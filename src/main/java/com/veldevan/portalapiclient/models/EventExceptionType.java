/*
 * Lists seven exception kinds as plain constants, with no fields or codes attached.
 */
package com.veldevan.portalapiclient.models;

/**
 * Event exception types
 */
public enum EventExceptionType {

    SPEEDING,
    BRAKING,
    IDLE,
    ACCIDENT,
    ACCELERATION,
    TOWING,
    CORNERING
}

/*
 * Top-level constants for sBeacon messages: expected message lengths, the byte offsets of counts
 * in the trip information reply, and two-byte command arrays, most beginning with 0x10 like the
 * headers getParseType matches.
 */
package com.veldevan.ibeacons.scpBluetoothScanner.sbeacon

const val TRIP_STATUS_MESSAGE_LENGTH = 0x04

const val S_BEACON_TRIP_INFORMATION_MESSAGE_LENGTH = 0x06

/**
 * These positions are offsets into the full six-byte reply, header included, as
 * onDeviceTripInformationReceived passes it.
 */
const val S_BEACON_INCIDENT_COUNT_BYTE_POSITION = 0x04

const val S_BEACON_TRIP_COUNT_BYTE_POSITION = 0x03

const val S_BEACON_DRIVING_BEHAVIOUR_COUNT_BYTE_POSITION = 0x05

val S_BEACON_COMMAND_RESET_SYNC = byteArrayOf(0x10.toByte(), 0x07.toByte())

val S_BEACON_COMMAND_READ_INCIDENTS = byteArrayOf(0x10.toByte(), 0x06.toByte())

const val S_BEACON_BYTE_SIZE = 26

const val MIN_HEADER_LENGTH = 2

val S_BEACON_COMMAND_INCREASE_INCIDENTS = byteArrayOf(0x10.toByte(), 0x08.toByte())

val S_BEACON_COMMAND_CLEAR_BONDING = byteArrayOf(0xEE.toByte(), 0x00.toByte())

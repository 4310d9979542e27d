// Stand-in for the BLESSED BLE library (com.welie.blessed), which no registry here serves.
// Written from its callers (ibeacons/scpBluetoothScanner, dfu).
package com.welie.blessed;

/** Status of a GATT operation (ATT error codes and the Android stack's own). */
public enum GattStatus {
    SUCCESS(0x00),
    READ_NOT_PERMITTED(0x02),
    WRITE_NOT_PERMITTED(0x03),
    INSUFFICIENT_AUTHENTICATION(0x05),
    REQUEST_NOT_SUPPORTED(0x06),
    INVALID_OFFSET(0x07),
    INVALID_ATTRIBUTE_VALUE_LENGTH(0x0D),
    INSUFFICIENT_ENCRYPTION(0x0F),
    /** Generic stack error (133). */
    ERROR(0x85),
    /** The operation could not be started. */
    FAILURE(0x101),
    UNKNOWN_STATUS(-1);

    public final int value;

    GattStatus(int value) {
        this.value = value;
    }

    public static GattStatus fromValue(int value) {
        for (GattStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return UNKNOWN_STATUS;
    }
}

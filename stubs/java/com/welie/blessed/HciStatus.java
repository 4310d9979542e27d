// Stand-in for the BLESSED BLE library (com.welie.blessed), which no registry here serves.
// Written from its callers (ibeacons/scpBluetoothScanner, dfu).
package com.welie.blessed;

/** Status of a connection change (Bluetooth HCI error codes and the Android stack's own). */
public enum HciStatus {
    SUCCESS(0x00),
    AUTHENTICATION_FAILURE(0x05),
    CONNECTION_TIMEOUT(0x08),
    REMOTE_USER_TERMINATED_CONNECTION(0x13),
    CONNECTION_TERMINATED_BY_LOCAL_HOST(0x16),
    CONNECTION_FAILED_ESTABLISHMENT(0x3E),
    /** Generic stack error (133). */
    ERROR(0x85),
    UNKNOWN_STATUS(-1);

    public final int value;

    HciStatus(int value) {
        this.value = value;
    }

    public static HciStatus fromValue(int value) {
        for (HciStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return UNKNOWN_STATUS;
    }
}

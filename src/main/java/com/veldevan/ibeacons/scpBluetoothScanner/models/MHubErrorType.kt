/*
 * Lists the failure kinds an MHubError carries, covering scans, connections and missing
 * identifiers.
 */
package com.veldevan.ibeacons.scpBluetoothScanner.models

enum class MHubErrorType {
    SCAN_FAILED,
    SCAN_STOPPED,
    MANUAL_CONNECTION_FAILED,
    MHUB_CONNECTION_LOST,
    MISSING_UNIT_ID,
    MISSING_MPROFILER_ID,
    DISCONNECTED
}

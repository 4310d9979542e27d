/*
 * Kinds of diagnostics row; the adapter draws Header as a title and every other value as a check
 * row.
 */
package com.veldevan.mamba.com.scope.mamba.diagnostics.views

enum class DiagnosticItemType {
    LocationSensor,
    LocationPermission,
    BluetoothSensor,
    BeaconPaired,
    BeaconBattery,
    BeaconAddress,
    BatteryOptimisation,
    PinApp,
    InternetConnection,
    UnsentTrips,
    Header
}

/*
 * Callbacks reporting pairing and unpairing success and remote list changes.
 */
package com.veldevan.ibeacons;

public interface BLEDeviceManagerListener {
    void pairingFinished(boolean success);
    void unpairingFinished(boolean success);
    void remoteListUpdated();
}

package com.veldevan.ibeacons.scpBluetoothScanner.common

import androidx.lifecycle.MutableLiveData
import com.veldevan.ibeacons.scpBluetoothScanner.models.MHubError
import com.veldevan.ibeacons.scpBluetoothScanner.models.MHubProcess
import java.util.ArrayList

/**
 * LiveData that notifies any changes on local MHubs
 * - Register a new MHub
 * - Remove MHub from list
 * */
val localMhubsChangedLiveData = MutableLiveData<ArrayList<MHubProcess>>()

/**
 * LiveData that notifies any error to be handled - SCPBluetoothScannerError
 * */
val scpBluetoothScannerErrorLiveData = MutableLiveData<MHubError>()

/**
 * Void carries no data, so this is a bare signal and observers always receive null.
 */
val mandatoryFirmwareUpgradeStarted = MutableLiveData<Void>()

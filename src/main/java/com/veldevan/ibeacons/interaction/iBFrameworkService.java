/*
 * Runs as a bound service whose Messenger receives commands from clients and routes them to one of
 * three beacon or Bluetooth managers. IncomingHandler picks the command from msg.what and the
 * target manager from msg.arg2. It creates each manager lazily and keeps it in a field for later
 * messages. Commands that start reporting wrap msg.replyTo in an SDHelper, so the manager's
 * results go back to the sending client through that helper's notify methods. Checking modes
 * arrive as ints in arg1 and are turned into enum values by getCheckingModeFromInt.
 */
package com.veldevan.ibeacons.interaction;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.veldevan.common.SharedConstants;
import com.veldevan.ibeacons.BluetoothDeviceManager;
import com.veldevan.ibeacons.SCPBeaconManager;
import com.veldevan.ibeacons.scpBluetoothScanner.SCPBluetoothScannerManager;
import com.veldevan.ibeacons.scpBluetoothScanner.SCPBluetoothScannerService;

import timber.log.Timber;

public class iBFrameworkService extends Service {

    /**
     * Null until the first message that targets this manager; every branch fetches it with
     * getInstance before using it.
     */
    private SCPBeaconManager mSCPBeaconManager;
    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler());
    /**
     * Created by createInstance with whichever helper the first message supplies; later start
     * commands swap in a new helper with setSmartDriveHelper.
     */
    private SCPBluetoothScannerManager scpBluetoothScannerManager;
    private BluetoothDeviceManager mBluetoothDeviceManager;

    /**
     * Handler of incoming messages from clients.
     * arg2 selects the target: 1 = iBeacon manager, 2 = bluetooth device manager,
     * 3 = iBeacon with bluetooth scanner.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            // arg2 is read once for all commands; a value matching none of the targets makes the
            // command do nothing.
            int startType = msg.arg2;
            switch (msg.what) {
                // start
                case SharedConstants.MSG_START_BEACONS_DISCOVERING:
                    if(startType == SharedConstants.SCP_BEACON_MANAGER) {
                        if(mSCPBeaconManager == null)
                            mSCPBeaconManager =
                                    SCPBeaconManager.getInstance(getApplicationContext());
                        // Each start builds a new SDHelper around msg.replyTo, so the latest
                        // sender receives the reports. Without a replyTo in the message, the
                        // helper has no client Messenger to send to.
                        mSCPBeaconManager.start(new SDHelper(msg.replyTo),
                                getCheckingModeFromInt(msg.arg1));
                    } else if (startType == SharedConstants.BLUETOOTH_DEVICE_MANAGER) {
                        if (mBluetoothDeviceManager == null) {
                            mBluetoothDeviceManager = BluetoothDeviceManager.getInstance(getApplicationContext());
                        }
                        mBluetoothDeviceManager.start(new SDHelper(msg.replyTo));
                        Timber.d("Start Discovery");
                    }  else if(startType == SharedConstants.SCP_BLUETOOTH_MANAGER) {
                        if(scpBluetoothScannerManager == null)
                            scpBluetoothScannerManager = SCPBluetoothScannerManager.createInstance(new SDHelper(msg.replyTo),getApplicationContext());
                        // Called even right after createInstance, so an already existing manager
                        // also switches its reports to this sender.
                        scpBluetoothScannerManager.setSmartDriveHelper(new SDHelper(msg.replyTo));
                        scpBluetoothScannerManager.getSBeaconManager().start();
                    }
                    break;
                // stop
                case SharedConstants.MSG_STOP_BEACONS_DISCOVERING: {
                    if(startType == SharedConstants.SCP_BEACON_MANAGER) {
                        // A stop sent before any start still creates the manager through
                        // getInstance before stopping it.
                        if(mSCPBeaconManager == null)
                            mSCPBeaconManager =
                                    SCPBeaconManager.getInstance(getApplicationContext());
                        mSCPBeaconManager.stop();
                    } else if (startType == SharedConstants.BLUETOOTH_DEVICE_MANAGER) {
                        if(mBluetoothDeviceManager == null)
                            mBluetoothDeviceManager =
                                    BluetoothDeviceManager.getInstance(getApplicationContext());
                        mBluetoothDeviceManager.stop();
                        Timber.d("Stop Discovery");
                    }  else if(startType == SharedConstants.SCP_BLUETOOTH_MANAGER) {
                        if(scpBluetoothScannerManager == null)
                            scpBluetoothScannerManager = SCPBluetoothScannerManager.createInstance(new SDHelper(msg.replyTo),getApplicationContext());
                        scpBluetoothScannerManager.getSBeaconManager().stop();
                    }

                    break;
                }
                // close
                case SharedConstants.MSG_CLOSE_BEACONS_MANAGER: {
                    // Only the first two targets have a close branch; other arg2 values do nothing
                    // for this command.
                    if(startType == SharedConstants.SCP_BEACON_MANAGER) {
                        if(mSCPBeaconManager == null)
                            mSCPBeaconManager =
                                    SCPBeaconManager.getInstance(getApplicationContext());
                        mSCPBeaconManager.close();
                    } else if (startType == SharedConstants.BLUETOOTH_DEVICE_MANAGER) {
                        if(mBluetoothDeviceManager == null)
                            mBluetoothDeviceManager =
                                    BluetoothDeviceManager.getInstance(getApplicationContext());
                        mBluetoothDeviceManager.onClose();
                        Timber.d("Close Beacon Manager");
                    }
                    break;
                }
                // set beacon checking mode
                case SharedConstants.MSG_SET_BEACONS_CHECKING_MODE: {
                    if(startType == SharedConstants.SCP_BEACON_MANAGER) {
                        if(mSCPBeaconManager == null)
                            mSCPBeaconManager =
                                    SCPBeaconManager.getInstance(getApplicationContext());
                        // arg1 is decoded the same way as for the start command.
                        mSCPBeaconManager.setCheckingMode(getCheckingModeFromInt(msg.arg1));
                    }
                    break;
                }
                // send updates for all beacons in range
                case SharedConstants.MSG_RESEND_STATUS_OF_ALL_IN_RANGE_BEACONS: {
                    if(startType == SharedConstants.SCP_BEACON_MANAGER) {
                        if(mSCPBeaconManager == null)
                            mSCPBeaconManager =
                                    SCPBeaconManager.getInstance(getApplicationContext());
                        mSCPBeaconManager.sendUpdatesForAllInRangeBeacons();
                    }
                    break;
                }
                // start the scanner service and report the current car status
                case 6: {
                    // Sets this sender's helper before starting the scanner service. The following
                    // request for the current car status is therefore reported to the client that
                    // asked.
                    if(startType == SharedConstants.SCP_BLUETOOTH_MANAGER) {
                        if (scpBluetoothScannerManager == null)
                            scpBluetoothScannerManager = SCPBluetoothScannerManager.createInstance(new SDHelper(msg.replyTo),getApplicationContext());
                        scpBluetoothScannerManager.setSmartDriveHelper(new SDHelper(msg.replyTo));
                        SCPBluetoothScannerService.Companion.startSCPBluetoothScannerService(getApplicationContext());
                        scpBluetoothScannerManager.getSBeaconManager().notifyCurrentMyCarStatus();
                    }
                    break;
                }
                // stop the scanner service
                case 7: {
                    if(startType == SharedConstants.SCP_BLUETOOTH_MANAGER) {
                        // Here the helper is built from the application context, so it binds its
                        // own service connection rather than replying to msg.replyTo. The scanner
                        // service is stopped whether or not the manager existed before.
                        if (scpBluetoothScannerManager == null)
                            scpBluetoothScannerManager = SCPBluetoothScannerManager.createInstance(new SDHelper(getApplicationContext()),getApplicationContext());
                        SCPBluetoothScannerService.Companion.stopSCPBluetoothScannerService(getApplicationContext());
                    }
                    break;
                }
                default:
                    // Unknown what codes go to the default Handler behaviour.
                    super.handleMessage(msg);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Timber.i("onBind");
        // All clients share this one Messenger; replies reach a client only through the replyTo it
        // puts in its own messages.
        return mMessenger.getBinder();
    }


    // 1 = currently active, 2 = active today
    private SCPBeaconManager.CheckingMode getCheckingModeFromInt(int mode) {
        // Inverse of SDHelper.getCheckingModeInt: any int other than the two constants falls back
        // to CURRENTLY_ACTIVE.
        switch (mode) {
            case SharedConstants.CHECKING_MODE_CURRENTLY_ACTIVE:
                return SCPBeaconManager.CheckingMode.CURRENTLY_ACTIVE;
            case SharedConstants.CHECKING_MODE_TODAY_ACTIVE:
                return SCPBeaconManager.CheckingMode.TODAY_ACTIVE;
            default:
                return SCPBeaconManager.CheckingMode.CURRENTLY_ACTIVE;
        }
    }

}

/*
 * Keeps one shared manager that tracks whether any of the user's stored beacons is reachable over
 * classic Bluetooth and reports each change to SDHelper and IBFHelper. The beacon list comes from
 * CCHelper, is merged into IBDatabaseHelper and is cached in mLocallyPairedDevices, which every
 * receiver and callback reads and changes. Reachability comes from three sources: discovery rounds
 * that restart themselves while shouldDiscover is set, ACL connect and disconnect broadcasts, and
 * a timed check of headset-profile connections. Pairing and unpairing go to the remote service
 * first and touch the database and the cached list only on success. SDHelper notifications start
 * only after start supplies a helper, and onClose unregisters both receivers.
 */
package com.veldevan.ibeacons;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.veldevan.ibeacons.api.ServiceCallback;
import com.veldevan.ibeacons.api.ServiceResponse;
import com.veldevan.ibeacons.db.IBDatabaseHelper;
import com.veldevan.ibeacons.interaction.CCHelper;
import com.veldevan.ibeacons.interaction.SDHelper;
import com.veldevan.ibeacons.model.ScpBeacon;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class BluetoothDeviceManager {
    private static final String TAG   = BluetoothDeviceManager.class.getSimpleName();
    /**
     * Sixty seconds between periodic connected-device checks; it does not bound how long a
     * discovery round lasts.
     */
    private static final long SCAN_PERIOD = 60 * 1000;
    /**
     * Read when discovery finishes and when the adapter turns on, to decide whether to start a new
     * round; stop clears it so the cycle ends.
     */
    private boolean shouldDiscover = true;

    /**
     * Replaced by an empty list at each DISCOVERY_STARTED, filled with matched beacons on
     * ACTION_FOUND, and read at DISCOVERY_FINISHED to spot beacons that were not seen in that
     * round.
     */
    private ArrayList<BluetoothDevice> lastRangingResult;
    private BluetoothAdapter mBluetoothAdapter;
    private Context mContext;
    private SDHelper mSDHelper;
    private IBDatabaseHelper mDatabaseHelper;
    private BluetoothBroadcastReceiver mReceiver;
    private BluetoothStateBroadcastReceiver mBluetoothBroadcastReceiver;
    private Handler mHandler;
    private BLEDeviceManagerListener mListener;
    private CCHelper mCCHelper;

    /**
     * Stays null until the first successful updateBeaconList callback or a call to
     * getLocallyPairedDevices; while it is null, the receivers and the connected check skip all
     * beacon work.
     */
    private ArrayList<ScpBeacon> mLocallyPairedDevices;

    private static BluetoothDeviceManager mInstance;

    /**
     * Registers both receivers and starts discovery as soon as the object is built, so these stay
     * active until onClose runs. The Handler has no looper argument, so it uses the looper of the
     * constructing thread.
     */
    BluetoothDeviceManager(Context context) {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mContext = context;
        mDatabaseHelper = IBDatabaseHelper.getHelper(mContext);
        mHandler = new Handler();
        mCCHelper = new CCHelper(mContext);
        mCCHelper.bindCCFramework();

        mReceiver = new BluetoothBroadcastReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        mContext.registerReceiver(mReceiver, filter);

        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mBluetoothBroadcastReceiver = new BluetoothStateBroadcastReceiver();
        mContext.registerReceiver(mBluetoothBroadcastReceiver, intentFilter);

        // Asynchronous: the beacon list is filled later by the callback, so events that arrive
        // earlier see a null list and are ignored.
        updateBeaconList();
        periodicConnectedDevicesCheck(true);
        // Cancelling any running round first means discovery always starts a fresh round here, and
        // DISCOVERY_STARTED resets lastRangingResult.
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        mBluetoothAdapter.startDiscovery();
    }

    /**
     * Get singleton instance of BluetoothDeviceManager.
     * @param context Context for initializing
     * @return Existing or newly created instance of BluetoothDeviceManager.
     */
    public static synchronized BluetoothDeviceManager getInstance(Context context) {
        // The instance keeps the application context, so its registered receivers are not tied to
        // the lifetime of the Activity or Service that asked for it.
        if (mInstance == null)
            mInstance = new BluetoothDeviceManager(context.getApplicationContext());
        return mInstance;
    }

    public void setListener(BLEDeviceManagerListener listener) {
        mListener = listener;
    }

    /**
     * Until this supplies an SDHelper, detection events still update the database but skip every
     * SDHelper call. Discovery is started only if idle, so calling this again does not cut a
     * running round short.
     */
    public void start(SDHelper sdHelper) {
        shouldDiscover = true;
        mSDHelper = sdHelper;
        if (!mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.startDiscovery();
        }
    }

    /**
     * Clearing the flag first stops DISCOVERY_FINISHED from starting a new round after the cancel.
     * The timed connected-device check keeps running.
     */
    public void stop() {
        shouldDiscover = false;
        mBluetoothAdapter.cancelDiscovery();
    }

    /**
     * Afterwards no Bluetooth broadcast reaches this object, so beacon states are no longer
     * updated by events.
     */
    public void onClose() {
        mCCHelper.unbindCCFramework();
        if (mCCHelper != null) mCCHelper.unbindCCFramework();
        mContext.unregisterReceiver(mBluetoothBroadcastReceiver);
        mContext.unregisterReceiver(mReceiver);
    }

    /**
     * The first call only schedules; each later call checks and then reschedules. Timeline: check
     * at 5 s, then 65 s, 125 s and so on, for as long as the handler's looper runs.
     */
    private void periodicConnectedDevicesCheck(boolean firstTime) {
        long delay;
        if (firstTime) {
            delay = 5*1000;
        } else {
            checkConnectedDevices(true);
            delay = SCAN_PERIOD;
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                periodicConnectedDevicesCheck(false);
            }
        }, delay);
    }

    /**
     * The result arrives later through the profile proxy listener. A periodic check reports status
     * through notifyCurrentMyCarStatus, while a non-periodic check sends detected or not-detected
     * events and also notifies IBFHelper.
     */
    private void checkConnectedDevices(final boolean periodic) {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            final BluetoothAdapter adapter = manager.getAdapter();
            adapter.getProfileProxy(mContext, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceDisconnected(int profile) {
                }

                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    List<BluetoothDevice> devices = proxy.getConnectedDevices();
                    Log.i(TAG, "__devices__");
                    if (mLocallyPairedDevices != null) {
                        for (ScpBeacon beacon: mLocallyPairedDevices) {
                            boolean beaconConnected = false;
                            // The in-range state is read before any updateBeacon call in this
                            // pass, so a loss can be compared with the state the beacon had going
                            // in.
                            boolean previousState = beacon.isInRange();
                            for (BluetoothDevice d: devices) {
                                // MAC addresses are compared without regard to case, because
                                // stored addresses and adapter addresses may differ in case.
                                if (d.getAddress().equalsIgnoreCase(beacon.macAddress)) {
                                    beaconConnected = true;
                                    Timber.i(beacon.name + " was already connected");
                                    mDatabaseHelper.updateBeacon(beacon);
                                    if (mSDHelper != null) {
                                        if (periodic) {
                                            mSDHelper.notifyCurrentMyCarStatus(true, beacon.subscriptionUnitSerialNumber);
                                        } else {
                                            mSDHelper.notifyMyCarDetected(beacon.subscriptionUnitSerialNumber);
                                            IBFHelper.INSTANCE.notifyMyCarFound(mContext);
                                        }
                                    }
                                }
                            }
                            // A beacon is reported lost only if it was in range before and is not
                            // among the connected headset devices; a beacon that was already out
                            // of range causes no event.
                            if (!beaconConnected && previousState) {
                                mDatabaseHelper.updateBeacon(beacon);
                                Timber.i(beacon.name + " is no longer connected");
                                if (mSDHelper != null) {
                                    if (periodic) {
                                        mSDHelper.notifyCurrentMyCarStatus(false, beacon.subscriptionUnitSerialNumber);
                                    } else {
                                        mSDHelper.notifyMyCarNotDetected();
                                        IBFHelper.INSTANCE.notifyMyCarLost(mContext);
                                    }
                                }
                            }
                        }
                    }
                    // Each check opens its own proxy, so it is closed once the results have been
                    // read.
                    adapter.closeProfileProxy(profile, proxy);
                }
            }, BluetoothProfile.HEADSET);
        }
    }

    /**
     * On success the remote list updates existing rows and inserts missing ones, and then the
     * cache is reloaded from the database, not taken from the remote list. This replaces the list
     * object, so beacon instances held from before are no longer in the cache. On failure nothing
     * changes and the listener is not called.
     */
    public void updateBeaconList() {
        mCCHelper.getBeacons(new ServiceCallback<ServiceResponse<List<ScpBeacon>>>() {
            @Override
            public void onResult(ServiceResponse<List<ScpBeacon>> result) {
                if (result.isSuccessful()) {
                    final ArrayList<ScpBeacon> remoteBeacons = (ArrayList) result.getResult();
                    mDatabaseHelper.updateExistingBeacons(remoteBeacons);
                    mDatabaseHelper.addMissingRemoteBeacons(remoteBeacons, true);

                    mLocallyPairedDevices = (ArrayList) mDatabaseHelper.getAllBeacons();

                    if (mListener != null) {
                        mListener.remoteListUpdated();
                    }
                }
            }
        });
    }

    /**
     * Returns the bonded devices whose address matches no stored beacon, ignoring case. Example:
     * bonded AA:01 and BB:02, stored aa:01 gives only BB:02. It reads mLocallyPairedDevices
     * directly, so the cache must already be loaded.
     */
    public List<BluetoothDevice> getGloballyPairedDevices() {
        List<BluetoothDevice> globallyPairedDevices = new ArrayList<>();
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice d: pairedDevices) {
            boolean notStoredLocally = true;
            for (ScpBeacon b: mLocallyPairedDevices) {
                if (d.getAddress().equalsIgnoreCase(b.macAddress)) {
                    notStoredLocally = false;
                }
            }
            if (notStoredLocally) {
                globallyPairedDevices.add(d);
            }
        }
        return globallyPairedDevices;
    }

    /**
     * Loads from the database only the first time; after that it returns the live cached list
     * itself, so changes a caller makes also change this manager's state.
     */
    public List<ScpBeacon> getLocallyPairedDevices() {
        if (mLocallyPairedDevices == null) {
            mLocallyPairedDevices = (ArrayList) mDatabaseHelper.getAllBeacons();
        }
        return mLocallyPairedDevices;
    }

    /**
     * The beacon id is built from the MAC, so AA:BB:CC:DD:EE:FF becomes AA-BB-CC-DD-EE-FF, with
     * major and minor ids of zero. The beacon is saved locally and cached only after the remote
     * save succeeds. A subscriptionId of zero skips assigning the recording beacon.
     */
    public void pairDevice(final BluetoothDevice device, final int subscriptionId) {
        final ScpBeacon beacon = new ScpBeacon();
        beacon.name = device.getName();
        beacon.macAddress = device.getAddress();
        beacon.UUId = device.getAddress().replace(":", "-");
        beacon.minorId = 0;
        beacon.majorId = 0;
        beacon.lastTimeUpdated = System.currentTimeMillis();
        mCCHelper.saveBeacon(beacon, new ServiceCallback<ServiceResponse<Void>>() {
            @Override
            public void onResult(ServiceResponse<Void> result) {
                if (result.isSuccessful()) {
                    mDatabaseHelper.saveBeacon(beacon, null);
                    mLocallyPairedDevices.add(beacon);
                    Timber.i("successfully paired");
                    if (subscriptionId != 0) {
                        mCCHelper.setRecordingBeacon(subscriptionId, beacon, null);
                    }
                    if (mListener != null) {
                        mListener.pairingFinished(true);
                    }
                    // A non-periodic check right away reports a new beacon that is already
                    // connected as detected, and does not wait for the next timed check.
                    checkConnectedDevices(false);
                    updateBeaconList();
                } else {
                    Timber.e("pairing failed");
                    if (mListener != null) {
                        mListener.pairingFinished(false);
                    }
                }
            }
        });
    }

    /**
     * The recording-beacon removal runs first, but its result is not checked; only the success of
     * removeBeacon decides whether local state changes. List.remove matches by equals, so the
     * cache loses the entry only if device equals one of its items.
     */
    public void unpairDevice(final ScpBeacon device) {
        mCCHelper.removeRecordingBeacon(device.subscriptionId, device, new ServiceCallback<ServiceResponse<Void>>() {
            @Override
            public void onResult(ServiceResponse<Void> result) {
                mCCHelper.removeBeacon(device, new ServiceCallback<ServiceResponse<Void>>() {
                    @Override
                    public void onResult(ServiceResponse<Void> result) {
                        if (result.isSuccessful()) {
                            Timber.i("successfully removed");
                            mLocallyPairedDevices.remove(device);
                            // A beacon that was in range is reported lost before its record is
                            // deleted, so SDHelper is not left showing a car that no longer
                            // exists.
                            if (device.isInRange()) {
                                if (mSDHelper != null) {
                                    mSDHelper.notifyMyCarNotDetected();
                                    IBFHelper.INSTANCE.notifyMyCarLost(mContext);
                                }
                            }
                            mDatabaseHelper.deleteBeacon(device);
                            if (mListener != null) {
                                mListener.unpairingFinished(true);
                            }
                        } else {
                            Timber.e("removing failed");
                            if (mListener != null) {
                                mListener.unpairingFinished(false);
                            }
                        }
                    }
                });
            }
        });

    }

    /**
     * Runs on each registered discovery, bond and ACL broadcast. Each handler updates at most the
     * first stored beacon whose MAC matches and then returns.
     */
    private class BluetoothBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String info = device.getName() + " - " + device.getAddress();
                if (mLocallyPairedDevices != null) {
                    for (ScpBeacon beacon: mLocallyPairedDevices) {
                        if (device.getAddress().equalsIgnoreCase(beacon.macAddress)) {
                            Timber.d("Paired device discovered:" + info);
                            if (!beacon.isInRange()) {
                                beacon.batteryVoltage = 1;  // 1 marks a beacon found by discovery rather than by a connection
                            }
                            beacon.lastTimeUpdated = System.currentTimeMillis();
                            mDatabaseHelper.updateBeacon(beacon);
                            // Recording the match lets DISCOVERY_FINISHED tell that this beacon
                            // was seen in the current round.
                            lastRangingResult.add(device);
                            if (mSDHelper != null) {
                                mSDHelper.notifyMyCarDetected(beacon.subscriptionUnitSerialNumber);
                                IBFHelper.INSTANCE.notifyMyCarFound(mContext);
                            }
                            return;
                        }
                    }
                }
            } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String info = device.getName() + " - " + device.getAddress();
                Timber.d("connection state changed: " + info);
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String info = device.getName() + " - " + device.getAddress();
                Timber.d("bound state changed: " + info);
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                // A connection sets the marker to 0 even if discovery found the beacon first, so
                // DISCOVERY_FINISHED no longer treats it as seen only by discovery.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String info = device.getName() + " - " + device.getAddress();
                if (mLocallyPairedDevices != null) {
                    for (ScpBeacon beacon: mLocallyPairedDevices) {
                        if (device.getAddress().equalsIgnoreCase(beacon.macAddress)) {
                            Timber.d("Connected to Paired device:" + info + " serial: " + beacon.subscriptionUnitSerialNumber);
                            beacon.batteryVoltage = 0;  // 0 marks a beacon seen through a connection
                            beacon.lastTimeUpdated = System.currentTimeMillis();
                            mDatabaseHelper.updateBeacon(beacon);
                            if (mSDHelper != null) {
                                mSDHelper.notifyMyCarDetected(beacon.subscriptionUnitSerialNumber);
                                IBFHelper.INSTANCE.notifyMyCarFound(mContext);
                            }
                            return;
                        }
                    }
                }

                Timber.d("acl connected state connected: " + info);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // Resetting the marker to 0 stops DISCOVERY_FINISHED from reporting the same
                // beacon lost a second time.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String info = device.getName() + " - " + device.getAddress();
                if (mLocallyPairedDevices != null) {
                    for (ScpBeacon beacon: mLocallyPairedDevices) {
                        if (device.getAddress().equalsIgnoreCase(beacon.macAddress)) {
                            Log.i(TAG, "Disconected from Paired device:" + info);
                            beacon.lastTimeUpdated = System.currentTimeMillis();
                            beacon.batteryVoltage = 0;
                            mDatabaseHelper.updateBeacon(beacon);
                            if (mSDHelper != null) {
                                mSDHelper.notifyMyCarNotDetected();
                                IBFHelper.INSTANCE.notifyMyCarLost(mContext);
                            }
                            return;
                        }
                    }
                }
                Timber.d("acl connected state disconnected: " + info);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Only in-range beacons with marker 1, meaning found by discovery, are checked
                // against this round's results. Beacons seen through a connection (marker 0) are
                // left to the ACL disconnect and the headset check.
                if (mLocallyPairedDevices != null) {
                    for (ScpBeacon beacon: mLocallyPairedDevices) {
                        if (beacon.isInRange() && beacon.batteryVoltage == 1) {
                            boolean missing = true;
                            for (BluetoothDevice device : lastRangingResult) {
                                if (beacon.macAddress.equalsIgnoreCase(device.getAddress())) {
                                    missing = false;
                                }
                            }
                            if (missing) {
                                beacon.batteryVoltage = 0;
                                mDatabaseHelper.updateBeacon(beacon);
                                if (mSDHelper != null) {
                                    mSDHelper.notifyMyCarNotDetected();
                                    IBFHelper.INSTANCE.notifyMyCarLost(mContext);
                                }
                                Timber.d("device disappeared");
                            }
                        }
                    }
                }
                Timber.d("discovery finished");
                // Starting the next round here keeps discovery running as a continuous cycle until
                // stop clears the flag.
                if (shouldDiscover) {
                    mBluetoothAdapter.startDiscovery();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                Timber.d("discovery started");
                lastRangingResult = new ArrayList<>();
            }
        }
    }

    /**
     * Watches the adapter's power state so discovery and beacon states follow Bluetooth being
     * switched off and on.
     */
    private class BluetoothStateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action!= null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    // With the radio off no beacon can be reached, so every cached beacon is
                    // written back and a loss is reported. IBFHelper is notified even when no
                    // SDHelper has been set.
                    case  BluetoothAdapter.STATE_OFF:
                        Timber.d("Bluetooth off");
                        mBluetoothAdapter.cancelDiscovery();
                        if (mLocallyPairedDevices != null) {
                            for (ScpBeacon beacon: mLocallyPairedDevices) {
                                mDatabaseHelper.updateBeacon(beacon);
                            }
                        }
                        if (mSDHelper != null) {
                            mSDHelper.notifyMyCarNotDetected();
                        }
                        IBFHelper.INSTANCE.notifyMyCarLost(mContext);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Timber.d("Turning Bluetooth off...");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Timber.d("Bluetooth on");
                        // Discovery does not carry over an adapter power cycle, so a new round is
                        // started here if discovery is still wanted.
                        if (shouldDiscover) mBluetoothAdapter.startDiscovery();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Timber.d("Turning Bluetooth on...");
                        break;
                }
            }
        }
    }
}

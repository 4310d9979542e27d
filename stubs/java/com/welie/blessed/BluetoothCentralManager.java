// Stand-in for the BLESSED BLE library (com.welie.blessed), which no registry here serves.
// Written from its callers (ibeacons/scpBluetoothScanner).
package com.welie.blessed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BLE central over Android's BluetoothManager / BluetoothLeScanner / BluetoothGatt: scans,
 * connects peripherals, answers PIN pairing requests with a preset PIN, and reports adapter,
 * connection and bond changes. One BluetoothPeripheral object per address. All callbacks run on
 * the Handler given to the constructor.
 */
public class BluetoothCentralManager {

    /** How long the classic discovery of {@link #startPairingPopupHack()} runs, in ms. */
    private static final long PAIRING_POPUP_DISCOVERY_MS = 1000L;

    private final Context context;
    private final BluetoothCentralManagerCallback callback;
    private final Handler handler;
    private final BluetoothAdapter adapter;

    private final Map<String, BluetoothPeripheral> peripherals = new HashMap<>();
    private final Map<String, String> pinCodes = new HashMap<>();
    private volatile boolean scanning;
    private BluetoothLeScanner activeScanner;

    private final BluetoothPeripheral.ConnectionListener connectionListener = new BluetoothPeripheral.ConnectionListener() {
        @Override
        public void connected(BluetoothPeripheral peripheral) {
            handler.post(() -> callback.onConnectedPeripheral(peripheral));
        }

        @Override
        public void connectionFailed(BluetoothPeripheral peripheral, HciStatus status) {
            handler.post(() -> callback.onConnectionFailed(peripheral, status));
        }

        @Override
        public void disconnected(BluetoothPeripheral peripheral, HciStatus status) {
            handler.post(() -> callback.onDisconnectedPeripheral(peripheral, status));
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            scanning = false;
            handler.post(() -> callback.onScanFailed(ScanFailure.fromValue(errorCode)));
        }
    };

    private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
                // The scanner goes away with the adapter.
                scanning = false;
                activeScanner = null;
            }
            if (state == BluetoothAdapter.STATE_OFF) {
                for (BluetoothPeripheral peripheral : allPeripherals()) {
                    peripheral.onAdapterOff();
                }
            }
            handler.post(() -> callback.onBluetoothAdapterStateChanged(state));
        }
    };

    private final BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            BluetoothPeripheral peripheral;
            synchronized (peripherals) {
                peripheral = peripherals.get(device.getAddress());
            }
            if (peripheral != null) {
                peripheral.onBondStateChanged(
                        intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR),
                        intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR));
            }
        }
    };

    private final BroadcastReceiver pairingRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            String pin;
            synchronized (pinCodes) {
                pin = pinCodes.get(device.getAddress());
            }
            int variant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
            if (pin == null || variant != BluetoothDevice.PAIRING_VARIANT_PIN) {
                return;
            }
            try {
                device.setPin(pin.getBytes(StandardCharsets.US_ASCII));
            } catch (SecurityException e) {
                return;
            }
            // The PIN is answered: the system need not ask the user.
            if (isOrderedBroadcast()) {
                abortBroadcast();
            }
        }
    };

    public BluetoothCentralManager(Context context, BluetoothCentralManagerCallback callback, Handler handler) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.callback = callback;
        this.handler = handler;
        BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = manager != null ? manager.getAdapter() : null;

        ContextCompat.registerReceiver(this.context, adapterStateReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED);
        ContextCompat.registerReceiver(this.context, bondStateReceiver,
                new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED);
        IntentFilter pairingFilter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        pairingFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY - 1);
        ContextCompat.registerReceiver(this.context, pairingRequestReceiver, pairingFilter, ContextCompat.RECEIVER_EXPORTED);
    }

    /** Scans for all BLE devices; each result goes to onDiscoveredPeripheral. */
    public void scanForPeripherals() {
        if (scanning) {
            return;
        }
        BluetoothLeScanner scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            handler.post(() -> callback.onScanFailed(ScanFailure.BLUETOOTH_OFF));
            return;
        }
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        try {
            scanner.startScan(null, settings, scanCallback);
        } catch (SecurityException e) {
            handler.post(() -> callback.onScanFailed(ScanFailure.APPLICATION_REGISTRATION_FAILED));
            return;
        }
        activeScanner = scanner;
        scanning = true;
    }

    public void stopScan() {
        BluetoothLeScanner scanner = activeScanner;
        activeScanner = null;
        if (scanning && scanner != null && adapter != null && adapter.isEnabled()) {
            try {
                scanner.stopScan(scanCallback);
            } catch (SecurityException | IllegalStateException ignored) {
                // Nothing left to stop.
            }
        }
        scanning = false;
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Android shows a pairing request as a dialog (not just a notification) when a classic
     * discovery ran lately, so this runs a short one.
     */
    public void startPairingPopupHack() {
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        try {
            if (adapter.startDiscovery()) {
                handler.postDelayed(() -> {
                    try {
                        adapter.cancelDiscovery();
                    } catch (SecurityException ignored) {
                        // Permission withdrawn meanwhile.
                    }
                }, PAIRING_POPUP_DISCOVERY_MS);
            }
        } catch (SecurityException ignored) {
            // No scan permission: no popup help.
        }
    }

    /** Connects now (the device must be in range). */
    public void connectPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralCallback peripheralCallback) {
        remember(peripheral);
        peripheral.connect(false, peripheralCallback);
    }

    /** Connects whenever the device comes in range. */
    public void autoConnectPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralCallback peripheralCallback) {
        remember(peripheral);
        peripheral.connect(true, peripheralCallback);
    }

    public void cancelConnection(BluetoothPeripheral peripheral) {
        peripheral.cancelConnection();
    }

    public List<BluetoothPeripheral> getConnectedPeripherals() {
        List<BluetoothPeripheral> connected = new ArrayList<>();
        for (BluetoothPeripheral peripheral : allPeripherals()) {
            if (peripheral.getState() == ConnectionState.CONNECTED) {
                connected.add(peripheral);
            }
        }
        return connected;
    }

    /** The peripheral with this address (the known one, else a new one). */
    public BluetoothPeripheral getPeripheral(String peripheralAddress) {
        if (!BluetoothAdapter.checkBluetoothAddress(peripheralAddress)) {
            throw new IllegalArgumentException("Not a valid Bluetooth address: " + peripheralAddress);
        }
        synchronized (peripherals) {
            BluetoothPeripheral peripheral = peripherals.get(peripheralAddress);
            if (peripheral == null) {
                if (adapter == null) {
                    throw new IllegalStateException("No Bluetooth adapter");
                }
                peripheral = new BluetoothPeripheral(context, adapter.getRemoteDevice(peripheralAddress), handler, connectionListener);
                peripherals.put(peripheralAddress, peripheral);
            }
            return peripheral;
        }
    }

    /**
     * Answers the next PIN pairing request of this device with the PIN. False when the address
     * is not valid or the PIN is not 1..16 characters.
     */
    public boolean setPinCodeForPeripheral(String peripheralAddress, String pin) {
        if (!BluetoothAdapter.checkBluetoothAddress(peripheralAddress) || pin == null
                || pin.isEmpty() || pin.length() > 16) {
            return false;
        }
        synchronized (pinCodes) {
            pinCodes.put(peripheralAddress, pin);
        }
        return true;
    }

    /** Stops scanning, drops every connection and stops listening for system broadcasts. */
    public void close() {
        stopScan();
        for (BluetoothPeripheral peripheral : allPeripherals()) {
            peripheral.close();
        }
        synchronized (peripherals) {
            peripherals.clear();
        }
        for (BroadcastReceiver receiver : new BroadcastReceiver[]{adapterStateReceiver, bondStateReceiver, pairingRequestReceiver}) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
                // Already unregistered.
            }
        }
    }

    private void onResult(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        if (device == null) {
            return;
        }
        BluetoothPeripheral peripheral;
        synchronized (peripherals) {
            peripheral = peripherals.get(device.getAddress());
            if (peripheral == null) {
                peripheral = new BluetoothPeripheral(context, device, handler, connectionListener);
                peripherals.put(device.getAddress(), peripheral);
            }
        }
        if (result.getScanRecord() != null) {
            peripheral.setScannedName(result.getScanRecord().getDeviceName());
        }
        BluetoothPeripheral found = peripheral;
        handler.post(() -> callback.onDiscoveredPeripheral(found, result));
    }

    private void remember(BluetoothPeripheral peripheral) {
        synchronized (peripherals) {
            peripherals.put(peripheral.getAddress(), peripheral);
        }
    }

    private List<BluetoothPeripheral> allPeripherals() {
        synchronized (peripherals) {
            return new ArrayList<>(peripherals.values());
        }
    }
}

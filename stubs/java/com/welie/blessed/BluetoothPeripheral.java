// Stand-in for the BLESSED BLE library (com.welie.blessed), which no registry here serves.
// Written from its callers (ibeacons/scpBluetoothScanner, dfu).
package com.welie.blessed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

/**
 * One BLE device, over Android's BluetoothGatt. GATT allows one operation at a time, so reads,
 * writes, notification changes, MTU and RSSI requests wait in a queue and each starts when the
 * previous one has answered. Every queued operation ends in exactly one callback. After a
 * connection the services are discovered, then onServicesDiscovered is called. Callbacks run on
 * the central's Handler.
 */
public class BluetoothPeripheral {

    /** Client Characteristic Configuration descriptor: switches notifications / indications. */
    private static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** What the central hears about this peripheral's connection. */
    interface ConnectionListener {
        void connected(BluetoothPeripheral peripheral);

        void connectionFailed(BluetoothPeripheral peripheral, HciStatus status);

        void disconnected(BluetoothPeripheral peripheral, HciStatus status);
    }

    /** A queued GATT operation. */
    private interface Command {
        /** Starts it on the link; false when it could not start. */
        boolean start(BluetoothGatt gatt);

        /** Reports a command that could not start. */
        void failed();
    }

    private final Context context;
    private final BluetoothDevice device;
    private final Handler handler;
    private final ConnectionListener listener;

    private volatile BluetoothPeripheralCallback callback;
    private volatile ConnectionState state = ConnectionState.DISCONNECTED;
    private volatile BluetoothGatt gatt;
    private volatile String scannedName;

    private final Set<BluetoothGattCharacteristic> notifying = Collections.synchronizedSet(new HashSet<>());
    private final Queue<Command> commands = new ArrayDeque<>();
    private boolean commandRunning;
    /** Bytes of the write / descriptor write in flight. */
    private byte[] pendingValue;

    BluetoothPeripheral(Context context, BluetoothDevice device, Handler handler, ConnectionListener listener) {
        this.context = context;
        this.device = device;
        this.handler = handler;
        this.listener = listener;
    }

    public String getAddress() {
        return device.getAddress();
    }

    /** The advertised name, else the name Android knows; null when neither is known. */
    public String getName() {
        if (scannedName != null) {
            return scannedName;
        }
        try {
            return device.getName();
        } catch (SecurityException e) {
            return null;
        }
    }

    public ConnectionState getState() {
        return state;
    }

    public List<BluetoothGattService> getServices() {
        BluetoothGatt g = gatt;
        return g != null ? g.getServices() : Collections.emptyList();
    }

    /** The characteristic of a discovered service, or null. */
    public BluetoothGattCharacteristic getCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGatt g = gatt;
        if (g == null) {
            return null;
        }
        BluetoothGattService service = g.getService(serviceUuid);
        return service != null ? service.getCharacteristic(characteristicUuid) : null;
    }

    public boolean isNotifying(BluetoothGattCharacteristic characteristic) {
        return notifying.contains(characteristic);
    }

    /** Starts pairing with the device; the outcome arrives as onBonding* callbacks. */
    public boolean createBond() {
        try {
            return device.createBond();
        } catch (SecurityException e) {
            return false;
        }
    }

    /** Disconnects, or gives up a connection attempt. */
    public synchronized void cancelConnection() {
        BluetoothGatt g = gatt;
        if (g == null) {
            return;
        }
        if (state == ConnectionState.CONNECTING) {
            state = ConnectionState.DISCONNECTING;
            g.disconnect();
            if (state == ConnectionState.DISCONNECTING) {
                // A pending attempt gets no answer from the stack once closed: report it here.
                closeGatt();
                state = ConnectionState.DISCONNECTED;
                listener.disconnected(this, HciStatus.CONNECTION_TERMINATED_BY_LOCAL_HOST);
            }
        } else if (state == ConnectionState.CONNECTED) {
            state = ConnectionState.DISCONNECTING;
            g.disconnect();
        }
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null || !isConnected()) {
            return false;
        }
        return enqueue(new Command() {
            @Override
            public boolean start(BluetoothGatt gatt) {
                return gatt.readCharacteristic(characteristic);
            }

            @Override
            public void failed() {
                post(cb -> cb.onCharacteristicUpdate(BluetoothPeripheral.this, new byte[0], characteristic, GattStatus.FAILURE));
            }
        });
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, WriteType writeType) {
        if (characteristic == null || value == null || !isConnected()) {
            return false;
        }
        final byte[] bytes = value.clone();
        return enqueue(new Command() {
            @Override
            public boolean start(BluetoothGatt gatt) {
                pendingValue = bytes;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return gatt.writeCharacteristic(characteristic, bytes, writeType.writeType) == BluetoothStatusCodes.SUCCESS;
                }
                characteristic.setWriteType(writeType.writeType);
                characteristic.setValue(bytes);
                return gatt.writeCharacteristic(characteristic);
            }

            @Override
            public void failed() {
                post(cb -> cb.onCharacteristicWrite(BluetoothPeripheral.this, bytes, characteristic, GattStatus.FAILURE));
            }
        });
    }

    /** Turns notifications (or indications, if the characteristic only indicates) on or off. */
    public boolean setNotify(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (characteristic == null || !isConnected()) {
            return false;
        }
        return enqueue(new Command() {
            @Override
            public boolean start(BluetoothGatt gatt) {
                if (!gatt.setCharacteristicNotification(characteristic, enable)) {
                    return false;
                }
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR_UUID);
                if (descriptor == null) {
                    // Nothing to write on the device: the local switch is all there is.
                    updateNotifying(characteristic, enable);
                    post(cb -> cb.onNotificationStateUpdate(BluetoothPeripheral.this, characteristic, GattStatus.SUCCESS));
                    handler.post(BluetoothPeripheral.this::completeCommand);
                    return true;
                }
                boolean indicateOnly = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                        && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
                byte[] value = !enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                        : indicateOnly ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                pendingValue = value;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return gatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS;
                }
                descriptor.setValue(value);
                return gatt.writeDescriptor(descriptor);
            }

            @Override
            public void failed() {
                post(cb -> cb.onNotificationStateUpdate(BluetoothPeripheral.this, characteristic, GattStatus.FAILURE));
            }
        });
    }

    public boolean requestMtu(int mtu) {
        if (!isConnected()) {
            return false;
        }
        return enqueue(new Command() {
            @Override
            public boolean start(BluetoothGatt gatt) {
                return gatt.requestMtu(mtu);
            }

            @Override
            public void failed() {
                post(cb -> cb.onMtuChanged(BluetoothPeripheral.this, 0, GattStatus.FAILURE));
            }
        });
    }

    public boolean readRemoteRssi() {
        if (!isConnected()) {
            return false;
        }
        return enqueue(new Command() {
            @Override
            public boolean start(BluetoothGatt gatt) {
                return gatt.readRemoteRssi();
            }

            @Override
            public void failed() {
                post(cb -> cb.onReadRemoteRssi(BluetoothPeripheral.this, 0, GattStatus.FAILURE));
            }
        });
    }

    // ---- used by the central ----

    BluetoothDevice getDevice() {
        return device;
    }

    void setScannedName(String name) {
        if (name != null) {
            scannedName = name;
        }
    }

    /** Connects unless already connecting or connected. autoConnect: wait until the device is in range. */
    synchronized void connect(boolean autoConnect, BluetoothPeripheralCallback peripheralCallback) {
        if (state != ConnectionState.DISCONNECTED) {
            return;
        }
        callback = peripheralCallback;
        state = ConnectionState.CONNECTING;
        BluetoothGatt newGatt;
        try {
            newGatt = device.connectGatt(context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            newGatt = null;
        }
        if (newGatt == null) {
            state = ConnectionState.DISCONNECTED;
            listener.connectionFailed(this, HciStatus.ERROR);
            return;
        }
        if (gatt == null && state != ConnectionState.DISCONNECTED) {
            gatt = newGatt;
        }
    }

    /** Bond state broadcast for this device (BluetoothDevice.BOND_* values). */
    void onBondStateChanged(int bondState, int previousBondState) {
        if (bondState == BluetoothDevice.BOND_BONDING) {
            post(cb -> cb.onBondingStarted(this));
        } else if (bondState == BluetoothDevice.BOND_BONDED) {
            post(cb -> cb.onBondingSucceeded(this));
        } else if (bondState == BluetoothDevice.BOND_NONE) {
            if (previousBondState == BluetoothDevice.BOND_BONDING) {
                post(cb -> cb.onBondingFailed(this));
            } else if (previousBondState == BluetoothDevice.BOND_BONDED) {
                post(cb -> cb.onBondLost(this));
            }
        }
    }

    /** Bluetooth went off: the link is gone without a word from the stack. */
    synchronized void onAdapterOff() {
        if (state == ConnectionState.DISCONNECTED) {
            return;
        }
        closeGatt();
        state = ConnectionState.DISCONNECTED;
        listener.disconnected(this, HciStatus.CONNECTION_TERMINATED_BY_LOCAL_HOST);
    }

    /** Closes the link without callbacks (the central is closing). */
    synchronized void close() {
        BluetoothGatt g = gatt;
        state = ConnectionState.DISCONNECTED;
        if (g != null) {
            g.disconnect();
        }
        closeGatt();
    }

    // ---- internals ----

    private boolean isConnected() {
        return state == ConnectionState.CONNECTED && gatt != null;
    }

    private interface CallbackCall {
        void call(BluetoothPeripheralCallback cb);
    }

    private void post(CallbackCall call) {
        BluetoothPeripheralCallback cb = callback;
        if (cb != null) {
            handler.post(() -> call.call(cb));
        }
    }

    private boolean enqueue(Command command) {
        synchronized (commands) {
            commands.add(command);
        }
        nextCommand();
        return true;
    }

    private void nextCommand() {
        Command command;
        synchronized (commands) {
            if (commandRunning || commands.isEmpty()) {
                return;
            }
            command = commands.poll();
            commandRunning = true;
        }
        BluetoothGatt g = gatt;
        boolean started;
        try {
            started = g != null && command.start(g);
        } catch (SecurityException e) {
            started = false;
        }
        if (!started) {
            command.failed();
            completeCommand();
        }
    }

    private void completeCommand() {
        synchronized (commands) {
            commandRunning = false;
        }
        nextCommand();
    }

    private void closeGatt() {
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) {
            g.close();
        }
        synchronized (commands) {
            commands.clear();
            commandRunning = false;
        }
        notifying.clear();
    }

    private void updateNotifying(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (enabled) {
            notifying.add(characteristic);
        } else {
            notifying.remove(characteristic);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            synchronized (BluetoothPeripheral.this) {
                onConnectionStateChanged(g, status, newState);
            }
        }

        private void onConnectionStateChanged(BluetoothGatt g, int status, int newState) {
            if (gatt == null && state == ConnectionState.CONNECTING) {
                gatt = g;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (state != ConnectionState.CONNECTING) {
                    return;  // given up meanwhile
                }
                state = ConnectionState.CONNECTED;
                listener.connected(BluetoothPeripheral.this);
                handler.post(() -> {
                    BluetoothGatt current = gatt;
                    if (current != null && !current.discoverServices()) {
                        cancelConnection();
                    }
                });
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED
                    || (newState == BluetoothProfile.STATE_CONNECTED && status != BluetoothGatt.GATT_SUCCESS)) {
                ConnectionState previous = state;
                if (previous == ConnectionState.DISCONNECTED) {
                    return;
                }
                closeGatt();
                state = ConnectionState.DISCONNECTED;
                if (previous == ConnectionState.CONNECTING) {
                    listener.connectionFailed(BluetoothPeripheral.this, HciStatus.fromValue(status));
                } else {
                    listener.disconnected(BluetoothPeripheral.this, HciStatus.fromValue(status));
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                post(cb -> cb.onServicesDiscovered(BluetoothPeripheral.this));
            } else {
                cancelConnection();
            }
        }

        // Android 13+ calls the forms with the value; older versions the forms without it.
        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            byte[] bytes = value != null ? value.clone() : new byte[0];
            post(cb -> cb.onCharacteristicUpdate(BluetoothPeripheral.this, bytes, characteristic, GattStatus.fromValue(status)));
            completeCommand();
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            onCharacteristicRead(g, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            byte[] bytes = value != null ? value.clone() : new byte[0];
            post(cb -> cb.onCharacteristicUpdate(BluetoothPeripheral.this, bytes, characteristic, GattStatus.SUCCESS));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] bytes = pendingValue != null ? pendingValue : new byte[0];
            pendingValue = null;
            post(cb -> cb.onCharacteristicWrite(BluetoothPeripheral.this, bytes, characteristic, GattStatus.fromValue(status)));
            completeCommand();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            byte[] written = pendingValue;
            pendingValue = null;
            if (CCC_DESCRIPTOR_UUID.equals(descriptor.getUuid())) {
                BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    boolean enabled = written != null && written.length > 0 && written[0] != 0;
                    updateNotifying(characteristic, enabled);
                }
                post(cb -> cb.onNotificationStateUpdate(BluetoothPeripheral.this, characteristic, GattStatus.fromValue(status)));
            }
            completeCommand();
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            post(cb -> cb.onMtuChanged(BluetoothPeripheral.this, mtu, GattStatus.fromValue(status)));
            completeCommand();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            post(cb -> cb.onReadRemoteRssi(BluetoothPeripheral.this, rssi, GattStatus.fromValue(status)));
            completeCommand();
        }
    };
}

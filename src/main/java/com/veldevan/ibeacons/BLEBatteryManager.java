/*
 * Runs a timed Bluetooth LE scan and turns advertisement records that carry battery data into a
 * voltage plus major and minor IDs for a listener. startScan starts the legacy LE scan and arms a
 * handler timer that calls stopScan when the scan period ends, and the mScanning flag keeps
 * repeated start or stop calls harmless. Each advertisement is split by AdRecord.parseScanRecord
 * into length-type-data records with unsigned data. checkForBatteryData then matches company ID,
 * type and length before decoding fields and posting them to the listener on the main thread.
 */
package com.veldevan.ibeacons;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

class BLEBatteryManager {
    private static final String TAG = BLEBatteryManager.class.getSimpleName();

    private static final long SCAN_PERIOD = 300000; // 5 minutes
    /**
     * Compared with the little-endian 16-bit value built from the first two data bytes of a
     * record.
     */
    private static final int COMPANY_ID = 90;
    private static final int BATTERY_TYPE = 3;
    private static final int BATTERY_LEN = 21;

    private BLEBatteryStatusListener mBatteryStatusListener;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Guards startScan and stopScan so a repeated call neither starts nor stops the platform scan
     * a second time.
     */
    private boolean mScanning = false;
    private Handler mHandler;
    private Context mContext;

    private final Runnable mStopScanRunnable = new Runnable() {
        @Override
        public void run() {
            Timber.i("Scanning period finished");
            stopScan();
        }
    };

    BLEBatteryManager(Context c) {
        mContext = c.getApplicationContext();
        // Bound to the constructing thread's Looper, so that thread must have one; the stop timer
        // runs there.
        mHandler = new Handler();
    }

    void setBatteryStatusListener(BLEBatteryStatusListener listener) {
        mBatteryStatusListener = listener;
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int i, byte[] bytes) {
            // Split the advertisement into records and look for battery data
            List<AdRecord> records = AdRecord.parseScanRecord(bytes);

            checkForBatteryData(records);
        }
    };

    { // Instance initializer
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    void startScan() {
        if (!mScanning) {
            Timber.i("startScan()");

            // stopScan does not cancel the timer, so clearing it first drops a stale stop from an
            // earlier scan that would otherwise cut this period short.
            mHandler.removeCallbacks(mStopScanRunnable);
            mHandler.postDelayed(mStopScanRunnable, SCAN_PERIOD);

            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }

    }

    void stopScan() {
        if (mScanning) {
            Timber.i("stopScan()");
            // The timer stays posted; if it fires later it finds mScanning false and does nothing.
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private void checkForBatteryData(List<AdRecord> records) {
        for (AdRecord record : records) {
            // Since data holds length - 1 bytes, zero-padded when a record runs past the scan,
            // this check guarantees indexes 0 to 3 exist.
            if (record.length >= 17) {
                    // Little-endian: data[0] = 90 and data[1] = 0 give 90.
                    int companyID = record.data[0] + 256 * (record.data[1]);
                    int type = record.data[2];
                    int len = record.data[3];

                if (companyID == COMPANY_ID && type == BATTERY_TYPE && len == BATTERY_LEN
                        && record.data.length >= 24) {
                    // Packet contains battery data, parse into separate fields
                    final float battery = (record.data[17] + 19) / 10.0f; // Voltage
                    // Major and minor are big-endian, e.g. bytes 1 and 2 give 258; the voltage
                    // above maps byte 11 to (11 + 19) / 10 = 3.0 V.
                    final int majorID = record.data[20] * 256 + record.data[21];
                    final int minorID = record.data[22] * 256 + record.data[23];

                    Log.d(TAG, "battery: " + battery + " V");

                    // Posting to the main looper makes the listener run on the main thread
                    // whatever thread delivers scan results, and the null check runs at delivery
                    // time.
                    Handler handler = new Handler(mContext.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mBatteryStatusListener != null) {
                                mBatteryStatusListener.onBatteryStatusReceived(battery, majorID, minorID);
                            }
                        }
                    });
                }
            }
        }
    }

    /* ##################
     * Utility functions 
     * ##################
     */
    private static String byteArrayToString(byte[] arr) {
        // Each byte becomes its unsigned decimal value plus a space, so -1 prints as 255.
        StringBuilder sb = new StringBuilder(arr.length * 2);
        for (byte b: arr) {
            sb.append(b & 0xFF);
            sb.append(" ");
        }
        return sb.toString();
    }

    private static String intArrayToString(int[] arr) {
        StringBuilder sb = new StringBuilder(arr.length * 2);
        for (int i: arr) {
            sb.append(i);
            sb.append(" ");
        }
        return sb.toString();
    }

    public static class AdRecord {

        public int length;
        public int type;
        public int[] data;

        private AdRecord(int length, int type, int[] data) {
            this.length = length;
            this.type = type;
            this.data = data;
        }

        /**
         * Each length byte counts the type byte plus data. For bytes 3, 1, 6, 9, 0 the record has
         * length 3, type 1 and data [6, 9], then index 4 reads a zero length and stops.
         */
        static List<AdRecord> parseScanRecord(byte[] scanRecord) {
            List<AdRecord> records = new ArrayList<>();
            int index = 0;
            while (index < scanRecord.length) {
                // Bytes are signed, so a length of 128 or more reads as negative and ends parsing
                // like a zero length.
                int length = scanRecord[index++];
                //Done once we run out of records
                if (length <= 0) break;
                if (index >= scanRecord.length) break;
                // The type stays signed, so 0xFF is stored as -1.
                int type = scanRecord[index];
                //Done if our record isn't a valid type
                if (type == 0) break;
                // Copies length - 1 bytes after the type; copyOfRange pads with zeros when the
                // record claims more than remains.
                byte[] data = Arrays.copyOfRange(scanRecord, index + 1, index + length);
                //Convert signed byte to unsigned int
                int[] intData = new int[data.length];
                for (int i = 0; i < data.length; i++) {
                    intData[i] = data[i] & 0xFF;
                }
                records.add(new AdRecord(length, type, intData));
                //Advance
                index += length;
            }
            return records;
        }

        String getRecordString() {
            // Prints the unsigned values in Arrays.toString form, e.g. [6, 9].
            return Arrays.toString(this.data);
        }

    }
}

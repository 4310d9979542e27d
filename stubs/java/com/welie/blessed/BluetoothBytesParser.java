// Stand-in for the BLESSED BLE library (com.welie.blessed), which no registry here serves.
// Written from its callers (ibeacons/scpBluetoothScanner, dfu).
package com.welie.blessed;

/**
 * Reads numbers from a characteristic value, little-endian, from a running offset. Format types
 * follow Android's encoding: the low nibble is the size in bytes, 0x20 marks a signed number.
 */
public class BluetoothBytesParser {

    public static final int FORMAT_UINT8 = 0x11;

    private final byte[] value;
    private int offset;

    public BluetoothBytesParser(byte[] value) {
        this.value = value != null ? value : new byte[0];
    }

    public byte[] getValue() {
        return value;
    }

    /**
     * Reads a whole number of the given format at the current offset and moves past it. Returned
     * as a float, the type its caller stores it in (exact up to 2^24).
     */
    public float getIntValue(int formatType) {
        int size = formatType & 0x0F;
        if (size < 1 || size > 4 || offset + size > value.length) {
            throw new IllegalArgumentException("Cannot read format 0x" + Integer.toHexString(formatType)
                    + " at offset " + offset + " of " + value.length + " bytes");
        }
        long result = 0;
        for (int i = 0; i < size; i++) {
            result |= (long) (value[offset + i] & 0xFF) << (8 * i);
        }
        boolean signed = (formatType & 0x20) != 0;
        if (signed) {
            int shift = 64 - 8 * size;
            result = (result << shift) >> shift;
        }
        offset += size;
        return result;
    }

    /** The bytes as lowercase hex, two digits each (e.g. "0a1bff"). */
    public static String bytes2String(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}

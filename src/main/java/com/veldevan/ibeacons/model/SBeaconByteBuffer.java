package com.veldevan.ibeacons.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Sequential reader over an sBeacon characteristic value. Multi-byte values are little-endian,
 * like the sBeacon timestamp characteristic.
 */
public class SBeaconByteBuffer {
    private final ByteBuffer buffer;

    public SBeaconByteBuffer(byte[] value) {
        buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Next byte, unsigned (0..255). */
    public int getByte() {
        return buffer.get() & 0xFF;
    }

    /** Next 4 bytes as a signed int. */
    public int getInt() {
        return buffer.getInt();
    }

    /** Next 2 bytes as a signed short. */
    public int getSignedShort() {
        return buffer.getShort();
    }

    /** Bytes not read yet. */
    public int length() {
        return buffer.remaining();
    }
}

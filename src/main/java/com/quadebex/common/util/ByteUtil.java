package com.quadebex.common.util;

/**
 * Byte helpers for the wire format.
 */
public class ByteUtil {
    /**
     * Gives the 4 big-endian bytes of an int.
     *
     * @param value the value
     * @return the bytes
     */
    public static byte[] toBytes(int value) {
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }
}

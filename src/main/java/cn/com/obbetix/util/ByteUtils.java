/*
 * Packs numbers into byte arrays and reads a two-byte value back, using a fresh little-endian
 * ByteBuffer on every call, and joins two byte arrays into one.
 */
package cn.com.obbetix.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Number fields of the PAW1 packets, all little-endian: int2byte gives 4 bytes, longToByte 8,
 * short2byte 2, and byte2short reads 2 back.
 */
public class ByteUtils {

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * For example, int2byte(1000) gives E8 03 00 00, with the low byte first. This is the interval
     * layout HeartbeatTest expects.
     */
    public static byte[] int2byte(int value) {
        return buffer(4).putInt(value).array();
    }

    public static byte[] longToByte(long value) {
        return buffer(8).putLong(value).array();
    }

    public static byte[] short2byte(short value) {
        return buffer(2).putShort(value).array();
    }

    /**
     * Reads only the first two bytes and ignores any more. An array shorter than two bytes makes
     * ByteBuffer throw BufferUnderflowException.
     */
    public static short byte2short(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    //first followed by second
    public static byte[] addBytes(byte[] first, byte[] second) {
        // Neither array may be null. An empty array adds nothing.
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}

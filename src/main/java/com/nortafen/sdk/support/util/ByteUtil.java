/*
 * Static byte helpers: joining arrays, Base64 and hex text, and big-endian conversions between
 * byte arrays and numbers.
 */
package com.nortafen.sdk.support.util;

import android.util.Base64;

import java.nio.ByteBuffer;

public final class ByteUtil {

    private ByteUtil() { }

    /**
     * Returns first followed by second; a null array counts as empty.
     */
    public static byte[] appendBytes(byte[] first, byte[] second) {
        if (first == null) first = new byte[0];
        if (second == null) second = new byte[0];
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static String encodeToString(byte[] bytes) {
        return bytes == null ? null : Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static String unsignedByteToString(Byte value) {
        // Masks to 0..255, so (byte) -1 prints as 255.
        return String.valueOf(value & 0xFF);
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder builder = new StringBuilder();
        // Two uppercase hex digits per byte, so {0x0A, -1} gives 0AFF.
        for (byte b : bytes) builder.append(String.format("%02X", b & 0xFF));
        return builder.toString();
    }

    /**
     * Big-endian; fewer than four bytes are read as the low bytes of the number.
     */
    public static int byteArrayToInt(byte[] bytes) {
        int value = 0;
        // Example: {0x01, 0x02} gives 258. Bytes past the fourth are ignored, and an empty array
        // gives 0.
        for (int i = 0; i < bytes.length && i < 4; i++) value = (value << 8) | (bytes[i] & 0xFF);
        return value;
    }

    public static short byteArrayToShort(byte[] bytes) {
        // Keeps the low 16 bits: {0x12, 0x34, 0x56} gives 0x3456.
        return (short) byteArrayToInt(bytes);
    }

    public static byte[] longToByteArray(long value) {
        // Eight bytes, most significant first: 1L gives seven zero bytes, then 0x01.
        return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
    }
}

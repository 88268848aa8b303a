/*
 * Converts UUIDs to and from 16 big-endian bytes, most significant half first.
 */
package com.nortafen.sdk.support.util;

import java.nio.ByteBuffer;
import java.util.UUID;

public final class UuidUtil {

    private UuidUtil() { }

    public static byte[] toBytes(UUID uuid) {
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }

    public static UUID toUuid(byte[] bytes) {
        // Reads only the first 16 bytes; a shorter array throws.
        ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, 16);
        return new UUID(buffer.getLong(), buffer.getLong());
    }
}

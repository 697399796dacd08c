/*
 * Encodes and decodes the header that starts each dynamic-size leaf entry: one flags byte, then an
 * optional key size and an optional value size. The flags say whether the key or the value is
 * offloaded to an 8-byte pointer, whether each size takes one or two bytes, whether the value is
 * marked deleted and whether the entry is a tombstone. writeFlagsAndSizes and readFlagsAndSizes
 * mirror each other, and getEntrySize totals an entry's bytes from the same flags.
 */
package org.neo4j.index.internal.gbptree;

import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.PageCursorUtil;
import org.neo4j.util.BitUtils;

public class VersionedDynamicSizeUtil {
    /**
     * The tombstone uses the top bit, which combine never sets; only putTombstone adds it to an
     * existing header.
     */
    private static final int TOMBSTONE = 0b1000_0000;
    private static final int KEY_OFFLOAD = 0b0000_0001;
    private static final int KEY_TWO_BYTES = 0b0000_0010;
    private static final int VALUE_OFFLOAD = 0b0000_0100;
    /**
     * The value size has three widths: none, one byte or two bytes. With neither flag set, no size
     * is stored and the value size reads as 0.
     */
    private static final int VALUE_ONE_BYTE = 0b00001000;
    private static final int VALUE_TWO_BYTES = 0b0001_0000;
    private static final int VALUE_DELETED = 0b0010_0000;
    static final int ONE_BYTE_MAX = 255;
    static final int FLAGS_SIZE = 1;
    static final int ONE_BYTE_SIZE = Byte.BYTES;
    static final int TWO_BYTES_SIZE = Short.BYTES;

    record FlagsAndSizes(byte flags, int keySize, int valueSize) {}

    // header := | flags | (key-size) | (value-size) |
    static byte combine(
            boolean keyOffload,
            boolean keySizeStoredTwoBytes,
            boolean valueOffload,
            boolean valueSizeStoredOneByte,
            boolean valueSizeStoredTwoBytes,
            boolean isValueDeleted) {
        // A key with neither offload nor the two-byte flag gets a one-byte size, so no separate
        // one-byte key flag exists.
        return (byte) BitUtils.bitFlags(
                BitUtils.bitFlag(keyOffload, KEY_OFFLOAD),
                BitUtils.bitFlag(keySizeStoredTwoBytes, KEY_TWO_BYTES),
                BitUtils.bitFlag(valueOffload, VALUE_OFFLOAD),
                BitUtils.bitFlag(valueSizeStoredOneByte, VALUE_ONE_BYTE),
                BitUtils.bitFlag(valueSizeStoredTwoBytes, VALUE_TWO_BYTES),
                BitUtils.bitFlag(isValueDeleted, VALUE_DELETED));
    }

    static boolean keyOffload(byte flags) {
        return BitUtils.bitFlag(flags, KEY_OFFLOAD);
    }

    static boolean keyTwoBytes(byte flags) {
        return BitUtils.bitFlag(flags, KEY_TWO_BYTES);
    }

    static boolean valueOffload(byte flags) {
        return BitUtils.bitFlag(flags, VALUE_OFFLOAD);
    }

    static boolean valueOneByte(byte flags) {
        return BitUtils.bitFlag(flags, VALUE_ONE_BYTE);
    }

    static boolean valueTwoBytes(byte flags) {
        return BitUtils.bitFlag(flags, VALUE_TWO_BYTES);
    }

    static boolean valueDeleted(byte flags) {
        return BitUtils.bitFlag(flags, VALUE_DELETED);
    }

    static boolean isDead(byte flags) {
        return BitUtils.bitFlag(flags, TOMBSTONE);
    }

    static byte resetDeleted(byte flags, boolean valueDeleted) {
        // Only the deleted bit changes; the tombstone, offload and size flags are kept.
        if (valueDeleted) {
            // set
            return (byte) (flags | VALUE_DELETED);
        }
        // clear
        return (byte) (flags & (~VALUE_DELETED));
    }

    static void putTombstone(PageCursor cursor) {
        // The flags byte is read, the tombstone bit is ORed in and the byte is written back at the
        // same offset, so the cursor must sit at the entry's first byte and ends just after it.
        int startOffset = cursor.getOffset();
        byte firstByte = cursor.getByte();
        firstByte = (byte) BitUtils.bitFlags(firstByte, TOMBSTONE);
        cursor.setOffset(startOffset);
        cursor.putByte(firstByte);
    }

    static int getEntrySize(byte flags, int keySize, int valueSize) {
        boolean keyOffload = keyOffload(flags);
        boolean valueOffload = valueOffload(flags);
        int size = FLAGS_SIZE;
        // Example: an inline 10-byte key with a one-byte size and an offloaded value give 1 + 10 +
        // 1 + 8 = 20 bytes.
        if (keyOffload) {
            // pointer to the key
            size += Long.BYTES;
        } else {
            // sizesize + keysize
            size += keySize + keySizeSize(flags);
        }

        if (valueOffload) {
            // pointer to the value
            size += Long.BYTES;
        } else {
            // sizesize + valuesize
            size += valueSize + valueSizeSize(flags);
        }
        return size;
    }

    static int keySizeSize(byte flags) {
        return keyTwoBytes(flags) ? TWO_BYTES_SIZE : ONE_BYTE_SIZE;
    }

    static int valueSizeSize(byte flags) {
        // The two-byte flag is checked first, so if both value size flags were set the two-byte
        // width wins, as in the reader and the writer.
        if (valueTwoBytes(flags)) {
            return TWO_BYTES_SIZE;
        } else if (valueOneByte(flags)) {
            return ONE_BYTE_SIZE;
        }
        return 0;
    }

    static FlagsAndSizes readFlagsAndSizes(PageCursor cursor) {
        byte flags = cursor.getByte();
        int keySize;
        // Sizes are read unsigned, so a one-byte size covers 0 to ONE_BYTE_MAX. For an offloaded
        // part no size is read and its size is reported as Long.BYTES, the pointer's width.
        if (keyOffload(flags)) {
            // POINTER
            keySize = Long.BYTES;
        } else if (keyTwoBytes(flags)) {
            // TWO_BYTES
            keySize = PageCursorUtil.getUnsignedShort(cursor);
        } else {
            // ONE_BYTE
            keySize = PageCursorUtil.getUnsignedByte(cursor);
        }

        int valueSize;
        if (valueOffload(flags)) {
            // POINTER
            valueSize = Long.BYTES;
        } else if (valueTwoBytes(flags)) {
            // TWO_BYTES
            valueSize = PageCursorUtil.getUnsignedShort(cursor);
        } else if (valueOneByte(flags)) {
            // ONE_BYTE
            valueSize = PageCursorUtil.getUnsignedByte(cursor);
        } else {
            // NONE
            valueSize = 0;
        }
        return new FlagsAndSizes(flags, keySize, valueSize);
    }

    static void writeFlagsAndSizes(PageCursor cursor, int keySize, int valueSize, byte flags) {
        cursor.putByte(flags);
        // Offloaded parts write no size, matching the reader, which consumes no bytes for them;
        // the value size is written only when a width flag is set.
        if (!keyOffload(flags)) {
            if (keyTwoBytes(flags)) {
                // TWO_BYTES
                PageCursorUtil.putUnsignedShort(cursor, keySize);
            } else {
                // ONE_BYTE
                cursor.putByte((byte) keySize);
            }
        }
        if (!valueOffload(flags)) {
            if (valueTwoBytes(flags)) {
                // TWO_BYTES
                PageCursorUtil.putUnsignedShort(cursor, valueSize);
            } else if (valueOneByte(flags)) {
                // The cast keeps the low 8 bits, which are read back unsigned, so sizes up to 255
                // survive.
                cursor.putByte((byte) valueSize);
            }
        }
    }
}

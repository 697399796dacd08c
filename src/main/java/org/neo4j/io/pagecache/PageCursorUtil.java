/*
 * Reads an unsigned byte or short at the cursor's current offset by masking, and writes an int as
 * a short that keeps its low 16 bits. For example, 65535 is written as -1 and read back as 65535.
 */
package org.neo4j.io.pagecache;

public final class PageCursorUtil {
    private PageCursorUtil() {}

    public static int getUnsignedByte(PageCursor cursor) {
        return cursor.getByte() & 0xFF;
    }

    public static int getUnsignedShort(PageCursor cursor) {
        return cursor.getShort() & 0xFFFF;
    }

    public static void putUnsignedShort(PageCursor cursor, int value) {
        cursor.putShort((short) value);
    }
}

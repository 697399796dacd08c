/*
 * Two layouts that the gbptree tests write values through: one always eight bytes, one sized by
 * its text. Both write at the cursor's current offset and advance it. They report fixed or dynamic
 * size, so the code under test takes its fixed-size or dynamic-size paths.
 */
package org.neo4j.index.internal.gbptree;

import org.neo4j.io.pagecache.PageCursor;

/**
 * Layouts of a tree's user: fixed-size values of one long, and dynamic-size text values stored one byte a char.
 */
final class TestLayouts {
    private TestLayouts() {}

    static final class FixedLayout implements Layout<Long, long[]> {
        @Override
        public long[] newValue() {
            return new long[1];
        }

        @Override
        public int valueSize(long[] value) {
            return Long.BYTES;
        }

        @Override
        public void writeValue(PageCursor cursor, long[] value) {
            cursor.putLong(value[0]);
        }

        @Override
        public void readValue(PageCursor cursor, long[] into, int valueSize) {
            into[0] = cursor.getLong();
        }

        @Override
        public boolean fixedValueSize() {
            return true;
        }

        @Override
        public boolean fixedSize() {
            return true;
        }
    }

    static final class TextLayout implements Layout<Long, StringBuilder> {
        @Override
        public StringBuilder newValue() {
            return new StringBuilder();
        }

        @Override
        public int valueSize(StringBuilder value) {
            return value.length();
        }

        @Override
        public void writeValue(PageCursor cursor, StringBuilder value) {
            for (int i = 0; i < value.length(); i++) {
                // Each char is cut to its low byte, so only chars below 256 read back unchanged.
                cursor.putByte((byte) value.charAt(i));
            }
        }

        @Override
        public void readValue(PageCursor cursor, StringBuilder into, int valueSize) {
            // Clears the builder so an earlier value in it does not prefix the one read; the byte
            // count comes only from valueSize.
            into.setLength(0);
            for (int i = 0; i < valueSize; i++) {
                into.append((char) cursor.getByte());
            }
        }

        @Override
        public boolean fixedValueSize() {
            return false;
        }

        @Override
        public boolean fixedSize() {
            return false;
        }
    }
}

/*
 * Supplies the size handling for a value history whose values differ in length. Each value's size
 * is written as two bytes in the sizes block, in entry order, and read back to step from one value
 * to the next.
 */
package org.neo4j.index.internal.gbptree;

import java.util.List;

import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.impl.muninn.VersionStorageAccessor;

/**
 * {@link TreeValueHistory} for values of varying size: a record keeps the size of each value in 2 bytes, in the order
 * of the versions.
 */
final class DynamicSizeTreeValueHistory<VALUE> extends AbstractTreeValueHistory<VALUE>
        implements TreeValueHistory<VALUE> {
    DynamicSizeTreeValueHistory(Layout<?, VALUE> layout, VersionStorageAccessor accessor) {
        super(layout, accessor);
    }

    @Override
    public int entrySize(ValueHolder<VALUE> value) {
        // Each entry costs its 8-byte version, its 2-byte size and the value bytes. A 20-byte
        // value adds 30 bytes.
        return Long.BYTES + Short.BYTES + layout.valueSize(value.value);
    }

    @Override
    int sizesBytes(int count) {
        return count * Short.BYTES;
    }

    @Override
    void writeSizes(PageCursor writer, List<VersionedValue<VALUE>> entries) {
        for (VersionedValue<VALUE> entry : entries) {
            // The size is cast to a short and read back unsigned, so the stored size covers 0 to
            // 65535.
            writer.putShort((short) layout.valueSize(entry.value().value));
        }
    }

    @Override
    int valueSize(PageCursor reader, int sizesOffset, int pos) {
        return reader.getShort(sizesOffset + pos * Short.BYTES) & 0xFFFF;
    }
}

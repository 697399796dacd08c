/*
 * Supplies the size handling for a value history whose values all take the same size. A record
 * stores no sizes, so value i starts i value-sizes past the end of the versions.
 */
package org.neo4j.index.internal.gbptree;

import java.util.List;

import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.impl.muninn.VersionStorageAccessor;

/**
 * {@link TreeValueHistory} for values of a fixed size: a record keeps no sizes, every value takes the layout's size.
 */
final class FixedSizeTreeValueHistory<VALUE> extends AbstractTreeValueHistory<VALUE>
        implements TreeValueHistory<VALUE> {
    private final int valueSize;

    FixedSizeTreeValueHistory(Layout<?, VALUE> layout, VersionStorageAccessor accessor) {
        super(layout, accessor);
        // The size is taken once from a fresh value. It matches every value only when the layout's
        // values are of fixed size.
        this.valueSize = layout.valueSize(layout.newValue());
    }

    @Override
    public int entrySize(ValueHolder<VALUE> value) {
        // With 8-byte values, each entry costs 16 bytes.
        return Long.BYTES + valueSize;
    }

    @Override
    int sizesBytes(int count) {
        return 0;
    }

    @Override
    void writeSizes(PageCursor writer, List<VersionedValue<VALUE>> entries) {}

    @Override
    int valueSize(PageCursor reader, int sizesOffset, int pos) {
        return valueSize;
    }
}

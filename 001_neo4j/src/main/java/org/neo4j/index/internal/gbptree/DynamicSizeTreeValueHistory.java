package org.neo4j.index.internal.gbptree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.context.VersionContext;
import org.neo4j.io.pagecache.impl.muninn.VersionStorageAccessor;

/**
 * {@link TreeValueHistory} for values of varying size. The packed versions and deleted flags are kept together, so
 * that they can be searched at a fixed stride, and are followed by the value sizes and then the values, all in
 * ascending version order: {@code [2 B (count)][8 B (versionAndDeleted) ...][2 B (value size) ...][value ...]}.
 * Every insert writes a new record; an existing record is never changed.
 */
final class DynamicSizeTreeValueHistory<VALUE> implements TreeValueHistory<VALUE> {
    private static final int HEADER_SIZE = Short.BYTES;

    private final Layout<?, VALUE> layout;
    private final VersionStorageAccessor accessor;

    DynamicSizeTreeValueHistory(Layout<?, VALUE> layout, VersionStorageAccessor accessor) {
        this.layout = layout;
        this.accessor = accessor;
    }

    @Override
    public long insert(
            long existingOldValuesPosition,
            ValueHolder<VALUE> value,
            long previousVersion,
            long lowestActiveVersion,
            long version)
            throws IOException {
        List<VersionedValue<VALUE>> entries = readEntries(existingOldValuesPosition, lowestActiveVersion);
        entries.add(new VersionedValue<>(value, previousVersion));
        int recordSize = HEADER_SIZE;
        for (VersionedValue<VALUE> entry : entries) {
            recordSize += entrySize(entry.value());
        }
        if (recordSize > accessor.maxAreaSize()) {
            throw FixedSizeTreeValueHistory.recordTooLarge(entries.size(), recordSize, accessor.maxAreaSize());
        }
        long reference = accessor.allocate(version, recordSize);
        try (PageCursor writer = accessor.writer(reference, version)) {
            writer.putShort((short) entries.size());
            for (VersionedValue<VALUE> entry : entries) {
                writer.putLong(TreeNodeVersionUtil.combineVersionAndDeleted(entry.version(), entry.value().deleted));
            }
            for (VersionedValue<VALUE> entry : entries) {
                writer.putShort((short) layout.valueSize(entry.value().value));
            }
            for (VersionedValue<VALUE> entry : entries) {
                layout.writeValue(writer, entry.value().value);
            }
        }
        return reference;
    }

    /**
     * Returns the version of the loaded value, or 0 when no archived value is visible and the entry reads as deleted.
     */
    @Override
    public long loadValue(long oldValuesPosition, ValueHolder<VALUE> intoValue, VersionContext versionContext)
            throws IOException {
        if (oldValuesPosition == UNDEFINED_REFERENCE) {
            intoValue.deleted = true;
            return 0;
        }
        long loadedVersion;
        try (PageCursor reader = accessor.reader(oldValuesPosition)) {
            int recordOffset = reader.getOffset();
            do {
                int count = reader.getShort(recordOffset) & 0xFFFF;
                int pos = FixedSizeTreeValueHistory.newestVisible(
                        reader, recordOffset + HEADER_SIZE, count, Long.BYTES, versionContext);
                if (pos < 0) {
                    intoValue.deleted = true;
                    loadedVersion = 0;
                    continue;
                }
                long versionAndDeleted = reader.getLong(recordOffset + HEADER_SIZE + pos * Long.BYTES);
                int sizesOffset = recordOffset + HEADER_SIZE + count * Long.BYTES;
                // The value starts after the sizes and every value before it.
                int valueOffset = sizesOffset + count * Short.BYTES;
                for (int i = 0; i < pos; i++) {
                    valueOffset += valueSize(reader, sizesOffset, i);
                }
                reader.setOffset(valueOffset);
                layout.readValue(reader, intoValue.value, valueSize(reader, sizesOffset, pos));
                intoValue.deleted = TreeNodeVersionUtil.getDeletedFromVersionAndDeleted(versionAndDeleted);
                loadedVersion = TreeNodeVersionUtil.getVersionFromVersionAndDeleted(versionAndDeleted);
            } while (reader.shouldRetry());
            PointerChecking.checkOutOfBounds(reader);
            reader.checkAndClearCursorException();
        }
        return loadedVersion;
    }

    @Override
    public void visitHistoricalValues(long oldValuesPosition, GBPTreeVisitor<?, ?, VALUE> visitor) throws IOException {
        // Long.MIN_VALUE is below every version, so every entry is read.
        for (VersionedValue<VALUE> entry : readEntries(oldValuesPosition, Long.MIN_VALUE)) {
            visitor.historicalValue(entry.version(), entry.value());
        }
    }

    @Override
    public int entrySize(ValueHolder<VALUE> value) {
        return Long.BYTES + Short.BYTES + layout.valueSize(value.value);
    }

    @Override
    public int headerSize() {
        return HEADER_SIZE;
    }

    /**
     * Reads the entries from the newest one at or below {@code horizon} on, in ascending version order.
     */
    private List<VersionedValue<VALUE>> readEntries(long reference, long horizon) throws IOException {
        List<VersionedValue<VALUE>> entries = new ArrayList<>();
        if (reference == UNDEFINED_REFERENCE) {
            return entries;
        }
        try (PageCursor reader = accessor.reader(reference)) {
            int recordOffset = reader.getOffset();
            do {
                entries.clear();
                int count = reader.getShort(recordOffset) & 0xFFFF;
                int from = TreeValueHistory.getHorizonPosFromSearchResult(
                        TreeValueHistory.binarySearch(reader, horizon, count, recordOffset + HEADER_SIZE, Long.BYTES));
                int sizesOffset = recordOffset + HEADER_SIZE + count * Long.BYTES;
                int valueOffset = sizesOffset + count * Short.BYTES;
                for (int i = 0; i < count; i++) {
                    int valueSize = valueSize(reader, sizesOffset, i);
                    if (i >= from) {
                        long versionAndDeleted = reader.getLong(recordOffset + HEADER_SIZE + i * Long.BYTES);
                        ValueHolder<VALUE> value = new ValueHolder<>(layout.newValue());
                        reader.setOffset(valueOffset);
                        layout.readValue(reader, value.value, valueSize);
                        value.deleted = TreeNodeVersionUtil.getDeletedFromVersionAndDeleted(versionAndDeleted);
                        entries.add(new VersionedValue<>(
                                value, TreeNodeVersionUtil.getVersionFromVersionAndDeleted(versionAndDeleted)));
                    }
                    valueOffset += valueSize;
                }
            } while (reader.shouldRetry());
            PointerChecking.checkOutOfBounds(reader);
            reader.checkAndClearCursorException();
        }
        return entries;
    }

    private static int valueSize(PageCursor reader, int sizesOffset, int pos) {
        return reader.getShort(sizesOffset + pos * Short.BYTES) & 0xFFFF;
    }
}

package org.neo4j.index.internal.gbptree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.context.TransactionIdSnapshot;
import org.neo4j.io.pagecache.context.VersionContext;
import org.neo4j.io.pagecache.impl.muninn.VersionStorageAccessor;

/**
 * {@link TreeValueHistory} for values of a fixed size. A record holds the entry count, then one entry per archived
 * value in ascending version order, each the packed version and deleted flag followed by the value:
 * {@code [2 B (count)][entry: [8 B (versionAndDeleted)][value] ...]}.
 * Every insert writes a new record; an existing record is never changed.
 */
final class FixedSizeTreeValueHistory<VALUE> implements TreeValueHistory<VALUE> {
    private static final int HEADER_SIZE = Short.BYTES;

    private final Layout<?, VALUE> layout;
    private final VersionStorageAccessor accessor;
    private final int valueSize;
    private final int entrySize;

    FixedSizeTreeValueHistory(Layout<?, VALUE> layout, VersionStorageAccessor accessor) {
        this.layout = layout;
        this.accessor = accessor;
        this.valueSize = layout.valueSize(layout.newValue());
        this.entrySize = Long.BYTES + valueSize;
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
        int recordSize = HEADER_SIZE + entries.size() * entrySize;
        if (recordSize > accessor.maxAreaSize()) {
            throw recordTooLarge(entries.size(), recordSize, accessor.maxAreaSize());
        }
        long reference = accessor.allocate(version, recordSize);
        try (PageCursor writer = accessor.writer(reference, version)) {
            writer.putShort((short) entries.size());
            for (VersionedValue<VALUE> entry : entries) {
                writer.putLong(TreeNodeVersionUtil.combineVersionAndDeleted(entry.version(), entry.value().deleted));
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
                int pos = newestVisible(reader, recordOffset + HEADER_SIZE, count, entrySize, versionContext);
                if (pos < 0) {
                    intoValue.deleted = true;
                    loadedVersion = 0;
                    continue;
                }
                long versionAndDeleted = reader.getLong(recordOffset + HEADER_SIZE + pos * entrySize);
                reader.setOffset(recordOffset + HEADER_SIZE + pos * entrySize + Long.BYTES);
                layout.readValue(reader, intoValue.value, valueSize);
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
        return entrySize;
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
                        TreeValueHistory.binarySearch(reader, horizon, count, recordOffset + HEADER_SIZE, entrySize));
                for (int i = from; i < count; i++) {
                    int entryOffset = recordOffset + HEADER_SIZE + i * entrySize;
                    long versionAndDeleted = reader.getLong(entryOffset);
                    ValueHolder<VALUE> value = new ValueHolder<>(layout.newValue());
                    reader.setOffset(entryOffset + Long.BYTES);
                    layout.readValue(reader, value.value, valueSize);
                    value.deleted = TreeNodeVersionUtil.getDeletedFromVersionAndDeleted(versionAndDeleted);
                    entries.add(new VersionedValue<>(
                            value, TreeNodeVersionUtil.getVersionFromVersionAndDeleted(versionAndDeleted)));
                }
            } while (reader.shouldRetry());
            PointerChecking.checkOutOfBounds(reader);
            reader.checkAndClearCursorException();
        }
        return entries;
    }

    /**
     * Position of the newest entry visible to the version context, or -1 when none is. The versions are
     * {@code versionStride} bytes apart from {@code versionsOffset}. Shared with {@link DynamicSizeTreeValueHistory}.
     */
    static int newestVisible(
            PageCursor reader, int versionsOffset, int count, int versionStride, VersionContext versionContext) {
        int searchResult =
                TreeValueHistory.binarySearch(reader, versionContext.highestClosed(), count, versionsOffset, versionStride);
        if (searchResult == -1) {
            // Even the oldest entry is newer than what the reader sees.
            return -1;
        }
        // Walks back past entries of transactions that are closed but not visible to this reader.
        int pos = TreeValueHistory.getHorizonPosFromSearchResult(searchResult);
        long[] notVisible = versionContext.notVisibleTransactionIds();
        while (pos >= 0
                && TransactionIdSnapshot.isNotVisible(notVisible, TreeNodeVersionUtil.getVersionFromVersionAndDeleted(
                        reader.getLong(versionsOffset + pos * versionStride)))) {
            pos--;
        }
        return pos;
    }

    /** Error for a record that no area of the version storage can hold, shared with the dynamic-size history. */
    static IllegalStateException recordTooLarge(int entryCount, int recordSize, int maxAreaSize) {
        return new IllegalStateException("Value history of " + entryCount + " values needs a record of " + recordSize
                + " bytes, more than the version storage's largest area of " + maxAreaSize + " bytes.");
    }
}

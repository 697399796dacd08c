/*
 * Keeps the archived values of one tree entry as write-once records in a version storage, and
 * reads them back. A read returns either the single value visible to a version context or the
 * whole ordered list. insert reads the surviving entries of the previous record, appends the value
 * being replaced, and writes everything as a fresh record whose reference it returns. loadValue
 * and readEntries find a version by binary search over the packed versions, then walk the
 * per-value sizes a subclass supplies to find the value's bytes. Reads are optimistic: each pass
 * works from absolute offsets and repeats while the cursor reports a change, and only then are
 * bounds and cursor errors raised.
 */
package org.neo4j.index.internal.gbptree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.neo4j.index.internal.gbptree.TreeValueHistory.VersionedValue;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.context.TransactionIdSnapshot;
import org.neo4j.io.pagecache.context.VersionContext;
import org.neo4j.io.pagecache.impl.muninn.VersionStorageAccessor;

/**
 * Records of a value history, shared by its fixed- and dynamic-size forms. A record holds the entry count, the packed
 * versions and deleted flags of its archived values, in ascending version order, then whatever the form keeps of the
 * value sizes, then the values: {@code [2 B (count)][8 B (versionAndDeleted) ...][sizes][value ...]}. Keeping the
 * versions together lets {@link TreeValueHistory#binarySearch} search them at a fixed stride. Every insert writes a new
 * record; an existing record is never changed.
 */
abstract class AbstractTreeValueHistory<VALUE> {
    /**
     * The count is read back unsigned, so the header can express up to 65535 entries.
     */
    static final int HEADER_SIZE = Short.BYTES;

    final Layout<?, VALUE> layout;
    private final VersionStorageAccessor accessor;

    AbstractTreeValueHistory(Layout<?, VALUE> layout, VersionStorageAccessor accessor) {
        this.layout = layout;
        this.accessor = accessor;
    }

    /**
     * Returns the bytes one entry adds to a record: its 8-byte packed version plus whatever the
     * form needs for its value.
     */
    public abstract int entrySize(ValueHolder<VALUE> value);

    /** Bytes the record keeps of the sizes of {@code count} values. */
    abstract int sizesBytes(int count);

    /**
     * Writes the sizes block right after the versions. It must write exactly
     * sizesBytes(entries.size()) bytes, or every value offset computed on read shifts.
     */
    abstract void writeSizes(PageCursor writer, List<VersionedValue<VALUE>> entries);

    /** Size of the value at {@code pos}, given where the record's sizes start. */
    abstract int valueSize(PageCursor reader, int sizesOffset, int pos);

    public long insert(
            long existingOldValuesPosition,
            ValueHolder<VALUE> value,
            long previousVersion,
            long lowestActiveVersion,
            long version)
            throws IOException {
        // Entries older than the newest one at or below lowestActiveVersion are dropped here, so
        // old history does not carry over into the new record. An undefined position yields an
        // empty list.
        List<VersionedValue<VALUE>> entries = readEntries(existingOldValuesPosition, lowestActiveVersion);
        // The replaced value goes last, so the record stays in ascending order only if
        // previousVersion is not below the versions already kept.
        entries.add(new VersionedValue<>(value, previousVersion));
        // For example, three 8-byte fixed-size values give 2 + 3 × (8 + 8) = 50 bytes. Dynamic
        // values of 4, 4 and 10 bytes give 2 + 14 + 14 + 20 = 50.
        int recordSize = HEADER_SIZE;
        for (VersionedValue<VALUE> entry : entries) {
            recordSize += entrySize(entry.value());
        }
        // This check comes before allocating, so an oversized history allocates nothing and the
        // caller keeps its previous reference.
        if (recordSize > accessor.maxAreaSize()) {
            throw new IllegalStateException("Value history of " + entries.size() + " values needs a record of "
                    + recordSize + " bytes, more than the version storage's largest area of " + accessor.maxAreaSize()
                    + " bytes.");
        }
        long reference = accessor.allocate(version, recordSize);
        try (PageCursor writer = accessor.writer(reference, version)) {
            // Count, versions, sizes, values: this is the layout that loadValue and readEntries
            // read back.
            writer.putShort((short) entries.size());
            for (VersionedValue<VALUE> entry : entries) {
                writer.putLong(TreeNodeVersionUtil.combineVersionAndDeleted(entry.version(), entry.value().deleted));
            }
            writeSizes(writer, entries);
            for (VersionedValue<VALUE> entry : entries) {
                layout.writeValue(writer, entry.value().value);
            }
        }
        return reference;
    }

    /**
     * Returns the version of the loaded value, or 0 when no archived value is visible and the entry reads as deleted.
     */
    public long loadValue(long oldValuesPosition, ValueHolder<VALUE> intoValue, VersionContext versionContext)
            throws IOException {
        // An entry that never had a history reads as deleted with version 0.
        if (oldValuesPosition == TreeValueHistory.UNDEFINED_REFERENCE) {
            intoValue.deleted = true;
            return 0;
        }
        long loadedVersion;
        try (PageCursor reader = accessor.reader(oldValuesPosition)) {
            // The record start is captured once because setOffset below moves the cursor. Every
            // later read uses an absolute offset from it.
            int recordOffset = reader.getOffset();
            do {
                int count = reader.getShort(recordOffset) & 0xFFFF;
                int pos = newestVisible(reader, recordOffset + HEADER_SIZE, count, versionContext);
                if (pos < 0) {
                    intoValue.deleted = true;
                    loadedVersion = 0;
                    // continue in a do-while jumps to the shouldRetry check, so this result is
                    // also thrown away if the page changed.
                    continue;
                }
                long versionAndDeleted = reader.getLong(recordOffset + HEADER_SIZE + pos * Long.BYTES);
                // For example, with count 3 the sizes start 2 + 24 = 26 bytes into the record. In
                // the dynamic form, value 2 then starts at 26 + 6 plus the sizes of values 0 and
                // 1.
                int sizesOffset = recordOffset + HEADER_SIZE + count * Long.BYTES;
                // The value starts after the sizes and every value before it.
                int valueOffset = sizesOffset + sizesBytes(count);
                for (int i = 0; i < pos; i++) {
                    valueOffset += valueSize(reader, sizesOffset, i);
                }
                reader.setOffset(valueOffset);
                layout.readValue(reader, intoValue.value, valueSize(reader, sizesOffset, pos));
                // A visible entry may itself mark a deletion. Its version is still returned.
                intoValue.deleted = TreeNodeVersionUtil.getDeletedFromVersionAndDeleted(versionAndDeleted);
                loadedVersion = TreeNodeVersionUtil.getVersionFromVersionAndDeleted(versionAndDeleted);
            } while (reader.shouldRetry());
            // Bounds and cursor errors are raised only once a pass has finished without a retry.
            PointerChecking.checkOutOfBounds(reader);
            reader.checkAndClearCursorException();
        }
        return loadedVersion;
    }

    public void visitHistoricalValues(long oldValuesPosition, GBPTreeVisitor<?, ?, VALUE> visitor) throws IOException {
        // Long.MIN_VALUE is below every version, so every entry is read.
        for (VersionedValue<VALUE> entry : readEntries(oldValuesPosition, Long.MIN_VALUE)) {
            visitor.historicalValue(entry.version(), entry.value());
        }
    }

    public int headerSize() {
        return HEADER_SIZE;
    }

    /**
     * Reads the entries from the newest one at or below {@code horizon} on, in ascending version order.
     */
    private List<VersionedValue<VALUE>> readEntries(long reference, long horizon) throws IOException {
        List<VersionedValue<VALUE>> entries = new ArrayList<>();
        if (reference == TreeValueHistory.UNDEFINED_REFERENCE) {
            return entries;
        }
        try (PageCursor reader = accessor.reader(reference)) {
            int recordOffset = reader.getOffset();
            do {
                // The list is cleared on every pass, so entries from a pass that must be repeated
                // are not kept.
                entries.clear();
                int count = reader.getShort(recordOffset) & 0xFFFF;
                // from is the position of the newest entry at or below horizon. Entries before it
                // are sized but not read.
                int from = TreeValueHistory.getHorizonPosFromSearchResult(
                        TreeValueHistory.binarySearch(reader, horizon, count, recordOffset + HEADER_SIZE, Long.BYTES));
                int sizesOffset = recordOffset + HEADER_SIZE + count * Long.BYTES;
                int valueOffset = sizesOffset + sizesBytes(count);
                // Every size is read, even for skipped entries, because a value's offset is the
                // sum of all the sizes before it.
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

    /**
     * Position of the newest entry visible to the version context, or -1 when none is.
     */
    private static int newestVisible(PageCursor reader, int versionsOffset, int count, VersionContext versionContext) {
        // For example, with versions 3, 5, 8 and highestClosed 6, the search lands on 5. If 5 is
        // listed as not visible the walk moves to 3, and if 3 is listed too it ends at -1.
        int searchResult =
                TreeValueHistory.binarySearch(reader, versionContext.highestClosed(), count, versionsOffset, Long.BYTES);
        if (searchResult == -1) {
            // Even the oldest entry is newer than what the reader sees.
            return -1;
        }
        // Walks back past entries of transactions that are closed but not visible to this reader.
        int pos = TreeValueHistory.getHorizonPosFromSearchResult(searchResult);
        long[] notVisible = versionContext.notVisibleTransactionIds();
        while (pos >= 0
                && TransactionIdSnapshot.isNotVisible(notVisible, TreeNodeVersionUtil.getVersionFromVersionAndDeleted(
                        reader.getLong(versionsOffset + pos * Long.BYTES)))) {
            pos--;
        }
        return pos;
    }
}

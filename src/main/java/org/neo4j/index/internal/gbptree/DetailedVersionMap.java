package org.neo4j.index.internal.gbptree;

import java.io.IOException;

import org.eclipse.collections.api.set.primitive.IntSet;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.impl.muninn.VersionStorageAccessor;

/**
 * {@link VersionMap} which stores per-key version metadata in a separate record pointed to from the node. The record is written in one of two formats:
 *
 * <ul>
 * <li><b>Full</b>: Used when the compact record would not fit in {@link VersionStorageAccessor#maxAreaSize()}, or would not be smaller.</li>
 * <li><b>Compact</b>: Records for only live keys are contiguously written, along with their position.</li>
 * </ul>
 *
 * <p>The inline parts stored in the node are {@code latestVersion} (8B) and the record pointer (8B). If the latest version is not beyond the horizon,
 * the pointed-to record is not consulted.
 *
 * <p>If all keys are live at the leaf's latest version, no record is allocated and the pointer is 0; the {@code latestVersion} then covers everything.
 *
 * <p>Write path: The old record is decoded, live entries are copied to a fresh {@link MutableLeafVersions}, the new entry is set, and the result is re-encoded via
 * {@link #writeBestFormat(LeafVersions, int, long)} into a newly allocated record. The old record is not updated in place.
 */
public final class DetailedVersionMap implements VersionMap {
    private final int versionDataOffset;
    private final VersionStorageAccessor versionStorageAccessor;

    private final VersionMapFormat fullFormat;
    private final VersionMapFormat compactFormat;
    private final FormatSelection formatSelection;

    // Largest record size the storage can allocate
    private final int maxAreaSize;

    enum FormatSelection {
        AUTO,
        FULL,
        COMPACT
    }

    public DetailedVersionMap(int versionDataOffset, VersionStorageAccessor versionStorageAccessor) {
        this(versionDataOffset, versionStorageAccessor, FormatSelection.AUTO);
    }

    DetailedVersionMap(int versionDataOffset, VersionStorageAccessor versionStorageAccessor, FormatSelection formatSelection) {
        this.versionDataOffset = versionDataOffset;
        this.versionStorageAccessor = versionStorageAccessor;
        this.fullFormat = new FullVersionFormat(versionStorageAccessor);
        this.compactFormat = new CompactVersionFormat(versionStorageAccessor);
        this.formatSelection = formatSelection;
        this.maxAreaSize = versionStorageAccessor.maxAreaSize();
    }

    @Override
    public int maxSupportedEntries() {
        return VersionMapFormat.maxFullKeyCount(maxAreaSize);
    }

    @Override
    public VersionData readVersionData(PageCursor cursor, int pos, long horizon) throws IOException {
        // A leaf whose latest version is at or below the horizon counts as uniform, and its record
        // is never read.
        long leafLatestVersion = readVersion(cursor);
        if (leafLatestVersion <= horizon) {
            return new VersionData(0, leafLatestVersion);
        }
        long pointer = readPointer(cursor);
        if (pointer == 0) {
            return new VersionData(0, leafLatestVersion);
        }
        return readFromOffload(pointer, pos, leafLatestVersion);
    }

    private VersionData readFromOffload(long pointer, int pos, long leafLatestVersion) throws IOException {
        try (PageCursor reader = versionStorageAccessor.reader(pointer)) {
            int recordOffset = reader.getOffset();
            VersionData data = null;
            // The read is repeated until the cursor reports a consistent view. A bad magic value
            // sets a cursor exception and skips decoding, and that exception surfaces after the
            // loop.
            do {
                if (magicNotOk(reader, recordOffset)) {
                    continue;
                }
                // format byte follows the 4 B magic
                VersionMapFormat format = formatFor(reader.getByte(recordOffset + VersionMapFormat.MAGIC_SIZE));
                data = format.readEntry(reader, recordOffset, pos, leafLatestVersion);
            } while (reader.shouldRetry());
            PointerChecking.checkOutOfBounds(reader);
            reader.checkAndClearCursorException();
            return data;
        }
    }

    @Override
    public void insertVersionData(PageCursor cursor, long reference, long version, int pos, int keyCount, long horizon) throws IOException {
        rewriteVersionData(cursor, reference, version, pos, keyCount, horizon, true);
    }

    @Override
    public void updateVersionData(PageCursor cursor, long reference, long version, int pos, int keyCount, long horizon) throws IOException {
        rewriteVersionData(cursor, reference, version, pos, keyCount, horizon, false);
    }

    private void rewriteVersionData(PageCursor cursor, long reference, long version, int pos, int keyCount, long horizon, boolean inserting)
            throws IOException {
        long currentVersion = readVersion(cursor);
        // This is a no-op only when the leaf is already uniform at this exact version and the new
        // entry needs no reference.
        if (currentVersion > horizon && version == currentVersion && reference == 0 && readPointer(cursor) == 0) {
            // Current state is already the truth
            return;
        }

        long latestVersion = Long.max(currentVersion, version);
        // The stored latest version never decreases, because it is the maximum of the old and new
        // values.
        writeVersion(cursor, latestVersion);
        int newCount = keyCount + (inserting ? 1 : 0);
        MutableLeafVersions entries = new MutableLeafVersions(newCount);
        // When the old state is at or below the horizon, old entries are dropped entirely and only
        // the new entry survives.
        if (currentVersion > horizon) {
            LeafVersions old = decode(readPointer(cursor), currentVersion, 0, keyCount);
            for (int i = 0; i < keyCount; i++) {
                if (!old.isPresent(i)) {
                    continue;
                }
                // On insert, entries at or after pos move up by one to make room. For example,
                // with pos 2, old index 3 becomes 4.
                int target = inserting && i >= pos ? i + 1 : i;
                entries.set(target, old.version(i), old.location(i));
            }
            // Entries at or below the horizon are collapsed before the record is re-encoded, which
            // keeps the record small.
            entries.collapseBelow(horizon);
        }
        // The new entry is set after the copy loop, so it overwrites whatever was shifted or
        // copied into pos.
        entries.set(pos, version, versionStorageAccessor.referenceLocation(reference));
        writePointer(cursor, writeBestFormat(entries, newCount, latestVersion));
    }

    @Override
    public void copyVersionMetadata(
            PageCursor sourceCursor, int sourcePos, int countToCopy, PageCursor targetCursor, int targetPos, int targetExistingKeyCount, long horizon)
            throws IOException {
        assert targetPos <= targetExistingKeyCount;
        long fromVersion = readVersion(sourceCursor);
        long toVersion = readVersion(targetCursor);
        long latestVersion = Long.max(fromVersion, toVersion);

        long sourcePointer = readPointer(sourceCursor);
        long targetPointer = readPointer(targetCursor);

        // A side is uniform when it contributes nothing, or when it already sits at the joint
        // latest version with no record.
        if (sideStaysUniform(fromVersion, countToCopy, latestVersion, sourcePointer)
                && sideStaysUniform(toVersion, targetExistingKeyCount, latestVersion, targetPointer)) {
            // If both sides are globally uniform, no point in materializing the joint array: just bump the target's
            // latestVersion and drop any pointer
            writeVersion(targetCursor, latestVersion);
            writePointer(targetCursor, 0L);
            return;
        }
        int newCount = targetExistingKeyCount + countToCopy;
        MutableLeafVersions entries = new MutableLeafVersions(newCount);

        // Target entries before targetPos keep their index. Entries at or after targetPos shift up
        // by countToCopy to leave a gap for the copied range.
        if (toVersion > horizon && targetExistingKeyCount > 0) {
            // Copying in keys from source leaf, decode everything already present on target and re-place each position in the unfolded range.
            // All entries strictly before targetPos land at [0, targetPos); all at or after targetPos land at [targetPos + countToCopy, +∞)
            LeafVersions target = decode(targetPointer, toVersion, 0, targetExistingKeyCount);
            for (int i = 0; i < targetPos; i++) {
                if (target.isPresent(i)) {
                    entries.set(i, target.version(i), target.location(i));
                }
            }
            for (int i = targetPos; i < targetExistingKeyCount; i++) {
                if (target.isPresent(i)) {
                    entries.set(countToCopy + i, target.version(i), target.location(i));
                }
            }
        }
        if (fromVersion > horizon && countToCopy > 0) {
            // Only the source range [sourcePos, sourcePos + countToCopy) is decoded, and it is
            // rebased to index 0.
            LeafVersions source = decode(sourcePointer, fromVersion, sourcePos, countToCopy);
            for (int j = 0; j < countToCopy; j++) {
                if (source.isPresent(j)) {
                    entries.set(targetPos + j, source.version(j), source.location(j));
                }
            }
        }
        entries.collapseBelow(horizon);
        // The pointer is written before the version, which is the reverse of the order in
        // rewriteVersionData.
        writePointer(targetCursor, writeBestFormat(entries, newCount, latestVersion));
        writeVersion(targetCursor, latestVersion);
    }

    @Override
    public void defragmentVersions(PageCursor cursor, int keyCount, IntSet removedIndexes, long horizon) throws IOException {
        if (removedIndexes.isEmpty()) {
            return;
        }
        long version = readVersion(cursor);
        int newCount = keyCount - removedIndexes.size();
        // With nothing beyond the horizon, or no keys left, the record is dropped and the leaf
        // becomes uniform.
        if (version <= horizon || newCount == 0) {
            writePointer(cursor, 0L);
            return;
        }

        LeafVersions old = decode(readPointer(cursor), version, 0, keyCount);
        MutableLeafVersions entries = new MutableLeafVersions(newCount);
        int writeIdx = 0;
        // writeIdx advances for every kept key, even an absent one, so surviving keys compact into
        // [0, newCount) in their original order.
        for (int i = 0; i < keyCount; i++) {
            if (removedIndexes.contains(i)) {
                continue;
            }
            if (old.isPresent(i)) {
                entries.set(writeIdx, old.version(i), old.location(i));
            }
            writeIdx++;
        }
        entries.collapseBelow(horizon);
        writePointer(cursor, writeBestFormat(entries, newCount, version));
    }

    private boolean sideStaysUniform(long version, int contributedCount, long latestVersion, long pointer) {
        return contributedCount == 0 || (version == latestVersion && pointer == 0L);
    }

    private LeafVersions decode(long pointer, long baseVersion, int fromPos, int count) throws IOException {
        if (pointer == 0L) {
            // A zero pointer means every key carries baseVersion.
            return new UniformLeafVersions(count, baseVersion);
        }
        MutableLeafVersions entries = new MutableLeafVersions(count);
        try (PageCursor reader = versionStorageAccessor.reader(pointer)) {
            int recordOffset = reader.getOffset();
            do {
                if (magicNotOk(reader, recordOffset)) {
                    continue;
                }
                // format byte follows the 4 B magic
                VersionMapFormat format = formatFor(reader.getByte(recordOffset + VersionMapFormat.MAGIC_SIZE));
                format.decodeInto(reader, recordOffset, baseVersion, fromPos, count, entries, 0);
            } while (reader.shouldRetry());
            PointerChecking.checkOutOfBounds(reader);
            reader.checkAndClearCursorException();
        }
        return entries;
    }

    private long writeBestFormat(LeafVersions entries, int keyCount, long latestVersion) throws IOException {
        // When every entry is live at latestVersion, no record is needed and the pointer is 0.
        // This happens only under AUTO, so forced formats always write a record.
        if (formatSelection == FormatSelection.AUTO && entries.allLiveAt(latestVersion)) {
            return 0L;
        }
        return chooseFormat(keyCount, entries.liveCount()).write(entries, keyCount, latestVersion);
    }

    private VersionMapFormat chooseFormat(int keyCount, int liveCount) {
        return switch (formatSelection) {
            case AUTO -> {
                int compactBytes = compactFormat.totalBytes(keyCount, liveCount);
                // Compact is chosen only if it fits in one area and is strictly smaller than full.
                // Full is also the fallback when compact is too large.
                if (compactBytes > maxAreaSize) {
                    yield fullFormat;
                }
                int fullBytes = fullFormat.totalBytes(keyCount, liveCount);
                yield compactBytes < fullBytes ? compactFormat : fullFormat;
            }
            case FULL -> fullFormat;
            case COMPACT -> compactFormat;
        };
    }

    private VersionMapFormat formatFor(byte mode) {
        return mode == VersionMapFormat.MODE_COMPACT ? compactFormat : fullFormat;
    }

    private static boolean magicNotOk(PageCursor reader, int recordOffset) {
        int magic = reader.getInt(recordOffset);
        if (magic != VersionMapFormat.MAGIC) {
            reader.setCursorException("Bad magic " + magic);
            return true;
        }
        return false;
    }

    private void writeVersion(PageCursor cursor, long version) {
        cursor.putLong(versionDataOffset, version);
    }

    private void writePointer(PageCursor cursor, long pointer) {
        // The pointer is stored directly after the 8-byte latest version in the node.
        cursor.putLong(versionDataOffset + Long.BYTES, pointer);
    }

    private long readVersion(PageCursor cursor) {
        return cursor.getLong(versionDataOffset);
    }

    private long readPointer(PageCursor cursor) {
        return cursor.getLong(versionDataOffset + Long.BYTES);
    }
}

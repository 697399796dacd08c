/*
 * A version map that stores one 8-byte latest version for the whole leaf instead of per-key data.
 * Inserts, updates and copies can only raise that stored version, never lower it. Reads return the
 * stored version for every position, with an undefined history reference, so no archived values
 * are ever loaded through this map.
 */
package org.neo4j.index.internal.gbptree;

import org.eclipse.collections.api.set.primitive.IntSet;
import org.neo4j.io.pagecache.PageCursor;

/**
 * {@link VersionMap} which keeps only the leaf's latest version (8B at its offset in the node) and no per-key data.
 * Every entry reads as that version, with no history reference.
 */
final class LatestOnlyVersionMap implements VersionMap {
    private final int versionDataOffset;

    LatestOnlyVersionMap(int versionDataOffset) {
        this.versionDataOffset = versionDataOffset;
    }

    @Override
    public VersionData readVersionData(PageCursor cursor, int pos, long readVersion) {
        // pos and readVersion are ignored, so every key of the leaf reads the same version.
        return new VersionData(TreeValueHistory.UNDEFINED_REFERENCE, readVersion(cursor));
    }

    @Override
    public void insertVersionData(
            PageCursor cursor, long reference, long version, int pos, int keyCount, long lowestActiveVersion) {
        // Only the version counts here; the reference, positions and lowestActiveVersion are
        // ignored. For example, inserts at versions 5, 7 and 6 leave 7 stored.
        advanceVersion(cursor, version);
    }

    @Override
    public void updateVersionData(
            PageCursor cursor, long reference, long version, int pos, int keyCount, long lowestActiveVersion) {
        advanceVersion(cursor, version);
    }

    @Override
    public void copyVersionMetadata(
            PageCursor fromCursor,
            int fromPos,
            int copyCount,
            PageCursor targetCursor,
            int targetPosition,
            int targetExistingKeyCount,
            long lowestActiveVersion) {
        // A copy between leaves only carries the source leaf's latest version into the target,
        // keeping the larger of the two.
        advanceVersion(targetCursor, readVersion(fromCursor));
    }

    @Override
    public void defragmentVersions(PageCursor cursor, int keyCount, IntSet removedIndexes, long lowestActiveVersion) {
        // no per-key data to compact
    }

    private void advanceVersion(PageCursor cursor, long version) {
        // The stored latest version never decreases.
        cursor.putLong(versionDataOffset, Long.max(readVersion(cursor), version));
    }

    private long readVersion(PageCursor cursor) {
        return cursor.getLong(versionDataOffset);
    }
}

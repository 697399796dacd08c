/*
 * Declares how a leaf's per-entry version data is read, inserted, updated, copied between leaves
 * and defragmented. Every call works through a page cursor on the leaf, and all but reads also
 * take the lowest active version.
 */
package org.neo4j.index.internal.gbptree;

import java.io.IOException;

import org.eclipse.collections.api.set.primitive.IntSet;
import org.neo4j.io.pagecache.PageCursor;

/**
 * Per-leaf map from an entry position to the version data of the entry.
 */
public sealed interface VersionMap permits DetailedVersionMap, LatestOnlyVersionMap {
    /**
     * readVersion selects which version's data is returned; the layouts pass a visibility horizon,
     * or 0 when reporting an entry to a visitor.
     */
    VersionData readVersionData(PageCursor cursor, int pos, long readVersion) throws IOException;

    /**
     * Insert is used for a new entry at pos, while update replaces the data of an existing one;
     * both receive the leaf's keyCount.
     */
    void insertVersionData(
            PageCursor cursor, long reference, long version, int pos, int keyCount, long lowestActiveVersion)
            throws IOException;

    void updateVersionData(
            PageCursor cursor, long reference, long version, int pos, int keyCount, long lowestActiveVersion)
            throws IOException;

    void copyVersionMetadata(
            PageCursor fromCursor,
            int fromPos,
            int copyCount,
            PageCursor targetCursor,
            int targetPosition,
            int targetExistingKeyCount,
            long lowestActiveVersion)
            throws IOException;

    void defragmentVersions(PageCursor cursor, int keyCount, IntSet removedIndexes, long lowestActiveVersion)
            throws IOException;

    /** Max entries this map supports in a leaf, Integer.MAX_VALUE when unbounded. */
    default int maxSupportedEntries() {
        return Integer.MAX_VALUE;
    }
}

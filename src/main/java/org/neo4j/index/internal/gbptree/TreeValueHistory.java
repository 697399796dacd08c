package org.neo4j.index.internal.gbptree;

import java.io.IOException;

import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.context.VersionContext;
import org.neo4j.util.VisibleForTesting;

/**
 * Store of previous (overwritten) values of entries ("value history"), reachable from an entry via its
 * history reference ({@code oldValuesPosition}).
 */
public sealed interface TreeValueHistory<VALUE> permits DynamicSizeTreeValueHistory, FixedSizeTreeValueHistory {
    /**
     * Reference ({@code oldValuesPosition}) meaning "no archived values exist for this entry".
     */
    long UNDEFINED_REFERENCE = 0L;

    /**
     * Returns the history reference to store for the entry from now on.
     */
    long insert(
            long existingOldValuesPosition,
            ValueHolder<VALUE> value,
            long previousVersion,
            long lowestActiveVersion,
            long version)
            throws IOException;

    long loadValue(long oldValuesPosition, ValueHolder<VALUE> intoValue, VersionContext versionContext)
            throws IOException;

    void visitHistoricalValues(long oldValuesPosition, GBPTreeVisitor<?, ?, VALUE> visitor) throws IOException;

    @VisibleForTesting
    int entrySize(ValueHolder<VALUE> value);

    @VisibleForTesting
    int headerSize();

    /**
     * Expects versionsCount entries sorted by ascending version, each entrySize bytes apart from
     * baseOffset, with deleted bits ignored. It returns the index of an exact match. Otherwise it
     * returns -(insertion point + 1), with -1 also used when the first entry is already newer.
     */
    static int binarySearch(PageCursor cursor, long visibleVersion, int versionsCount, int baseOffset, int entrySize) {
        long lowestVersion =
                TreeNodeVersionUtil.getVersionFromVersionAndDeleted(cursor.getLong(baseOffset));
        if (lowestVersion > visibleVersion) {
            // Lowest value is newer than what is visible
            return -1;
        }
        int low = 0;
        int high = versionsCount - 1;

        while (low <= high) {
            int mid = low + ((high - low) / 2);
            long midValue = TreeNodeVersionUtil.getVersionFromVersionAndDeleted(
                    cursor.getLong(baseOffset + mid * entrySize));
            if (midValue == visibleVersion) {
                return mid;
            }
            if (midValue < visibleVersion) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        // "Usual" binary search insertion point
        return -(low + 1);
    }

    /**
     * Maps a search result to the newest entry not above the visible version. Example: versions 3,
     * 7, 9 with visible version 8 give -3, which maps to 1 (version 7). A result of -1 maps to 0.
     */
    static int getHorizonPosFromSearchResult(int pos) {
        // hit as horizon
        // pos = -(insertionPoint) - 1 and insertionPoint = (horizon + 1)
        // pos = -(horizon + 1) - 1
        // pos = -horizon - 2
        return pos >= 0
                ? pos :
                // first value is newer than horizon, fall back to the first position
                Integer.max(-pos - 2, 0);
    }

    record VersionedValue<VALUE>(ValueHolder<VALUE> value, long version) {}
}

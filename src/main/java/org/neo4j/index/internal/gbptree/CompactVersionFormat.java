/*
 * Writes and reads a version-metadata record that holds only the present keys, as entries of
 * position, location and version delta after the header and a two-byte live count. write emits
 * entries in ascending position order, and both readEntry's binary search and decodeInto's early
 * break rely on that order. Versions are stored as deltas from the leaf's latest version and
 * rebuilt from it on read.
 */
package org.neo4j.index.internal.gbptree;

import java.io.IOException;

import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.impl.muninn.VersionStorageAccessor;

/**
 * Compact format for version metadata. Only live entries are written, each along with its position.
 */
final class CompactVersionFormat implements VersionMapFormat {
    private final VersionStorageAccessor accessor;

    CompactVersionFormat(VersionStorageAccessor accessor) {
        this.accessor = accessor;
    }

    @Override
    public VersionData readEntry(PageCursor reader, int baseOffset, int pos, long leafLatestVersion) {
        // [4 B (magic)][1 B (format)][2 B (liveCount)][entry: [2 B (position)][6 B (version location)][4 B (version delta)] ...]
        int liveCount = reader.getShort(baseOffset + HEADER_SIZE) & TWO_BYTES_MASK;
        // Entries start right after the header and live count, each COMPACT_ENTRY_SIZE bytes
        // apart, so entry i is at entriesOffset + COMPACT_ENTRY_SIZE * i.
        int entriesOffset = baseOffset + HEADER_SIZE + LIVE_COUNT_SIZE;
        int lo = 0;
        int hi = liveCount - 1;
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint non-negative even if lo + hi overflows int.
            int mid = (lo + hi) >>> 1;
            int entryOffset = entriesOffset + COMPACT_ENTRY_SIZE * mid;
            int entryPos = reader.getShort(entryOffset) & TWO_BYTES_MASK;
            if (entryPos < pos) {
                lo = mid + 1;
            } else if (entryPos > pos) {
                hi = mid - 1;
            } else {
                long location = VersionMapFormat.readLocation(reader, entryOffset + COMPACT_POS_SIZE);
                // The mask reads the stored int as unsigned, so a delta with the top bit set does
                // not turn negative.
                long delta = reader.getInt(entryOffset + COMPACT_POS_SIZE + LOCATION_SIZE) & DELTA_MASK;
                return new VersionData(
                        accessor.fullReference(location), VersionMapFormat.decodeVersion(leafLatestVersion, delta));
            }
        }
        // A position with no entry gives a zero reference and zero version.
        return new VersionData(0L, 0L);
    }

    @Override
    public void decodeInto(
            PageCursor reader, int recordOffset, long baseVersion, int fromPos, int count, MutableLeafVersions dst, int dstIndex) {
        // Clearing the whole target range first means positions with no entry read back as absent.
        for (int k = 0; k < count; k++) {
            dst.clear(dstIndex + k);
        }
        int liveCount = reader.getShort(recordOffset + HEADER_SIZE) & TWO_BYTES_MASK;
        int entriesOffset = recordOffset + HEADER_SIZE + LIVE_COUNT_SIZE;
        int toPos = fromPos + count;
        for (int e = 0; e < liveCount; e++) {
            int entryOffset = entriesOffset + COMPACT_ENTRY_SIZE * e;
            int entryPos = reader.getShort(entryOffset) & TWO_BYTES_MASK;
            if (entryPos < fromPos) {
                continue;
            }
            // Entries are sorted by position, so the first one past the range ends the scan.
            if (entryPos >= toPos) {
                break;
            }
            long location = VersionMapFormat.readLocation(reader, entryOffset + COMPACT_POS_SIZE);
            long delta = reader.getInt(entryOffset + COMPACT_POS_SIZE + LOCATION_SIZE) & DELTA_MASK;
            // For example, with fromPos 5 and entryPos 7 the value lands at dstIndex + 2.
            dst.set(dstIndex + (entryPos - fromPos), VersionMapFormat.decodeVersion(baseVersion, delta), location);
        }
    }

    @Override
    public int totalBytes(int keyCount, int liveCount) {
        // header (magic, format, liveCount) + one 12 B entry per live key
        return HEADER_SIZE + LIVE_COUNT_SIZE + COMPACT_ENTRY_SIZE * liveCount;
    }

    @Override
    public long write(LeafVersions src, int keyCount, long latestVersion) throws IOException {
        int liveCount = src.liveCount();
        // The record is allocated at exactly the size totalBytes reports.
        long pointer = accessor.allocate(latestVersion, totalBytes(keyCount, liveCount));
        try (PageCursor writer = accessor.writer(pointer, latestVersion)) {
            writer.putInt(MAGIC);
            writer.putByte(MODE_COMPACT);
            // The count is stored in two bytes and masked back to 0..65535 on read.
            writer.putShort((short) liveCount);
            // Walking positions upward writes the entries in the sorted order readers depend on.
            for (int pos = 0; pos < keyCount; pos++) {
                if (src.isPresent(pos)) {
                    writer.putShort((short) pos);
                    VersionMapFormat.writeLocation(writer, src.location(pos));
                    writer.putInt((int) VersionMapFormat.encodeDelta(latestVersion, src.version(pos)));
                }
            }
        }
        return pointer;
    }
}

/*
 * Writes and reads a leaf's per-key version metadata as one fixed-size record per key position, so
 * position pos is found by arithmetic rather than by search. write allocates an area at the leaf's
 * latest version and fills it. readEntry decodes one position into a VersionData, and decodeInto
 * decodes a run of positions into a MutableLeafVersions. Versions are stored as deltas below a
 * base version, which the caller must pass back on read.
 */
package org.neo4j.index.internal.gbptree;

import java.io.IOException;

import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.impl.muninn.VersionStorageAccessor;

/**
 * Full format for version metadata. One record is written for every key, in position order, so a key's record is
 * found by its position; absent keys hold the not-present sentinel.
 */
final class FullVersionFormat implements VersionMapFormat {
    private final VersionStorageAccessor accessor;

    FullVersionFormat(VersionStorageAccessor accessor) {
        this.accessor = accessor;
    }

    @Override
    public VersionData readEntry(PageCursor reader, int baseOffset, int pos, long leafLatestVersion) {
        // [4 B (magic)][1 B (format)][record: [6 B (version location)][4 B (version delta)] ...]
        int recordOffset = baseOffset + HEADER_SIZE + RECORD_SIZE * pos;
        // For example, with the 5-byte header and 10-byte records laid out above, position 2
        // starts 5 + 2 × 10 = 25 bytes past baseOffset.
        long location = VersionMapFormat.readLocation(reader, recordOffset);
        long delta = reader.getInt(recordOffset + LOCATION_SIZE) & DELTA_MASK;
        // An absent key holds location 0 and the sentinel, which read as a zero reference and a zero version.
        return new VersionData(accessor.fullReference(location), VersionMapFormat.decodeVersion(leafLatestVersion, delta));
    }

    @Override
    public void decodeInto(
            PageCursor reader, int recordOffset, long baseVersion, int fromPos, int count, MutableLeafVersions dst, int dstIndex) {
        for (int k = 0; k < count; k++) {
            // The read index is fromPos + k while the write index is dstIndex + k, so a run read
            // from any position can land anywhere in dst.
            int entryOffset = recordOffset + HEADER_SIZE + RECORD_SIZE * (fromPos + k);
            long location = VersionMapFormat.readLocation(reader, entryOffset);
            long delta = reader.getInt(entryOffset + LOCATION_SIZE) & DELTA_MASK;
            // Placed relative to fromPos, as in the compact format; the sentinel clears the slot.
            if (delta == NOT_PRESENT_SENTINEL) {
                dst.clear(dstIndex + k);
            } else {
                dst.set(dstIndex + k, VersionMapFormat.decodeVersion(baseVersion, delta), location);
            }
        }
    }

    /**
     * liveCount is not used: absent positions take a full record too. Three keys cost the header
     * plus 30 bytes, whether one or all of them are present.
     */
    @Override
    public int totalBytes(int keyCount, int liveCount) {
        // header (magic, format) + one 10 B record per key, live or not
        return HEADER_SIZE + RECORD_SIZE * keyCount;
    }

    @Override
    public long write(LeafVersions src, int keyCount, long latestVersion) throws IOException {
        // The area is allocated at latestVersion and sized for every position, so one area holds
        // the metadata of the whole leaf.
        long pointer = accessor.allocate(latestVersion, totalBytes(keyCount, src.liveCount()));
        try (PageCursor writer = accessor.writer(pointer, latestVersion)) {
            writer.putInt(MAGIC);
            writer.putByte(MODE_FULL);
            // Positions are written in order with no gaps, which is what lets readEntry index
            // straight to pos.
            for (int pos = 0; pos < keyCount; pos++) {
                if (src.isPresent(pos)) {
                    VersionMapFormat.writeLocation(writer, src.location(pos));
                    // Stored as a 32-bit delta below latestVersion, as in the compact format.
                    writer.putInt((int) VersionMapFormat.encodeDelta(latestVersion, src.version(pos)));
                } else {
                    // An absent position writes location 0 and the sentinel, which decodeInto
                    // turns into a cleared slot.
                    VersionMapFormat.writeLocation(writer, 0L);
                    writer.putInt((int) NOT_PRESENT_SENTINEL);
                }
            }
        }
        return pointer;
    }
}

package org.neo4j.index.internal.gbptree;

import java.io.IOException;

import org.neo4j.io.pagecache.PageCursor;

/**
 * Page format of a leaf's version area: a header (magic and mode byte) followed either by one full record
 * (location + delta) per entry, or by a compact layout of a live count and one (entry position, location, delta)
 * record per live entry. Versions are stored as deltas below a base version.
 */
interface VersionMapFormat {
    /** Leading magic identifying this format in the version area. */
    int MAGIC = -1163220307;

    // Layout sizes (bytes).
    /** Size of the leading magic. */
    int MAGIC_SIZE = 4;

    /** Mode byte, which of the two layouts the area holds ({@link #MODE_FULL} / {@link #MODE_COMPACT}). */
    int MODE_SIZE = 1;

    /** Bytes before the payload starts: {@code MAGIC_SIZE + MODE_SIZE}. */
    int HEADER_SIZE = MAGIC_SIZE + MODE_SIZE;

    /** Values of the {@linkplain #MODE_SIZE mode byte}. */
    byte MODE_FULL = 0;

    byte MODE_COMPACT = 1;

    /** Bytes per entry in the full layout: location + delta. */
    int LOCATION_SIZE = 6;

    int DELTA_SIZE = Integer.BYTES;

    int RECORD_SIZE = LOCATION_SIZE + DELTA_SIZE;

    /** The compact layout's 2-byte live-count prefix. */
    int LIVE_COUNT_SIZE = Short.BYTES;

    /** Bytes per entry in the compact layout: entryPos(2) + location(6) + delta(4) = 12. */
    int COMPACT_POS_SIZE = Short.BYTES;

    int COMPACT_ENTRY_SIZE = COMPACT_POS_SIZE + LOCATION_SIZE + DELTA_SIZE;

    /** The {@code delta} value reserved to mean "not present". {@code (int) NOT_PRESENT_SENTINEL} is the all-ones int. */
    long NOT_PRESENT_SENTINEL = 0xFFFF_FFFFL;

    /** Largest delta that encodes an actual version instead of the not-present sentinel. */
    long MAX_DELTA = NOT_PRESENT_SENTINEL - 1L;

    // Masks used to pack/unpack the 6-byte location + 4-byte delta fields.
    long DELTA_MASK = 0xFFFF_FFFFL;
    /**
     * This mask has the same value as DELTA_MASK, and is used for the low location part.
     */
    long FOUR_BYTES_MASK = 0xFFFF_FFFFL;

    /** Mask used to pack/unpack 2-byte fields. */
    int TWO_BYTES_MASK = 0xFFFF;

    /** Reads the version data of one entry. */
    VersionData readEntry(PageCursor cursor, int offset, int pos, long baseVersion);

    /** Decodes entries into {@code out}. */
    void decodeInto(
            PageCursor cursor, int offset, long baseVersion, int fromPos, int count, MutableLeafVersions out, int outPos);

    /** Total bytes this format occupies. */
    int totalBytes(int keyCount, int liveCount);

    /** Writes the first {@code keyCount} positions of {@code live} as a new version area and returns its reference. */
    long write(LeafVersions live, int keyCount, long baseVersion) throws IOException;

    /** Max entries the <i>full</i> layout can hold at {@code maxAreaSize}. */
    static int maxFullKeyCount(int maxAreaSize) {
        // Example: a 100-byte area gives (100 - 5) / 10 = 9 entries.
        return (maxAreaSize - HEADER_SIZE) / RECORD_SIZE;
    }

    /**
     * Encodes {@code version} as its distance below {@code baseVersion}.
     *
     * @throws IllegalStateException if that distance is negative or larger than {@link #MAX_DELTA}.
     */
    static long encodeDelta(long baseVersion, long version) {
        // Versions are stored below the base. Example: base 1000 and version 990 give delta 10. A
        // version above the base, or more than MAX_DELTA below it, throws.
        long delta = baseVersion - version;
        if (delta < 0 || delta > MAX_DELTA) {
            throw versionGapTooLarge(delta);
        }
        return delta;
    }

    /** Decode {@code delta} back to a version, 0 for the not-present sentinel. */
    static long decodeVersion(long baseVersion, long delta) {
        // The sentinel decodes to 0, matching the 0-means-absent rule of LeafVersions.
        return delta == NOT_PRESENT_SENTINEL ? 0L : baseVersion - delta;
    }

    /** Error for a version gap beyond the delta range. */
    static RuntimeException versionGapTooLarge(long delta) {
        return new IllegalStateException("Version delta " + delta + " exceeds the " + MAX_DELTA
                + " offloaded version-map limit; a transaction is held open across too many commits.");
    }

    /** Unpack the 6-byte location stored as a 4-byte {@code low} and a 2-byte {@code high} part. */
    static long unpackLocation(int low, short high) {
        // Masking keeps a negative low int from sign-extending. Example: low -1 with high 1 gives
        // 0x1_FFFF_FFFF.
        return (low & FOUR_BYTES_MASK) | ((long) (high & TWO_BYTES_MASK) << Integer.SIZE);
    }

    /** Read the 6-byte location at a position (matches {@link #writeLocation}). */
    static long readLocation(PageCursor cursor, int locationPos) {
        return unpackLocation(cursor.getInt(locationPos), cursor.getShort(locationPos + Integer.BYTES));
    }

    /** Write the 6-byte location at the cursor's current offset (matches {@link #readLocation}). */
    static void writeLocation(PageCursor cursor, long location) {
        // The low 4 bytes are written before the high 2 bytes, matching readLocation. Bits above
        // 48 are dropped.
        cursor.putInt((int) location);
        cursor.putShort((short) (location >>> Integer.SIZE));
    }
}
